/*
 * Flattens a list of day sections (DairiesItem) into one flat row list for a ListView and draws
 * each row by its view type. updateAdapterData builds the rows: a week-parity header at the front
 * when a table-header section is present, then a day header and numbered lesson rows for each
 * shown day. It hands them to setNewData, which also shows or hides the fragment's list. getView
 * inflates a layout per type, caches its child views in a ViewHolder, clears recycled state and
 * fills the row through changeDairyRowData. Day-header and lesson rows look up their section in
 * mParentItems, so updateAdapterData must have run before such rows are drawn.
 */
package com.alvotra.classlife.fragments.dairywins;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.alvotra.classlife.R;
import com.alvotra.classlife.activities.BrowseLessonPage;
import com.alvotra.classlife.activities.ClassPage;
import com.alvotra.classlife.customviews.RobotoTextView;
import com.alvotra.classlife.entities.DairiesItem;
import com.alvotra.classlife.entities.DairyItem;
import com.alvotra.classlife.entities.Subject;
import com.alvotra.classlife.entities.TimeTable;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.Constants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DairySimpleAdapter extends BaseAdapter {
  private static final String TAG = DairySimpleAdapter.class.getName();

  private final LayoutInflater inflater;
  private ArrayList<DairyItem> listItems;
  /**
   * Row kinds stored on each DairyItem; the values 0 to 3 serve as ListView view types, and
   * getViewTypeCount returns 4 to cover them.
   */
  public static final int TYPE_WEAK_TOP = 0;
  public static final int TYPE_TOP = 1;
  public static final int TYPE_MIDDLE = 2;
  public static final int TYPE_BOTTOM = 3;
  public static final int TYPE_MAX_COUNT = 4;
  private NewDiariesFragment fragment;
  private ArrayList<DairiesItem> mParentItems;
  private Locale ruLocale = new Locale("ru");
  /**
   * Formats a day as the full weekday name, day number and month name in Russian; callers
   * lowercase the result with the same locale.
   */
  private SimpleDateFormat ruSDF = new SimpleDateFormat("EEEE, dd MMMM", ruLocale);
  /**
   * Any value other than "odd", compared ignoring case, makes the week header show the even-week
   * label.
   */
  private String weekParity = "odd";
  /**
   * Tomorrow and yesterday are computed only in the constructor and compared as formatted strings
   * against each section date.
   */
  private String tomorrowDateStr;
  private String yesterday;
  private ArrayList<TimeTable> timeTables;

  public DairySimpleAdapter(NewDiariesFragment newFrag, ArrayList<DairyItem> items) {
    super();
    this.fragment = newFrag;
    inflater = LayoutInflater.from(fragment.mainAct);
    listItems = items;

    Calendar c = Calendar.getInstance();
    //move date from today to tomorrow
    c.add(Calendar.DATE, 1);
    tomorrowDateStr = Constants.APP_DATE_SHORT_FORMAT.format(c.getTime());

    //move date from tomorrow to yesterday
    c.add(Calendar.DAY_OF_WEEK, -2);
    yesterday = Constants.APP_DATE_SHORT_FORMAT.format(c.getTime());
    // May be null; the lesson-time lookup checks for that before using it.
    timeTables = ClassPage.app.getTimetables();
  }

  @Override
  public int getItemViewType(int position) {
    return (listItems.get(position)).getViewType();
  }

  public int getViewTypeCount() {
    return TYPE_MAX_COUNT;
  }

  public int getCount() {
    return listItems.size();
  }

  public DairyItem getItem(int position) {
    return listItems.get(position);
  }

  public long getItemId(int position) {
    return position;
  }

  /**
   * Replaces the row list and redraws it, then hides the fragment's list when there are no rows
   * and shows it otherwise.
   */
  public void setNewData(ArrayList<DairyItem> items) {
    listItems = items;
    HLog.i(TAG, "notifyDataSetChanged() ...");
    notifyDataSetChanged();
    if (listItems.isEmpty()) {
      fragment.hideListView();
    } else {
      fragment.showListView();
    }
  }

  @SuppressLint("NewApi")
  public View getView(int position, View view, ViewGroup parent) {
    DairyItem item = getItem(position);

    ViewHolder holder;
    // A layout is inflated only when no recycled view is passed; because view types are reported,
    // a recycled view always comes from a row of the same type, so its cached holder matches.
    if (view == null) {
      switch (getItemViewType(position)) {
        case TYPE_WEAK_TOP:
          view = inflater.inflate(R.layout.diary3_new_weak_header_item, null);
          break;

        case TYPE_TOP:
          view = inflater.inflate(R.layout.diary3_new_item_header, null);
          break;

        case TYPE_MIDDLE:
          view = inflater.inflate(R.layout.diary3_new_item, null);
          break;

        case TYPE_BOTTOM:
          view = inflater.inflate(R.layout.diary3_new_item, null);
          break;
      }

      holder = createDairyRowViewHolder(view, position);
      view.setTag(holder);
    } else {
      holder = (ViewHolder) view.getTag();
    }
    //resetting all data (cleaning)
    holder.clear();
    changeDairyRowData(item, holder, position);
    return view;
  }

  /**
   * Which views are looked up depends on the row type: header holders get only todayDayName and
   * contentBlock and leave the lesson fields null, which ViewHolder.clear relies on.
   */
  private ViewHolder createDairyRowViewHolder(View view, int position) {
    ViewHolder viewHolder = new ViewHolder();
    switch (getItemViewType(position)) {
      case TYPE_WEAK_TOP:
        viewHolder.todayDayName = (TextView) view.findViewById(R.id.weakNameTv);
        viewHolder.contentBlock = view.findViewById(R.id.headerTable);
        break;
      case TYPE_TOP:
        viewHolder.todayDayName = (TextView) view.findViewById(R.id.todayNamePatternTv);
        viewHolder.contentBlock = view.findViewById(R.id.headerDayDiary);
        break;
      case TYPE_MIDDLE:
      case TYPE_BOTTOM:
        viewHolder.contentBlock = view.findViewById(R.id.diaryMainContentBlock);
        viewHolder.noContentBlock = view.findViewById(R.id.noContentBlock);
        viewHolder.noLearningTV = view.findViewById(R.id.noLearningTV);
        viewHolder.tableRowBottomDivider = view.findViewById(R.id.tableRowBottomDivider);
        viewHolder.orderNum = (TextView) view.findViewById(R.id.rowOrderCount);
        viewHolder.block1 = view.findViewById(R.id.firstSubjBlock);
        viewHolder.subject1 = (RobotoTextView) view.findViewById(R.id.subjectTV1);
        viewHolder.gdzImg = (ImageView) view.findViewById(R.id.gdzImage);
        viewHolder.breakLine = view.findViewById(R.id.breakLineId);
        viewHolder.block2 = view.findViewById(R.id.secondSubjBlock);
        viewHolder.subject2 = (RobotoTextView) view.findViewById(R.id.subjectTV2);
        viewHolder.gdzImg2 = (ImageView) view.findViewById(R.id.gdzImage2);
        viewHolder.timeline = (TextView) view.findViewById(R.id.dairy_timeline);
        break;
    }

    return viewHolder;
  }

  private void changeDairyRowData(DairyItem current, ViewHolder viewHolder, int position) {
    switch (getItemViewType(position)) {
      case TYPE_WEAK_TOP:
        // Week header rows carry no data of their own; only the adapter-wide parity decides their
        // label.
        if (weekParity.equalsIgnoreCase("odd")) {
          viewHolder.todayDayName.setText(R.string.odd_weak);
        } else {
          viewHolder.todayDayName.setText(R.string.even_weak);
        }
        return;
      case TYPE_TOP:
        try {
          // The header finds its day through the section index set in updateAdapterData; any
          // failure, such as an unset section list or a missing date, is only printed, and the
          // title stays empty from clear().
          Date dairyDate = mParentItems.get(current.getSectionNum()).getDairyDate();

          // The label is picked in order: today, checked with DateUtils, then tomorrow, then
          // yesterday, each prefixed to the formatted date; any other day shows the formatted date
          // alone.
          if (DateUtils.isToday(dairyDate.getTime())) {
            viewHolder.todayDayName.setText(
                String.format(
                    "%s, %s", fragment.mainAct.getString(R.string.today2),
                    ruSDF.format(dairyDate).toLowerCase(ruLocale)));
          } else if (Constants.APP_DATE_SHORT_FORMAT
              .format(dairyDate)
              .equals(tomorrowDateStr)) {
            viewHolder.todayDayName.setText(
                String.format(
                    "%s, %s", fragment.mainAct.getString(R.string.tomorrow2),
                    ruSDF.format(dairyDate).toLowerCase(ruLocale)));
          } else if (Constants.APP_DATE_SHORT_FORMAT.format(dairyDate).equals(yesterday)) {
            viewHolder.todayDayName.setText(
                String.format(
                    "%s, %s", fragment.mainAct.getString(R.string.yesterday_text),
                    ruSDF.format(dairyDate).toLowerCase(ruLocale)));
          } else {
            viewHolder.todayDayName.setText(
                ruSDF.format(dairyDate).toLowerCase(ruLocale));
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        return;

      case TYPE_MIDDLE:
        // Middle and bottom rows share a layout and differ only in background and in whether the
        // divider under the row is shown.
        viewHolder.contentBlock.setBackgroundResource(R.drawable.city_middle_item_selector);
        viewHolder.tableRowBottomDivider.setVisibility(View.VISIBLE);
        break;

      case TYPE_BOTTOM:
        viewHolder.contentBlock.setBackgroundResource(R.drawable.half_corner_btn_selector_bottom);
        viewHolder.tableRowBottomDivider.setVisibility(View.GONE); // if last item line in table was last in section => no need blue line
        break;
    }

    // Shows the no-learning placeholder when the section is flagged to show when empty and both
    // subjects have id -1; updateAdapterData replaces null subjects with new Subject objects, so
    // both getters return an object here.
    if (mParentItems.get(current.getSectionNum()).showIfEmpty == 1 &&
       current.getSubject1().getId() == -1 &&
       current.getSubject2().getId() == -1) {

      viewHolder.subject1.setText(R.string.no_learning_day);

      viewHolder.noLearningTV.setVisibility(View.VISIBLE);
      viewHolder.noContentBlock.setVisibility(View.GONE);

    } else {
      viewHolder.noLearningTV.setVisibility(View.GONE);
      viewHolder.noContentBlock.setVisibility(View.VISIBLE);

      viewHolder.subject1.setText(
          current.getSubject1().getTitle());
      // A click listener is attached only for a non-empty title; clear() removed the previous
      // listeners, so untitled subjects are not clickable.
      if (!current.getSubject1().getTitle().isEmpty()) {
        CustomClickListener list = new CustomClickListener(current, 1);
        viewHolder.subject1.setOnClickListener(list);
        viewHolder.block1.setOnClickListener(list);
      }

      HLog.i(TAG, "TASK1 imgs exists: " + current.existsMatchedTaskImgs(1));
      HLog.i(TAG, "TASK2 imgs exists: " + current.existsMatchedTaskImgs(2));

      // Icon rule for the first subject: with solutions or answer links, the icon is shown as
      // gdz_on if either task check passes, otherwise it keeps gdz_off from clear(). Without them,
      // dz_on marks a homework task and dz_off marks task text or matched images; with none of
      // these the icon stays invisible.
      if (current.getTask1Sols().size() > 0 || current.getTask1GdzLinks().size() > 0) {
        viewHolder.gdzImg.setVisibility(View.VISIBLE);
        if (current.haveGdzTask(1) || current.haveDzTask(1)) {
          viewHolder.gdzImg.setImageResource(R.drawable.gdz_on);
        }
      } else {
        if (current.haveDzTask(1)) {
          viewHolder.gdzImg.setImageResource(R.drawable.dz_on);
          viewHolder.gdzImg.setVisibility(View.VISIBLE);
        } else {
          if (!current.getTask1().isEmpty() || current.existsMatchedTaskImgs(1)) {
            viewHolder.gdzImg.setImageResource(R.drawable.dz_off);
            viewHolder.gdzImg.setVisibility(View.VISIBLE);
          }
        }
      }

      viewHolder.orderNum.setText(
          current.getOrderNum());

      try {
        // A missing time is taken from the timetable by lesson number and stored on the item, so
        // later redraws skip the lookup: orderNum "3" reads entry 2. In a zero-lesson section
        // orderNum "0" gives index -1, which throws and falls to the placeholder.
        if (current.getTime() == null && timeTables != null) {
          current.setTime(timeTables.get(Integer.parseInt(current.getOrderNum()) - 1));
        }

        viewHolder.timeline.setText(
            current.getTime().getFixedTimeLine());
      } catch (Exception e) {
        // Any failure here, such as no timetable, a non-numeric number, an index out of range or a
        // null time, shows a 00:00 placeholder range.
        viewHolder.timeline.setText("00:00" + "\n-\n" + "00:00");
      }

      // IF IS MULTIPLE
      if (current.isMultiple()) {
        viewHolder.breakLine.setVisibility(View.VISIBLE);
        viewHolder.block2.setVisibility(View.VISIBLE);

        viewHolder.subject2.setText(
            current.getSubject2().getTitle());
        if (!current.getSubject2().getTitle().isEmpty()) {
          CustomClickListener list = new CustomClickListener(current, 2);
          viewHolder.subject2.setOnClickListener(list);
          viewHolder.block2.setOnClickListener(list);
        }

        // Same icon rule as the first subject, except gdz_off is set here explicitly before
        // possibly switching to gdz_on.
        if (current.getTask2Sols().size() > 0 || current.getTask2GdzLinks().size() > 0) {
          viewHolder.gdzImg2.setImageResource(R.drawable.gdz_off);
          if (current.haveGdzTask(2) || current.haveDzTask(2)) {
            viewHolder.gdzImg2.setImageResource(R.drawable.gdz_on);
          }
          viewHolder.gdzImg2.setVisibility(View.VISIBLE);
        } else {
          if (current.haveDzTask(2)) {
            viewHolder.gdzImg2.setVisibility(View.VISIBLE);
            viewHolder.gdzImg2.setImageResource(R.drawable.dz_on);
          } else {
            if (!current.getTask2().isEmpty() || current.existsMatchedTaskImgs(2)) {
              viewHolder.gdzImg2.setVisibility(View.VISIBLE);
              viewHolder.gdzImg2.setImageResource(R.drawable.dz_off);
            }
          }
        }
      }
    }
  }


  /**
   * Remembers the clicked lesson and which of its subjects (1 or 2) was tapped, for opening the
   * lesson page.
   */
  private class CustomClickListener implements View.OnClickListener {
    final DairyItem item;
    final int taskNum;

    public CustomClickListener(DairyItem pressedItem, int pressedTaskNum) {
      this.item = pressedItem;
      this.taskNum = pressedTaskNum;
    }

    @Override
    public void onClick(View v) {
      int itemPos;
      // Turns the displayed lesson number back into a zero-based index within the section:
      // zero-lesson sections are numbered from 0, so "2" stays 2; other sections are numbered from
      // 1, so "3" becomes 2.
      if (mParentItems.get(item.getSectionNum()).zeroLesson == 1) {
        itemPos = Integer.parseInt(item.getOrderNum());
      } else {
        itemPos = Integer.parseInt(item.getOrderNum()) - 1; //correcting that orderNum numeration starts from 1 but items numeration starts from 0
      }
      HLog.d(TAG, "Clicked2 item:" + item + " pos:" + itemPos + " taskNum:2 sectionNum:" + item.getSectionNum());
      openLessonDetail(item.getSectionNum(), itemPos, this.taskNum);
    }
  }

  /**
   * Logs an analytics event, then opens the lesson page with the section index, lesson index,
   * subject number, selected week and the day's date in epoch milliseconds, using a slide
   * transition.
   */
  void openLessonDetail(int posDairies, int posDairy, int taskNum) {
    Amplitude.getInstance().logEvent("clickUrokDnevnik141");
    Intent i = new Intent(fragment.mainAct, BrowseLessonPage.class);
    i.putExtra("posDairies", posDairies);
    i.putExtra("posDairy", posDairy);
    i.putExtra("taskNum", taskNum);
    i.putExtra("lastSelectedYearWeek", fragment.lastSelectedYearWeek);
    long dairyDateTime = mParentItems.get(posDairies).getDairyDate().getTime();
    i.putExtra("dairyDate", dairyDateTime);

    fragment.mainAct.startActivity(i);
    fragment.mainAct.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
  }

  /**
   * Stores the sections first, because rows and click handlers refer back to them by index; the
   * logging loop only prints each section's date, header flag and item count.
   */
  public void updateAdapterData(ArrayList<DairiesItem> newData) {
    HLog.i(TAG, "----------------------------------------------");
    mParentItems = newData;
    for (DairiesItem dairiesItem : newData) {
      try {
        HLog.d(TAG,
            "DAY : " + dairiesItem.getDairyDate() + " isTableHeader : " + dairiesItem.isTableHeader + " items : " +
                dairiesItem.getItems().size());
      } catch (Exception e) {
        HLog.d(
            TAG,
            "DAY : " + dairiesItem.getDairyDate() + " isTableHeader : " + dairiesItem.isTableHeader + " items : null");
      }
    }
    final ArrayList<DairyItem> newListItems = new ArrayList<>();
    int count = newData.size();
    DairiesItem parent;

    int i;
    // The loop index i becomes each row's sectionNum, so it must stay the index into newData,
    // which is the list stored in mParentItems.
    for (i = 0; i < count; i++) {
      parent = newData.get(i);
      if (!parent.isTableHeader) {
        // Days with lessons, or flagged to show when empty, get a day header row; other days
        // produce no rows at all.
        if (parent.getItems().size() > 0 || parent.showIfEmpty == 1) {
          ArrayList<DairyItem> childs = parent.getItems();
          int childsCount = childs.size();
          DairyItem blockHeader = new DairyItem();
          blockHeader.setViewType(TYPE_TOP);
          blockHeader.setSectionNum(i);
          newListItems.add(blockHeader);

          int blockIndex = 0;
          for (int j = 0; j < childsCount; j++) {
            if (childs.get(j).getSubject1() == null) {
              childs.get(j).setSubject1(new Subject());
            }
            if (childs.get(j).getSubject2() == null) {
              childs.get(j).setSubject2(new Subject());
            }
            // Zero-lesson sections number their rows 0, 1, 2; others 1, 2, 3. After either branch
            // blockIndex equals j + 1.
            if (parent.zeroLesson == 1) {
              childs.get(j).setOrderNum(Integer.toString(blockIndex));
              blockIndex++;
            } else {
              childs.get(j).setOrderNum(Integer.toString(++blockIndex));
            }

            childs.get(j).setSectionNum(i);


            // Because blockIndex equals j + 1, only the final child becomes a bottom row: with 3
            // children, the first two are middle rows and the third is bottom.
            if (blockIndex == childsCount) {
              childs.get(j).setViewType(TYPE_BOTTOM);
            } else {
              childs.get(j).setViewType(TYPE_MIDDLE);
            }

            newListItems.add(childs.get(j));
          }
        }
      } else {
        DairyItem di = new DairyItem();
        di.setViewType(TYPE_WEAK_TOP);
        // Each table-header section inserts its week header at position 0, so it sits above all
        // day rows wherever the section appears.
        newListItems.add(0,di);
      }
    }

    setNewData(newListItems);
  }

  /**
   * Only stores the parity; week headers pick it up the next time they are drawn, since no redraw
   * is requested here.
   */
  public void changeParity(String yw) {
    weekParity = yw;
  }

  /**
   * Caches a row's child views so getView avoids repeated lookups; fields absent from the row's
   * layout stay null.
   */
  private class ViewHolder {

    View contentBlock;
    View tableRowBottomDivider;
    TextView todayDayName;
    TextView orderNum;
    RobotoTextView subject1;
    RobotoTextView subject2;
    View block1;
    View block2;
    View breakLine;
    ImageView gdzImg;
    ImageView gdzImg2;
    TextView timeline;
    View noLearningTV;
    View noContentBlock;


    /**
     * Restores each view to its default state before a row is filled. The null checks skip views a
     * header row lacks; lesson views are all set together, so a non-null block1 means its sibling
     * fields are set. Icons become INVISIBLE, which keeps their layout space.
     */
    public void clear() {
      if (todayDayName != null) {
        todayDayName.setText("");
      }

      if (block1 != null) {
        block1.setOnClickListener(null);
        noLearningTV.setVisibility(View.GONE);
        noContentBlock.setVisibility(View.VISIBLE);
        subject1.setText("");
        subject1.setOnClickListener(null);
        gdzImg.setVisibility(View.INVISIBLE);
        gdzImg.setImageResource(R.drawable.gdz_off);
        timeline.setText("");
        breakLine.setVisibility(View.GONE);
      }
      // The second block is hidden by default, so only rows holding two subjects show it after
      // filling.
      if (block2 != null) {
        block2.setOnClickListener(null);
        block2.setVisibility(View.GONE);
        subject2.setText("");
        subject2.setOnClickListener(null);
        gdzImg2.setVisibility(View.INVISIBLE);
        gdzImg2.setImageResource(R.drawable.gdz_off);
      }
    }
  }
}
