/*
 * Shows a searchable list of users fetched for one profile or class, and lets the viewer open a
 * profile or follow and unfollow entries in place. onViewCreated reads state from arguments and
 * saved state, builds the list with its adapter and starts fetchFollowings. The response fills the
 * shared masters list, which localFilter narrows by the lowercased query textLower before handing
 * a list to the adapter. The adapter's setNewData switches between the list and the empty text
 * through switchUI. onPause and onResume set enteringToBackground and fetchDropped, so a list
 * response that arrives while paused is discarded and the fetch is repeated on return.
 */
package com.alvotra.classlife.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.activities.BaseActivity;
import com.alvotra.classlife.activities.ProfileViewPage;
import com.alvotra.classlife.entities.ComingFrom;
import com.alvotra.classlife.entities.Master;
import com.loopj.android.http.RequestHandle;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.GeneralUtils;
import com.alvotra.classlife.utils.JsonUtils;
import com.alvotra.classlife.utils.NetworkUtils;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also serves as the editor-action listener for the search field, closing the keyboard on the Done
 * action.
 */
public class BookmarksFragment extends BaseFragment implements TextView.OnEditorActionListener {

    private static final String TAG = BookmarksFragment.class.getName();

    /**
     * Set in onPause and cleared in onResume; both success handlers return without touching the UI
     * while it is true.
     */
    private boolean enteringToBackground = false;

    /**
     * Marks that a list response was thrown away while paused, so onResume starts one new fetch.
     */
    private boolean fetchDropped = false;

    private BaseActivity mAct;

    private View mProgressBarBlock;

    private ListView mastersListView;

    private FollowingsAdapder adapter;

    /**
     * Full fetched list; the adapter may hold this same list or a filtered copy built by
     * localFilter.
     */
    private ArrayList<Master> masters;

    private EditText searchFollowBarET;

    /**
     * Lowercased search text. It stays null until the user first edits the field or a saved value
     * is restored, and getView and fetchFollowings treat null as no query yet.
     */
    private String textLower = null;

    private TextView emptyBookmarksTV;

    private Master user = null;

    private boolean isFollowing = false;

    /**
     * Access level used to filter fetched entries: -1 keeps every entry, a positive value keeps
     * only matching or high levels, and 0 keeps none.
     */
    private int accessMask = -1;

    /**
     * Holds only the latest follow or unfollow request so that onStop can cancel it.
     */
    private RequestHandle req;

    private ComingFrom comingFrom;

    /**
     * Packs the arguments that onViewCreated reads back. comingFrom is stored by ordinal, so it
     * must be non-null and the enum order must be the same when it is read.
     */
    public static BookmarksFragment newInstance(Master user, ComingFrom comingFrom, boolean isFollowing, int accessMask,
            String title) {
        BookmarksFragment frag = new BookmarksFragment();
        Bundle args = new Bundle();
        args.putParcelable("user", user);
        args.putInt("comingFrom", comingFrom.ordinal());
        args.putInt("accessMask", accessMask);
        args.putBoolean("isFollowing", isFollowing);
        args.putString("title", title);
        frag.setArguments(args);

        return frag;
    }

    public static String getFragName() {
        return "BookmarksFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assumes the host is a BaseActivity. The application reference is filled in here if the
        // activity has not set it yet, since every network and message call goes through it.
        mAct = (BaseActivity) getActivity();
        if (mAct.appClassLife == null)
            mAct.appClassLife = (ClassmateApplication) mAct.getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bookmarks_page, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String title = null;

        // Saved state restores the list and the search text, so a recreated fragment shows the old
        // rows before the new fetch returns.
        if (savedInstanceState != null) {

            masters = savedInstanceState.getParcelableArrayList("masters");
            user = savedInstanceState.getParcelable("user");
            textLower = savedInstanceState.getString("textLower");
            isFollowing = savedInstanceState.getBoolean("isFollowing", false);
            accessMask = savedInstanceState.getInt("accessMask", accessMask);
            title = savedInstanceState.getString("title");
            comingFrom = ComingFrom.values()[savedInstanceState.getInt("comingFrom", ComingFrom.CLASS_PAGE.ordinal())];

        } else {
            masters = new ArrayList<Master>();
        }

        // Arguments are read after saved state, so user, isFollowing, accessMask, comingFrom and
        // title from arguments override the saved ones; only masters and textLower come solely
        // from saved state.
        if (getArguments() != null) {
            user = getArguments().getParcelable("user");
            isFollowing = getArguments().getBoolean("isFollowing", false);
            accessMask = getArguments().getInt("accessMask", accessMask);
            comingFrom =
                    ComingFrom.values()[getArguments().getInt("comingFrom", ComingFrom.CLASS_PAGE.ordinal())];
            title = getArguments().getString("title");
        }

        HLog.i(TAG, "accessMask : " + accessMask);

        try {
            // Action bar setup is wrapped so that a failure here, such as a null support action
            // bar, is only printed and the list still gets built.
            mAct.appClassLife.buildActionBar(mAct, true, comingFrom == ComingFrom.CLASS_PAGE ? true : false);

            mAct.getSupportActionBar().setSubtitle(null);

            // Falls back to the default page title when neither arguments nor saved state supplied
            // one.
            if (title == null)
                title = getString(R.string.title_bookmarks_page);

            mAct.getSupportActionBar().setTitle(title);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mProgressBarBlock = getView().findViewById(R.id.progress_bar_block);

        emptyBookmarksTV = (TextView) getView().findViewById(R.id.emptyBookmarksTV);

        // Only profile-view entries get the self or other empty message; other sources keep the
        // layout's text.
        if (comingFrom == ComingFrom.PROF_VIEW) {
            if (isFollowing)
                emptyBookmarksTV.setText(R.string.zakladki_self_empty);
            else
                emptyBookmarksTV.setText(R.string.zakladki_empty);
        }

        // The adapter must exist before the list is wired, and emptyBookmarksTV must already be
        // found, because setNewData calls switchUI, which uses it.
        adapter = new FollowingsAdapder();

        mastersListView = (ListView) getView().findViewById(R.id.followingsList);
        mastersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                GeneralUtils.hideSoftKeyboard(searchFollowBarET, mAct);

                // The analytics event fires only for the following list opened from a class page.
                if (comingFrom == ComingFrom.CLASS_PAGE && isFollowing)
                    Amplitude.getInstance().logEvent("clickFriendZaklad117");

                Master master = adapter.getItem(pos);

                HLog.i(TAG, "Pressed list item: ... : " + master);

                Intent i = new Intent(mAct, ProfileViewPage.class);
                i.putExtra("master", master);
                // Tells the opened profile that it came from this list, by enum ordinal.
                i.putExtra("comingFrom", ComingFrom.BOOKMARKS_FRAG.ordinal());
                startActivity(i);
                mAct.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
        mastersListView.setAdapter(adapter);
        // Shows the restored or empty list at once; an empty list shows the empty-state text until
        // fetchFollowings fills it.
        adapter.setNewData(masters);

        mastersListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll start, whether touch or fling, hides the keyboard so it does not
                // cover rows.
                if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
                    GeneralUtils.hideSoftKeyboard(searchFollowBarET, mAct);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        searchFollowBarET = (EditText) getView().findViewById(R.id.searchFollowBarET);
        searchFollowBarET.setOnClickListener(this);
        searchFollowBarET.addTextChangedListener(new TextWatcher() {

            // Guards against re-entry if work triggered from afterTextChanged changes the text
            // again.
            boolean editing = false;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @SuppressLint("DefaultLocale")
            @Override
            public void afterTextChanged(Editable s) {
                if (!editing) {
                    editing = true;
                    // The query is lowercased once here so localFilter and getView compare it
                    // against lowercased names and ids without repeating the work.
                    textLower = searchFollowBarET.getText().toString().toLowerCase();

                    localFilter();

                    editing = false;
                }
            }
        });
        searchFollowBarET.setOnEditorActionListener(this);

        // Runs on every view creation, including after a restore, so restored rows are replaced by
        // fresh data.
        fetchFollowings();
    }

    @Override
    public void onResume() {
        super.onResume();

        enteringToBackground = false;

        // Repeats a fetch whose response came in while paused; the flag is cleared first so only
        // one refetch starts.
        if (fetchDropped) {
            fetchDropped = false;
            fetchFollowings();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        enteringToBackground = true;
    }

    /**
     * Builds a new list of entries whose lowercased name or id contains textLower and gives it to
     * the adapter; an empty query restores the full list. Requires textLower to be non-null.
     */
    @SuppressLint("DefaultLocale")
    protected void localFilter() {

        HLog.i(TAG, "Local search filter");

        if (!textLower.isEmpty()) {

            ArrayList<Master> wordExistsItems = new ArrayList<Master>();

            // Sets searchKeyInd on each entry: 1 for a name match, 2 for an id-only match, 0
            // otherwise. For the query "an", the name "Anna" gives 1, while the name "Bob" with
            // the id "dan7" gives 2.
            for (Master master : masters) {

                String nameId = master.name.toLowerCase();

                if (nameId.contains(textLower)) {
                    master.searchKeyInd = 1;
                    wordExistsItems.add(master);

                } else {
                    // The id is checked only when the name does not match, so an entry matching
                    // both counts as a name match.
                    nameId = master.getId().toLowerCase();
                    if (nameId.contains(textLower)) {
                        wordExistsItems.add(master);
                        master.searchKeyInd = 2;
                    } else {
                        master.searchKeyInd = 0;
                    }
                }
            }
            // The adapter now holds the filtered copy, so adapter positions refer to it and not to
            // masters.
            adapter.setNewData(wordExistsItems);
        } else {
            adapter.setNewData(masters);
        }
    }

    /**
     * Saves the full list rather than the filtered one, plus the query so the filter can be
     * reapplied after a restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArrayList("masters", masters);
        outState.putParcelable("user", user);
        outState.putInt("comingFrom", comingFrom.ordinal());
        outState.putInt("accessMask", accessMask);
        outState.putString("textLower", textLower);
        outState.putBoolean("isFollowing", isFollowing);
        // The title is read back from the action bar, so whatever was shown, including the
        // default, survives recreation.
        outState.putString("title", mAct.getSupportActionBar().getTitle().toString());

        super.onSaveInstanceState(outState);
    }

    /**
     * Requests the user list for the current profile or class and, on success, rebuilds masters
     * through the access filter before showing it; when offline it only shows a message.
     */
    protected void fetchFollowings() {

        if (NetworkUtils.isNetworkAvailable(mAct)) {
            try {
                String url;
                switch (comingFrom) {
                    // Class profiles request the class's mates list, with user's id in the path;
                    // every other source requests the user's following or followers list,
                    // depending on isFollowing.
                    case CLASS_PROF_VIEW:
                        url =
                                String.format("%s%s/mates?token=%s", "http://app.example/api/klass/", user.getId(),
                                        mAct.appClassLife.getUser_2().getUserToken());
                        break;

                    default: {
                        String s = isFollowing ? "following" : "followers";
                        url =
                                String.format("%s/%s/%s?token=%s", "http://app.example/api/user", user.getId(), s,
                                        mAct.appClassLife.getUser_2().getUserToken());
                    }
                        break;
                }

                // the token is left out of the log
                HLog.i(TAG, "Fetch followings user URL: " + url.substring(0, url.indexOf("?token=")));

                // The handle is not stored in req, so onStop does not cancel this request; the
                // success handler's check of enteringToBackground covers the paused case instead.
                mAct.appClassLife.getHttpClient().get(mAct, url, new JsonRespHandler() {

                    @Override
                    public void onFail(int statusCode, String error) {

                        mAct.appClassLife.showMessage(mAct, error);
                        HLog.d(TAG, "Fetch followings user fail, statusCode:" + statusCode + " ErrResp:" + error);
                    }

                    @Override
                    public void onCancel() {
                        mAct.appClassLife.showMessage(mAct, "Update profile error");
                        HLog.d(TAG, "Fetch followings user is cancelled!");

                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        HLog.d(TAG, "Fetch followings user resp:" + response.toString());

                        final JSONObject errorsObj = response.optJSONObject("errors");

                        // The errors object is read before this check, but a response received
                        // while paused is dropped whether or not it had errors, and onResume
                        // refetches it.
                        if (enteringToBackground) {
                            fetchDropped = true;
                            return;
                        }

                        final JSONArray mastersJS = response.optJSONArray("data");

                        if (errorsObj == null) {

                            // Posting to the list view keeps the clearing and refilling of masters
                            // on the UI thread.
                            mastersListView.post(new Runnable() {

                                @Override
                                public void run() {
                                    // masters is cleared even when data is missing, so a success
                                    // with no data array shows the empty state.
                                    masters.clear();
                                    if (mastersJS != null) {
                                        for (int i = 0; i < mastersJS.length(); i++) {

                                            Master m = JsonUtils.parseMasterInfoJS(mastersJS.optJSONObject(i));

                                            // With a positive mask, an entry is kept when its
                                            // level equals the mask or is 6 or higher, and its id
                                            // is not its class's master id. With mask 2, levels 2
                                            // and 7 pass and 3 does not. A mask of 0 matches
                                            // neither branch, so the list stays empty.
                                            if (accessMask > 0 && (m.accessMask == accessMask || m.accessMask >= 6)
                                                    && (m.klass == null || !m.getId().equals(m.klass.getMasterId()))) {

                                                masters.add(JsonUtils.parseMasterInfoJS(mastersJS.optJSONObject(i)));
                                            } else if (accessMask < 0) {
                                                masters.add(JsonUtils.parseMasterInfoJS(mastersJS.optJSONObject(i)));
                                            }

                                        }
                                    }
                                    HLog.i(TAG, "Fetch followings : " + masters + " js:" + mastersJS);

                                    // Once a search has started, the fresh list is filtered at
                                    // once so the shown rows keep matching the query.
                                    if (textLower != null)
                                        localFilter();
                                    else
                                        adapter.setNewData(masters);
                                }
                            });

                        } else {
                            // Server errors show a generic message and leave the current list
                            // unchanged.
                            if (errorsObj != null) {
                                mAct.appClassLife.showMessage(mAct, "Error");
                            }
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            mAct.appClassLife.showMessage(mAct, getString(R.string.offline_mode));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels only the last follow or unfollow request kept in req.
        stopReq(req);

    }

    private void stopReq(RequestHandle r) {
        if (null != r) {
            r.cancel(true);
        }
    }

    /**
     * Binds the current list of entries to rows, highlighting the query in names and ids, and
     * offers a follow toggle for entries that are not mates.
     */
    private class FollowingsAdapder extends BaseAdapter {

        /**
         * setNewData replaces this reference wholesale, so it may be the fragment's masters list
         * itself.
         */
        private ArrayList<Master> items = new ArrayList<Master>();

        /**
         * Uses the same placeholder avatar while loading, for empty URIs and on failure, and
         * caches images in memory and on disk.
         */
        private DisplayImageOptions dispOpt = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ava_square)
                .showImageForEmptyUri(R.drawable.ava_square).showImageOnFail(R.drawable.ava_square).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true).build();

        public FollowingsAdapder() {
        }

        public void setNewData(ArrayList<Master> newItems) {
            items = newItems;
            // Shows the empty-state text instead of the list whenever the new data is empty.
            switchUI(items.size() > 0);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Master getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so they do not stay stable across filtering.
            return position;
        }

        @SuppressLint("DefaultLocale")
        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {
            final Master master = getItem(pos);

            // Rows are recycled and a view holder is built only for new views, so every bound
            // field must be set on each call or a row would show a previous row's data.
            if (null == convertView) {
                convertView = LayoutInflater.from(mAct).inflate(R.layout.followings_list_item, null, false);

                ViewHolder vh = new ViewHolder();
                vh.followingUserAvaIV = (ImageView) convertView.findViewById(R.id.followingUserAvaIV);
                vh.userFollowStatusIV = (ImageView) convertView.findViewById(R.id.userFollowStatusIV);
                vh.followingUserNameTV = (TextView) convertView.findViewById(R.id.followingUserNameTV);
                vh.followingUserIdTV = (TextView) convertView.findViewById(R.id.followingUserIdTV);
                convertView.setTag(vh);
            }

            ViewHolder vh = (ViewHolder) convertView.getTag();

            // Appends ~small to the photo address before loading it into the avatar.
            mAct.appClassLife.imageLoader.displayImage(master.photo + "~small", vh.followingUserAvaIV, dispOpt);

            if (textLower != null) {

                String nameId = master.name.toLowerCase();

                if (nameId.contains(textLower)) {
                    SpannableString sp = new SpannableString(master.name);

                    // Only the first match is made bold; with the query "an" in "Joanna", the bold
                    // range covers characters 2 to 4.
                    int start = nameId.indexOf(textLower);
                    sp.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, start
                            + textLower.length(), 0);

                    vh.followingUserNameTV.setText(sp);
                } else
                    vh.followingUserNameTV.setText(master.name);

                nameId = master.getId().toLowerCase();
                if (nameId.contains(textLower)) {
                    SpannableString sp =
                            new SpannableString(String.format(getString(R.string.userid_format), master.getId()));
                    int start = nameId.indexOf(textLower);
                    // The span is placed four characters later than the match in the bare id, so
                    // it lines up only with a userid_format that puts four characters before the
                    // id.
                    start = start + 4;
                    sp.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, start
                            + textLower.length(), 0);

                    HLog.i(TAG, "id: " + nameId + " text: " + textLower + " sp: " + sp);

                    vh.followingUserIdTV.setText(sp);
                } else
                    vh.followingUserIdTV.setText(String.format(getString(R.string.userid_format), master.getId()));
            } else {
                vh.followingUserNameTV.setText(master.name);
                vh.followingUserIdTV.setText(String.format(getString(R.string.userid_format), master.getId()));
            }

            // Mates show a fixed icon and have their click listener cleared, because a recycled
            // view may still carry a follow listener from another row.
            if (master.isMate) {
                vh.userFollowStatusIV.setImageResource(R.drawable.followed_mate_icon);
                vh.userFollowStatusIV.setOnClickListener(null);

            } else {

                if (master.isFollowing)
                    vh.userFollowStatusIV.setImageResource(R.drawable.follow_btn);
                else
                    vh.userFollowStatusIV.setImageResource(R.drawable.unfollow_btn);

                // Each bind creates a new listener that captures this row's entry, so the toggle
                // acts on that entry and not on a position.
                vh.userFollowStatusIV.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        HLog.d(TAG, "Master : " + master);

                        HLog.i(TAG, "Master isFollowing:" + master.isFollowing);

                        final String s;

                        // The current follow state picks the request: a followed entry sends
                        // unfollow, otherwise follow.
                        if (master.isFollowing) {

                            Amplitude.getInstance().logEvent("RemoveZakladki234");

                            s = "unfollow";
                        } else {
                            Amplitude.getInstance().logEvent("AddZakladki233");

                            s = "follow";
                        }

                        if (NetworkUtils.isNetworkAvailable(getActivity())) {
                            try {
                                String url =
                                        String.format("%s%s/%s?token=%s", "http://app.example/api/user/", master.getId(), s,
                                                mAct.appClassLife.getUser_2().getUserToken());

                                // the token is left out of the log
                                HLog.d(TAG, "Following User url:" + url.substring(0, url.indexOf("?token=")));

                                // The progress block is shown before the request and hidden in
                                // each of the fail, cancel and success handlers.
                                mAct.appClassLife.showProgressBar(mAct, mProgressBarBlock, true);

                                // Stored so that onStop can cancel it; a later click replaces the
                                // handle, so only the newest request can be cancelled.
                                req = mAct.appClassLife.getHttpClient().get(mAct, url, new JsonRespHandler() {

                                    @Override
                                    public void onFail(int statusCode, String error) {

                                        mAct.appClassLife.showProgressBar(mAct, mProgressBarBlock, false);

                                        mAct.appClassLife.showMessage(mAct, error);
                                        HLog.d(TAG, "Following fail, statusCode:" + statusCode + " ErrResp:" + error);
                                    }

                                    @Override
                                    public void onCancel() {
                                        mAct.appClassLife.showProgressBar(mAct, mProgressBarBlock, false);

                                        HLog.d(TAG, "Following is cancelled!");
                                    }

                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                        mAct.appClassLife.showProgressBar(mAct, mProgressBarBlock, false);

                                        HLog.d(TAG, "Following:" + response.toString());

                                        final JSONObject errorsObj = response.optJSONObject("errors");

                                        boolean result = response.optBoolean("result", false);

                                        HLog.d(TAG, "Following result:" + result + " enteringToBackground: "
                                                + enteringToBackground);

                                        // While paused the success is ignored, so the entry keeps
                                        // its old local state even though the request succeeded.
                                        if (enteringToBackground)
                                            return;

                                        // Requires both no errors object and a true result; a
                                        // false result without errors changes nothing and shows no
                                        // message.
                                        if (errorsObj == null && result) {

                                            // Flips the local state and follower count to match
                                            // the action sent; following an entry with 10
                                            // followers leaves 11.
                                            master.isFollowing = s.equals("follow") ? true : false;

                                            if (master.isFollowing)
                                                master.followers++;
                                            else
                                                master.followers--;

                                            // Redraws the rows so that this row's icon switches
                                            // without a new fetch.
                                            FollowingsAdapder.this.notifyDataSetChanged();

                                        } else {
                                            if (errorsObj != null) {
                                                mAct.appClassLife.showMessage(mAct, "Error");
                                            }
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {

                            mAct.appClassLife.showMessage(mAct, getString(R.string.offline_mode));
                        }
                    }
                });
            }

            return convertView;
        }
    }

    /**
     * Caches the row's child views so getView does not search the layout on every bind.
     */
    private class ViewHolder {
        public ImageView followingUserAvaIV;

        public ImageView userFollowStatusIV;

        public TextView followingUserNameTV;

        public TextView followingUserIdTV;

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean b = false;

        // Only Done is consumed; other actions return false so the system handles them.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            GeneralUtils.hideSoftKeyboard(v, mAct);

            b = true;
        }

        return b;
    }

    /**
     * Shows either the list or the empty-state text, never both; INVISIBLE keeps the hidden view's
     * layout space.
     */
    public void switchUI(boolean showList) {
        // Does nothing before the view exists or after it is destroyed, so the adapter can call it
        // at any time.
        if (getView() != null) {
            if (showList) {
                emptyBookmarksTV.setVisibility(View.INVISIBLE);
                mastersListView.setVisibility(View.VISIBLE);
            } else {
                mastersListView.setVisibility(View.INVISIBLE);
                emptyBookmarksTV.setVisibility(View.VISIBLE);
            }
        }
    }
}
