/*
 * Shows one lesson of a diary entry and lets the user edit it: room, teacher and homework text, a
 * grid of homework images, a grid of solution images and a grouped list of GDZ exercise links. The
 * entry is looked up in the application's store by the posDairies and posDairy positions, and
 * taskNum picks which of the entry's two tasks is shown. onCreate builds the views and adapters
 * and then refreshes image details from the server. onResume re-reads the GDZ links each time the
 * screen returns. A chosen photo is uploaded in two requests, first the file and then the week's
 * updated tasks, before it is added to the local lists. Child screens report back through
 * onActivityResult by request code. The adapters read the activity's list fields directly, so
 * replacing a list and notifying its adapter is enough to redraw it.
 */
package com.alvotra.classlife.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.SparseArrayCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.jess.ui.TwoWayGridView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.customviews.ChromeHelpPopup;
import com.alvotra.classlife.customviews.FontableTextView;
import com.alvotra.classlife.entities.ComingFrom;
import com.alvotra.classlife.entities.DairiesItem;
import com.alvotra.classlife.entities.DairyItem;
import com.alvotra.classlife.entities.Events;
import com.alvotra.classlife.entities.ImageItem;
import com.alvotra.classlife.entities.LifeServiceEntity;
import com.alvotra.classlife.entities.ListItemTypes;
import com.alvotra.classlife.entities.Section;
import com.alvotra.classlife.entities.Subject;
import com.alvotra.classlife.helpers.ToolTipManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.services.LifeService;
import com.alvotra.classlife.services.image.ChosenImage;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.GeneralUtils;
import com.alvotra.classlife.utils.JsonUtils;
import com.alvotra.classlife.utils.NOComparatorGDZLinkes;
import com.alvotra.classlife.utils.NetworkUtils;
import com.alvotra.classlife.utils.ViewUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also serves as the click listener for the page's buttons; onClick dispatches on the clicked
 * view's id.
 */
public class BrowseLessonPage extends BaseActivity implements OnClickListener{

    private static final String TAG = BrowseLessonPage.class.getName();

    /**
     * Request codes that tell onActivityResult which child screen answered: homework text editing,
     * the photo viewer opened from the solutions grid, and the photo viewer opened from the
     * homework grid.
     */
    public static final int EDIT_HW_REQ_CODE = 1767;
    public static final int EDIT_SOLS_REQ_CODE = 1768;
    public static final int EDIT_TASK_IMAGE_REQ_CODE = 1769;
    
    /**
     * Index of the week's diaries list in the application store; it is paired with posDairy in
     * every app.getDairyByPos call and passed on to each child screen so they all address the same
     * entry.
     */
    private int posDairies;
    private int posDairy;
    private FrameLayout solutionsValBlock;
    private TextView solutionsEmptyTV;
    /**
     * Handle of the latest media request started by tapping a GDZ link; onStop cancels it and
     * clears the field.
     */
    private RequestHandle req;

    /**
     * Row holder for the GDZ link list: the tappable block and the title of a header or exercise
     * row.
     */
    private class ViewHGdz {
        public View editGdzRefBlock;
        public FontableTextView gdzSolTitleTV;

        public ViewHGdz(View editGdzRefBlock, FontableTextView gdzSolTitleTV) {
            this.editGdzRefBlock = editGdzRefBlock;
            this.gdzSolTitleTV = gdzSolTitleTV;
        }
        
    }
    /**
     * Backs the solutions grid. It reads the activity's solutions field on every call, so
     * onActivityResult can assign a new list and only notify.
     */
    private class SolutionsAdapder extends BaseAdapter {
        private LayoutInflater inflatter;
        private DisplayImageOptions dispOpt;

        public SolutionsAdapder(Context con) {
            inflatter = LayoutInflater.from(con);
            // Thumbnails are cached in memory and on disk, and EXIF orientation is applied so
            // rotated phone photos show upright.
            dispOpt = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .build();
        }

        @Override
        public View getView(final int position, View v, ViewGroup parent) {
            final ImageItem item = (ImageItem) getItem(position);
            // A view is inflated only when the grid has none to recycle; its holder rides in the
            // tag so later calls skip findViewById.
            if (v == null) {
                v = inflatter.inflate(R.layout.solutions_item, parent, false);
                v.setTag(new ViewHolder((ImageView) v.findViewById(R.id.solutionImage)));
            }

            final ViewHolder vh = (ViewHolder) v.getTag();
            // Clears the previous picture first, so a recycled cell does not briefly show another
            // item's image while the loader fetches this one.
            vh.reset();

            if (item.photo != null && !item.photo.isEmpty()) {
                // The thumbnail address is the photo address with "~small" appended; an item whose
                // photo is null or empty gets no load and no listener here.
                String size = "small";
                HLog.i(TAG, "SMALL IAMGE URL : " + item.photo + "~" + size);
                app.imageLoader.displayImage(item.photo + "~" + size, vh.solutionImg, dispOpt);

                vh.solutionImg.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Opens the viewer on the whole solutions list. selectedImageNum is
                        // one-based, so the first cell (position 0) sends 1. The diary coordinates
                        // and taskNum let the viewer change the same entry, and isTaskSols marks
                        // the list as solutions.
                        Intent i = new Intent(BrowseLessonPage.this, BrowsePhotoActivity.class);
                        i.putExtra("calledFrom", 8);
                        i.putExtra("selectedImageNum", position + 1);
                        i.putParcelableArrayListExtra("items", solutions);
                        i.putExtra("posDairies", posDairies);
                        i.putExtra("posDairy", posDairy);
                        i.putExtra("taskNum", taskNum);
                        i.putExtra("lastSelectedYearWeek", lastSelectedYearWeek);
                        i.putExtra("isTaskSols", true);
                        // The answer returns under EDIT_SOLS_REQ_CODE, where an updateImages flag
                        // makes onActivityResult reload the solutions.
                        startActivityForResult(i, EDIT_SOLS_REQ_CODE);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                    
                });
            }
            return v;
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids, so the position doubles as the id.
            return position;
        }

        @Override
        public ImageItem getItem(int position) {
            return solutions.get(position);
        }

        @Override
        public int getCount() {
            return solutions.size();
        }
        
    }

    /**
     * Backs the homework images grid with the same cell layout as the solutions grid. It reads
     * homeworkImgs on every call, and its viewer results return under EDIT_TASK_IMAGE_REQ_CODE.
     */
    private class HomeworkImgsAdapter extends BaseAdapter {
        private LayoutInflater inflatter;
        private DisplayImageOptions dispOpt;

        public HomeworkImgsAdapter(Context con) {
            inflatter = LayoutInflater.from(con);
            dispOpt = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .build();
        }

        @Override
        public View getView(final int position, View v, ViewGroup parent) {
            final ImageItem item = (ImageItem) getItem(position);
            if (v == null) {
                v = inflatter.inflate(R.layout.solutions_item, parent, false);
                v.setTag(new ViewHolder((ImageView) v.findViewById(R.id.solutionImage)));
            }

            final ViewHolder vh = (ViewHolder) v.getTag();
            vh.reset();

            // Same thumbnail rule as in the solutions grid: photo address plus "~small".
            if (item.photo != null && !item.photo.isEmpty()) {
                String size = "small";
                HLog.i(TAG, "SMALL IAMGE URL : " + item.photo + "~" + size);
                app.imageLoader.displayImage(item.photo + "~" + size, vh.solutionImg, dispOpt);

                vh.solutionImg.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Opens the viewer on the homework images with a one-based index and the
                        // diary coordinates; unlike the solutions grid it sends no isTaskSols
                        // extra.
                        Intent i = new Intent(BrowseLessonPage.this, BrowsePhotoActivity.class);
                        i.putExtra("calledFrom", 8);
                        i.putExtra("selectedImageNum", position + 1);
                        i.putParcelableArrayListExtra("items", homeworkImgs);
                        i.putExtra("posDairies", posDairies);
                        i.putExtra("posDairy", posDairy);
                        i.putExtra("taskNum", taskNum);
                        i.putExtra("lastSelectedYearWeek", lastSelectedYearWeek);
                        startActivityForResult(i, EDIT_TASK_IMAGE_REQ_CODE);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                    
                });
            }
            return v;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public ImageItem getItem(int position) {
            return homeworkImgs.get(position);
        }

        @Override
        public int getCount() {
            return homeworkImgs.size();
        }
        
    }

    /**
     * Shared by both image grids; it holds the single ImageView of a cell.
     */
    private class ViewHolder {
        public ImageView solutionImg;

        public ViewHolder(ImageView solutionImg) {
            this.solutionImg = solutionImg;
        }

        /**
         * Drops the current drawable so a recycled cell starts empty.
         */
        public void reset() {
            solutionImg.setImageDrawable(null);
        }

    }

    /**
     * Exercise links of this task. sendGdzLinksInf replaces the list from the entry and updates
     * its items in place, and GdzLinksAdapter.fetchNewData builds its rows from it. It starts
     * empty, so the adapter built in onCreate has no rows until onResume fills it.
     */
    ArrayList<ImageItem> gdzSolsLinks = new ArrayList<ImageItem>();
    private BaseAdapter solutionsAdapder;
    private BaseAdapter homeworkImgsAdapter;
    private TwoWayGridView mImageGrid;
    private TwoWayGridView homeworkImgsList;
    private Button findGdzSolBtn;
    /**
     * Lists taken from the entry for taskNum. sendFileMediaInf swaps single items for server
     * versions by index, and onActivityResult can replace the whole list.
     */
    private ArrayList<ImageItem> solutions;
    private ArrayList<ImageItem> homeworkImgs;
    /**
     * The diary entry shown. It comes from the application store, from saved state, or from a
     * child screen's result parcel.
     */
    private DairyItem item;
    private ClassmateApplication app;
    /**
     * Which of the entry's two tasks is shown; onActivityResult treats 1 as the first and any
     * other value as the second.
     */
    private int taskNum;
    private FontableTextView gdzSolsRefTitle;
    private FontableTextView lastEditorTV;

    private View mProgressBarBlock;

    /**
     * Week key used with app.getDairies and app.setDairies and sent as the "yearweek" parameter
     * when tasks are saved.
     */
    private int lastSelectedYearWeek;

    /**
     * Milliseconds used for the action bar date; it is 0 until an extra sets it.
     */
    private long dairyDate;

    // Hides the user token when a request url is written to the log
    private static String maskToken(String url) {
        // The pattern matches "token=" and everything up to the next "&" or the end, so
        // "list?token=abc&ids=1" is logged as "list?token=***&ids=1".
        return url.replaceAll("token=[^&]*", "token=***");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_browse_lesson);

        app = (ClassmateApplication) getApplication();

        // -1 marks an extra that was not passed.
        posDairies = getIntent().getIntExtra("posDairies", -1);
        posDairy = getIntent().getIntExtra("posDairy", -1);
        lastSelectedYearWeek = getIntent().getIntExtra("lastSelectedYearWeek", -1);
        taskNum = getIntent().getIntExtra("taskNum", -1);
        dairyDate = getIntent().getLongExtra("dairyDate", dairyDate);

        // A failed lookup is only logged, leaving item null, which closes the page a few steps
        // later.
        try {
            item = app.getDairyByPos(posDairies, posDairy);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // After a restart, the saved values win over the intent, and the entry comes from its own
        // saved parcel instead of the store lookup.
        if (savedInstanceState != null) {
            posDairies = savedInstanceState.getInt("posDairies", posDairies);
            posDairy = savedInstanceState.getInt("posDairy", posDairy);
            lastSelectedYearWeek = savedInstanceState.getInt("lastSelectedYearWeek",
                    lastSelectedYearWeek);
            taskNum = savedInstanceState.getInt("taskNum", taskNum);
            item = savedInstanceState.getParcelable("item");
            dairyDate = getIntent().getLongExtra("dairyDate", dairyDate);
        }

        // Every later step reads item, so without it the page closes at once and the return skips
        // the rest of setup.
        if (item == null) {
            onBackPressed();
            return;
        }
        // clear bage dz GDZ
        item.setHaveDzTask(taskNum, false);
        // Both flags are cleared for this task only, so viewing the lesson resets them before the
        // week is stored back.
        item.setHaveGdzTask(taskNum, false);
        
        // Stores the week's diaries back under the same week key once the flags have changed.
        app.setDairies(app.getDairies(lastSelectedYearWeek), lastSelectedYearWeek);

        // Action bar setup is wrapped so that a failure, for example in reading the subject,
        // leaves the page open with a plain bar.
        try {
            app.buildActionBar(this, true, false);
            getSupportActionBar().setSubtitle(null);
            updateActionBar();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Must be found before any request runs, since every request callback toggles this block.
        mProgressBarBlock = findViewById(R.id.progress_bar_block);
        updateUIBottomBlock();

        // init homework images list
        homeworkImgs = item.getMatchedTaskImgs(taskNum);
        HLog.d(TAG, "homeworkImgs:" + homeworkImgs);
        homeworkImgsAdapter = new HomeworkImgsAdapter(this);

        homeworkImgsList = (TwoWayGridView) findViewById(R.id.homeworkImgsList);
        homeworkImgsList.setAdapter(homeworkImgsAdapter);

        gdzSolsRefTitle = (FontableTextView) findViewById(R.id.gdzSolsRefTitle);
        lastEditorTV = (FontableTextView) findViewById(R.id.lastEditorTV);
        // Relies on lastEditorTV having been found on the line above.
        refreshLasteditor();
        
        // for refference list for gdz
        gdzLinksAdapter = new GdzLinksAdapter(this);
        gdzLinksList = (ListView) findViewById(R.id.gdzSolsRefList);
        gdzLinksList.setAdapter(gdzLinksAdapter);
        gdzLinksList.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final ImageItem imgItem = gdzLinksAdapter.getItem(position);
                // Header and divider rows ignore list taps; header taps go through the header's
                // own block listener set in getView.
                if (imgItem.itemType != ListItemTypes.HEADER && imgItem.itemType != ListItemTypes.DIVIDER) {
                    HLog.i(TAG, "PressedItem : " + imgItem);
                    if (NetworkUtils.isNetworkAvailable(BrowseLessonPage.this)) {
                        // Locale.US keeps the %d exercise id in ASCII digits whatever the device
                        // language; the user token goes in the query string.
                        String url = String.format(Locale.US,
                                "%s?exercise_id=%d&token=%s",
                                "https://app.lessons.example/api/library",
                                imgItem.exercise.getId(),
                                ClassPage.app.getUser_2().getUserToken());
                        HLog.d(TAG, "GET_MEDIA url:" + maskToken(url));
                        ClassPage.app.showProgressBar(BrowseLessonPage.this, mProgressBarBlock, true);
                        // The handle is kept in req so onStop can cancel it while the progress
                        // block is still shown.
                        req = ClassPage.app.getHttpClient().get(BrowseLessonPage.this, url, new JsonRespHandler() {

                            @Override
                            public void onFail(int statusCode, String error) {
                                // Any failure hides the progress block and shows a general error.
                                app.showProgressBar(BrowseLessonPage.this, mProgressBarBlock, false);
                                showGeneralErrorTxt();
                                HLog.d(TAG, "GET_MEDIA fail, statusCode:" + statusCode + " ErrResp:" + error);
                            }

                            @Override
                            public void onCancel() {
                                ClassPage.app.showProgressBar(BrowseLessonPage.this, mProgressBarBlock, false);
                                HLog.d(TAG, "GET_MEDIA is cancelled!");
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                ClassPage.app.showProgressBar(BrowseLessonPage.this, mProgressBarBlock, false);
                                HLog.d(TAG, "GET_MEDIA:" + response.toString());
                                // The server signals errors with an "errors" object even on a
                                // successful HTTP status; only when it is absent is "media" read.
                                JSONObject errorsObj = response.optJSONObject("errors");
                                if (errorsObj == null) {
                                    JSONArray array = response.optJSONArray("media");
                                    try {
                                        // A parse failure is only logged, and no screen opens.
                                        ArrayList<ImageItem> items = JsonUtils.parseFilesJsons(array, false);

                                        HLog.i(TAG, "ParsedBooks : " + items);

                                        // Opens the exercise's media with its id and title; this
                                        // is not started for a result, so nothing comes back to
                                        // this page.
                                        Intent i = new Intent(BrowseLessonPage.this, ClassPhotosActivity.class);
                                        i.putExtra("fromGDZ", true);
                                        i.putExtra("calledFrom", 9);
                                        i.putExtra("exercise_id", imgItem.exercise.getId());
                                        i.putExtra("exerciseTitle", imgItem.exercise.getTitle());
                                        i.putParcelableArrayListExtra("items", items);
                                        startActivity(i);
                                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    showGeneralErrorTxt();
                                }
                            }
                        });
                    } else {
                        // Offline, the tap only shows a message asking to connect.
                        appClassLife.showMessage(BrowseLessonPage.this, getString(R.string.enter_to_net));
                    }
                }
            }
        });

        findGdzSolBtn = (Button) findViewById(R.id.findGdzSolBtn);
        findGdzSolBtn.setOnClickListener(this);

        // init adapter for solutions
        solutions = item.getMatchedTaskSols(taskNum);
        HLog.d(TAG, "Solutions:" + solutions);
        solutionsAdapder = new SolutionsAdapder(this);
        mImageGrid = (TwoWayGridView) findViewById(R.id.solutionsList);
        mImageGrid.setAdapter(solutionsAdapder);

        // Hides the edit buttons for users without access before the page is shown.
        updateRoles();

        // Found here because refreshSolutionsUI, which onResume calls, needs both views.
        solutionsEmptyTV = (TextView) findViewById(R.id.solutionsEmptyTV);
        solutionsValBlock = (FrameLayout) findViewById(R.id.solutionsValBlock);

        // When the check returns false for this user id, a two-step help sequence runs 200 ms
        // later.
        if (!ToolTipManager.getInstance().checkBrowseLesson(BrowseLessonPage.this, app.getUser_2().getId())) {
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    newPopup = new ChromeHelpPopup(BrowseLessonPage.this, true);
                    newPopup.setText(getString(R.string.wizard_to_browselesson));
                    newPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

                        @Override
                        public void onDismiss() {
                            // Dismissing the first hint clears the field and chains straight into
                            // the second hint, anchored on the add-solution button.
                            BrowseLessonPage.this.newPopup = null;
                            showAddSolutionImgPopup();
                        }

                    });
                    newPopup.showWithoutArrows(findViewById(R.id.homework_bar));
                    // Shifts the hint by 40 dp and 80 dp, each converted to pixels for the device.
                    newPopup.movePopupStickly(GeneralUtils.convertDpToPixel(BrowseLessonPage.this, 40),
                                              GeneralUtils.convertDpToPixel(BrowseLessonPage.this, 80));
                }

            }, 200);
        }
        
        // Runs last, once both image lists and their adapters exist, because its callback replaces
        // list items and notifies both adapters.
        sendFileMediaInf();
    }

    private void refreshLasteditor() {
        // Shows "<name> в <time, date>" with Russian month names, the date being the entry's
        // stored milliseconds for this task. With no editor name the view turns INVISIBLE, so it
        // keeps its space in the layout.
        if (item.getMatchedUpUserName(taskNum) != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm, dd MMMM", new Locale("ru"));
            lastEditorTV.setText(String.format("%s в %s", item.getMatchedUpUserName(taskNum),
                                               sdf.format(new Date(item.getMatchedDate(taskNum)))));
            lastEditorTV.setVisibility(View.VISIBLE);
        } else {
            lastEditorTV.setVisibility(View.INVISIBLE);
        }
    }

    private void updateActionBar() {
        // The title is "<subject>, <weekday>, <day> <month>" in Russian, lowercased with the same
        // locale so the weekday and month start in lower case.
        Locale l = new Locale("ru");
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE, dd MMMM", l);
        getSupportActionBar().setTitle(String.format("%s, %s",
                item.getMatchedSubJect(taskNum).getTitle(),
                sdf.format(new Date(dairyDate)).toLowerCase(l)));
    }

    /**
     * Asks the server to describe every image of this task. The ids of the homework images come
     * first, then those of the solutions, all joined with commas: homework ids a and b with
     * solution id c give "a,b,c". The answer replaces matching local items by index. Offline,
     * nothing is sent.
     */
    private void sendFileMediaInf() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            String url = "";
            RequestParams rp = new RequestParams();
            StringBuilder ids = new StringBuilder();

            int size = homeworkImgs.size();
            if (homeworkImgs != null && size > 0) {
                // The comma goes only between ids, never after the last one.
                for (int i = 0; i < size; i++) {
                    ids.append(homeworkImgs.get(i).getId());
                    if (i < size - 1) {
                        ids.append(",");
                    }
                }
            }

            size = solutions.size();
            if (solutions != null && size > 0) {
                // A comma joins the two groups only when homework ids were written, so there is no
                // leading comma when only solutions exist.
                if (ids.length() > 0) {
                    ids.append(",");
                }
                for (int i = 0; i < size; i++) {
                    ids.append(solutions.get(i).getId());
                    if (i < size - 1) {
                        ids.append(",");
                    }
                }
            }

            rp.put("files", ids);
            url = String.format("%s?token=%s", "https://app.lessons.example/api/media/describe",
                    app.getUser_2().getUserToken());
            HLog.d(TAG, "POST FILES_INFORMATIONS url:" + maskToken(url) + " params:"
                    + rp.toString());
            app.getHttpClient().post(this, url, rp, new JsonRespHandler() {

                @Override
                public void onFail(int statusCode, String error) {
                    HLog.d(TAG, "POST FILES_INFORMATIONS fail, statusCode:"
                            + statusCode + " ErrResp:" + error);
                }

                @Override
                public void onCancel() {
                    HLog.d(TAG, "POST FILES_INFORMATIONS is cancelled!");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    HLog.d(TAG, "POST FILES_INFORMATIONS Resp:" + response.toString());
                    JSONObject errorsObj = response.optJSONObject("errors");
                    if (errorsObj == null) {
                        // get and parse json data
                        JSONArray arrFiles = response.optJSONArray("data");

                        // The returned items are keyed by id. Each local item with a match is
                        // replaced at its index, so order is kept, and items without a match stay
                        // as they were.
                        HashMap<String, ImageItem> mediasMap = JsonUtils.parseFilesJsonsMap(arrFiles);
                        int size = homeworkImgs.size();
                        if (homeworkImgs != null && size > 0) {
                            for (int i = 0; i < size; i++) {
                                ImageItem item = mediasMap.get(homeworkImgs.get(i).getId());
                                if (item != null) {
                                    homeworkImgs.set(i, item);
                                }
                            }
                            homeworkImgsAdapter.notifyDataSetChanged();
                            // Passing true animates the homework grid open or closed to match its
                            // new size.
                            refreshHomeworkUI(true);
                        }
                        
                        size = solutions.size();
                        if (solutions != null && size > 0) {
                            for (int i = 0; i < size; i++) {
                                ImageItem item = mediasMap.get(solutions.get(i).getId());
                                if (item != null) {
                                    solutions.set(i, item);
                                }
                            }
                            solutionsAdapder.notifyDataSetChanged();
                            // Switches between the solutions grid and the empty-state text.
                            refreshSolutionsUI();
                        }
                    } else {
                        HLog.i(TAG, "POST FILES_INFORMATIONS FAIL, ERROR : " + errorsObj);
                    }
                }
            });
        }
    }

    /**
     * Re-reads the entry's links on each call, so links changed in GDZPage show after return. With
     * no links it only updates visibility and sends nothing. Otherwise it fetches the exercises by
     * their comma-joined ids, swaps in the server versions by index and rebuilds the grouped rows.
     * Offline, nothing happens.
     */
    private void sendGdzLinksInf() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            StringBuilder ids = new StringBuilder();
            gdzSolsLinks = item.getMatchedTaskGdzLinks(taskNum);
            int size = gdzSolsLinks.size();

            if (gdzSolsLinks != null && size > 0) {
                for (int i = 0; i < size; i++) {
                    ids.append(gdzSolsLinks.get(i).exercise.getId());
                    if (i < size - 1) {
                        ids.append(",");
                    }
                }
            } else {
                // The early return skips the request when there is nothing to ask about.
                refreshGdzLinkUI();
                return;
            }
            // The ids go in the query string, e.g. exercise ids 4 and 9 give ids=4,9.
            String url = String.format("%s/exercises?token=%s&ids=%s",
                    "https://app.lessons.example/api/library",
                    app.getUser_2().getUserToken(),
                    ids.toString());
            HLog.d(TAG, "GET EXERCISES url: " + maskToken(url));
            app.getHttpClient().get(this, url, new JsonRespHandler() {
                @Override
                public void onFail(int statusCode, String error) {
                    HLog.d(TAG, "GET EXERCISES fail, statusCode:"
                            + statusCode + " ErrResp:" + error);
                }

                @Override
                public void onCancel() {
                    HLog.d(TAG, "GET EXERCISES is cancelled!");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    HLog.d(TAG, "GET EXERCISES Resp:" + response.toString());
                    JSONObject errorsObj = response.optJSONObject("errors");
                    if (errorsObj == null) {
                        // get and parse json data
                        JSONArray arrFiles = response.optJSONArray("data");

                        // The result is keyed by exercise id, so each link is matched through its
                        // exercise's id.
                        SparseArrayCompat<ImageItem> exercises = JsonUtils
                                .parseGdzLinksJsonsMap(arrFiles);

                        int size = gdzSolsLinks.size();
                        if (gdzSolsLinks != null && size > 0) {
                            for (int i = 0; i < size; i++) {
                                ImageItem item = exercises.get(gdzSolsLinks.get(i).exercise.getId());
                                if (item != null) {
                                    gdzSolsLinks.set(i, item);
                                }
                            }
                            // Rebuilds headers, rows and list height from the updated links.
                            gdzLinksAdapter.fetchNewData();
                        }

                    } else {
                        HLog.i(TAG, "GET EXERCISES FAIL, ERROR : " + errorsObj);
                    }
                }
            });
        }
    }

    protected void refreshGdzLinkUI() {
        // Acts only while the list is not shown: it expands when links exist and collapses when
        // none do. A list already on screen is left as is.
        if (!gdzLinksList.isShown()) {
            ViewUtils.expandOrCollapse(gdzLinksList, gdzSolsLinks.size() > 0);
        }
    }

    private void refreshSolutionsUI() {
        // With solutions, the block is 90 dp tall and shows the grid. Without them, it shrinks to
        // 32 dp and shows the empty-state text instead.
        if (solutions.size() > 0) {
            solutionsEmptyTV.setVisibility(View.GONE);
            ViewGroup.LayoutParams lp = solutionsValBlock.getLayoutParams();
            lp.height = GeneralUtils.convertDpToPixel(getApplicationContext(), 90);
            solutionsValBlock.setLayoutParams(lp);
            mImageGrid.setVisibility(View.VISIBLE);
        } else {
            mImageGrid.setVisibility(View.GONE);
            ViewGroup.LayoutParams lp = solutionsValBlock.getLayoutParams();
            lp.height = GeneralUtils.convertDpToPixel(getApplicationContext(), 32);
            solutionsValBlock.setLayoutParams(lp);
            solutionsEmptyTV.setVisibility(View.VISIBLE);
        }
    }

    private void refreshHomeworkUI(boolean checkAndAnim) {
        // true animates the grid open or closed; false, used from onResume, sets visibility at
        // once with no animation.
        if (checkAndAnim) {
            ViewUtils.expandOrCollapse(homeworkImgsList, homeworkImgs.size() > 0);
        } else {
            if (homeworkImgs.size() > 0) {
                homeworkImgsList.setVisibility(View.VISIBLE);
            } else {
                homeworkImgsList.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("posDairies", posDairies);
        outState.putInt("posDairy", posDairy);
        outState.putInt("lastSelectedYearWeek", lastSelectedYearWeek);
        outState.putInt("taskNum", taskNum);
        // The entry is saved as a parcel, so a restored page does not depend on the store lookup.
        outState.putParcelable("item", item);
        outState.putLong("dairyDate", dairyDate);
        super.onSaveInstanceState(outState);
    }

    private void updateRoles() {
        int visible = View.VISIBLE;
        // A false result from checkAccessToFlag hides all three edit buttons; otherwise they are
        // shown.
        if (!app.getUser_2().checkAccessToFlag(false)) {
            visible = View.GONE;
        }
        HLog.d(TAG, "UserRole:" + app.getUser_2().getAccessMask() + " visible:" + visible);

        findViewById(R.id.editVenueBtn).setVisibility(visible);
        findViewById(R.id.editTeacherBtn).setVisibility(visible);
        findViewById(R.id.editHomeworkBtn).setVisibility(visible);
    }

    /**
     * Second hint of the first-visit sequence. Dismissing it only clears the field, so the chain
     * ends here.
     */
    private void showAddSolutionImgPopup() {
        newPopup = new ChromeHelpPopup(this, true);
        newPopup.setText(getString(R.string.wizard_to_add_img_to_dz));
        newPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                BrowseLessonPage.this.newPopup = null;
            }

        });
        newPopup.show(findViewById(R.id.addSolutionImgBtn));
    }
    
    void updateUIBottomBlock() {
        TextView venueValTV = (TextView) findViewById(R.id.venueValTV);
        // Room and teacher come from the subject matched to taskNum.
        venueValTV.setText(item.getMatchedSubJect(taskNum).getRoom());

        TextView editTeacherTV = (TextView) findViewById(R.id.editTeacherTV);
        editTeacherTV.setText(item.getMatchedSubJect(taskNum).getTeacher());

        TextView homeworkValTV = (TextView) findViewById(R.id.homeworkValTV);
        homeworkValTV.setText(item.getMatchedTask(taskNum));
        
        // The placeholder hint appears only when the task text is empty and is cleared otherwise.
        if (homeworkValTV.getText().length() > 0) {
            homeworkValTV.setHint("");
        } else {
            homeworkValTV.setHint(getString(R.string.homework_empty_text));
        }
        
        // Also refreshes the title, because a subject edit can change it; a failure is only
        // logged.
        try {
            updateActionBar();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The reverse slide animation mirrors the slide-in used when child screens open.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The action bar's up arrow reuses back handling, animation included.
            case android.R.id.home:
                // Up button in the action bar behaves like back
                onBackPressed();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the page. onActivityResult is delivered before onResume, so an
        // entry returned by GDZPage is already in place when its links are re-read. The grids are
        // updated without animation.
        sendGdzLinksInf();
        refreshSolutionsUI();
        refreshHomeworkUI(false);
        refreshLasteditor();
    }

    @Override
    public void onClick(View v) {
        Intent i = null;
        switch (v.getId()) {
            case R.id.editHomeworkBtn:
                Amplitude.getInstance().logEvent("redDzOnUrok142");

                // Records that the next picked image would be homework, not a solution;
                // onImageChosen reads this flag.
                isSolution = false;
                startImageServicePopup(v, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The passed listener opens the homework text editor for this task; its
                        // answer comes back under EDIT_HW_REQ_CODE.
                        Intent i = new Intent(BrowseLessonPage.this, EditHomeWorkPage.class);
                        i.putExtra("posDairies", posDairies);
                        i.putExtra("posDairy", posDairy);
                        i.putExtra("taskNum", taskNum);
                        i.putExtra("lastSelectedYearWeek", lastSelectedYearWeek);
                        startActivityForResult(i, EDIT_HW_REQ_CODE);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                    
                }, ComingFrom.EDIT_DZ_MENU);

                break;
            case R.id.findGdzSolBtn:
                Amplitude.getInstance().logEvent("findReshenieUrok143");

                // Mode 1 opens GDZPage for finding a solution, with no item passed.
                openGDZByParams(1, null);
                break;
            case R.id.addSolutionImgBtn:
                Amplitude.getInstance().logEvent("plusOwnReshenieUrok144");
                HLog.d(TAG, "Add photo button pressed");

                // Marks the coming image as a solution, so onImageChosen uploads it as type 1.
                isSolution = true;
                openImageService(v, ComingFrom.ADD_SOLUTION_GDZ);
                break;
            case R.id.editVenueBtn:
                Amplitude.getInstance().logEvent("editKabUrok145");
                // Venue and teacher both open the lesson editor on this subject in editing mode.
                // editFieldOrderNum is 1 for the venue and 2 for the teacher.
                i = new Intent(this, EditLessonPage.class);
                i.putExtra("subject", item.getMatchedSubJect(taskNum));
                i.putExtra("isEditingMode", true);
                i.putExtra("notNeedDelete", true);
                i.putExtra("editFieldOrderNum", 1);
                break;
            case R.id.editTeacherBtn:
                Amplitude.getInstance().logEvent("editUchitelUrok146");
                i = new Intent(this, EditLessonPage.class);
                i.putExtra("subject", item.getMatchedSubJect(taskNum));
                i.putExtra("isEditingMode", true);
                i.putExtra("notNeedDelete", true);
                i.putExtra("editFieldOrderNum", 2);
                break;
            default:
                break;
        }

        // Only the venue and teacher cases leave i set; the other buttons start their screens
        // themselves.
        if (i != null){
            // The result carries the edited subject back to onActivityResult.
            startActivityForResult(i, BaseLessonsPage.EDIT_LESSON_REQ_CODE);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    /**
     * orderNeedOpenPage is 1 from the find-solution button and 2 from a link header, which also
     * passes that header as imgItem. Results return under GDZPage.EDIT_GDZLINKS_REQ_CODE.
     */
    void openGDZByParams(int orderNeedOpenPage, ImageItem imgItem) {
        // The whole entry travels as "diaryItem" with its positions, and GDZPage answers with the
        // updated entry under "item".
        Intent i = new Intent(this, GDZPage.class);
        i.putExtra("comingFrom", ComingFrom.BROWSE_LESSON.ordinal());
        i.putExtra("orderNeedOpenPage", orderNeedOpenPage);
        i.putExtra("imgItem", imgItem);
        i.putExtra("lastSelectedYearWeek", lastSelectedYearWeek);
        i.putExtra("taskNum", taskNum);
        i.putExtra("diaryItem", item);
        i.putExtra("posDairies", posDairies);
        i.putExtra("posDairy", posDairy);
        startActivityForResult(i, GDZPage.EDIT_GDZLINKS_REQ_CODE);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed child screens change nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == GDZPage.EDIT_GDZLINKS_REQ_CODE) {
                // The returned parcel replaces the entry, and onResume then re-reads its GDZ
                // links.
                item = data.getParcelableExtra("item");
            } else if (requestCode == BaseLessonsPage.EDIT_LESSON_REQ_CODE) {
                Subject subject = data.getParcelableExtra("subject");
                // taskNum 1 edits the first subject; any other value edits the second.
                if (taskNum == 1) {
                    item.setSubject1(subject);
                } else {
                    item.setSubject2(subject);
                }
                updateUIBottomBlock();
            } else if (requestCode == EDIT_HW_REQ_CODE) {
                boolean updateUI = data.getBooleanExtra("updateUI", false);
                // Nothing changes unless the editor set updateUI. The entry is reloaded from the
                // store and the new text, if any, is set on the matching task before the views are
                // refilled.
                if (updateUI) {
                    item = app.getDairyByPos(posDairies, posDairy);
                    String newVal = data.getStringExtra("task");
                    if (newVal != null) {
                        if (taskNum == 1) {
                            item.setTask1(newVal);
                        } else {
                            item.setTask2(newVal);
                        }
                    }
                    refreshLasteditor();
                    updateUIBottomBlock();
                    
                }
            } else if (requestCode == EDIT_SOLS_REQ_CODE) {
                // Reloads the entry and takes its solutions list. The adapter reads the field, so
                // notifying is enough, and onResume then fixes the block's size.
                if (data != null) {
                    boolean updateImages = data.getBooleanExtra("updateImages", false);
                    if (updateImages) {
                        item = app.getDairyByPos(posDairies, posDairy);
                        solutions = item.getMatchedTaskSols(taskNum);
                        solutionsAdapder.notifyDataSetChanged();
                    }
                }
            } else if (requestCode == EDIT_TASK_IMAGE_REQ_CODE) {
                // Same reload for homework images after the viewer reports changes.
                if (data != null) {
                    boolean updateImages = data.getBooleanExtra("updateImages", false);
                    if (updateImages) {
                        item = app.getDairyByPos(posDairies, posDairy);
                        homeworkImgs = item.getMatchedTaskImgs(taskNum);
                        homeworkImgsAdapter.notifyDataSetChanged();
                    }
                }
                
            }
        }
    }

    /**
     * Handles of both upload stages, so onStop can cancel any upload in progress. isSolution is
     * set by onClick before an image is picked.
     */
    private ArrayList<RequestHandle> handlers = new ArrayList<RequestHandle>();
    private boolean isSolution = false;
    private GdzLinksAdapter gdzLinksAdapter;
    private ListView gdzLinksList;

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels and removes the first handle until the list is empty; null entries are skipped.
        while (handlers.size() > 0) {
            RequestHandle rh = handlers.get(0);
            if (rh != null) {
                rh.cancel(true);
            }
            handlers.remove(0);
        }
        // Also cancels a running GDZ media request and clears the field.
        if (req != null) {
            req.cancel(true);
            req = null;
        }
    }

    @Override
    public void onImageChosen(final ChosenImage image) {
        // Views and requests are touched, so the work is posted to the UI thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (image != null) {
                    // Type 1 uploads a solution and type 2 a homework image, following isSolution.
                    sendAndUpdatePhotos(image, isSolution ? 1 : 2);
                    // The upload reads the thumbnail path, so only the original file is removed,
                    // and only when a thumbnail exists.
                    if (image.isCreatedThumbnail()) {
                        image.deleteOriginalFile();
                    }

                }
            }

        });
    }
    
    /**
     * Two-stage upload. First the thumbnail goes as multipart "file[]" on its own client with a 30
     * s timeout. If the server accepts it, the week's tasks, rebuilt with the new image for
     * imgType, are posted to the diaries endpoint. Only after that does the image join the local
     * list.
     */
    private void sendAndUpdatePhotos(final ChosenImage chImage, final int imgType) {
        File imageFile = new File(chImage.getFileThumbnail());
        String key = "file[]";
        String url = "";
        RequestParams rp = new RequestParams();
        try {
            // The MIME type comes from the file path.
            rp.put(key, imageFile, GeneralUtils.getMimeType(imageFile.getAbsolutePath()));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        url = String.format("%s?token=%s", 
                "https://app.lessons.example/api/media",
                app.getUser_2().getUserToken());

        HLog.d(TAG, "UPLOAD SOLUTION IMAGE, URL:" + maskToken(url) + " params:" + rp.toString());
        final AsyncHttpClient mHttpClient = new AsyncHttpClient();
        mHttpClient.setTimeout(30000);
        // The progress block stays up across both stages and is hidden by every ending callback.
        app.showProgressBar(this, mProgressBarBlock, true);
        RequestHandle r = mHttpClient.post(this, url, rp, new JsonRespHandler() {

            @Override
            public void onFail(int statusCode, String error) {
                app.showProgressBar(BrowseLessonPage.this, mProgressBarBlock, false);
                HLog.i(TAG, "UPLOAD_SOLUTION_IMAGE onFail statusCode:" + statusCode + " error:" + error);
            }

            @Override
            public void onCancel() {
                app.showProgressBar(BrowseLessonPage.this, mProgressBarBlock, false);
                HLog.i(TAG, "UPLOAD_SOLUTION_IMAGE cancelled");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    JSONObject errorsObj = response.optJSONObject("errors");
                    if (errorsObj == null) {
                        // The uploaded file is taken as the first element of "data"; a missing
                        // array or element throws and is handled by the catch below.
                        JSONObject fileObjJson = response.getJSONArray("data").getJSONObject(0);
                        final ImageItem imageItem = new ImageItem(fileObjJson);
                        HLog.d(TAG, "Uploaded file object:" + fileObjJson.toString()
                                + " added:" + imageItem);

                        // Builds the week's tasks JSON with this image added to the list chosen by
                        // imgType for this task and entry.
                        String weekJson = app.getNativeTaskJSStrWithChanges(imageItem, taskNum, posDairies, posDairy,
                                lastSelectedYearWeek, imgType);
                        RequestParams rp = new RequestParams();
                        JSONObject infJS = ClassPage.app.getNatDairiesExtData(lastSelectedYearWeek);
                        // When the week has extra data, its parity settings are sent along,
                        // defaulting to 0 and "odd".
                        if (infJS != null) {
                            rp.put("parityEnabled", infJS.optInt("parityEnabled", 0));
                            rp.put("parity", infJS.optString("parity", "odd"));
                        }
                        rp.put("yearweek", lastSelectedYearWeek);
                        rp.put("tasks", weekJson);
                        String url = String.format("%s?token=%s",
                                "https://app.lessons.example/api/diaries",
                                app.getUser_2().getUserToken());
                        HLog.d(TAG, "UPDATE_TASKS_REQ Url:" + maskToken(url) + " params:"
                                + rp.toString());
                        RequestHandle r = app.getHttpClient().post(BrowseLessonPage.this, url, rp, new JsonRespHandler() {

                            @Override
                            public void onFail(int statusCode, String error) {
                                // A failed save deletes the local thumbnail, shows an error, sets
                                // RESULT_CANCELED and closes the page.
                                app.showProgressBar(BrowseLessonPage.this, mProgressBarBlock, false);
                                try {
                                    new File(chImage.getFileThumbnail()).delete();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                HLog.d(TAG, "UPDATE_TASKS_ FAIL:" + error);
                                showGeneralErrorTxt();
                                setResult(RESULT_CANCELED);
                                onBackPressed();
                            }

                            @Override
                            public void onCancel() {
                                // A cancelled save only deletes the thumbnail and hides progress.
                                app.showProgressBar(BrowseLessonPage.this, mProgressBarBlock, false);
                                try {
                                    new File(chImage.getFileThumbnail()).delete();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                HLog.d(TAG, "UPDATE_TASKS_ Cencelled");
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                app.showProgressBar(BrowseLessonPage.this, mProgressBarBlock, false);

                                JSONObject errorsObj = response.optJSONObject("errors");
                                if (errorsObj == null) {
                                    // Sends a "diarySolutionUpdated" service event with the
                                    // subject title and the diary's date formatted as day and
                                    // Russian month name.
                                    DairiesItem parent = app.getDiariesByPos(posDairies);
                                    SimpleDateFormat updateSdf = new SimpleDateFormat("dd MMMM", new Locale("ru"));
                                    sendToChatService(Events.service.ordinal(),
                                            LifeService.generateServiceEventDZGDZ("diarySolutionUpdated",
                                                    item.getMatchedSubJect(taskNum).getTitle(),
                                                    updateSdf.format(parent.getDairyDate())));
                                    // Type 1 adds the image to the entry's solutions and sets the
                                    // stored entry's GDZ flag; type 2 adds it to the homework
                                    // images and sets the DZ flag.
                                    if (imgType == 1) {
                                        item.getMatchedTaskSols(taskNum).add(imageItem);
                                        refreshSolutionsUI();
                                        app.getDairyByPos(posDairies, posDairy).setHaveGdzTask(taskNum, true);
                                    } else {
                                        item.getMatchedTaskImgs(taskNum).add(imageItem);
                                        refreshHomeworkUI(true);
                                        app.getDairyByPos(posDairies, posDairy).setHaveDzTask(taskNum, true);
                                    }
                                    // Stores the week back so the new image and flag stay in the
                                    // application store.
                                    app.setDairies(app.getDairies(lastSelectedYearWeek),
                                                   lastSelectedYearWeek);
                                    if (imgType == 1) {
                                        solutionsAdapder.notifyDataSetChanged();
                                    } else {
                                        homeworkImgsAdapter.notifyDataSetChanged();
                                    }
                        
                                } else {
                                    showGeneralErrorTxt();
                                }
                            }
                        });
                        // Tracks the second-stage handle so onStop can cancel the save.
                        handlers.add(r);
                    } else {
                        // The server rejected the upload: progress is hidden and an add-solution
                        // error is shown.
                        app.showProgressBar(BrowseLessonPage.this, mProgressBarBlock, false);
                        app.showMessage(BrowseLessonPage.this,
                                getString(R.string.error_onadding_solution));
                    }
                } catch (Exception e) {
                    // Any exception in the first-stage answer, such as a missing "data" array,
                    // hides progress and shows the exception's message.
                    e.printStackTrace();
                    app.showProgressBar(BrowseLessonPage.this, mProgressBarBlock, false);
                    app.showMessage(BrowseLessonPage.this, e.getMessage());
                }
            }

        });
        // Tracks the first-stage handle; entries are removed only in onStop.
        handlers.add(r);
    }
    /**
     * Flattens gdzSolsLinks into list rows: a HEADER per group, the group's exercise rows after it
     * and a DIVIDER before each group but the first. A link is grouped by the id of its last
     * section or, with no sections, by its book's id. Section ids and book ids share one key map.
     */
    private class GdzLinksAdapter extends BaseAdapter {
        private ArrayList<ImageItem> mItems;
        private LayoutInflater inflatter;

        public GdzLinksAdapter(Context con) {
            inflatter = LayoutInflater.from(con);
            fetchNewData();
        }

        public void fetchNewData() {
            // The same list object is reused so that getCount and getItem always see current rows.
            if (mItems == null) {
                mItems = new ArrayList<ImageItem>();
            } else {
                mItems.clear();
            }
            int size = gdzSolsLinks.size();
            // With no links, the rows stay cleared and no rebuild or resize runs.
            if (size > 0) {
                ArrayList<ImageItem> parentItems = new ArrayList<ImageItem>();
                SparseArrayCompat<ArrayList<ImageItem>> childItems = new SparseArrayCompat<ArrayList<ImageItem>>();

                // Walks the links from last to first. Each group's header is created the first
                // time the walk meets it, so groups are ordered by their last appearance in the
                // list: links [A in book 1, B in book 2, C in book 1] give the book 1 group, then
                // the book 2 group.
                for (int i = size - 1; i >= 0; i--) {
                    ImageItem mItem = gdzSolsLinks.get(i);
                    // Links with neither book nor sections have no group and are left out.
                    if (mItem.book == null && mItem.sections == null) {
                        continue;
                    }

                    Section lastSec = null;

                    if (mItem.sections != null) {
                        lastSec = mItem.sections.get(mItem.sections.size() - 1);
                        if (childItems.get(lastSec.getId(), null) == null) {
                            // The header is a new item copying book, sections and exercise of the
                            // first link met for the group, typed HEADER, so the link itself stays
                            // a plain row.
                            ImageItem cloneItem = new ImageItem();
                            cloneItem.book = mItem.book;
                            cloneItem.sections = mItem.sections;
                            cloneItem.exercise = mItem.exercise;
                            cloneItem.itemType = ListItemTypes.HEADER;

                            parentItems.add(cloneItem);
                            childItems.put(lastSec.getId(), new ArrayList<ImageItem>());
                        }
                    } else {
                        if (childItems.get(mItem.book.getId(), null) == null) {
                            ImageItem cloneItem = new ImageItem();
                            cloneItem.book = mItem.book;
                            cloneItem.sections = mItem.sections;
                            cloneItem.exercise = mItem.exercise;
                            cloneItem.itemType = ListItemTypes.HEADER;

                            parentItems.add(cloneItem);
                            childItems.put(mItem.book.getId(), new ArrayList<ImageItem>());
                        }
                    }

                    // The newly added child becomes BOTTOM and the previous last child of its
                    // group is turned back to MIDDLE, so during the walk only the latest child of
                    // a group is BOTTOM.
                    mItem.itemType = ListItemTypes.MIDDLE;

                    int parentId;
                    if (lastSec != null) {
                        parentId = lastSec.getId();
                    } else {
                        parentId = mItem.book.getId();
                    }

                    int childSize = childItems.get(parentId).size();

                    if (childSize > 0) {
                        ImageItem lasChildItem = childItems.get(parentId).get(childItems.get(parentId).size() - 1);
                        if (lasChildItem.itemType == ListItemTypes.MIDDLE
                                || lasChildItem.itemType == ListItemTypes.BOTTOM) {

                            lasChildItem.itemType = ListItemTypes.MIDDLE;
                        }
                    }

                    mItem.itemType = ListItemTypes.BOTTOM;

                    childItems.get(parentId).add(mItem);
                }

                int sizeParents = parentItems.size();
                for (int i = 0; i < sizeParents; i++) {
                    ImageItem parent = parentItems.get(i);

                    int parentId;
                    if (parent.sections != null) {
                        Section lastSec = parent.sections.get(parent.sections.size() - 1);
                        parentId = lastSec.getId();
                    } else {
                        parentId = parent.book.getId();
                    }

                    // Each group gets a divider first unless it is the first row. Its children are
                    // then sorted with NOComparatorGDZLinkes. Groups of two and one children give
                    // six rows: header, two rows, divider, header, one row.
                    if (childItems.get(parentId).size() > 0) {
                        if (mItems.size() > 0) {
                            ImageItem divider = new ImageItem();
                            divider.itemType = ListItemTypes.DIVIDER;
                            mItems.add(divider);
                        }
                        mItems.add(parent);

                        Collections.sort(childItems.get(parentId), new NOComparatorGDZLinkes());
                        mItems.addAll(childItems.get(parentId));
                    }
                }

                // Tells the list the rows changed before the height is recalculated.
                notifyDataSetChanged();
                
                // Posted to run after the list has processed the change. Each row is counted as 40
                // dp plus the divider height plus 5 dp: where 1 dp is 1 px, a 1 px divider and 6
                // rows give (40 + 1) * 6 + 5 * 6 = 276 px.
                gdzLinksList.post(new Runnable() {

                    @Override
                    public void run() {
                        int size = mItems.size();
                        ViewGroup.LayoutParams params = gdzLinksList.getLayoutParams();
                            params.height = (GeneralUtils.convertDpToPixel(BrowseLessonPage.this, 40) + gdzLinksList
                                    .getDividerHeight()) * size
                                            + GeneralUtils.convertDpToPixel(BrowseLessonPage.this, 5)
                                            * size;
                        gdzLinksList.setLayoutParams(params);
                        refreshGdzLinkUI();
                    }
                    
                });
            }
        }

        @Override
        public int getViewTypeCount() {
            // One view type for each ListItemTypes value used here. Android requires every type
            // that getItemViewType returns to be below this count, so every ordinal used must be 0
            // to 3.
            return 4;
        }

        @Override
        public int getItemViewType(int position) {
            // Because the type follows itemType, a recycled view always has the layout that
            // matches its row.
            return getItem(position).itemType.ordinal();
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            final ImageItem item = getItem(position);
            HLog.i(TAG, "ImageItem : " + item);
            if (v == null) {
                // MIDDLE and BOTTOM rows share one layout. A divider is a bare 5 dp transparent
                // view, returned before any holder is set.
                switch (item.itemType) {
                    case HEADER:
                        v = inflatter.inflate(R.layout.gdz_sols_header_item, parent, false);
                        break;
                    case MIDDLE:
                        v = inflatter.inflate(R.layout.gdz_sols_middle_item, parent, false);
                        break;
                    case BOTTOM:
                        v = inflatter.inflate(R.layout.gdz_sols_middle_item, parent, false);
                        break;
                    case DIVIDER:
                        v = new View(BrowseLessonPage.this);
                        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                                GeneralUtils.convertDpToPixel(BrowseLessonPage.this, 5));
                        v.setLayoutParams(lp);
                        v.setBackgroundResource(R.color.transparent);
                        return v;
                }
                v.setTag(new ViewHGdz(v.findViewById(R.id.editGdzRefBlock),
                        (FontableTextView) v.findViewById(R.id.gdzSolTitleTV)));
            }
            // A recycled divider needs no binding.
            if (item.itemType == ListItemTypes.DIVIDER) {
                return v;
            }

            ViewHGdz vh = (ViewHGdz) v.getTag();
            if (item.itemType == ListItemTypes.HEADER) {
                // A header shows the item's short path when it has sections, otherwise its book
                // title. Tapping its block opens GDZPage in mode 2 with the header item.
                if (item.sections != null) {
                    vh.gdzSolTitleTV.setText(item.getShortPath().toString());
                } else {
                    vh.gdzSolTitleTV.setText(item.book.getTitle());
                }

                vh.editGdzRefBlock.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        HLog.i(TAG, "Pressed Item : " + String.valueOf(item));
                        openGDZByParams(2, item);
                    }
                });
            } else {
                // Exercise rows drop any old listener and show their block only when the exercise
                // has media; INVISIBLE keeps the row's height.
                vh.gdzSolTitleTV.setText(item.exercise.getTitle());
                vh.editGdzRefBlock.setOnClickListener(null);
                if (item.exercise.mediaCount > 0) {
                    vh.editGdzRefBlock.setVisibility(View.VISIBLE);
                } else {
                    vh.editGdzRefBlock.setVisibility(View.INVISIBLE);
                }
            }

            return v;
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public ImageItem getItem(int position) {
            return mItems.get(position);
        }
        
        @Override
        public int getCount() {
            return mItems.size();
        }

    }


    @Override
    public void receiveServiceEvent(LifeServiceEntity lfe) {
        // A change of master or of the access mask re-applies the edit button visibility.
        if (lfe.isChangeMaster() || lfe.isAccessMaskUpdated()){
            updateRoles();
        }
    }
}
