/*
 * Supplies grid cells that show thumbnails for a list of ImageItem entries, loading each one
 * through an ImageLoader handed in by the caller. getView prefers the item's local file when that
 * file exists on disk; otherwise it requests the remote photo with a "~small" suffix, and the
 * loader's callbacks show or hide a progress view. The list can grow one item at a time through
 * newItem or be replaced whole through setNewData, and both notify the attached view so it
 * redraws.
 */
package com.alvotra.classlife.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.alvotra.classlife.R;
import com.alvotra.classlife.entities.ImageItem;
import com.alvotra.classlife.util.HLog;

import java.io.File;
import java.util.ArrayList;

public class GridImagesAdapter extends BaseAdapter {
	
	private final LayoutInflater inflater;
	private ArrayList<ImageItem> gridItems;
	private ImageLoader imgLoader;
	private DisplayImageOptions options;

	/**
	 * A null list becomes an empty one so getCount and getView work without null checks; a
	 * non-null list is kept by reference, so later changes by the caller show through. The options
	 * cache decoded images in memory and on disk and honour EXIF orientation.
	 */
	public GridImagesAdapter(Context ctx, ArrayList<ImageItem> _items, ImageLoader imgLoad) {
		inflater = LayoutInflater.from(ctx);
		gridItems = _items;
		if (gridItems == null) gridItems = new ArrayList<ImageItem>();			
		imgLoader = imgLoad;
		options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.build();
	}
	
	@Override
	public int getCount() {return gridItems.size();}

	@Override
	public Object getItem(int position) { return position;}

	@Override
	public long getItemId(int position) {return position;}
	
	/**
	 * Returns the ImageItem itself, unlike getItem; pos must lie in 0..getCount()-1, otherwise the
	 * list throws IndexOutOfBoundsException.
	 */
	public ImageItem getItemByPosition(int pos) {
		return gridItems.get(pos);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ImageItem item = (ImageItem) gridItems.get(position);
		HLog.d("getView", "Item:"+item);
		View v;
		
		if (convertView == null) {
			v = inflater.inflate(R.layout.photos_gridview_item, parent, false);
		} else {
			v = convertView;
		}
		final View progBar = v.findViewById(R.id.loadingSmallImageBar);
		ImageView image = (ImageView)v.findViewById(R.id.imageViewSmall);
		// Clears the recycled cell's previous bitmap so an image from another position is not
		// shown while the new one loads.
		image.setImageDrawable(null);
		String imgUrl = item.photo;
		if (item.getLocalPhoto() != null && !item.getLocalPhoto().isEmpty()) {
			try {
				File f = new File(item.getLocalPhoto());
				if (f.exists()) {
					imgUrl = "file://"+item.localPhoto;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		HLog.d("GridImagesAdapter", "photo:"+imgUrl);
		// Remote photos are loaded in their small variant
		if (!imgUrl.contains("file://")) {
			imgUrl += "~small";
		}
		// The progress view is shown when loading starts and hidden on completion; the failure and
		// cancel callbacks leave it as it is.
		imgLoader.displayImage(imgUrl, image, options, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String arg0, View arg1) {
				progBar.findViewById(R.id.loadingSmallImageBar).setVisibility(View.VISIBLE);
			}			
			@Override
			public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {}			
			@Override
			public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
				progBar.findViewById(R.id.loadingSmallImageBar).setVisibility(View.GONE);
			}			
			@Override
			public void onLoadingCancelled(String arg0, View arg1) {}
		});
		
		return v;
	}

	/**
	 * Appends at the end, so the new item appears at position getCount()-1 after the redraw.
	 */
	public void newItem(ImageItem newImgItem) {
		gridItems.add(newImgItem);
		notifyDataSetChanged();
	}

	/**
	 * Replaces the backing list by reference; null yields an empty grid.
	 */
	public void setNewData(ArrayList<ImageItem> newItems) {
		if (newItems == null) { newItems = new ArrayList<ImageItem>();}
		gridItems = newItems;
		HLog.d("Adapter", "newItems:"+newItems);
		notifyDataSetChanged();
	}

}
