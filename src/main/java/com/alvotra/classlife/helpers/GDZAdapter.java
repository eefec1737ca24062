/*
 * List adapter for GDZ items, either books or sections, showing a title plus a star, a media count
 * or a selection checkbox depending on mode. Book mode is decided from the type of the first item
 * whenever data is set. In book mode the star reflects Book.isAttached, taps go to GDZBooksPage,
 * and row 0 may open a one-time help popup gated by GDZManager. In exercise mode reached from
 * BROWSE_LESSON, the checkbox adds sections to or removes them from the static map
 * GDZPage.selGdzLinks, keyed by item id.
 */
package com.alvotra.classlife.helpers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alvotra.classlife.R;
import com.alvotra.classlife.activities.BaseActivity;
import com.alvotra.classlife.activities.GDZPage;
import com.alvotra.classlife.customviews.ChromeHelpPopup;
import com.alvotra.classlife.entities.Book;
import com.alvotra.classlife.entities.ComingFrom;
import com.alvotra.classlife.entities.GDZ;
import com.alvotra.classlife.entities.ImageItem;
import com.alvotra.classlife.entities.Section;
import com.alvotra.classlife.fragments.BaseFragment;
import com.alvotra.classlife.fragments.gdz.GDZBooksPage;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.NaturalOrderComparator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

public class GDZAdapter extends BaseAdapter {

	private ArrayList<? extends GDZ> items;
	private BaseFragment fragment;
	private BaseActivity activity;
	private boolean isExercise;
	private boolean isBooks = false;
	private ComingFrom comingFrom;
	private LayoutInflater inflater;
	public int addedGdzPos = 0;

	/**
	 * Views of one row, kept as the row's tag.
	 */
	private class ViewHolder {
		public ImageView starBookImgBtn;
		public ImageView gdzRightArrow;
		public TextView gdzTitleName;
		public TextView gdzMediaCountTv;
		public CheckBox selectGDZToDiaryCHB;

		public ViewHolder(ImageView starBookImgBtn, ImageView gdzRightArrow,
				TextView gdzTitleName, TextView gdzMediaCountTv,
				CheckBox selectGDZToDiaryCHB) {
			super();
			this.starBookImgBtn = starBookImgBtn;
			this.gdzRightArrow = gdzRightArrow;
			this.gdzTitleName = gdzTitleName;
			this.gdzMediaCountTv = gdzMediaCountTv;
			this.selectGDZToDiaryCHB = selectGDZToDiaryCHB;
		}

		/**
		 * Clears text, visibility and listeners left over from the previous item a recycled row
		 * showed, so each bind starts from a blank row.
		 */
		public void reset() {
			gdzMediaCountTv.setVisibility(View.GONE);
			starBookImgBtn.setVisibility(View.GONE);
			starBookImgBtn.setOnClickListener(null);
			gdzTitleName.setText("");
			gdzTitleName.setClickable(false);
			gdzTitleName.setLongClickable(false);
			if(selectGDZToDiaryCHB != null){
				selectGDZToDiaryCHB.setChecked(false);
				selectGDZToDiaryCHB.setOnClickListener(null);
				selectGDZToDiaryCHB.setOnCheckedChangeListener(null);
			}
		}
	}

	/**
	 * The fragment must be attached, since its activity is cast and used for inflating and
	 * strings.
	 */
	public GDZAdapter(BaseFragment fragment, ArrayList<? extends GDZ> items,
			View mProgressBarBlock, ComingFrom comFrom,
			boolean isExercise) {
		this.items = items;
		this.fragment = fragment;
		activity = (BaseActivity) fragment.getActivity();
		this.comingFrom = comFrom;
		this.isExercise = isExercise;
		inflater = LayoutInflater.from(activity);
		checkItemToSubject();
	}

	private void checkItemToSubject() {
		// An empty list, or a first item that is not a Book, gives non-book mode; only element 0
		// is checked.
		isBooks = (items.size() > 0) && (items.get(0) instanceof Book);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public GDZ getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		final GDZ item = getItem(position);
		if (v == null) {
			v = inflater.inflate(R.layout.gdz_list_general_item, null, false);
			v.setTag(new ViewHolder((ImageView) v
					.findViewById(R.id.starBookImgBtn),
					(ImageView) v.findViewById(R.id.gdzRightArrow),
					(TextView) v.findViewById(R.id.gdzTitleName),
					(TextView) v.findViewById(R.id.gdzMediaCountTv),
					(CheckBox) v.findViewById(R.id.selectGDZToDiaryCHB)));
		}

		final ViewHolder vh = (ViewHolder) v.getTag();
		vh.reset();
		// A NullPointerException while binding is printed and the partly bound row is still
		// returned.
		try {
			vh.gdzTitleName.setText(item.getTitle());

			if (isBooks) {
				vh.starBookImgBtn.setVisibility(View.VISIBLE);
				if (((Book) item).isAttached()) {
					vh.starBookImgBtn
							.setBackgroundResource(R.drawable.star_active);
				} else {
					vh.starBookImgBtn
							.setBackgroundResource(R.drawable.star_inactive_bold);
				}
				if (fragment instanceof GDZBooksPage) {
					vh.starBookImgBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View star) {
							((GDZBooksPage) fragment).onClick(new WeakReference<View>(star), (Book) item, position);
						}
					});
				}

				// Wizard
				if (position == 0
						&& !GDZManager.getInstance().checkBookWizard(activity,
								activity.appClassLife.getUser_2().getId())) {
					// checkBookWizard sets the per-user flag on its first call, so the popup
					// appears at most once per user. The flag is consumed even when comingFrom is
					// BROWSE_LESSON and no popup is shown.
					if (comingFrom != ComingFrom.BROWSE_LESSON) {
						activity.newPopup = new ChromeHelpPopup(activity, true);
						activity.newPopup
								.setOnDismissListener(new PopupWindow.OnDismissListener() {
									@Override
									public void onDismiss() {
										activity.newPopup = null;
									}
								});
						activity.newPopup.setText(activity
								.getString(R.string.gdz_book));
						// The popup is shown 200 ms later, anchored to the star view through a
						// post on that view.
						vh.starBookImgBtn.postDelayed(new Runnable() {
							@Override
							public void run() {
								activity.newPopup.show(vh.starBookImgBtn);
							}
						}, 200);
					}
				}
			}

			// If isExercise mode and coming from Browse lesson 
			// So show checkbox
			if(isExercise && comingFrom == ComingFrom.BROWSE_LESSON){
				
				vh.gdzMediaCountTv.setVisibility(View.INVISIBLE);
				vh.gdzRightArrow.setVisibility(View.GONE);
				
				// The checked state is read from map membership, not from the recycled view, so
				// each row shows its item's own selection.
				vh.selectGDZToDiaryCHB.setChecked(GDZPage.selGdzLinks.get(item.getId()) != null);
				vh.selectGDZToDiaryCHB.setVisibility(View.VISIBLE);

				// Each click toggles by map membership: a present id is removed, and an absent one
				// is added as an ImageItem wrapping the item cast to Section. The loops only build
				// strings for the log line.
				vh.selectGDZToDiaryCHB.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								StringBuilder sb = new StringBuilder();
								if(GDZPage.selGdzLinks.get(item.getId()) != null){
									GDZPage.selGdzLinks.remove(item.getId());
									int size = GDZPage.selGdzLinks.size();
									for(int i = 0; i < size; i++){
										sb.append(GDZPage.selGdzLinks.keyAt(i));
										sb.append(",");
									}
									System.out.println("ONCLICK Removed keyId:"+item.getId()+" selGdzLinks keys: "+sb.toString());
								}else{
									ImageItem imgItem = new ImageItem();
									imgItem.exercise = (Section) item; 
									GDZPage.selGdzLinks.put(item.getId(), imgItem);
									
									int size = GDZPage.selGdzLinks.size();
									for(int i = 0; i < size; i++){
										sb.append(GDZPage.selGdzLinks.get(GDZPage.selGdzLinks.keyAt(i)).exercise.getId());
										sb.append(",");
									}
									System.out.println("ONCLICK Added keyId:"+item.getId()+" selGdzLinks IDS: "+sb.toString());
								}
							}
						});
			}else{
				
				vh.selectGDZToDiaryCHB.setVisibility(View.GONE);
				vh.gdzRightArrow.setVisibility(View.VISIBLE);
				
				// It's exercise
				if (item instanceof Section && ((Section) item).getMediaCount() > -1) {
					vh.gdzMediaCountTv.setText(Integer.toString(((Section) item)
							.getMediaCount()));
					vh.gdzMediaCountTv.setVisibility(View.VISIBLE);
				}
			}
			
			

		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		return v;
	}

	/**
	 * Sorts the passed list in place, so the caller's list is reordered too, then recomputes book
	 * mode.
	 */
	public void setNewData(ArrayList<? extends GDZ> newData) {
		HLog.d("GDZ Adapter", "data:" + newData);
		items = newData;
		Collections.sort(items, new NaturalOrderComparator());
		checkItemToSubject();
		notifyDataSetChanged();
	}

	/**
	 * The item at position must be a Book. Only the flag changes; the star redraws on the next
	 * bind.
	 */
	public void unselectedItem(int position) {
		((Book) items.get(position)).setAttached(false);
	}

	public void selectedItem(int position) {
		((Book) items.get(position)).setAttached(true);
	}
	
	public void setIsExercise(boolean val){
		this.isExercise = val;
	}

	public ArrayList<ImageItem> generateSelectedItems() {
		return null;
	}
}
