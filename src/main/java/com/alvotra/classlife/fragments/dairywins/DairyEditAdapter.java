/*
 * Backs the weekly diary edit screen with a ListView adapter that turns seven days of lessons into
 * one flat list of rows. Each day becomes a header row, its lesson rows and a bottom row with an
 * add button and a checkbox. The day lists in mParentItems and the flat listItems share the same
 * DairyItem objects, so edits made through row listeners change both at once. getDairies later
 * rebuilds each day's list from listItems, so the flat list's order is what gets saved. The
 * anyChange flag records whether any edit happened since the data was last loaded or cleared.
 */
package com.alvotra.classlife.fragments.dairywins;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.alvotra.classlife.R;
import com.alvotra.classlife.activities.BaseLessonsPage;
import com.alvotra.classlife.activities.EditDairiesPage;
import com.alvotra.classlife.activities.EditLessonPage;
import com.alvotra.classlife.customviews.RobotoTextView;
import com.alvotra.classlife.entities.DairiesItem;
import com.alvotra.classlife.entities.DairyItem;
import com.alvotra.classlife.entities.Subject;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.GeneralUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DairyEditAdapter extends BaseAdapter {

	private static final String TAG = DairyEditAdapter.class.getName();
	/**
	 * Supplies the subject rows for the picker dialog; updateSubjects replaces it, and
	 * openListAlertDialog binds whichever instance is current when the dialog opens.
	 */
	public SubjectsNamesAdapder subjectNamesAdapter = null;
	
	/**
	 * Lists the subjects to pick from, with a placeholder at index 0. It reads the outer adapter's
	 * act field, so the outer constructor must assign act before building it.
	 */
	private class SubjectsNamesAdapder extends BaseAdapter {

		private LayoutInflater inflatter;
		private ArrayList<Subject> subjs;

		public SubjectsNamesAdapder(EditDairiesPage act) {
			inflatter = LayoutInflater.from(act);
			// Fills subjs right away, because getCount and getItem would fail on a null list.
			updateAllData();
		}

		@Override
		public int getCount() {
			return subjs.size();
		}

		@Override
		public Subject getItem(int position) {
			return subjs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reloads the subjects list; the first entry is the "select lesson"
		 * placeholder.
		 */
		public void updateAllData() {
			subjs = new ArrayList<>();
			// Index 0 is the "select lesson" entry with id -1; changeSelectedSubject treats pick 0
			// as clearing the subject.
			subjs.add(new Subject(-1, act.getString(R.string.select_lesson_title)));
			try {
				// If loading the subjects throws, the exception is printed and the list keeps only
				// the placeholder.
				subjs.addAll(act.app.getSubjects());
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Subject item = getItem(position);

			View v = convertView;
			if (v == null) {
				v = inflatter.inflate(R.layout.simple_list_item, null, false);
				v.setTag(new SimpleViewHolder((TextView) v.findViewById(android.R.id.text1)));
			}

			SimpleViewHolder vh = (SimpleViewHolder) v.getTag();
			// A recycled row may still be blue from position 0, so reset restores the text and the
			// black colour before binding.
			vh.reset();

			vh.title.setText(item.getTitle());
			if (position == 0) {
				vh.title.setTextColor(act.getResources().getColor(R.color.blue_title));
			}

			return v;
		}
	}

	private EditDairiesPage act;
	private final LayoutInflater inflater;
	/**
	 * Row kinds stored on each DairyItem and returned by getItemViewType; getView uses them to
	 * pick the layout and holder fields.
	 */
	public static final int TYPE_TOP = 0, TYPE_MIDDLE = 1, TYPE_BOTTOM = 2;

	/**
	 * There will be 3 different types of views
	 */
	public static final int TYPE_MAX_COUNT = 3;

	/**
	 * One DairiesItem per day, Monday first, holding that day's lesson items.
	 */
	private ArrayList<DairiesItem> mParentItems;
	/**
	 * Flat rows in display order: for each day a TYPE_TOP row, its TYPE_MIDDLE items and a
	 * TYPE_BOTTOM row.
	 */
	private ArrayList<DairyItem> listItems;
	private boolean anyChange = false;

	public DairyEditAdapter(EditDairiesPage act, ArrayList<DairiesItem> newMParentItems) {
		// Assigned first, because the inner subjects adapter and LayoutInflater.from both read
		// act.
		this.act = act;

		inflater = LayoutInflater.from(this.act);

		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, 1);

		this.subjectNamesAdapter = new SubjectsNamesAdapder(act);

		// Created before fixDataForEditing, which clears and refills this list in place.
		listItems = new ArrayList<DairyItem>();
		fixDataForEditing(newMParentItems);
	}

	/**
	 * Replaces the adapter's content with freshly loaded days and resets the change flag through
	 * fixDataForEditing.
	 */
	public void setNewData(ArrayList<DairiesItem> newMParentItems) {
		fixDataForEditing(newMParentItems);
		notifyDataSetChanged();
	}

	/**
	 * Parse all data,when loaded, and make correction of missing or wrong
	 * dates. The result - will always be seven days starting from monday
	 */
	private void fixDataForEditing(ArrayList<DairiesItem> mParentItems) {
		// Loading new data starts a clean state, so haveAAnyChanges reports false until the next
		// edit.
		this.anyChange = false;

		if (mParentItems == null) {
			mParentItems = new ArrayList<DairiesItem>();
		} else if (mParentItems.size() > 0) {
			// A leading table-header entry is dropped so that index i lines up with the i-th day
			// of the week.
			if (mParentItems.get(0).isTableHeader) {
				mParentItems.remove(0);
			}
		}

		while (mParentItems.size() > 7) {
			mParentItems.remove(mParentItems.size() - 1);// keep at most 7 days
		}

		Date[] currWeekDates = new Date[8];
		Calendar c = Calendar.getInstance();
		// Dates come from act.monday plus 0 to 6 days and overwrite any dates already stored. For
		// example, if Monday is the 3rd, the days get the 3rd to the 9th.
		c.setTime(act.monday);
		for (int i = 0; i < 7; i++) {
			currWeekDates[i] = c.getTime();
			c.add(Calendar.DAY_OF_WEEK, 1);
		}
		int currListSize = mParentItems.size();

		for (int i = 0; i < 7; i++) {
			// Days missing at the end get an empty item list, so there are always exactly seven
			// days.
			if (i >= currListSize) {
				DairiesItem d = new DairiesItem(currWeekDates[i], new ArrayList<DairyItem>());
				mParentItems.add(d);
			} else {
				mParentItems.get(i).setDairyDate(currWeekDates[i]);
			}
			/**
			 * Make sure every day has at least one (stub) item
			 */
			DairiesItem d = mParentItems.get(i);
			// The loop runs 1 - size times, so only a day with zero items gets one stub
			// no-learning item; a day with 2 items gives -1 and adds nothing.
			for (int j = 0, remItemsSize = 1 - d.getItems().size(); j < remItemsSize; j++) {
				DairyItem dItem = new DairyItem();
				dItem.noLearningDay = true;
				dItem.setIsStub(true);
				dItem.setSubject1(new Subject());
				dItem.setSubject2(null);
				dItem.setTask1("");
				dItem.setTask2("");
				d.getItems().add(dItem);
			}

		}

		// Caller's list is kept by reference; items are mutated in place from here on.
		this.mParentItems = mParentItems;

		listItems.clear();
		DairyItem currListItem;
		DairiesItem parent;
		/*
		 * For every day put a header, the day's items and a bottom row into
		 * listItems
		 */
		for (int i = 0, count = this.mParentItems.size(); i < count; i++) {
			parent = this.mParentItems.get(i);
			ArrayList<DairyItem> childs = parent.getItems();
			int childsCount = childs.size();

			currListItem = new DairyItem();
			currListItem.setHeader(true);
			currListItem.setViewType(TYPE_TOP);
			currListItem.setSectionNum(i);
			listItems.add(currListItem);

			for (int j = 0; j < childsCount; j++) {
				// Order numbers start at 0 when the day has a zero lesson, otherwise at 1. With
				// three items, that gives 0,1,2 or 1,2,3.
				if (parent.zeroLesson == 1) {
					childs.get(j).setOrderNum(Integer.toString(j));
				} else {
					childs.get(j).setOrderNum(Integer.toString(j + 1));
				}
				childs.get(j).setSectionNum(i);
				childs.get(j).setViewType(TYPE_MIDDLE);
				// An item counts as a double lesson only when it has a second subject and neither
				// the item nor that subject is a stub. Subject1 is then filled so the first
				// subject field can be bound.
				if (childs.get(j).getSubject2() != null && !childs.get(j).isStub() && !childs.get(j).getSubject2().isStub()) {
					childs.get(j).setMultiple(true);
					if (childs.get(j).getSubject1() == null) {
						childs.get(j).setSubject1(new Subject());
					}
				}
				// The same object goes into both the day list and listItems, so row edits show up
				// in the day data.
				listItems.add(childs.get(j));
			}

			currListItem = new DairyItem();
			currListItem.setBottom(true);
			currListItem.setViewType(TYPE_BOTTOM);
			currListItem.setSectionNum(i);
			listItems.add(currListItem);
		}

	}

	@Override
	public int getItemViewType(int position) {
		return listItems.get(position).getViewType();
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}

	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public DairyItem getItem(int position) {
		return listItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final DairyItem current = getItem(position);

		View view = convertView;

		ViewHolder holder;
		// A null convertView means a new row: inflate the layout for this row's type and cache its
		// child views in a holder. A recycled view already has the same type, so its holder fits.
		if (view == null) {
			switch (getItemViewType(position)) {
			case TYPE_TOP:
				view = inflater.inflate(R.layout.diary3_new_item_header, null);
				break;
			case TYPE_MIDDLE:
				view = inflater.inflate(R.layout.edit_dairy_item, null);
				break;
			case TYPE_BOTTOM:
				view = inflater.inflate(R.layout.edit_lesson_item_bottom_new, null);
				break;
			default:
				break;
			}
			holder = createDairyRowViewHolder(view, position);
			view.setTag(holder);

		} else {
			holder = (ViewHolder) view.getTag();
		}
		// Clears text and listeners left from the item that was last shown in this recycled row
		// before binding the current one.
		holder.clear();
		changeDairyRowData(current, holder, position);

		return view;
	}

	/**
	 * Looks up only the child views of the given type's layout. Fields for other types stay null,
	 * which ViewHolder.clear relies on.
	 */
	private ViewHolder createDairyRowViewHolder(View view, int position) {
		ViewHolder viewHolder = new ViewHolder();
		switch (getItemViewType(position)) {
			case TYPE_TOP:
				viewHolder.dayNameTv = (TextView) view.findViewById(R.id.todayNamePatternTv);
				break;
			case TYPE_MIDDLE:
				viewHolder.orderNum = ((TextView) view.findViewById(R.id.orderNum));
				viewHolder.break1 = view.findViewById(R.id.break1);
				viewHolder.noLearningTV = (TextView) view.findViewById(R.id.noLearningTV);
				viewHolder.mainLessonBlock = view.findViewById(R.id.mainLessonBlock);
				viewHolder.subject1 = (RobotoTextView) view.findViewById(R.id.subjectTV1);
				viewHolder.subject2 = (RobotoTextView) view.findViewById(R.id.subjectTV2);
				viewHolder.breakLine = view.findViewById(R.id.breakLineId);
				viewHolder.secondBlock = view.findViewById(R.id.item_second_block);
				viewHolder.addBtn = view.findViewById(R.id.addBtn);
				viewHolder.removeBtn = view.findViewById(R.id.removeBtn);
				viewHolder.deleteAllLess = view.findViewById(R.id.deleteAllLess);
				break;
			case TYPE_BOTTOM:
				viewHolder.addNewLessonBtn = view.findViewById(R.id.addNewLessonBtn);
				viewHolder.beginWithNollBlock = view.findViewById(R.id.beginWithNollBlock);
				viewHolder.showEmptyNollTV = (CheckBox) view.findViewById(R.id.showEmptyNollTV);
				break;
		}
		return viewHolder;
	}

	/*
	 * Fill the row views and set listeners depending on the row view type.
	 */
	@SuppressLint("InflateParams")
	private void changeDairyRowData(final DairyItem current, final ViewHolder viewHolder, final int position) {

		HLog.d(TAG, "-----------------------------------------");
		HLog.d(TAG, "pos:" + position + " current:" + current);

		switch (getItemViewType(position)) {
		case TYPE_TOP:
			try {
				// The header row finds its day through sectionNum; any failure while formatting
				// the day name is printed and the header is left as is.
				Date dairyDate = mParentItems.get(current.getSectionNum()).getDairyDate();
				viewHolder.dayNameTv.setText(GeneralUtils.getDayName(act, dairyDate));
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case TYPE_MIDDLE:

			// A no-learning item with no real subject (null, or id -1) shows only the "no lessons"
			// text and hides the number and the lesson block.
			if (current.noLearningDay && (current.getSubject1() == null || current.getSubject1().getId() == -1)) {
				viewHolder.break1.setVisibility(View.GONE);
				viewHolder.orderNum.setVisibility(View.GONE);
				viewHolder.mainLessonBlock.setVisibility(View.GONE);
				viewHolder.noLearningTV.setVisibility(View.VISIBLE);
			} else {
				viewHolder.break1.setVisibility(View.VISIBLE);
				viewHolder.orderNum.setVisibility(View.VISIBLE);
				viewHolder.mainLessonBlock.setVisibility(View.VISIBLE);
				viewHolder.noLearningTV.setVisibility(View.GONE);
				viewHolder.orderNum.setText(current.getOrderNum());

				viewHolder.subject1.setText(current.getSubject1().getTitle());
				viewHolder.subject1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						HLog.d(TAG, "Clicked1 item:" + current + " pos:" + position + " taskNum:1");
						openListAlertDialog(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> arg0, View view, int pos, long id) {
								changeSelectedSubject(current, pos, 1);
							}
						});
					}
				});
				viewHolder.addBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						HLog.d(TAG, "Clicked ADDDDDDD--------->");
						Amplitude.getInstance().logEvent("plusUrokRedDnevnik161");

						// Turning on the second subject hides the plus button. The rebind that
						// follows creates an empty second Subject and shows the second block.
						v.setVisibility(View.INVISIBLE);
						current.setMultiple(true);
						DairyEditAdapter.this.anyChange = true;
						notifyDataSetChanged();
					}
				});
				viewHolder.removeBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						HLog.d(TAG, "Clicked REMOVEEEEE--------->");
						Amplitude.getInstance().logEvent("minUrokRedDnevnik162");
						// Removing the second subject drops both the multiple flag and the
						// subject, so the next rebind hides the second block.
						current.setMultiple(false);
						current.setSubject2(null);
						HLog.d(TAG, "Curr:" + current);
						DairyEditAdapter.this.anyChange = true;
						notifyDataSetChanged();
					}
				});

				if (current.isMultiple()) {
					if (current.getSubject2() == null) {
						// Gives the second block a blank Subject to display and edit when the row
						// has just been marked multiple.
						current.setSubject2(new Subject());
					}
					viewHolder.breakLine.setVisibility(View.VISIBLE);
					viewHolder.secondBlock.setVisibility(View.VISIBLE);
					viewHolder.subject2.setText(current.getSubject2().getTitle());
					viewHolder.subject2.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							openListAlertDialog(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> arg0, View view, int pos, long id) {
									changeSelectedSubject(current, pos, 2);
								}
							});
						}
					});
				} else {
					// Single-subject rows show the plus button again, since a recycled row may
					// have had it hidden.
					viewHolder.addBtn.setVisibility(View.VISIBLE);
					viewHolder.breakLine.setVisibility(View.GONE);
					viewHolder.secondBlock.setVisibility(View.GONE);
				}

				viewHolder.deleteAllLess.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Amplitude.getInstance().logEvent("deleteUrokRedDnevnika164");
						DairyEditAdapter.this.anyChange = true;
						// position is the flat index of this row in listItems when it was bound;
						// deleteItem removes that index.
						deleteItem(current, position);
					}
				});
			}
			break;
		case TYPE_BOTTOM:
			viewHolder.addNewLessonBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Amplitude.getInstance().logEvent("addUrokRedDnevnik163");
					DairyEditAdapter.this.anyChange = true;

					// The bottom row shares its day's sectionNum, which leads to that day's item
					// list.
					ArrayList<DairyItem> items = mParentItems.get(current.getSectionNum()).getItems();
					DairyItem f = items.get(0);
					// If the day still shows only the no-learning placeholder, that first item is
					// turned into a blank editable lesson instead of adding a second row.
					if (f.noLearningDay) {
						f.noLearningDay = false;
						Subject s1 = new Subject();
						s1.setStub(true);
						s1.setTitle("");
						f.setSubject1(s1);
						notifyDataSetChanged();
					} else {
						DairyItem newD = new DairyItem(current.getSectionNum());
						newD.setSubject2(null);
						// Inserting at the bottom row's own index puts the new lesson just above
						// it and moves the bottom row down by one.
						addNewItem(newD, position);
						notifyDataSetChanged();
					}
				}
			});
			DairiesItem parent = mParentItems.get(current.getSectionNum());
			final ArrayList<DairyItem> diaryItems = parent.getItems();

			// One checkbox serves two purposes: on a day with no lessons it sets showIfEmpty,
			// otherwise it sets zeroLesson.
			if (diaryItems.size() == 0 || diaryItems.get(0).noLearningDay) {
				viewHolder.showEmptyNollTV.setText(R.string.show_diary);
				viewHolder.showEmptyNollTV.setChecked(mParentItems.get(current.getSectionNum()).showIfEmpty == 1 ? true : false);
			} else {
				viewHolder.showEmptyNollTV.setText(R.string.default_lesson);
				viewHolder.showEmptyNollTV.setChecked(mParentItems.get(current.getSectionNum()).zeroLesson == 1 ? true : false);
			}

			viewHolder.beginWithNollBlock.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					viewHolder.showEmptyNollTV.setChecked(!viewHolder.showEmptyNollTV.isChecked());

					// Numbering for the day's lesson rows restarts at 0 when the zero-lesson box
					// is checked, otherwise at 1.
					int beginInd = viewHolder.showEmptyNollTV.isChecked() ? 0 : 1;
					if (diaryItems.get(0).noLearningDay) {

						mParentItems.get(current.getSectionNum()).showIfEmpty = viewHolder.showEmptyNollTV.isChecked() ? 1 : 0;
						if (viewHolder.showEmptyNollTV.isChecked()) {
							Amplitude.getInstance().logEvent("galkaOtobrazhatVRasp222");
						} else {
							Amplitude.getInstance().logEvent("ubratOtobrazhatVRasp223");
						}
					} else {
						if (viewHolder.showEmptyNollTV.isChecked()) {
							Amplitude.getInstance().logEvent("galkaNulevoyUrok165");
						} else {
							Amplitude.getInstance().logEvent("ubratGalNulevoyUrok166");
						}
						mParentItems.get(current.getSectionNum()).zeroLesson = viewHolder.showEmptyNollTV.isChecked() ? 1 : 0;
						// Renumbers only this day's TYPE_MIDDLE rows in display order. For
						// example, unchecking the box turns 0,1,2 into 1,2,3.
						for (int i = 0, lsize = listItems.size(); i < lsize; i++) {
							if (current.getSectionNum() == listItems.get(i).getSectionNum() && listItems.get(i).getViewType() == DairyEditAdapter.TYPE_MIDDLE) {
								listItems.get(i).setOrderNum(Integer.toString(beginInd));
								beginInd++;
							}
						}
					}
					HLog.i(TAG, "Parent : " + mParentItems.get(current.getSectionNum()));
					notifyDataSetChanged();
				}
			});

			break;
		}

	}

	private AlertDialog subjectsDialog = null;

	/**
	 * Applies a pick from the subject dialog to subject 1 or 2 of an item, according to
	 * subjectNum. pos is an index into subjectNamesAdapter.
	 */
	private void changeSelectedSubject(final DairyItem current, int pos, int subjectNum) {
		Amplitude.getInstance().logEvent("gotovoUrokRedDnevnik160");
		anyChange = true;

		boolean subjectChanged;
		// Pick 0 is the placeholder, so the subject is cleared to a blank Subject and always
		// counts as a change.
		if (pos == 0) {
			current.setMatchedSubJect(subjectNum, new Subject());
			subjectChanged = true;
		} else {
			Subject subject = subjectNamesAdapter.getItem(pos);
			// A change is detected by comparing subject ids, so picking the same subject again
			// keeps the existing task data.
			subjectChanged = current.getMatchedSubJect(subjectNum).getId() != subject.getId();
			subject.setStub(false);
			current.setMatchedSubJect(subjectNum, subject);
			HLog.d(TAG, "Setting_subject" + subjectNum + ":" + current);
		}

		if (subjectChanged) {
			// A new subject makes that slot's task text, images, links and solutions stale, so
			// they are cleared and the task defaults are reset.
			current.setMatchedTask(subjectNum, "");
			current.clearMatchedTaskImgs(subjectNum);
			current.clearMatchedTaskGdzLinks(subjectNum);
			current.clearMatchedTaskSols(subjectNum);
			current.setDZGDZDefaults();
		}

		notifyDataSetChanged();
		// Closes the dialog opened most recently by openListAlertDialog.
		if (subjectsDialog != null) {
			subjectsDialog.dismiss();
		}
	}

	/**
	 * Removes a lesson from its day, or turns the day's last lesson back into a no-learning
	 * placeholder so the day always keeps one row. Any exception is printed and the lists are left
	 * as they stood at that point.
	 */
	private void deleteItem(DairyItem item, int position) {
		HLog.d(TAG, "deleteItem Pos:" + position + " item:" + item);

		try {
			int size = mParentItems.get(item.getSectionNum()).getItems().size();
			int sectionNum = item.getSectionNum();
			if (size > 1) {
				// order numbers start from 0 when the day has a zero lesson
				int firstOrderNum = mParentItems.get(item.getSectionNum()).zeroLesson == 1 ? 0 : 1;
				// The day-list index is derived from the order number. For example, with
				// zeroLesson 0, order "3" maps to index 2; with zeroLesson 1, order "3" maps to
				// index 3.
				mParentItems.get(item.getSectionNum()).getItems().remove(Integer.parseInt(item.getOrderNum()) - firstOrderNum);

				ArrayList<DairyItem> currItems = mParentItems.get(item.getSectionNum()).getItems();
				size = currItems.size();
				for (int i = 0; i < size; i++) {
					currItems.get(i).setOrderNum(Integer.toString(i + 1));
				}

				// The flat row is removed by its bound position, so later rows shift up by one.
				listItems.remove(position);

				size = listItems.size();

				// This final pass writes the order numbers shown on screen, starting at 0 or 1
				// according to zeroLesson, over the i+1 values set just above for the same
				// objects.
				int index = mParentItems.get(item.getSectionNum()).zeroLesson == 1 ? 0 : 1;
				for (int i = 0; i < size; i++) {
					if (sectionNum == listItems.get(i).getSectionNum() && listItems.get(i).getViewType() == TYPE_MIDDLE) {
						listItems.get(i).setOrderNum(Integer.toString(index));
						index++;
					}
				}

			} else {

				// Wipes the item's content and task data for both subject slots. The item is then
				// flagged as a stub no-learning day, and changeDairyRowData shows it as the "no
				// lessons" row once it has no real subject.
				item.clean();
				item.clearMatchedTaskGdzLinks(1);
				item.clearMatchedTaskGdzLinks(2);
				item.clearMatchedTaskImgs(1);
				item.clearMatchedTaskImgs(2);
				item.clearMatchedTaskSols(1);
				item.clearMatchedTaskSols(2);
				item.setIsStub(true);
				item.noLearningDay = true;

				mParentItems.get(item.getSectionNum()).getItems().set(0, item);
				HLog.i(TAG, "noLearningDay : " + item);
			}
			notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Add new lesson to scedule...
	 * 
	 * @param toPosition
	 */
	public void addNewItem(DairyItem item, int toPosition) {

		HLog.d(TAG, "Adding item toPos:" + toPosition + " item:" + item + " notifyDataSetChanged() ...");

		item.setViewType(DairyEditAdapter.TYPE_MIDDLE);

		// currSize is size - 1, clamped to 0. For a day with 3 items it is 2, so the day-list
		// insert goes at index 2, while the saved order comes from listItems through getDairies.
		int currSize = mParentItems.get(item.getSectionNum()).getItems().size() - 1;
		if (currSize == -1) {
			currSize = 0;
		}

		if (mParentItems.get(item.getSectionNum()).zeroLesson == 1) {
			// The new order number follows the last one. For 3 items it is "3" with a zero lesson
			// (0,1,2) and "4" without one (1,2,3).
			item.setOrderNum(Integer.toString(currSize + 1));
		} else {
			item.setOrderNum(Integer.toString(currSize + 2));
		}

		mParentItems.get(item.getSectionNum()).getItems().add(currSize, item);

		listItems.add(toPosition, item);
		HLog.d(TAG, "Added item:" + item + " currSize:" + currSize);
		notifyDataSetChanged();
	}

	/**
	 * Getting latest and actual data to save.
	 * 
	 * @return - Actual mParentItems
	 */
	public ArrayList<DairiesItem> getDairies() {
		for (DairiesItem item : mParentItems) {
			item.getItems().clear();
		}

		for (int i = 0, size = this.listItems.size(); i < size; i++) {
			DairyItem d = this.listItems.get(i);
			if (!d.isBottom() && !d.isHeader()) {
				mParentItems.get(d.getSectionNum()).getItems().add(d);
			}
		}
		return mParentItems;
	}

	public boolean haveAAnyChanges() {
		return anyChange;
	}

	public void clearChanges() {
		anyChange = false;
	}

	/**
	 * Holds child views for all three row kinds; only the fields for the inflated type are set.
	 */
	private class ViewHolder {// for middle
		TextView orderNum, noLearningTV;
		RobotoTextView subject1, subject2;
		CheckBox showEmptyNollTV;// for bottom
		TextView dayNameTv;// for top
		View breakLine, addBtn, removeBtn, beginWithNollBlock, mainLessonBlock, secondBlock, deleteAllLess, addNewLessonBtn, break1;

		public void clear() {

			// orderNum is found only in middle rows, so it marks a holder whose middle-row views
			// can be reset. Header and bottom holders are skipped.
			if (orderNum != null) {
				deleteAllLess.setOnClickListener(null);
				addBtn.setOnClickListener(null);
				orderNum.setText(("")); // clear text
				subject1.setText(""); // clear text
				secondBlock.setVisibility(View.GONE);
				breakLine.setVisibility(View.GONE);
				subject2.setText(""); // clear text
				subject2.setOnClickListener(null);
				removeBtn.setOnClickListener(null);
			}
		}

	}

	/**
	 * Rebuilds the subject list, for example after a new subject is added; pickers opened
	 * afterwards show the new list.
	 */
	public void updateSubjects() {
		try {
			subjectNamesAdapter = new SubjectsNamesAdapder(act);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For simple list with only text
	 * 
	 */
	private class SimpleViewHolder {

		public SimpleViewHolder(TextView title) {
			this.title = title;
		}

		public TextView title;

		public void reset() {
			this.title.setText("");
			this.title.setTextColor(act.getResources().getColor(R.color.black));
		}
	}

	/**
	 * Shows a dialog listing the subjects. A tap on an item calls the given listener, which
	 * applies the pick and dismisses the dialog through changeSelectedSubject.
	 */
	private void openListAlertDialog(final AdapterView.OnItemClickListener onItemClickListn) {
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		ListView list = new ListView(act);
		list.setAdapter(this.subjectNamesAdapter);
		list.setOnItemClickListener(onItemClickListn);

		builder.setView(list);

		// The positive button opens EditLessonPage for a result under
		// BaseLessonsPage.EDIT_LESSON_REQ_CODE to create a subject, closing this dialog first.
		builder.setPositiveButton(act.getString(R.string.add_lesson_text), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				Amplitude.getInstance().logEvent("addSubjectBazaPredmetov169");
				Intent i = new Intent(act, EditLessonPage.class);
				act.startActivityForResult(i, BaseLessonsPage.EDIT_LESSON_REQ_CODE);
				act.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});

		builder.setNegativeButton(act.getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		// Stored so that changeSelectedSubject can dismiss it once a subject is picked.
		this.subjectsDialog = builder.create();
		this.subjectsDialog.show();

	}

	/**
	 * Lets the screen set the edit flag directly, alongside clearChanges and haveAAnyChanges.
	 */
	public void setHaveAnyChanges(boolean b) {
		this.anyChange = b;
	}
}
