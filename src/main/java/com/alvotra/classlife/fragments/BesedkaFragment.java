/*
 * Shows lists of chats in three tabs (the user's own chats, new ones and popular ones), fetched
 * from a backend over HTTP and drawn by an inner adapter. The field selectedTabPos is the shared
 * state behind almost everything: it picks the request URL, the cache list a response replaces,
 * whether the search bar is animated, and how rows are highlighted. onCreate builds the empty
 * caches, onViewCreated wires the action bar, tabs, search field and list, and each onResume
 * refetches the current tab. Tapping a row clears its unread count, subscribes to push for
 * non-predefined chats, and opens the chat screen.
 */
package com.alvotra.classlife.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.parse.ParsePush;
import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.activities.BaseActivity;
import com.alvotra.classlife.activities.ClassChatActivity;
import com.alvotra.classlife.activities.ClassPage;
import com.alvotra.classlife.activities.CreateBesedkaPage;
import com.alvotra.classlife.customviews.FontableTextView;
import com.alvotra.classlife.entities.BesedkaItem;
import com.alvotra.classlife.entities.Chat;
import com.alvotra.classlife.entities.ChatType;
import com.alvotra.classlife.entities.ComingFrom;
import com.alvotra.classlife.entities.MessageEvent;
import com.loopj.android.http.RequestHandle;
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

public class BesedkaFragment extends BaseFragment {

    private static final String TAG = BesedkaFragment.class.getName();
    private BaseActivity mAct;
    private View mProgressBar;
    /**
     * Tab index: 0 is the user's chats, 1 is new chats, and any other value is treated as popular
     * (2).
     */
    private int selectedTabPos = 0;
    /**
     * Per-tab caches. Each is replaced as a whole when a successful response arrives while its tab
     * is selected. The adapter holds a reference to one of these lists, not a copy.
     */
    private ArrayList<BesedkaItem> myBesedItems, newBesedItems, popularBesedItems;
    private ListView besedkaListView;
    private FontableTextView emptybesedkaTV;
    private BesedkaAdapder adapter;

    /**
     * Handle of the fetch in flight. It is cancelled before each new fetch and in onStop, so at
     * most one fetch from this fragment is pending.
     */
    private RequestHandle req;
    private ComingFrom comingFrom;

    /**
     * Id of a chat the user has left. On resume it is removed
     * from the list of the user's own chats and then reset.
     */
    public static String currLeavedGroupId = null;

    private View searchBar;
    private EditText findChatBarET;
    /**
     * Vertical offset the search bar slides by when hidden. It is recomputed on each hide.
     */
    private int hideSearchbarHeight = 0;
    /**
     * Trimmed search text. When it is non-empty, it switches the first tab from the user's chat
     * list to the search endpoint. The other tabs ignore it.
     */
    private String searchWord = "";
    /**
     * The ComingFrom value is stored as its ordinal and mapped back through values() in
     * onViewCreated. Reordering the enum constants would therefore change what a stored number
     * means.
     */
    public static BesedkaFragment newInstance(ComingFrom comingFrom) {
        BesedkaFragment frag = new BesedkaFragment();

        Bundle args = new Bundle();
        args.putInt("comingFrom", comingFrom.ordinal());
        frag.setArguments(args);

        return frag;
    }

    public static String getFragName() {
        return "BesedkaFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be a BaseActivity, otherwise this cast throws.
        mAct = (BaseActivity) getActivity();
        // Fills in the application reference lazily, because later steps (action bar, HTTP client,
        // image loader) reach everything through it.
        if (mAct.appClassLife == null) {
            mAct.appClassLife = (ClassmateApplication) mAct.getApplication();
        }

        // Needed so that onCreateOptionsMenu is called and the create item can be shown.
        setHasOptionsMenu(true);

        // The caches start empty rather than null, so onClick can hand them to the adapter before
        // any response has arrived.
        myBesedItems = new ArrayList<BesedkaItem>(0);
        newBesedItems = new ArrayList<BesedkaItem>(0);
        popularBesedItems = new ArrayList<BesedkaItem>(0);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.besedka_page_new, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Saved state is read first and the arguments second, so when both are present the
        // arguments win. If the key is missing, CLASS_PAGE is the default.
        if (savedInstanceState != null) {
            comingFrom = ComingFrom.values()[savedInstanceState.getInt("comingFrom", ComingFrom.CLASS_PAGE.ordinal())];
        }
        if (getArguments() != null) {
            comingFrom = ComingFrom.values()[getArguments().getInt("comingFrom", ComingFrom.CLASS_PAGE.ordinal())];
        }

        try {
            // When opened from the class page, the action bar keeps the drawer indicator and uses
            // the main title. Otherwise it is built with a false last argument and the chats
            // title.
            if (comingFrom == ComingFrom.CLASS_PAGE) {
                mAct.appClassLife.buildActionBar(mAct, true, true);
                mainAct.invalidateOptionsMenu();
                mainAct.mDrawerToggle.setDrawerIndicatorEnabled(true);
                mainAct.mDrawerToggle.syncState();

                mAct.getSupportActionBar().setTitle(this.getString(R.string.besedka_title));
            } else {
                mAct.appClassLife.buildActionBar(mAct, true, false);
                mAct.getSupportActionBar().setTitle(this.getString(R.string.besedka_chats_title));
            }
            mAct.getSupportActionBar().setSubtitle(null);

        } catch (Exception e) {
            e.printStackTrace();
        }
        mProgressBar = getView().findViewById(R.id.progress_bar_block);
        searchBar = getView().findViewById(R.id.findChatSearchBar);
        findChatBarET = (EditText)searchBar.findViewById(R.id.findChatBarET);
        findChatBarET.addTextChangedListener(new TextWatcher() {
            // The flag stops afterTextChanged from re-entering itself while a fetch is being
            // started for the current text.
            private boolean handling = false;
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(!handling) {
                    handling = true;
                    searchWord = s.toString().trim();
                    // Every edit starts a new fetch without the loader. The previous request is
                    // cancelled inside displayBesedkaItems, so only the latest search term can
                    // update the list.
                    displayBesedkaItems(false);
                    handling = false;
                }
            }

        });

        TextView tab1 = (TextView) getView().findViewById(R.id.myBesedkiTV);
        tab1.setOnClickListener(this);
        tab1.setTypeface(GeneralUtils.LatoLight());
        TextView tab2 = (TextView) getView().findViewById(R.id.newBesedkiTV);
        tab2.setOnClickListener(this);
        tab2.setTypeface(GeneralUtils.LatoLight());
        TextView tab3 = (TextView) getView().findViewById(R.id.popularBesedkiTV);
        tab3.setOnClickListener(this);
        tab3.setTypeface(GeneralUtils.LatoLight());

        // This preference file records whether the fragment has been opened before. On the first
        // opening the popular tab (2) is selected and the flag is written, so later openings start
        // on tab 0. resetAll clears the file, which brings back the first-opening behaviour.
        SharedPreferences pref = ClassmateApplication.mContext.getSharedPreferences("com.alvotra.classlife.besedkatab", Activity.MODE_PRIVATE);
        boolean isSecondLaunch =  pref.getBoolean("isSecondLaunch", false);

        if(isSecondLaunch) {
            selectedTabPos = 0;
            tab1.setSelected(true);
        } else {
            selectedTabPos = 2;
            tab3.setSelected(true);

            SharedPreferences.Editor edit = pref.edit();
            edit.putBoolean("isSecondLaunch", true);
            edit.commit();
        }

        emptybesedkaTV = (FontableTextView)getView().findViewById(R.id.emptybesedkaTV);
        emptybesedkaTV.setTypeface(GeneralUtils.LatoLight());

        adapter = new BesedkaAdapder();
        besedkaListView = (ListView)getView().findViewById(R.id.besedkaLV);
        // The row position is used directly as the index into the adapter's current list.
        besedkaListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                BesedkaItem b = adapter.getItem(pos);
                HLog.i(TAG, "Pressed list item: ... : " + b);

                // The analytics event is logged only for rows opened from the new or popular tabs.
                if (selectedTabPos > 0) {
                    Amplitude.getInstance().logEvent("EnterBeseda323");
                }

                // Zeroes the row's unread count and stores the item in the shared
                // ClassPage.besedkaCounter map under its chat id.
                b.newMsgsCount = 0;
                ClassPage.besedkaCounter.put(b.id, b);

                Chat chat = new Chat();
                chat.id = b.id;
                chat.photo = b.image;
                chat.title = b.title;
                chat.contacts = new ArrayList<>();
                chat.type = b.type;

                // The chat id becomes a push channel name, with colons replaced by underscores.
                // For example, an id "a:b" subscribes to "a_b". Predefined chats are not
                // subscribed.
                if (chat.type != ChatType.PREDEFINED) {
                    ParsePush.subscribeInBackground(chat.id.replace(":", "_"));
                } else {
                    HLog.i(TAG, "This is predefined chat, not need register push");
                }

                Intent i = new Intent(mAct, ClassChatActivity.class);
                i.putExtra("comingFrom", ComingFrom.BESEDKA_PAGE.ordinal());
                // The Chat is carried to the chat screen as an intent extra, using
                // ComingFrom.BESEDKA_PAGE so that screen knows its origin.
                i.putExtra("chat", chat);
                startActivity(i);
                mAct.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
        besedkaListView.setAdapter(adapter);
    }

    /**
     * Clears every key in the tab preference file through the application context, so it works
     * without an instance. Any exception is printed and swallowed.
     */
    public static void resetAll() {
        try {
            SharedPreferences pref =
                    ClassmateApplication.mContext.getSharedPreferences("com.alvotra.classlife.besedkatab", Activity.MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();
            edit.clear();
            edit.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        HLog.i(TAG, "OnResume Besedka Fragment .....");
        // Removes the first of the user's chats whose id matches the left chat. The break stops
        // the loop before it can index past the shortened list. The adapter is notified only when
        // tab 0 is shown, because only then does it hold this same list. The id is reset
        // afterwards, so the removal happens once.
        if (currLeavedGroupId != null) {
            if (myBesedItems != null) {
                int size = myBesedItems.size();
                for (int i=0; i<size; i++) {
                    if (myBesedItems.get(i).id.equals(currLeavedGroupId)) {
                        myBesedItems.remove(i);
                        if (selectedTabPos == 0) {
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    }
                }
            }
            currLeavedGroupId = null;
        }
        // Every resume refetches the current tab and shows the loader.
        displayBesedkaItems(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        menu.findItem(R.id.ac_new).setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Opens the create screen with the same slide animation used when opening a chat, and
        // still returns the superclass result.
        if(item.getItemId() == R.id.ac_new) {
            Intent i = new Intent(this.getActivity(), CreateBesedkaPage.class);
            startActivity(i);
            this.getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the ordinal so it can be restored in onViewCreated.
        outState.putInt("comingFrom", comingFrom.ordinal());

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling here lets the handler's onCancel hide the loader when that fetch had shown
        // it.
        stopReq(req);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.myBesedkiTV:
                // The search bar methods run before setActiveTabbar because they test the old
                // selectedTabPos to decide whether to animate. setNewData then shows the cached
                // list at once, while the fetch started by setActiveTabbar replaces it when the
                // response arrives.
                showSearchBar();
                setActiveTabbar(v, selectedTabPos, 0);
                adapter.setNewData(myBesedItems);
                break;
            case R.id.newBesedkiTV:
                hideSearchBar();
                setActiveTabbar(v, selectedTabPos, 1);
                adapter.setNewData(newBesedItems);
                break;
            case R.id.popularBesedkiTV:
                hideSearchBar();
                setActiveTabbar(v, selectedTabPos, 2);
                adapter.setNewData(popularBesedItems);
                break;
        }
    }

    private void stopReq(RequestHandle r) {
        if (r != null) {
            r.cancel(true);
        }
    }

    /**
     * Deselects the previous tab, with any lastPos other than 0 or 1 treated as the popular tab.
     * It then selects the new one, and fetches only when the tab actually changed, so clicking the
     * current tab again does not refetch.
     */
    private void setActiveTabbar(View v, int lastPos, int newPos) {
        switch (lastPos) {
            case 0:
                getView().findViewById(R.id.myBesedkiTV).setSelected(false);
                break;
            case 1:
                getView().findViewById(R.id.newBesedkiTV).setSelected(false);
                break;
            default:
                getView().findViewById(R.id.popularBesedkiTV).setSelected(false);
                break;
        }
        selectedTabPos = newPos;
        v.setSelected(true);

        if (lastPos != newPos) {
            displayBesedkaItems(true);
        }

    }

    /**
     * Animates only when arriving from another tab. The bar fades from 0 to full alpha while
     * sliding back to translation 0, and it is marked VISIBLE when the animation ends.
     */
    private void showSearchBar() {
        if (selectedTabPos != 0) {
            searchBar.setAlpha(0);
            ViewPropertyAnimator.animate(searchBar).setDuration(300).
                    alpha(1.0f).translationY(0).setListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator arg0) {

                }

                @Override
                public void onAnimationRepeat(Animator arg0) {

                }

                @Override
                public void onAnimationEnd(Animator arg0) {
                    searchBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator arg0) {

                }
            }).start();
        }
    }

    private void hideSearchBar() {
        if (selectedTabPos == 0) {
            searchBar.setAlpha(1.0f);

            // The slide offset is the bar's current height minus GeneralUtils.dp(52). For example,
            // a height of 200 with dp(52) giving 156 slides the bar down 44 while it fades out.
            // The bar becomes GONE at the end.
            hideSearchbarHeight = searchBar.getHeight() - GeneralUtils.dp(52);
            ViewPropertyAnimator.animate(searchBar).setDuration(300).
                    alpha(0.0f).translationY(hideSearchbarHeight).setListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator arg0) {

                }

                @Override
                public void onAnimationRepeat(Animator arg0) {
                }

                @Override
                public void onAnimationEnd(Animator arg0) {
                    searchBar.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator arg0) {

                }
            }).start();
        }
    }

    /**
     * Reacts only to events for predefined chats. The unread count comes from the shared
     * ClassPage.counters map, a missing entry counts as 0, and the matching row is updated.
     */
    @Override
    public void updateMessage(MessageEvent msg) {
        if (msg.type == ChatType.PREDEFINED) {
            Integer counter = ClassPage.counters.get(msg.chatId);
            if (counter == null) {
                counter = Integer.valueOf(0);
            }

            adapter.updateCounter(msg.chatId, counter);
        }
    }

    /**
     * Builds the URL from the tab and the search word, cancels any earlier request, optionally
     * shows the loader, and on success parses the data into the cache of the tab selected at the
     * moment the response arrives.
     */
    protected void displayBesedkaItems(boolean showLoaderBar) {

        if (NetworkUtils.isNetworkAvailable(mAct)) {

            // Without this cancel, a slower response for an older tab or search term could
            // overwrite the list after a newer one.
            stopReq(req);

            try {
                String url;
                if (selectedTabPos == 0) {
                    if (searchWord.isEmpty()) {
                        url = String.format(Locale.US, "%s/api/chats/my?token=%s", "https://backend.example",
                                mAct.appClassLife.getUser_2().getUserToken());
                    } else {
                        HLog.i(TAG, "Searching words ....------>");
                        // The search term is URL-encoded in UTF-8, so "math class" is sent as
                        // "math+class". The checked encoding exception is caught by the outer
                        // catch.
                        url = String.format(Locale.US, "%s/api/chats?s=%s&token=%s", "https://backend.example",
                                URLEncoder.encode(searchWord, "UTF-8"), mAct.appClassLife.getUser_2().getUserToken());
                    }
                } else if (selectedTabPos == 1) {
                    url = String.format(Locale.US, "%s/api/chats/new?token=%s", "https://backend.example",
                            mAct.appClassLife.getUser_2().getUserToken());
                } else {
                    url = String.format(Locale.US, "%s/api/chats/popular?token=%s", "https://backend.example",
                            mAct.appClassLife.getUser_2().getUserToken());
                }

                // the token is masked so it does not end up in the log
                HLog.i(TAG, "Fetch besedka URL: " + url.replaceAll("token=[^&]*", "token=***"));

                // Callers pass false for search typing, so the loader is shown for resume and tab
                // switches but not for each keystroke.
                if (showLoaderBar) {
                    mAct.appClassLife.showProgressBar(mAct, mProgressBar, true);
                }

                req = mAct.appClassLife.getHttpClient().get(mAct, url, new JsonRespHandler() {

                    @Override
                    public void onFail(int statusCode, String error) {
                        // Every callback hides the loader it may have shown, so a failure or
                        // cancel does not leave it on screen.
                        if (showLoaderBar) {
                            mAct.appClassLife.showProgressBar(mAct, mProgressBar, false);
                        }
                        mAct.showGeneralErrorTxt();
                        HLog.d(TAG, "Fetch besedka fail, statusCode:" + statusCode
                                + " ErrResp:" + error);
                    }

                    @Override
                    public void onCancel() {
                        if (showLoaderBar) {
                            mAct.appClassLife.showProgressBar(mAct, mProgressBar, false);
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        if (showLoaderBar) {
                            mAct.appClassLife.showProgressBar(mAct, mProgressBar, false);
                        }

                        HLog.d(TAG, "Fetch besedka resp:" + response.toString());

                        JSONObject errorsObj = response.optJSONObject("errors");

                        //the activity is stopped, nothing to update
                        if (mAct.isActivityStopped) return;

                        JSONArray besedkaJS = response.optJSONArray("data");
                        // A missing data array counts as empty. The tab then shows the empty text
                        // through setNewData and switchUI(false).
                        if (besedkaJS == null) {
                            besedkaJS = new JSONArray();
                        }

                        HLog.d(TAG, "DATA : " + besedkaJS);

                        //without errors
                        if (errorsObj == null) {
                            if (selectedTabPos == 0) {
                                //set cache results:
                                myBesedItems = JsonUtils.parseBesedkaItems(besedkaJS);
                                adapter.setNewData(myBesedItems);
                            } else if (selectedTabPos == 1) {
                                //set cache results:
                                newBesedItems = JsonUtils.parseBesedkaItems(besedkaJS);
                                adapter.setNewData(newBesedItems);
                            } else {
                                //set cache results:
                                popularBesedItems = JsonUtils.parseBesedkaItems(besedkaJS);
                                adapter.setNewData(popularBesedItems);
                            }
                        } else {
                            //there are errors
                            if (errorsObj != null) {
                                mAct.showGeneralErrorTxt();
                            }
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // When offline, only a message is shown and the current list stays as it is.
            mAct.appClassLife.showMessage(mAct, "" + this.getString(R.string.offline_mode));
        }
    }

    /**
     * Does nothing once the view is gone. It toggles between the list and the empty text using
     * INVISIBLE rather than GONE, so both keep their layout space.
     */
    public void switchUI(boolean showList) {
        if (getView() == null) {
            return;
        }

        if (showList) {
            emptybesedkaTV.setVisibility(View.INVISIBLE);
            besedkaListView.setVisibility(View.VISIBLE);
        } else {
            besedkaListView.setVisibility(View.INVISIBLE);
            emptybesedkaTV.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Draws whichever tab list it was last given. Because it keeps that list by reference, changes
     * made to a cache elsewhere (as in onResume) show up after a notify.
     */
    private class BesedkaAdapder extends BaseAdapter {

        private ArrayList<BesedkaItem> items;
        private DisplayImageOptions options;

        public BesedkaAdapder() {
            this.items = new ArrayList<BesedkaItem>();
            this.options = GeneralUtils.getDefaultUserDispOpt();
        }

        /**
         * Sets the unread count on the first row with the given id and redraws. Ids that are not
         * in the current list are ignored.
         */
        public void updateCounter(String bId, int counter) {
            int size = items.size();
            for (int i=0; i<size; i++) {

                if (items.get(i).id.equals(bId)) {
                    items.get(i).newMsgsCount = counter;
                    notifyDataSetChanged();
                    break;
                }
            }
        }

        public void setNewData(ArrayList<BesedkaItem> newItems) {
            this.items = newItems;
            // The empty text is shown when the new list has no items, before the list is redrawn.
            BesedkaFragment.this.switchUI((items.size() > 0));
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public BesedkaItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the row id, so ids are not stable across data changes.
            return position;
        }

        @SuppressLint("DefaultLocale")
        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {

            BesedkaItem item = getItem(pos);

            // Row views are looked up once, when a row is inflated, and kept in the tag. Recycled
            // rows reuse that holder.
            if (convertView == null) {
                convertView = LayoutInflater.from(mAct)
                        .inflate(R.layout.besedka_list_item_new, parent, false);
                ViewHolder vh = new ViewHolder();

                vh.besedItemMainContent = (View)convertView.findViewById(R.id.besedItemMainContent);
                vh.groupUserAvaIV = (ImageView)convertView.findViewById(R.id.groupUserAvaIV);
                vh.besedkaItemTitleTV = (TextView)convertView.findViewById(R.id.besedkaItemTitleTV);
                vh.besedkaChatCounterTV = (TextView)convertView.findViewById(R.id.besedkaChatCounterTV);
                vh.groupMembersTV = (TextView)convertView.findViewById(R.id.groupMembersTV);
                vh.groupMembersTitleTV = (TextView)convertView.findViewById(R.id.groupMembersTitleTV);

                convertView.setTag(vh);
            }

            ViewHolder vh = (ViewHolder) convertView.getTag();
            // Clears the text left over from the item a recycled row showed before.
            vh.reset();

            //set title
            vh.besedkaItemTitleTV.setTypeface(GeneralUtils.LatoLight());
            vh.besedkaItemTitleTV.setText(item.title);

            vh.groupMembersTV.setTypeface(GeneralUtils.LatoRegular());
            vh.groupMembersTV.setText(Integer.toString(item.membersCount));

            vh.groupMembersTitleTV.setTypeface(GeneralUtils.LatoLight());

            if (item.image.isEmpty() || item.image.startsWith("drawable://")) {
                mAct.appClassLife.imageLoader.displayImage(item.image, vh.groupUserAvaIV, options);
            } else {
                mAct.appClassLife.imageLoader.displayImage(item.image + "~small", vh.groupUserAvaIV, options);
            }

            // On tab 0, a row is highlighted with a fixed color when ClassPage.counters holds a
            // count above 0 for its chat. Every other case sets transparent explicitly, because a
            // recycled row may still carry the highlight.
            if (selectedTabPos == 0) {
                Integer count = ClassPage.counters.get(item.id);
                if (count != null && count.intValue() > 0) {
                    vh.besedItemMainContent.setBackgroundColor(Color.parseColor("#d0f2fc"));
                } else {
                    vh.besedItemMainContent.setBackgroundColor(getResources().getColor(R.color.transparent));
                }
            } else {
                vh.besedItemMainContent.setBackgroundColor(getResources().getColor(R.color.transparent));
            }

            return convertView;
        }

    }

    /**
     * Holds the views of one list row so getView can skip findViewById calls when a row is
     * recycled.
     */
    private class ViewHolder {
        public View besedItemMainContent;

        public ImageView groupUserAvaIV;
        public TextView besedkaItemTitleTV;
        public TextView besedkaChatCounterTV;
        public TextView groupMembersTV;
        public TextView groupMembersTitleTV;

        /**
         * Only the title and member count are cleared. The image and background are overwritten on
         * every bind anyway.
         */
        public void reset() {
            besedkaItemTitleTV.setText("");
            groupMembersTV.setText("");
        }

    }

}
