/*
 * Lists the user's VK friends as invite candidates in the host's shared adapter, filters them by
 * name as the search text changes, and shows how many invites remain. onViewCreated reads the
 * quota from the local database and wires the search, focus and scroll listeners. It then builds a
 * VK callback that fetches friends and turns each one into a Master, pre-checking those whose ids
 * appear in the host's comma-separated toIds. With no VK token it starts VK login and leaves the
 * callback on the host; otherwise it runs the callback at once. Errors replace the list with an
 * error text.
 */
package com.alvotra.classlife.fragments.vkinvites;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvotra.classlife.R;
import com.alvotra.classlife.activities.SendInvitePage;
import com.alvotra.classlife.entities.Master;
import com.alvotra.classlife.fragments.BaseFragment;
import com.alvotra.classlife.util.HLog;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKBatchRequest;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKUsersArray;

import java.util.ArrayList;
import java.util.HashMap;

public class SendInviteMainPage  extends BaseFragment {
    //-----------   Fields   --------------------------------------------------
    private SendInvitePage mActivity;
    public ListView friendsList;
    public EditText searchBar;
    private TextView errorTV;
    private static final String  TAG=  SendInviteMainPage.class.getName();
    /**
     * Updated by the focus listener to the opposite of the search bar's focus; while true, every
     * scroll state change shows a toast.
     */
    private boolean canShowSuggestion = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (SendInvitePage)getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_send_invite, container, false);
        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mActivity.inviteSubTitleTV.setVisibility(View.GONE);
        // The quota is read for the current user each time the view is built, and the counter
        // shows inviteCounter/maxCount, so 3 sent with 10 remaining reads "3/10".
        mActivity.maxCount = mActivity.app.dbProvider.getRemainderInvitesCount(mActivity.app.getUser_2().getId());
        mActivity.inviteCountTv.setText(new StringBuilder().append(mActivity.inviteCounter)
                .append("/").append(mActivity.maxCount).toString());
        mActivity.switchActionBarRightButton(true);

        errorTV = (TextView)getView().findViewById(R.id.noItemsTV);
        friendsList = (ListView)getView().findViewById(R.id.friendsListView);
        friendsList.setAdapter(mActivity.adapter);

        // With zero or a negative number of invites left, per-friend invites and the invite-all
        // button are both disabled; otherwise the invite-all button is enabled.
        if (mActivity.maxCount <= 0) {
            mActivity.adapter.disableAllInvites();
            mActivity.disableInviteAllBtn();
        }else{
            mActivity.enableInviteAllBtn();
        }

        searchBar = (EditText)getView().findViewById(R.id.searchBar);
        searchBar.addTextChangedListener(new TextWatcher() {
            // Guards against re-entry, so a filter pass for this watcher never starts while a
            // previous one is still running.
            boolean editing = false;
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                if (!editing) {
                    editing = true;
                    String text = searchBar.getText().toString();
                    // Filtering always starts from originalItems, the unfiltered list, with a
                    // case-insensitive substring match; for example, "ann" keeps "Anna Smith" and
                    // "Joanna Lee". Empty text restores the full list.
                    if (!text.isEmpty()) {
                        ArrayList<Master> wordExistsItems = new ArrayList<>();
                        for (Master m : mActivity.originalItems) {
                            if (m.getDisplayName().toLowerCase().contains(text.toLowerCase())) {
                                wordExistsItems.add(m);
                            }
                        }
                        mActivity.adapter.setData(wordExistsItems);
                    } else {
                        mActivity.adapter.setData(mActivity.originalItems);
                    }
                    editing = false;
                }
            }

            @Override public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
            @Override public void afterTextChanged(Editable arg0) {}
        });
        searchBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            boolean focusListened = false;
            @Override
            public void onFocusChange(View arg0, boolean hasFocus) {
                if (!focusListened) {
                    focusListened = true;
                    // Suggestions are enabled only while the search bar is not focused.
                    canShowSuggestion = !hasFocus;
                    focusListened = false;
                }
            }
        });
        searchBar.setOnEditorActionListener(mActivity);

        friendsList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Any scroll state other than 0 (SCROLL_STATE_IDLE) hides the keyboard, so
                // scrolling closes it.
                if (scrollState != 0){
                    mActivity.hideSoftKeyboard(searchBar);
                }
                // Runs on every state change, including the return to idle, so one scroll gesture
                // can show the toast more than once.
                if (canShowSuggestion)
                   Toast.makeText(mActivity, "Поставьте галочки", Toast.LENGTH_SHORT).show(); //TODO вынести в стринги
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });

        //-------   vk sdk   --------------
        mActivity.app.showProgressBar(mActivity, mActivity.progressBarBlock,  true);
        HLog.d(TAG, "VK getFriends ...");
        final HashMap<String, Boolean> checkedItems = new HashMap<>();
        // Each comma-separated id in toIds becomes a key mapped to true; for example, "12,34"
        // gives the keys "12" and "34".
        String [] idsArr = mActivity.toIds.split(",");
        for (String anIdsArr : idsArr) {
            checkedItems.put(anIdsArr, true);
        }

        // Stored on the host so it can also run after VK login completes; onResult ignores its
        // argument.
        mActivity.mVkAuthCallback = new VKCallback<Object>()
        {
            @Override
            public void onResult(Object res) {
                // Asks for each friend's names, 50px photo and the two permission flags that the
                // Master constructor takes.
                VKRequest request = VKApi.friends().get(VKParameters.from("fields", "id, first_name, last_name, photo_50, can_write_private_message, can_post"));
                new VKBatchRequest(request).executeWithListener(new VKBatchRequest.VKBatchRequestListener() {
                    @Override
                    public void onComplete(VKResponse[] responses) {
                        try {
                            ArrayList<Master> friendsList = new ArrayList<>();
                            // The batch holds one request, so only the first response is read; a
                            // missing model or one of another type throws into the catch below.
                            VKUsersArray users  = (VKUsersArray)responses[0].parsedModel;
                            boolean canPrivateMessage;
                            boolean canWallPost;
                            StringBuilder fName = new StringBuilder();
                            int userId;
                            Master newM;
                            String photoUrl;
                            VKApiUserFull vkApiUserFull;
                            for (int i=0;i<users.getCount();i++){
                                vkApiUserFull = users.get(i);

                                canPrivateMessage = vkApiUserFull.can_write_private_message;
                                canWallPost = vkApiUserFull.can_post;

                                // A single builder is reused for every friend, and clearing it
                                // keeps one friend's name from running into the next.
                                fName.setLength(0);
                                fName.append(vkApiUserFull.first_name).append(" ").append(vkApiUserFull.last_name);
                                photoUrl = vkApiUserFull.photo_50;
                                userId = vkApiUserFull.id;

                                newM = new Master(userId, fName.toString(), photoUrl, canPrivateMessage, canWallPost);
                                if (checkedItems.get(newM.getId()) != null) {
                                    newM.checked = true;
                                }
                                // The host may change or replace the Master, and the list stores
                                // whatever it returns.
                                newM = mActivity.checkMasterToGrandInvite(newM);
                                friendsList.add(newM);
                            }
                            // An empty friend list shows the empty-list message and leaves the
                            // adapter's data untouched.
                            if (friendsList.isEmpty()){
                                showErrorWindow(getString(R.string.vk_friends_to_invite_empty));
                            }else {
                                mActivity.adapter.setNewData(friendsList);
                            }
                            // The progress bar is hidden on both success branches and again in the
                            // catch, so it never stays on after this callback.
                            mActivity.app.showProgressBar(mActivity, mActivity.progressBarBlock,  false);
                        }catch (Exception e){
                            mActivity.app.showProgressBar(mActivity, mActivity.progressBarBlock,  false);
                            mActivity.disableInviteAllBtn();
                            showErrorWindow(getString(R.string.vk_get_friends_error));
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onError(VKError error) {
                        try {
                            HLog.d(TAG, "VK OnError:"+error);
                            mActivity.disableInviteAllBtn();
                            // Here friendsList is the fragment's ListView field, not the local
                            // list built in onComplete.
                            friendsList.setVisibility(View.INVISIBLE);
                            errorTV.setVisibility(View.VISIBLE);
                            mActivity.showGeneralErrorTxt();
                            mActivity.app.showProgressBar(mActivity, mActivity.progressBarBlock, false);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }
            @Override
            public void onError(VKError error) {
                // An auth failure only shows a message; no friends request is made.
                mActivity.app.showMessage(mActivity, getString(R.string.error_vk_auth));
            }
        };

        // A token cached on the host is reused; only when it is null does the code fall back to
        // the SDK's current token.
        if (mActivity.mVkAccessToken == null){
            mActivity.mVkAccessToken = VKAccessToken.currentToken();
        }
        if (mActivity.mVkAccessToken == null){
            // Without a token, GET_FRIENDS is recorded as the pending action and VK login starts
            // with these scopes, and the stored callback is left for the host to run.
            mActivity.mCurrVkAction = SendInvitePage.VKExActions.GET_FRIENDS;
            VKSdk.login(mActivity, "offline", "friends", "wall", "photos", "messages");
        }else{
            // With a token, the host is marked idle and friends are fetched at once by calling the
            // callback directly.
            mActivity.mCurrVkAction = SendInvitePage.VKExActions.IDLE;
            mActivity.mVkAuthCallback.onResult(null);
        }
        mActivity.sendAllInviteButton.setText(R.string.invite_text);
    }

    /**
     * Hides both the search bar and the list and shows msg in the error view; nothing in this
     * fragment makes them visible again.
     */
    private void showErrorWindow(String msg){
        errorTV.setText(msg);
        searchBar.setVisibility(View.INVISIBLE);
        friendsList.setVisibility(View.INVISIBLE);
        errorTV.setVisibility(View.VISIBLE);
    }
}
