/*
 * Shows MagazinItem entries as icon-and-title cells from the magazine_item layout, keeping a
 * ViewHolder as each view's tag. Icons load through the hosting activity's shared image loader,
 * and items without an image URL cancel any pending load on the recycled ImageView and clear it.
 * The context must be a BaseActivity because the constructor casts it; the fragment argument is
 * not stored.
 */
package com.alvotra.classlife.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.alvotra.classlife.R;
import com.alvotra.classlife.activities.BaseActivity;
import com.alvotra.classlife.entities.MagazinItem;
import com.alvotra.classlife.fragments.MagazineFragment;

import java.util.ArrayList;

public class MagazineAdapter extends BaseAdapter  {
	
	private final LayoutInflater inflater;
	private DisplayImageOptions dispOpt;
	private BaseActivity act;
	private ArrayList<MagazinItem> gridItems;

	/**
	 * A null list becomes empty; any other list is held by reference, and getAllItems returns that
	 * same list.
	 */
	public MagazineAdapter(Context ctx, ArrayList<MagazinItem> _items, MagazineFragment frag) {
		this.act = (BaseActivity) ctx;
		inflater = LayoutInflater.from(ctx);
		dispOpt = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.build();
		gridItems = _items;
		if (gridItems == null) gridItems = new ArrayList<MagazinItem>();
	}

	@Override
	public int getCount() {
		return gridItems.size();
	}

	@Override
	public MagazinItem getItem(int position) {
		return gridItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	private static class ViewHolder {
	    public ImageView imageView;
	    public TextView name;
	
	    public ViewHolder(ImageView image, TextView name) {
	        imageView = image;
	        this.name = name;
	    }
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		View v;
		ViewHolder hold;
		if (convertView == null) {
			v = inflater.inflate(R.layout.magazine_item, parent, false);
			hold = new ViewHolder((ImageView)v.findViewById(R.id.marketIconIV), (TextView)v.findViewById(R.id.marketNameTV));
			v.setTag(hold);
		} else {
			v = convertView;
			hold = (ViewHolder) v.getTag();
		}
		MagazinItem item = (MagazinItem) gridItems.get(position);
		// A null or empty imageUrl skips loading; the else branch cancels the recycled view's
		// pending task so an earlier load for another position cannot finish into this cell.
		if (item.imageUrl !=null && !item.imageUrl.isEmpty()) {
			act.appClassLife.imageLoader.displayImage(item.imageUrl, hold.imageView, dispOpt);
		} else {
			act.appClassLife.imageLoader.cancelDisplayTask(hold.imageView);
			hold.imageView.setImageDrawable(null);
		}	
		hold.name.setText(item.getTitle());
		return v;
	}

	public void setNewData(ArrayList<MagazinItem> newItems) {
		if (newItems == null) { newItems = new ArrayList<MagazinItem>();}
		gridItems = newItems;
		notifyDataSetChanged();
	}
	
	/**
	 * Returns the live backing list, so edits made through it show after the next
	 * notifyDataSetChanged.
	 */
	public ArrayList<MagazinItem> getAllItems() {
		return gridItems;
	}
}
