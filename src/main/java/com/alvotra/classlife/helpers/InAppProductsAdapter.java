/*
 * Lists MonetaItem products for a BuyMonetaPage, inflating a caller-chosen layout per row and
 * caching its views in a ViewHolder stored as the row tag. Each row shows title, description,
 * price and preview image. Purchased items are drawn faded with a purchased label and no click
 * handler, except the item keyed "hangmanHint", which stays buyable. A click either opens the
 * product info page or hands the item to the page's purchase handler, depending on the
 * isDeliverable flag fixed at construction; updateItemState marks a bought item and redraws.
 */
package com.alvotra.classlife.helpers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.activities.BuyMonetaPage;
import com.alvotra.classlife.entities.MonetaItem;
import com.alvotra.classlife.util.HLog;

import java.util.ArrayList;

public class InAppProductsAdapter extends BaseAdapter {
	
	private final LayoutInflater inflater;
	private ArrayList<MonetaItem> gridItems;
	private BuyMonetaPage bAct;
	private DisplayImageOptions dispOpt;
	private boolean isDeliverable = false;
	private final int layoutResId;
	private ClassmateApplication app;

	/**
	 * The layout must contain shopBlock, productName, productDescription, productPrice and
	 * productAvatar, while monetaIconBalanceIV is optional. Empty or failing preview URLs show
	 * shop_item_sample instead.
	 */
	public InAppProductsAdapter(BuyMonetaPage act, ArrayList<MonetaItem> _items, boolean _isDeliverable, int _layoutResId) {
		layoutResId = _layoutResId;
		app = (ClassmateApplication) act.getApplication();
		isDeliverable = _isDeliverable;
		bAct = act;
		inflater = LayoutInflater.from(act);
		gridItems = _items;
		if (gridItems == null) gridItems = new ArrayList<MonetaItem>();	
		dispOpt = new DisplayImageOptions.Builder()
	        .showImageForEmptyUri(R.drawable.shop_item_sample)
	        .showImageOnFail(R.drawable.shop_item_sample)
	        .cacheInMemory(true)
	        .cacheOnDisk(true)
	        .considerExifParams(true)
	        .build();
	}
	
	@Override
	public int getCount() {return gridItems.size();}

	@Override
	public MonetaItem getItem(int position) { return gridItems.get(position);}

	@Override
	public long getItemId(int position) {return position;}

	/**
	 * Holds the views looked up once per inflated row, so rebinding a recycled row skips
	 * findViewById; monetaIconBalanceIV stays null when the layout lacks it.
	 */
	private static final class ViewHolder {
		public ImageView productAvatar;
		public TextView productName;
		public TextView productDesc;
		public TextView productPrice;
		public View shopBlock;
		public ImageView monetaIconBalanceIV;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v;
		if (convertView == null) {
			v = inflater.inflate(layoutResId, parent, false);	
			final ViewHolder hold = new ViewHolder();
			hold.shopBlock = v.findViewById(R.id.shopBlock);
			hold.productName = (TextView)v.findViewById(R.id.productName);
			hold.productDesc = (TextView)v.findViewById(R.id.productDescription);
			hold.productPrice = (TextView)v.findViewById(R.id.productPrice);
			hold.productAvatar = (ImageView)v.findViewById(R.id.productAvatar);
			View ivCoin = v.findViewById(R.id.monetaIconBalanceIV);
			if (ivCoin != null) {
				hold.monetaIconBalanceIV = (ImageView)ivCoin;	
			}			
			v.setTag(hold);
		} else {
			v = convertView;
		}
		final MonetaItem item = gridItems.get(position);
		// A recycled row still carries the ViewHolder set when this adapter first inflated it.
		final ViewHolder hold = (ViewHolder) v.getTag();
		hold.productName.setText(item.getTitle());
		hold.productDesc.setText(item.description);
		// A null or empty displayPrice falls back to the integer price; e.g. price 50 with no
		// displayPrice shows "50".
		if (item.displayPrice == null || item.displayPrice.isEmpty()) {
			hold.productPrice.setText(Integer.toString(item.price));	
		} else {
			hold.productPrice.setText(item.displayPrice);
		}		
		app.imageLoader.displayImage(item.previewImageUrl, hold.productAvatar, dispOpt);
		// The purchased branch removes clicks, lowers the background alpha to 95 of 255 and
		// replaces the price text. The other branch restores clickability and full alpha, because
		// a recycled row may still carry the purchased look from an earlier position.
		if (item.isPurchased() && !item.itemKey.equals("hangmanHint")) {
			hold.shopBlock.setClickable(false);
			hold.shopBlock.setDuplicateParentStateEnabled(true);
			hold.shopBlock.setOnClickListener(null);
			hold.shopBlock.getBackground().setAlpha(95);
			if (hold.monetaIconBalanceIV != null) {
				hold.monetaIconBalanceIV.setVisibility(View.GONE);
			}			
			hold.productPrice.setText(bAct.getString(R.string.purchased_text));
		} else {
			if (hold.monetaIconBalanceIV != null) {
				hold.monetaIconBalanceIV.setVisibility(View.VISIBLE);
			}			
			hold.shopBlock.setClickable(true);
			hold.shopBlock.setFocusable(true);
			hold.shopBlock.setDuplicateParentStateEnabled(false);
			hold.shopBlock.setEnabled(true);
			hold.shopBlock.getBackground().setAlpha(255);
			((ViewGroup)hold.shopBlock).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			hold.shopBlock.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// Deliverable items open their info page; other items go to the page's click
					// handler, looked up again through getItem(position) when the click happens.
					if (isDeliverable) {
						bAct.openProductInfoPage(item);
					} else {
						bAct.customOnItemClick(getItem(position));
					}
				}
			});
		}		
		return v;
	}

	public void setNewData(ArrayList<MonetaItem> newItems) {
		if (newItems == null) { newItems = new ArrayList<MonetaItem>();}
		gridItems = newItems;
		notifyDataSetChanged();
	}

	/**
	 * Compares getId values with ==, sets purchased to 1 on the first match and redraws only then;
	 * when no item matches, nothing changes.
	 */
	public void updateItemState(MonetaItem purchasedItem) {
		HLog.i("InAppProductsAdapter", "purchasedItem:"+purchasedItem);
		int size = gridItems.size();
		for (int i=0; i<size; i++) {
			if (gridItems.get(i).getId() == purchasedItem.getId()) {
				gridItems.get(i).purchased = 1;
				notifyDataSetChanged();
				break;
			}
		}
	}

}
