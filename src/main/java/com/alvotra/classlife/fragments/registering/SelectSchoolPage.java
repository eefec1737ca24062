/*
 * Lets the user find a school by typing its name, page through the server's results in a list, and
 * pick one. Each edit stores the trimmed text in the host activity's shared school object and
 * restarts the search at page 1. The list's load-more callback asks for the next page until the
 * last page the server reported. Every new search request cancels the one still in flight. Picking
 * a school either opens the host's next page or, in the class-settings flow, sends a PUT linking
 * the school to the current class and returns it as the activity result.
 */
package com.alvotra.classlife.fragments.registering;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.parse.ParsePush;
import com.alvotra.classlife.R;
import com.alvotra.classlife.activities.MainClassHandlerPage;
import com.alvotra.classlife.customviews.FontableTextView;
import com.alvotra.classlife.customviews.LoadMoreListView;
import com.alvotra.classlife.entities.ComingFrom;
import com.alvotra.classlife.entities.School;
import com.alvotra.classlife.fragments.BaseFragment;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.GeneralUtils;
import com.alvotra.classlife.utils.JsonUtils;
import com.alvotra.classlife.utils.NetworkUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every lifecycle callback casts getActivity() to MainClassHandlerPage and uses its mSchool,
 * comingFrom and appClassLife, so this fragment only works inside that activity.
 */
public class SelectSchoolPage extends BaseFragment {
    private static final String TAG = SelectSchoolPage.class.getSimpleName();
    
    /**
     * Its mSchool holds the live query in title and an optional region filter, and is replaced by
     * the picked school when a row is clicked.
     */
    private MainClassHandlerPage mAct;

    private EditText searchCityBarET;
    private LoadMoreListView schoolsListView;

    /**
     * Backing list for the adapter, changed only inside the Runnable posted by a successful
     * search: cleared for a new search, appended to for load more.
     */
    private ArrayList<School> schools;
    private SchoolsAdapder adapter;

    private Button iKnowMyIdBtn;

    /**
     * True between onPause and onResume; a search reply arriving then is dropped without touching
     * the list, though the load-more footer is still stopped.
     */
    private boolean enteringToBackground = false;

    /**
     * Raised on each view creation so that only the first search afterwards shows the activity's
     * progress bar; later typing and paging search silently.
     */
    private boolean onCreating = false;
    
    /**
     * Handle of the pending search, kept so a newer search or onStop can cancel it; the PUT in
     * setReferenceToSchool is not stored here.
     */
    private RequestHandle req = null;

    /**
     * page is the last page requested or confirmed, last_page the highest page the server
     * reported. Both start at 0, so load more does nothing until a search has answered. After a
     * reply with current_page 1 and last_page 3, two load-more calls fetch pages 2 and 3, and a
     * third only stops the footer.
     */
    private int page = 0, last_page = 0;

    @Override
    public String getFragmentName() {
        return "MainSelectSchoolPage";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAct = (MainClassHandlerPage) getActivity();
        try {
            // Action bar setup errors are printed and swallowed so creation goes on.
            mAct.appClassLife.buildActionBar(mAct, true, false);
            mAct.getSupportActionBar().setHomeButtonEnabled(true);
            mAct.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Required for onCreateOptionsMenu and onOptionsItemSelected to be called on this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_choose_city, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAct = (MainClassHandlerPage) getActivity();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mAct == null)
            mAct = (MainClassHandlerPage) getActivity();

        // Only the paging counters are restored; the rows are rebuilt by the search the restored
        // query text triggers at the end of this method.
        if (savedInstanceState != null) {
            page = savedInstanceState.getInt("page", 0);
            last_page = savedInstanceState.getInt("last_page", 0);
        }

        onCreating = true;

        iKnowMyIdBtn = (Button) getView().findViewById(R.id.iKnowMyIdBtn);
        // The fragment itself is the listener; onClick dispatches by view id.
        iKnowMyIdBtn.setOnClickListener(this);

        // A new empty list per view, so rows from a former view are never shown.
        schools = new ArrayList<School>();
        adapter = new SchoolsAdapder();

        schoolsListView = (LoadMoreListView) getView().findViewById(R.id.findedCitiesList);

        View viewPaddingHeader = new View(getContext());
        // Spacer that takes list position 0, making adapter positions one less than list
        // positions; its layout height is 30dp and its minimum height 40dp. It is added as not
        // selectable and before setAdapter, which older platform versions require.
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, GeneralUtils.dp(30));
        viewPaddingHeader.setLayoutParams(lp);
        viewPaddingHeader.setMinimumHeight(GeneralUtils.dp(40));
        schoolsListView.addHeaderView(viewPaddingHeader, schoolsListView, false);
        schoolsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                Amplitude.getInstance().logEvent("ClickOnSchool_311");
                GeneralUtils.hideSoftKeyboard(searchCityBarET, mAct);
                // position 0 is the padding header
                mAct.mSchool = adapter.getItem(pos - 1);
                HLog.i(TAG, "Pressed list item: ... : " + mAct.mSchool);
                // In the settings flow the choice is sent to the server and the page closes on
                // success; otherwise the host opens its page 3.
                if (mAct.comingFrom == ComingFrom.SETTING_CLASS) {
                    setReferenceToSchool();
                } else
                    mAct.openPage(3, true);
            }
        });
        schoolsListView.setAdapter(adapter);
        schoolsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any drag or fling hides the keyboard so it does not cover the results.
                if (scrollState != SCROLL_STATE_IDLE)
                    GeneralUtils.hideSoftKeyboard(searchCityBarET, mAct);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        schoolsListView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            
            @Override
            public void onLoadMore() {
                // Neither a reset nor a new query: page is incremented, rows are appended, and the
                // page >= last_page check ends paging.
                searchSchool(false, true);
            }
        });

        searchCityBarET = (EditText) getView().findViewById(R.id.searchCityBarET);
        searchCityBarET.addTextChangedListener(new TextWatcher() {

            // Blocks nested calls while one edit is being handled.
            private boolean handling = false;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!handling) {
                    handling = true;
                    // Runs for every edit, including the setText at the end of onViewCreated, so
                    // the first search starts there. Each keystroke restarts at page 1 and cancels
                    // the previous request.
                    mAct.mSchool.title = s.toString().trim();
                    searchSchool(true, false);
                    handling = false;
                }
            }
        });
        searchCityBarET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action, such as Done, only hides the keyboard and is consumed, since
                // searching already follows the text.
                HLog.i(TAG, "actionId : "+actionId+" event : "+event);
                GeneralUtils.hideSoftKeyboard(searchCityBarET, mAct);
                return true;
            }
        });

        if (mAct.mSchool != null) {
            // A null title becomes "" because searchSchool trims it and the adapter lowercases it.
            if (mAct.mSchool.title == null)
                mAct.mSchool.title = "";
            searchCityBarET.setText(mAct.mSchool.title);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back in onViewCreated on recreation.
        outState.putInt("page", page);
        outState.putInt("last_page", last_page);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (menu.findItem(R.id.ac_done) != null) { // a SETTING_CLASS start has no such items
            menu.findItem(R.id.ac_done).setVisible(false);
            menu.findItem(R.id.ac_settings).setVisible(true);
        }
    }

    /**
     * resetPage requests page 1, otherwise page + 1; loadMore tells the callbacks to append
     * instead of replace and to stop the list's footer. When not resetting and page has reached
     * last_page, nothing is requested and only the footer is stopped. Offline, only the offline
     * message is shown.
     */
    protected void searchSchool(final boolean resetPage, final boolean loadMore) {
        if (!resetPage && page >= last_page) {
            schoolsListView.onLoadMoreComplete();
        } else {
            if (NetworkUtils.isNetworkAvailable(mAct)) {
                safeStopHttpReqs();
                
                try {
                    if (resetPage)
                        page = 1;
                    else
                        page++;
                    // Captured so a failed or cancelled load more steps page back only if no other
                    // request moved it since. For example, page 3 fails while page is still 3,
                    // giving 2, so the next load more asks for 3 again.
                    final int requestedPage = page;
                    String url;
                    // No region, or id -1, searches all regions by leaving out the region
                    // parameter. The query is trimmed and URL-encoded as UTF-8, and Locale.US
                    // keeps the formatted numbers in ASCII digits.
                    if (mAct.mSchool.region != null && mAct.mSchool.region.id != -1) {
                        url = String.format(Locale.US, "%s/api/school?token=%s&s=%s&region=%d&page=%d", "https://app.schoolhub.example", 
                                mAct.appClassLife.getUser_2().getUserToken(), URLEncoder.encode(mAct.mSchool.title.trim(), "UTF-8"), 
                                mAct.mSchool.region.id, page);
                    } else {
                        url = String.format(Locale.US, "%s/api/school?token=%s&s=%s&page=%d", "https://app.schoolhub.example", 
                                mAct.appClassLife.getUser_2().getUserToken(), URLEncoder.encode(mAct.mSchool.title.trim(), "UTF-8"), page);
                    }
                    // The token value is masked before logging.
                    HLog.i(TAG, "Search schools keyword : " + url.replaceAll("token=[^&]*", "token=***"));

                    if (onCreating) {
                        mAct.appClassLife.showProgressBar(mAct, mAct.mProgressView, true);
                        onCreating = false;
                    }
                    // Each callback hides the progress bar only when it is showing.
                    req = mAct.appClassLife.getHttpClient().get(mAct, url, new JsonRespHandler() {
                        @Override
                        public void onFail(int statusCode, String error) {
                            if (mAct.mProgressView.isShown())
                                mAct.appClassLife.showProgressBar(mAct, mAct.mProgressView, false);
                            mAct.appClassLife.showMessage(mAct, error);

                            HLog.d(TAG, "Search schools fail, statusCode:" + statusCode + " ErrResp:" + error);

                            if (loadMore) {
                                if (page == requestedPage)
                                    page = requestedPage - 1;
                                schoolsListView.onLoadMoreComplete();
                            }
                        }

                        @Override
                        public void onCancel() {
                            if (mAct.mProgressView.isShown())
                                mAct.appClassLife.showProgressBar(mAct, mAct.mProgressView, false);

                            HLog.d(TAG, "Search schools is cancelled!");
                            if (loadMore) {
                                if (page == requestedPage)
                                    page = requestedPage - 1;
                                schoolsListView.onLoadMoreComplete();
                            }
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            if (mAct.mProgressView.isShown())
                                mAct.appClassLife.showProgressBar(mAct, mAct.mProgressView, false);

                            JSONObject errorsObj = response.optJSONObject("errors");
                            
                            if (!enteringToBackground) {
                                JSONArray schoolsJS = null;
                                JSONObject data1JS = response.optJSONObject("data");
                                if (errorsObj == null) {
                                    if (data1JS != null) {
                                        // Server values overwrite the local counters, keeping the
                                        // current ones when a field is missing; the rows sit in
                                        // the nested data array.
                                        page = data1JS.optInt("current_page", page);
                                        last_page = data1JS.optInt("last_page", last_page);
                                        schoolsJS = data1JS.optJSONArray("data");
                                    }
                                    final JSONArray array = schoolsJS;
                                    // Posting to the list view keeps the list change and
                                    // notifyDataSetChanged together on the UI thread. A new search
                                    // clears the rows even when the reply has none, leaving an
                                    // empty list.
                                    schoolsListView.post(new Runnable() {
                                        public void run() {
                                            if (!loadMore)
                                                schools.clear();
                                            if (array != null) {
                                                for (int i = 0 ; i < array.length() ; i++) {
                                                    schools.add(JsonUtils.parseSchool(array.optJSONObject(i)));
                                                }
                                            }
                                            HLog.i(TAG, "schools : " + schools + " js:" + array);
                                            adapter.notifyDataSetChanged();
                                        }
                                    });
                                } else if (errorsObj != null) {
                                    // With an errors object only a generic message appears and the
                                    // rows stay as they were.
                                    mAct.appClassLife.showMessage(mAct, "Error");
                                }
                            }
                            // The footer is stopped even when the reply was dropped or had errors,
                            // so load more can fire again.
                            if (loadMore)
                                schoolsListView.onLoadMoreComplete();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                mAct.appClassLife.showMessage(mAct, getString(R.string.offline_mode));
            }
        }
    }
    
    /**
     * Passing true lets a running request be interrupted; clearing req makes a second call do
     * nothing.
     */
    private void safeStopHttpReqs(){
        if (req != null){
            req.cancel(true);
            req = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAct == null)
            mAct = (MainClassHandlerPage) getActivity();
        mAct.getSupportActionBar().setTitle(R.string.select_school);

        enteringToBackground = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Search replies that arrive from now until onResume are ignored.
        enteringToBackground = true;
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // A pending search is cancelled; its onCancel steps page back when it was a load more.
        safeStopHttpReqs();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up arrow behaves like the back key.
                onBackPressed();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iKnowMyIdBtn:
                Amplitude.getInstance().logEvent("iKnowID2_307");
                // Offers entering a class id instead of searching for a school.
                mAct.showIKnowMyClassIdPopup();
                break;

            default:
                break;
        }
    }

    /**
     * Sends school_id and klass_id in a PUT to the current class's endpoint with the token in the
     * query. Success needs no errors object and result true; otherwise BaseFragment.showError is
     * called with the errors object, which is null when only result is false. On success it
     * subscribes to the school's push channel, returns the school with RESULT_OK and leaves
     * through hardBackPressed.
     */
    private void setReferenceToSchool() {
        if (NetworkUtils.isNetworkAvailable(mAct)) {
            RequestParams rp = new RequestParams("school_id", mAct.mSchool.id);
            rp.put("klass_id", mAct.appClassLife.getCurrClass().getId());
            final String url = String.format(Locale.US, "%s/%s?token=%s", "https://app.schoolhub.example/api/klass",
                        mAct.appClassLife.getCurrClass().getId(), mAct.appClassLife.getUser_2().getUserToken());
            // The token is masked in the log.
            HLog.d(TAG, "Create class url:" + url.replaceAll("token=[^&]*", "token=***") + " params:" + rp.toString());

            mAct.appClassLife.showProgressBar(mAct, mAct.mProgressView, true);
            mAct.appClassLife.getHttpClient().put(mAct, url, rp, new JsonRespHandler() {

                @Override
                public void onCancel() {
                    mAct.appClassLife.showProgressBar(mAct, mAct.mProgressView, false);
                    mAct.appClassLife.showMessage(mAct, "Request Cancelled");

                    HLog.d(TAG, "Fail entry to class, reason: Cancelled");
                }

                @Override
                public void onFail(int statusCode, String error) {
                    mAct.appClassLife.showProgressBar(mAct, mAct.mProgressView, false);
                    mAct.appClassLife.showMessage(mAct, error);

                    HLog.d(TAG, "Fail entry to class, statusCode:" + statusCode + ", reason:" + error);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    mAct.appClassLife.showProgressBar(mAct, mAct.mProgressView, false);
                    HLog.d(TAG, "Create class resp:" + response.toString());

                    JSONObject errorsObj = response.optJSONObject("errors");
                    boolean result = response.optBoolean("result", false);

                    if (errorsObj != null || !result){
                        BaseFragment.showError(errorsObj, mAct, mAct.appClassLife); 
                    } else {
                        if (mAct.mSchool.id != 0)
                            ParsePush.subscribeInBackground(String.format(Locale.US, "school_%s", mAct.mSchool.id));
                        if (mAct.mSchool != null){
                            Intent data = new Intent();
                            data.putExtra("school", mAct.mSchool);
                            mAct.setResult(Activity.RESULT_OK, data);
                        }
                        mAct.hardBackPressed();
                    }
                }
            });
        } else {
            mAct.appClassLife.showMessage(mAct, getString(R.string.offline_mode));
        }
    }

    /**
     * Reads the fragment's schools list directly; item ids are just positions.
     */
    private class SchoolsAdapder extends BaseAdapter {

        @Override
        public int getCount() {
            return schools.size();
        }

        @Override
        public School getItem(int position) {
            return schools.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            School school = getItem(pos);
            ViewHolder vh = null;
            // Rows are inflated and their views cached in a ViewHolder only when none is recycled;
            // recycled rows reuse the holder stored in the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(mAct).inflate(R.layout.cities_list_item, null, false);

                vh = new ViewHolder();
                vh.mainCitiesItemContent = convertView.findViewById(R.id.mainCitiesItemContent);
                vh.cityNameTV = (FontableTextView) convertView.findViewById(R.id.cityNameTV);
                vh.cityRegionTV = (FontableTextView) convertView.findViewById(R.id.cityRegionTV);

                convertView.setTag(vh);
            }
            vh = (ViewHolder) convertView.getTag();

            // Backgrounds round the outer corners of the block: with three rows the first gets the
            // top-rounded selector, the second the middle one, the third the bottom-rounded one. A
            // single row gets the middle selector.
            if (pos == 0) {
                if (getCount() > 1)
                    vh.mainCitiesItemContent.setBackgroundResource(R.drawable.half_corner_btn_selector);
                else
                    vh.mainCitiesItemContent.setBackgroundResource(R.drawable.city_middle_item_selector);
            } else if (pos == getCount() - 1) {
                vh.mainCitiesItemContent.setBackgroundResource(R.drawable.half_corner_btn_selector_bottom);
            } else {
                vh.mainCitiesItemContent.setBackgroundResource(R.drawable.city_middle_item_selector);
            }

            // Query and name are lowercased with Russian locale rules so matching ignores case,
            // and the first match in the original title is bolded. Query "lyc" in "Central Lyceum"
            // is found at index 8, so characters 8 to 11 are bold.
            String textLower = mAct.mSchool.title.toLowerCase(new Locale("ru"));
            if (textLower != null) {
                String name = school.title.toLowerCase(new Locale("ru"));
                if (name.contains(textLower)) {
                    SpannableString sp = new SpannableString(school.title);
                    int start = name.indexOf(textLower);
                    StyleSpan boldStyle = new android.text.style.StyleSpan(Typeface.BOLD);
                    sp.setSpan(boldStyle, start, textLower.length() + start, 0);
                    vh.cityNameTV.setText(sp);
                } else {
                    vh.cityNameTV.setText(school.title);
                }
            } else {
                vh.cityNameTV.setText(school.title);
            }
            
            // Every school reaching this list must carry a region for this second line.
            vh.cityRegionTV.setText(school.region.getNamesByOrder());

            return convertView;
        }
    }

    /**
     * Cached row views, so findViewById runs only when a row is inflated.
     */
    private class ViewHolder {
        public FontableTextView cityNameTV, cityRegionTV;
        public View mainCitiesItemContent;
    }
}
