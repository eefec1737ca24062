/*
 * Hosts a screen for inviting VK friends: the user picks friends, writes a message, and sends it
 * as VK private messages, with an optional post to the user's own wall. Three fragments (main
 * list, prepare, wall preview) replace each other in one container, and currFragId records which
 * one is shown so the single bottom button and back handling can act on it. FriendsAdapter holds
 * the friend list and its check flags, while inviteCounter and maxCount cap how many friends can
 * be checked. After a send, a per-contact date in the app database decides when each friend can be
 * invited again, and a SharedPreferences timestamp decides when the next wall post is allowed.
 */
package com.alvotra.classlife.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amplitude.api.Amplitude;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.entities.FragmentIds;
import com.alvotra.classlife.entities.Master;
import com.alvotra.classlife.fragments.BaseFragment;
import com.alvotra.classlife.fragments.vkinvites.PrepareToSendinvite;
import com.alvotra.classlife.fragments.vkinvites.PreviewBoardPage;
import com.alvotra.classlife.fragments.vkinvites.SendInviteMainPage;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.GeneralUtils;
import com.alvotra.classlife.utils.NetworkUtils;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONObject;

public class SendInvitePage extends BaseActivity implements TextView.OnEditorActionListener {
	private static final String TAG = SendInvitePage.class.getName();

	public ClassmateApplication app;
	
	/**
	 * Set by each open*Page method and read by the send button and onBackPressed to look up the
	 * shown fragment by its tag.
	 */
	public FragmentIds currFragId;

	public View progressBarBlock;
	
	public Button sendAllInviteButton;
	public TextView inviteCountTv;
	public TextView inviteSubTitleTV;
	public View rightSideActions;
	public ImageView writeDonePrivMsg;
	
	/**
	 * Number of friends checked so far; the checkbox listener keeps it at most maxCount by
	 * disabling unchecked rows once the cap is reached.
	 */
	public int inviteCounter = 0;
	public int maxCount = 0;

	/**
	 * Comma-separated VK ids taken from the adapter when leaving the main page, for example "5,9";
	 * it is cleared after sending.
	 */
	public String toIds = "";
	
	public ArrayList<Master> originalItems;

	public FriendsAdapter adapter;

	public RequestHandle currReqHandler;
	
	public VKAccessToken mVkAccessToken;

	/**
	 * Together with photoID this builds the wall-post attachment string "photo<owner>_<photo>" in
	 * postMsgVKWall.
	 */
	public final int ownerID = 259416562;
	public final int photoID = 342790614;
	
	/**
	 * Shows the counter and hides the write button when show is true, and does the reverse when it
	 * is false, so only one of them is visible at a time.
	 */
	public void switchActionBarRightButton(boolean show){
		if (show){
			inviteCountTv.setVisibility(View.VISIBLE);
			offWriteButton();
		}else {
			inviteCountTv.setVisibility(View.GONE);
			onWriteButton();
		}
	}
	
	public void onWriteButton(){
		writeDonePrivMsg.setVisibility(View.VISIBLE);
	}
	
	public void offWriteButton(){
		writeDonePrivMsg.setVisibility(View.GONE);
	}
	
	/**
	 * This transaction is not added to the back stack, so the main page is the root, and
	 * popBackStack from the other two pages returns here.
	 */
	public void openMainPage(){
		inviteSubTitleTV.setVisibility(View.GONE);
		currFragId = FragmentIds.inviteMain;
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        
        ft.replace(R.id.mainSendInviteContent, new SendInviteMainPage(), currFragId.name());
        ft.commit();
	}
	
	/**
	 * Added to the back stack under its own tag, so onBackPressed can pop back to the main page.
	 */
	public void openPrepareToSendInvitePage(){
		currFragId = FragmentIds.prepareInvite;
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        
        ft.replace(R.id.mainSendInviteContent, new PrepareToSendinvite(), currFragId.name());
        ft.addToBackStack(currFragId.name());
        ft.commit();
	}
	
	public void openPreviewBoardPage(){
		inviteSubTitleTV.setVisibility(View.GONE);
		currFragId = FragmentIds.previewBoard;
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        
        ft.replace(R.id.mainSendInviteContent, new PreviewBoardPage(), currFragId.name());
        ft.addToBackStack(currFragId.name());
        ft.commit();
	}
	
	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_invite_page);

        registerBaseActivityReceiver();
		
		app = (ClassmateApplication) getApplication();
		
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		
		// A null parent is why the InflateParams lint warning is suppressed; layout params are set
		// by hand below instead.
		View customActionBarView = LayoutInflater.from(this).inflate(R.layout.sendinvite_header, null, false);
		inviteCountTv = (TextView) customActionBarView.findViewById(R.id.inviteButtonCounter);
		rightSideActions = customActionBarView.findViewById(R.id.rightSideActions);
		writeDonePrivMsg = (ImageView) customActionBarView.findViewById(R.id.reWritePrivateMessage);
		
		customActionBarView.findViewById(R.id.backBUttonBlock).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		
		inviteSubTitleTV = (TextView) customActionBarView.findViewById(R.id.inviteSubTitleTV);
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		LinearLayout.LayoutParams viewPars = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		// Forces the custom action bar view to the full screen width, so its right-side actions
		// sit at the far edge.
		viewPars.width = metrics.widthPixels;
		
		customActionBarView.setLayoutParams(viewPars);
		getSupportActionBar().setCustomView(customActionBarView);
		
		progressBarBlock = findViewById(R.id.progress_bar_block);
		
		sendAllInviteButton = (Button) findViewById(R.id.sendInviteAllButton);
		sendAllInviteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same button moves the flow forward according to the shown page: on main it
				// collects checked ids, on prepare it sends, and on preview it goes back.
				if (currFragId == FragmentIds.inviteMain){
					Amplitude.getInstance().logEvent("PriglasitVK185");
					toIds = adapter.getCheckedFriendsIds();
					HLog.d(TAG, "Checkeds:"+toIds);
					// An empty string means no row is checked, so the user stays on the list and
					// sees a toast.
					if (toIds.length()>0){
						openPrepareToSendInvitePage();
					}else{
						Toast.makeText(SendInvitePage.this, getString(R.string.choose_who_need_send), Toast.LENGTH_SHORT).show();
					}

				} else if (currFragId == FragmentIds.prepareInvite){
					Amplitude.getInstance().logEvent("PriglasitVKFinallySend189");
					/* если оффлаин то не даём отправить */
					if (!NetworkUtils.isNetworkAvailable(SendInvitePage.this)){
						app.showMessage(SendInvitePage.this, getString(R.string.offline_mode));
						return;
					}
					
					// The prepare fragment is found by the same tag that
					// openPrepareToSendInvitePage used, and it supplies the wall-post choice and
					// the message text.
					BaseFragment currFrag = (BaseFragment) getSupportFragmentManager().findFragmentByTag(currFragId.name());

					/* post to wall */
					if (currFrag.getAccPostSelfWall()){		
						postToWall();
					}
					boolean success;

					/* add to db(message count) */
					success = app.dbProvider.updateInviteControle(app.getUser_2().getId(), (new Date()).getTime(), inviteCounter, maxCount-inviteCounter);
					if (!success)
						app.dbProvider.addInviteControle(app.getUser_2().getId(), (new Date()).getTime(), inviteCounter, maxCount-inviteCounter);

					/* send private invite; friends are recorded as invited once it succeeds */
					sendPrivateInvite(toIds, currFrag.getPrivateInviteMessage());
					
					// Safe to clear here because sendPrivateInvite has already split the ids into
					// its own array for the success callback.
					toIds = "";
					inviteCounter = 0;
		    		inviteCountTv.setText(inviteCounter+"/"+maxCount);
		    		
		    		disableInviteAllBtn();
				}else if (currFragId == FragmentIds.previewBoard){
					onBackPressed();
				}
			}
		});
		
		originalItems = new ArrayList<Master>();
        adapter = new FriendsAdapter(this, originalItems);
		
		openMainPage();
	}

	@Override
	public void onBackPressed() {
		// The fragment decides whether back should close the whole activity (true) or only pop one
		// page.
		BaseFragment currFrag = (BaseFragment) getSupportFragmentManager().findFragmentByTag(currFragId.name());
		if (currFrag.doBackAndRetAccess()){
			endWorkInviting();
		}else {
			// Sets a static flag so the prepare page can tell it is being shown again after the
			// wall preview.
			if (currFrag instanceof PreviewBoardPage)
				PrepareToSendinvite.fromPrevWall = true;
			getSupportFragmentManager().popBackStack();
		}
	}
	
	private void endWorkInviting(){
		// Runs the default back behaviour, then replaces the exit animation with a slide to the
		// right before finishing.
		super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        // Respond to the action bar's Up/Home button
	        case android.R.id.home:
	            onBackPressed();
	            return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		unRegisterBaseActivityReceiver();
		
		// Cancels any pending request so its callbacks cannot touch views of a destroyed activity.
		if (currReqHandler != null){
			currReqHandler.cancel(true);
			currReqHandler = null;
		}
	}
	
	/**
	 * The action to resume after a VK login started from this screen; onActivityResult reads it
	 * once a token arrives.
	 */
	public VKExActions mCurrVkAction = VKExActions.IDLE;
	
	/**
	 * One-shot callback for a friends request that waits on login; it is cleared after a single
	 * success or error.
	 */
	public VKCallback<Object> mVkAuthCallback = null; 
	
	public enum VKExActions{
		IDLE,
		POST_WALL,
		GET_FRIENDS
	}
	
	/**
	 * Результат для авторизации вконтакта
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// VKSdk.onActivityResult returns false when the result is not a VK login, and only then is
		// the base handler called.
		if (!VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
			
			@Override
			public void onResult(VKAccessToken res) {
				// The new token is stored before any pending action runs, because postMsgVKWall
				// reads its userId.
				mVkAccessToken = res;
					
				switch (mCurrVkAction) {
				/* пост на стену */
                case POST_WALL:
                	postMsgVKWall();
					break;
                case GET_FRIENDS:
                	if (mVkAuthCallback != null){
                		mVkAuthCallback.onResult(null);
                		mVkAuthCallback = null;
                	}
                	break;
				default:
					break;
				}
			}

			@Override
			public void onError(VKError error) {
				// A GET_FRIENDS login error goes to its waiting callback; in every other state the
				// user sees a generic VK auth error.
				switch (mCurrVkAction) {
                case GET_FRIENDS:
                	if (mVkAuthCallback != null){
                		mVkAuthCallback.onError(error);
                		mVkAuthCallback = null;
                	}
                	break;
				default:
					app.showMessage(SendInvitePage.this,
							getString(R.string.error_vk_auth));
					break;
				}
			}
		}))
			super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Uses a stored token, or the SDK's current one; if neither exists it starts a login with the
	 * listed scopes and leaves the post to onActivityResult via POST_WALL.
	 */
	public void postToWall() {
		if (mVkAccessToken == null)
			mVkAccessToken = VKAccessToken.currentToken();

		if (mVkAccessToken == null) {
			mCurrVkAction = VKExActions.POST_WALL;
			VKSdk.login(SendInvitePage.this,
					"offline", "friends", "wall", "photos", "messages");
		} else {
			mCurrVkAction = VKExActions.IDLE;
			postMsgVKWall();
		}
	}
	
	private void postMsgVKWall(){
		SharedPreferences settings = getSharedPreferences("com.alvotra.classlife.vksettings", Context.MODE_PRIVATE);	
		// The wall text comes from preferences, with an empty string as the default, and
		// changeClassId is applied to it before posting.
		String message = settings.getString("InviteWallPost", "");
		
		message = GeneralUtils.changeClassId(message, app);
		String attachParams = "photo"+ownerID+"_"+photoID;
		
		HLog.d(TAG,"POST Wall Message TO SELF USER ...attachParams : "+attachParams + " message : " + message);
		
        // Posts to the logged-in user's own wall (owner_id is the token's userId) with the text
        // and the photo attachment.
        VKRequest request = VKApi.wall().post(
        		VKParameters.from(
        				"owner_id",
        				mVkAccessToken.userId, 
        				"message", 
        				message,
        				"attachments",
        				attachParams));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
            	HLog.d(TAG, "POST TO WALL SUCCESS:"+response);
            	
            	SharedPreferences.Editor editor = getSharedPreferences("com.alvotra.classlife.vksettings",
        				Context.MODE_PRIVATE).edit();
        		// On success, stores a time two weeks ahead as lastPostWall; userCanPublishToSelf
        		// compares against it, so another wall post is allowed only after that moment.
        		Calendar c = Calendar.getInstance();
        		c.add(Calendar.WEEK_OF_MONTH, 2);
        		editor.putLong("lastPostWall", c.getTime().getTime());
        		editor.commit();
            }
            @Override
            public void onError(VKError error) {
            	HLog.d(TAG, "POST TO WALL ERROR:"+error);
            }
            @Override
            public void onProgress(VKRequest.VKProgressType progressType, long bytesLoaded, long bytesTotal) {
            }
        });
	}
	
	/**
	 * можно ли публиковать на стену
	 */
	public boolean userCanPublishToSelf(){
		SharedPreferences vkSetts = getSharedPreferences("com.alvotra.classlife.vksettings", Context.MODE_PRIVATE);
		
		long lastSendTime = vkSetts.getLong("lastPostWall", -99);
		
		long currTime = (new Date()).getTime();
		
		HLog.d(TAG, "lastPostWallTime:"+lastSendTime+" currTime:"+currTime);
		
		// -99 is the default read when no post was ever stored, which allows posting. Example:
		// after a successful post the stored value is now plus two weeks, so the check returns
		// false until that time has passed.
		return lastSendTime == -99 || lastSendTime <= currTime;
	}
	
	/**
	 * Backs the friend list; items is the shown list, and each Master carries its own checked,
	 * canChecked and grandSendInvite flags, which the rows read and write directly.
	 */
	public class FriendsAdapter extends BaseAdapter {

		private ArrayList<Master> items;

		private DisplayImageOptions dispOpt;

		private final LayoutInflater inflater;

		private boolean allDisabled = false;

		public FriendsAdapter(Context context, ArrayList<Master> newItems) {
			inflater = LayoutInflater.from(context);
			items = newItems;
			dispOpt = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.ava_square)
			.showImageForEmptyUri(R.drawable.ava_square)
			.showImageOnFail(R.drawable.ava_square)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.build();
		}

		/**
		 * Joins the ids of checked items in list order with commas and no trailing comma; if
		 * nothing is checked the result is an empty string.
		 */
		public String getCheckedFriendsIds(){
			StringBuilder sb = new StringBuilder();
			int size = items.size();
			for (int i = 0; i<size;i++){
				if (items.get(i).checked){
					if (sb.length()>0)
						sb.append(",");
					sb.append(items.get(i).id);
				}
			}
			return sb.toString();
		}

		public void setData(ArrayList<Master> friends) {
			items = friends;
			notifyDataSetChanged();
		}
		
		/**
		 * Sorts by display name before adding the header stub at index 0, so the header stays
		 * first whatever the names are.
		 */
		public void setNewData(ArrayList<Master> friends) {
			Collections.sort(friends, new Comparator<Master>() {
				@Override
				public int compare(Master lhs, Master rhs) {
					return lhs.getDisplayName().compareTo(rhs.getDisplayName());
				}
			});
			
			Master headerStub = new Master(true);
			headerStub.name = getString(R.string.choose_who_need_send);
			friends.add(0, headerStub);
			
			// The same list becomes both originalItems and items, so changes to flags through the
			// adapter show up in both.
			synchronized (originalItems) {
				originalItems = friends;
			}
			
			synchronized (items) {
				items = friends;
			}
			// With no allowance (maxCount 0) or the allowance already used, unchecked rows are
			// locked at once instead of only being redrawn.
			if (maxCount == 0 || inviteCounter == maxCount)
				disableAllInvites();
			else
				notifyDataSetChanged();
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Master item = getItem(position);
			View view = convertView;
			if (view == null) {
				view = inflater.inflate(R.layout.search_listview_item, null, false);
				ImageView friendAva = (ImageView) view.findViewById(R.id.userAvatar);
				TextView displayName = (TextView) view.findViewById(R.id.userName);
				CheckBox checkBox = (CheckBox) view.findViewById(R.id.sendInviteButton);
				TextView invitedTV = (TextView) view.findViewById(R.id.invitedTextView);
				view.setTag(new ViewHolder(friendAva, displayName,
						checkBox, invitedTV));
			}
			// Rows are recycled, so clear() below resets the listener, check state, visibility and
			// gravity left over from the previous item before the new one is bound.
			final ViewHolder holder = (ViewHolder) view.getTag();

			holder.clear();
			
			// Taps on the row, the avatar or the name all forward to the checkbox, but only while
			// it is enabled, so locked rows ignore taps everywhere.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (holder.inviteCheckbox.isEnabled())
						holder.inviteCheckbox.performClick();
				}
			});
			holder.userImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (holder.inviteCheckbox.isEnabled())
						holder.inviteCheckbox.performClick();
				}
			});
			holder.userDisplayName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (holder.inviteCheckbox.isEnabled())
						holder.inviteCheckbox.performClick();
				}
			});
			
			holder.userDisplayName.setText(item.getDisplayName());
			if (!item.isStub) {
				app.imageLoader.displayImage(item.photo, holder.userImageView, dispOpt);
				/* приглашение сейчас отправлять нельзя — показываем метку вместо чекбокса */
				if (!item.grandSendInvite) {
					holder.inviteCheckbox.setEnabled(false);
					holder.inviteCheckbox.setOnCheckedChangeListener(null);
					setInviteBtnDisabled(holder.inviteCheckbox, holder.invitedTV);
				} else {
					/* проверяем доступен ли клик для выбора для отправки */
					if (!item.canChecked)
						holder.inviteCheckbox.setEnabled(false);
					else {
						holder.inviteCheckbox.setChecked(item.checked);

						/* выставляем возможность отправки приглашения */
						holder.inviteCheckbox.setEnabled(true);
						holder.inviteCheckbox
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The check state is read after the click has toggled it, so a
								// true value here means the row was just checked.
								item.checked = holder.inviteCheckbox
										.isChecked();
								if (item.checked){
									Amplitude.getInstance().logEvent("PrivlasitVKGalkaOK242");
									inviteCounter++;
								}else{
									Amplitude.getInstance().logEvent("PrivlasitVKGalkaUbrat243");
									inviteCounter--;
								}
								inviteCountTv.setText(inviteCounter + "/"
										+ maxCount);
								
								// Example with maxCount 3: checking the third friend makes the
								// counter 3, which locks every unchecked row; unchecking one makes
								// it 2, and because allDisabled is set, every row is unlocked
								// again.
								if (inviteCounter >= maxCount){
									allDisabled = true;
									disableAllInvites();
								}else if (allDisabled){
									allDisabled = false;
									enableAllInvites();
								}
							}
						});
					}
				}
			} else {
				// The header stub shows only centred text; its avatar and checkbox are hidden but
				// still take up space.
				holder.userDisplayName.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
				holder.userImageView.setVisibility(View.INVISIBLE);
				holder.inviteCheckbox.setVisibility(View.INVISIBLE);
			}
			
			return view;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Master getItem(int pos) {
			return items.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}
		
		/**
		 * Only unchecked items are locked, so already checked friends can still be unchecked to
		 * free a slot.
		 */
		public void disableAllInvites(){
			int count = items.size();
			for (int i=0;i<count;i+=1){
				if (!items.get(i).checked)
					items.get(i).canChecked = false;
			}
			notifyDataSetChanged();
		}
		
		public void enableAllInvites(){
			int count = items.size();
			for (int i=0;i<count;i+=1){
				items.get(i).canChecked = true;
			}
			notifyDataSetChanged();
		}
	}

	/* дата, по которой мы запрещаем отправлять следующее приглашение */
	public Master checkMasterToGrandInvite(Master newM) {
		long futureDateMills = app.dbProvider.getUserInvite(app.getUser_2().getId(), newM.id);

		/* если даты нет, значит приглашение никогда не отправляли и отправлять то можно*/
		if (futureDateMills == -66){
			newM.setGrandSendInvite(true);
		} else {
			/* если была запись в бд, то проверяем дошли ли мы до этой даты */
			Date futureDate = GeneralUtils.getOnlyDate(new Date(futureDateMills), false);

			Date currDate = GeneralUtils.getOnlyDate(new Date(), false);

			/* если будущя дате меньше или равняется текущей дате, то можно отправлять приглашение */
			if (futureDate.compareTo(currDate)<=0){
				newM.setGrandSendInvite(true);
			} else {
				newM.setGrandSendInvite(false);
			}
		}
		return newM;
	}
	
	private static class ViewHolder {
		
		private ImageView userImageView;
		private TextView userDisplayName;
		private CheckBox inviteCheckbox;
		private TextView invitedTV;
		
		public ViewHolder (ImageView imageView,TextView userDisplayName,CheckBox inviteCheckbox, TextView invitedTV){
			this.userImageView = imageView;
			this.userDisplayName = userDisplayName;
			this.inviteCheckbox = inviteCheckbox;
			this.invitedTV = invitedTV;
		}
		
		public void clear(){
			userImageView.setImageBitmap(null);
			userImageView.setVisibility(View.VISIBLE);
			
			userDisplayName.setText("");
			// Undoes the centred gravity that the header stub sets, so a recycled stub view lays
			// out normally for a friend row.
			if (userDisplayName.getGravity() == (Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL)){
				userDisplayName.setGravity(Gravity.LEFT|Gravity.TOP);
			}
			
			invitedTV.setVisibility(View.GONE);
			
			inviteCheckbox.setVisibility(View.VISIBLE);
			inviteCheckbox.setOnClickListener(null);
			inviteCheckbox.setEnabled(true);
			inviteCheckbox.setChecked(false);
		}
	}
	
	/**
	 * Turns the send button back on if any listed item may still be invited; it never disables the
	 * button.
	 */
	public void enabAllBtnIfHaveItemsNotSent(){
		boolean haveNotSentItem = false;
		for (Master m : adapter.items)
			if (m.isGrandSendInvite()){
				haveNotSentItem = true;
			}
		if (haveNotSentItem)
			enableInviteAllBtn();
	}
	
	public void enableInviteAllBtn(){
		sendAllInviteButton.setBackgroundResource(R.drawable.invite_button_selector);
		sendAllInviteButton.setTextColor(Color.BLACK);
		sendAllInviteButton.setEnabled(true);
	}
	
	/**
	 * Greys out the button and blocks clicks; it is called right after a send so the same
	 * selection cannot be sent twice.
	 */
	public void disableInviteAllBtn(){
		sendAllInviteButton.setBackgroundColor(getResources().getColor(R.color.grey_break_line));
		sendAllInviteButton.setTextColor(getResources().getColor(R.color.vk_white));
		sendAllInviteButton.setEnabled(false);
	}
	
	public void setInviteBtnDisabled(View buttonView,TextView invitedTV){
		((CheckBox)buttonView).setVisibility(View.GONE);
		invitedTV.setVisibility(View.VISIBLE);
	}

	/**
	 * Sends one HTTP GET to VK messages.send with all ids in a single uids parameter and the
	 * current token, showing the progress block until a callback hides it.
	 */
	public void sendPrivateInvite(String ids, String message) {
		app.showProgressBar(this, progressBarBlock, true);

		RequestParams rp = new RequestParams();
		/* send static */
		NetworkUtils.sendStaticsRequest(app, NetworkUtils.STAT_TYPE.VKINVITE.ordinal());
		
		// The ids are split now, so the success callback still has them after the caller clears
		// toIds.
		final String[] idsArr = ids.split(",");
		rp.put("uids", ids);
		rp.put("access_token", mVkAccessToken.accessToken);
		rp.put("message", message);

		HLog.d(TAG, "VK SEND PRIVATE MESSAGE url:https://api.vkontakte.ru/method/messages.send uids:"+ids+" message:"+message);

		app.getHttpClient().get(this, "https://api.vkontakte.ru/method/messages.send", rp, new JsonRespHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				
				HLog.d(TAG, "VK SEND PRIVATE MESSAGE:"+response.toString());

				/* add to db(grand send invite) */
				for (int i = 0; i<idsArr.length;i++){
					updateUserInvite(idsArr[i]);
				}

				app.showProgressBar(SendInvitePage.this, progressBarBlock, false);

				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							SendInvitePage.this);
					builder.setTitle(getString(R.string.app_name));
					builder.setMessage(getString(R.string.invite_successfully_sent));
					// The dialog cannot be cancelled, so the only way out is OK, which runs the
					// normal back handling.
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							onBackPressed();
						}
					});
					AlertDialog dialog = builder.create();
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
				} catch (Exception e) {
					e.printStackTrace();
					showGeneralErrorTxt();
				}
			}

			@Override
			public void onFail(int statusCode, String error) {

				HLog.d(TAG, "VK SEND PRIVATE MESSAGE fail, statusCode:" + statusCode + " ErrResp:" + error);

				app.showProgressBar(SendInvitePage.this, progressBarBlock, false);

				showGeneralErrorTxt();
			}

			@Override
			public void onCancel() {
				HLog.d(TAG, "VK SEND PRIVATE MESSAGE is cancelled!");

				app.showProgressBar(SendInvitePage.this, progressBarBlock, false);
			}
		});
	}

	/**
	 * Writes a date derived from now by getOnlyDate with the true flag as this contact's
	 * next-allowed date, inserting when the lookup returns -66 (no record) and updating otherwise;
	 * checkMasterToGrandInvite later compares against this value.
	 */
	public void updateUserInvite(String contactId) {
		long futureDateMills = app.dbProvider.getUserInvite(app.getUser_2().getId(), contactId);

		Date futureDate = GeneralUtils.getOnlyDate(new Date(), true);

		if (futureDateMills == -66){
			app.dbProvider.addUserInvite(app.getUser_2().getId(), contactId, futureDate.getTime());
		} else {
			app.dbProvider.updateUserInvite(app.getUser_2().getId(), contactId, futureDate.getTime());
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		// Only the Done action is consumed, by hiding the keyboard; any other action returns false
		// so the editor's default handling still runs.
		if (actionId == EditorInfo.IME_ACTION_DONE){
			hideSoftKeyboard(v);
			handled = true;
		}
		return handled;
	}
	
	public void hideSoftKeyboard(TextView v) { 
		try{
			InputMethodManager inputMethodManager = 
					(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
			if (v != null){
				inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),0);
			}else{
				// With no view given, the currently focused view's window is used; if nothing has
				// focus the resulting exception is caught below.
				inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

}
