/*
 * Shows a list of news items loaded from the server, refreshed by a bottom swipe gesture and again
 * on every resume. onResume first moves the "news" unread count out of ClassPage.counters and
 * sends a reset event to the chat service, then starts a refresh. displayNextAnswers issues the
 * HTTP GET; the response handler rebuilds the shared lifeNews list, which LifeNewsAdapter reads
 * directly, optionally with a header row showing the unread count. Each path out of
 * displayNextAnswers reaches stopSwipeRefresh, which clears the refreshingList flag that blocks
 * overlapping requests. onStop cancels any request still in flight.
 */
package com.alvotra.classlife.activities;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.customviews.FontableTextView;
import com.alvotra.classlife.customviews.pulluplib.SwipeRefreshLayoutBottom;
import com.alvotra.classlife.entities.Events;
import com.alvotra.classlife.entities.LifeNews;
import com.alvotra.classlife.entities.ListItemTypes;
import com.loopj.android.http.RequestHandle;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.GeneralUtils;
import com.alvotra.classlife.utils.JsonUtils;
import com.alvotra.classlife.utils.NetworkUtils;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the swipe layout's listener in initSWRefresh, so a bottom pull calls onRefresh.
 */
public class ClasslifeNewsPage extends BaseActivity implements SwipeRefreshLayoutBottom.OnRefreshListener {

    private final static String TAG = ClasslifeNewsPage.class.getName();
    private LifeNewsAdapter adapter;

    private FontableTextView emptyLifeNewsTV;
    private ListView lifeNewsListV;
    /**
     * Unread count taken from ClassPage.counters on resume; it sets whether and what the header
     * row shows on the next successful load.
     */
    private int newMsgsCounter = 0;
    private FrameLayout mRootLayout;
    /**
     * True from doRefreshList until stopSwipeRefresh; while true, further refresh requests are
     * ignored.
     */
    private boolean refreshingList = false;
    private SwipeRefreshLayoutBottom mSwipeRefreshLayout;

    /**
     * Handle of the current news request, kept so onStop can cancel it.
     */
    private RequestHandle req;
    /**
     * Backing list for the adapter; its contents are cleared and refilled on each successful
     * response.
     */
    private ArrayList<LifeNews> lifeNews = new ArrayList<LifeNews>();

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.classlife_news_page);

        // Only fetched from the application when the inherited field is still unset.
        if (appClassLife == null)
            appClassLife = (ClassmateApplication) getApplication();
        appClassLife.buildActionBar(this, true, false);

        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        // Custom action bar: avatar, title and back button
        View customActionBarView = LayoutInflater.from(this).inflate(R.layout.private_chat_header, null, false);
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        LinearLayout.LayoutParams viewPars = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        // Forces the custom view to the full screen width in pixels so it spans the whole action
        // bar.
        viewPars.width = metrics.widthPixels;
        customActionBarView.setLayoutParams(viewPars);
        ImageView rightIV = (ImageView) customActionBarView.findViewById(R.id.userAvatarActionBar);
        appClassLife.imageLoader.displayImage("drawable://2130838827", rightIV, GeneralUtils.getDefaultUserDispOpt());

        ((TextView) customActionBarView.findViewById(R.id.userNameActionBar)).setText(R.string.lifenews_title);
        (customActionBarView.findViewById(R.id.userActionSubStatusBar)).setVisibility(View.GONE);
        customActionBarView.findViewById(R.id.backBUtton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                onBackPressed();
            }
        });
        getSupportActionBar().setCustomView(customActionBarView);

        emptyLifeNewsTV = (FontableTextView) findViewById(R.id.emptyLifeNewsTV);
        lifeNewsListV = (ListView) findViewById(R.id.lifeNewsListV);

        refreshingList = false;
        // Must run before any refresh, because doRefreshList and stopSwipeRefresh use mRootLayout
        // and mSwipeRefreshLayout.
        initSWRefresh();

        adapter = new LifeNewsAdapter();
        lifeNewsListV.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs before the refresh so newMsgsCounter is already set when the asynchronous response
        // builds the header row.
        sendMarkEventsNews();
        doRefreshList();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels an unfinished request when the screen is no longer visible and drops the handle.
        if (req != null) {
            req.cancel(true);
            req = null;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applies the slide-right exit animation before the activity finishes.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true when the home item is handled here; other items defer to the superclass
        // result.
        boolean result = true;
        switch (item.getItemId()) {

        case android.R.id.home:
            onBackPressed();

            break;

        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onRefresh() {
        HLog.d(TAG, "OnRefreshing ...");
        doRefreshList();
    }

    private void doRefreshList() {
        // Hides the empty message during loading; switchEmptyUI shows it again when a response has
        // no rows.
        emptyLifeNewsTV.setVisibility(View.INVISIBLE);
        if (!refreshingList) {
            HLog.d("ReleaseToRefresh", "onRefresh SwipeRefreshLayout, refreshingList:" + refreshingList);
            refreshingList = true;
            // Dims content with the black foreground at alpha 50 of 255 while loading.
            mRootLayout.getForeground().setAlpha(50);
            mSwipeRefreshLayout.setRefreshing(true);
            displayNextAnswers();
        } else {
            HLog.d(TAG, "Refreshing cancelled, sate in refreshing...");
        }
    }

    private void stopSwipeRefresh() {
        refreshingList = false;
        HLog.w(TAG, "Stopping Refreshing ...");
        // Alpha 0 makes the black overlay fully transparent again.
        mRootLayout.getForeground().setAlpha(0);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    private void initSWRefresh() {
        mSwipeRefreshLayout = (SwipeRefreshLayoutBottom) findViewById(R.id.lifeNewsBlock);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        // Picks the app colour scheme on API 14 and above and framework colours below that.
        if (Build.VERSION.SDK_INT >= 14)
            mSwipeRefreshLayout.setColorSchemeResources(R.color.color_molochniy, R.color.color_red_app, R.color.color_green_bottom_bar,
                    R.color.color_blue_vk);
        else
            mSwipeRefreshLayout.setColorSchemeResources(android.R.color.darker_gray, android.R.color.background_light,
                    android.R.color.primary_text_light, android.R.color.secondary_text_light);

        mRootLayout = (FrameLayout) findViewById(R.id.lifeNewsContent);
        // Black overlay, dimmed while refreshing
        mRootLayout.setForeground(new ColorDrawable(Color.BLACK));
        mRootLayout.getForeground().setAlpha(0);
    }

    private void sendMarkEventsNews() {
        // Acts only when the "news" key exists; otherwise newMsgsCounter keeps its previous value.
        // For example, a stored 3 becomes newMsgsCounter 3, the map entry becomes 0, and a
        // resetCounter event with value_id "news" is sent.
        if (ClassPage.counters.get("news") != null) {
            try {
                newMsgsCounter = ClassPage.counters.get("news");
                ClassPage.counters.put("news", 0);
                JSONObject dataJS = new JSONObject();
                dataJS.put("value_id", "news");
                sendToChatService(Events.resetCounter.ordinal(), dataJS.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    protected void displayNextAnswers() {
        // Without a connection no request is made and the refresh indicator is stopped at once.
        if (NetworkUtils.isNetworkAvailable(this)) {
            try {

                // The user's token is passed as a query parameter on the news endpoint.
                String url = String.format("%s/api/news?token=%s", "http://app.host.example", appClassLife.getUser_2().getUserToken());
                HLog.i(TAG, "LifeNews URL requested");
                // The returned handle is stored so onStop can cancel this request.
                req = appClassLife.getHttpClient().get(this, url, new JsonRespHandler() {

                    @Override
                    public void onFail(int statusCode, String errResp) {
                        stopSwipeRefresh();
                        appClassLife.showMessage(ClasslifeNewsPage.this, errResp);
                        HLog.d(TAG, "LifeNews URL fail, statusCode:" + statusCode + " ErrResp:" + errResp);
                    }

                    @Override
                    public void onCancel() {
                        stopSwipeRefresh();
                        HLog.d(TAG, "LifeNews URL is cancelled!");
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject resp) {

                        HLog.d(TAG, "LifeNews URL resp:" + resp.toString());
                        JSONObject errorsObj = null;
                        errorsObj = resp.optJSONObject("errors");
                        // The list is updated only when the response has no "errors" object and
                        // the activity is not stopped; otherwise it is left as it was.
                        if (errorsObj == null && ClasslifeNewsPage.this.isActivityStopped == false) {
                            JSONArray dataJSArr = resp.optJSONArray("data");
                            // A response without a "data" array also leaves the current list
                            // unchanged.
                            if (dataJSArr != null) {
                                if (lifeNews == null) {
                                    lifeNews = new ArrayList<LifeNews>();
                                }
                                // Clearing first means the list reflects only the latest response,
                                // not an accumulation.
                                lifeNews.clear();

                                // Header row with the count of unread news
                                if (newMsgsCounter > 0) {
                                    // With newMsgsCounter 2, the first row is a HEADER item with
                                    // id -1 and the formatted count text, stamped with the current
                                    // time in seconds; parsed news follow it.
                                    LifeNews lNew = new LifeNews(-1, "", String.format(getString(R.string.life_news_counter_format),
                                            newMsgsCounter), System.currentTimeMillis() / 1000);
                                    lNew.itemType = ListItemTypes.HEADER;
                                    lifeNews.add(lNew);
                                }
                                lifeNews.addAll(JsonUtils.parseLifeNewsJSArr(dataJSArr));

                                boolean showList = true;
                                if (adapter.getCount() > 0 || lifeNewsListV.isShown())
                                    showList = true;
                                else
                                    showList = false;

                                HLog.i(TAG, "parsedItems : " + String.valueOf(lifeNews));
                                HLog.i(TAG, "dataJSArr : " + dataJSArr);
                                // Refreshes the rows and then toggles between the list and the
                                // empty message.
                                adapter.notifyDataSetChanged();
                                switchEmptyUI();
                            }
                        }
                        // Reached whether or not the list was updated, so the indicator and
                        // overlay always clear after a response.
                        stopSwipeRefresh();
                    }

                });
            } catch (Exception e) {
                // A failure while building or sending the request also ends the refresh state.
                e.printStackTrace();
                stopSwipeRefresh();
            }

        } else {
            stopSwipeRefresh();
        }
    }

    private void switchEmptyUI() {
        // The size includes the header row, so a list with only the header still shows the list
        // view.
        if (lifeNews.size() > 0) {
            emptyLifeNewsTV.setVisibility(View.INVISIBLE);
            lifeNewsListV.setVisibility(View.VISIBLE);
        } else {
            emptyLifeNewsTV.setVisibility(View.VISIBLE);
            lifeNewsListV.setVisibility(View.INVISIBLE);
        }
    }

    // LISTVIEW ADAPTER
    private class LifeNewsAdapter extends BaseAdapter {

        /**
         * Inflater created once per adapter and reused for every row.
         */
        LayoutInflater lfi = null;

        public LifeNewsAdapter() {
            this.lfi = LayoutInflater.from(ClasslifeNewsPage.this);
        }

        @Override
        public int getCount() {
            return lifeNews.size();
        }

        @Override
        public LifeNews getItem(int position) {
            return lifeNews.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Uses the item type enum's ordinal as the view type, so ListView only recycles rows
            // of the same type into each other.
            LifeNews item = getItem(position);
            return item.itemType.ordinal();
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @SuppressWarnings("deprecation")
        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh = null;
            final LifeNews item = getItem(position);
            HLog.i(TAG, "item : " + item);
            // A row is inflated only when none is recycled; the layout depends on the item type
            // and its holder is stored as the view's tag.
            if (convertView == null) {
                switch (item.itemType) {

                case HEADER:
                    convertView = lfi.inflate(R.layout.chat_item_notification, parent, false);
                    // Header rows fill only the message body slot, bound to the count text view;
                    // time, date and bubble stay null.
                    vh = new ViewHolder(null, null, (TextView) convertView.findViewById(R.id.notReadedMessageCount), null);
                    break;

                case MIDDLE:
                    convertView = lfi.inflate(R.layout.lifenews_item_incoming, parent, false);
                    vh = new ViewHolder((TextView) convertView.findViewById(R.id.message_send_time), (TextView) convertView
                            .findViewById(R.id.message_send_date), (TextView) convertView.findViewById(R.id.messageContentText),
                            (View) convertView.findViewById(R.id.msg_content_block));
                    break;

                default:
                    break;
                }
                convertView.setTag(vh);
            }

            // New and recycled rows alike get their holder back from the tag.
            vh = (ViewHolder) convertView.getTag();
            // Clears state left by the previous item bound to this recycled row.
            vh.reset();
            vh.messageBody.setTypeface(GeneralUtils.RLight());

            vh.messageBody.setText(item.content);

            // Only MIDDLE rows have date and time views, so header rows skip this block.
            if (item.itemType == ListItemTypes.MIDDLE) {

                // The same created_at value is formatted once as a date and once as a time.
                vh.date.setText(GeneralUtils.getMsgDate(ClasslifeNewsPage.this, item.created_at, true));
                vh.time.setText(GeneralUtils.getMsgTime(ClasslifeNewsPage.this, item.created_at, true));
            }

            return convertView;
        }

    }

    /**
     * Caches a row's child views so getView does not search the hierarchy on every bind.
     */
    private static class ViewHolder {
        public TextView time;
        public TextView date;
        public View bubleBlock;

        public TextView messageBody;

        private ViewHolder(TextView time, TextView date, TextView messageBody, View buble) {
            this.time = time;
            this.date = date;
            this.messageBody = messageBody;
            this.bubleBlock = buble;
        }

        private ViewHolder(TextView messageBody) {
            this.messageBody = messageBody;
        }

        /**
         * Makes the body visible and removes any click listener, then redraws the bubble if the
         * row has one.
         */
        public void reset() {
            if (messageBody != null) {
                messageBody.setVisibility(View.VISIBLE);
                messageBody.setOnClickListener(null);
            }
            if (bubleBlock != null) {

                // Requests a redraw of the bubble both directly and through a posted invalidate.
                bubleBlock.invalidate();
                bubleBlock.postInvalidate();
            }
        }
    }

}
