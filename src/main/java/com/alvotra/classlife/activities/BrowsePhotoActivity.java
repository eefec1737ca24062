/*
 * Shows a list of ImageItem objects full-screen in a ViewPager, with an overlaid action bar and a
 * bottom bar whose layout and actions depend on the calledFrom mode read from the intent or from
 * saved state. onCreate wires one of two layout variants (the GDZ mode with a custom header, or
 * the default), may fetch fresh metadata for every item in one request, and then sets up the
 * pager. Page changes go through pageSelected, which updates currItemPos, the shared index that
 * every menu, like, report, comment and delete handler reads. Deletion takes two steps: a menu
 * entry opens a confirmation block, and its confirm button sends a request for the current mode
 * whose success removes the item through removeItemViewPagerAndBack and sets the activity result.
 */
package com.alvotra.classlife.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.customviews.FontableTextView;
import com.alvotra.classlife.customviews.TouchImageView;
import com.alvotra.classlife.entities.ComingFrom;
import com.alvotra.classlife.entities.DairyItem;
import com.alvotra.classlife.entities.ImageItem;
import com.alvotra.classlife.entities.Master;
import com.loopj.android.http.RequestParams;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.GeneralUtils;
import com.alvotra.classlife.utils.JsonUtils;
import com.alvotra.classlife.utils.NetworkUtils;
import com.alvotra.classlife.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is used for browsing photos in a full-screen pager
 *
 */
@SuppressLint("InflateParams")
public class BrowsePhotoActivity extends BaseActivity implements OnMenuItemClickListener{

	/**
	 * Log tag built from the fully qualified class name; every HLog call in this activity uses it.
	 */
	private final String TAG = BrowsePhotoActivity.class.getName();
	
	
	/**
	 * Shared progress overlay that is shown while delete, report and like requests run, and hidden
	 * again in their callbacks or when any pager image finishes loading.
	 */
	private View mProgressBarBlock;
	/**
	 * Zero-based index of the page on screen. pageSelected sets it and removeItemViewPagerAndBack
	 * moves it back after a deletion. Every per-item action reads items.get(currItemPos), so it
	 * must stay within 0..items.size()-1 while the activity is visible.
	 */
	private int currItemPos;
	/**
	 * True when at least one item has a null id or an id longer than 35 characters. It suppresses
	 * the bulk metadata request and keeps the bottom bar from sliding in after an image loads.
	 */
	private boolean haveImagesNotUploaded;
	/**
	 * In GDZ mode this is a TextView whose text colour shows whether the current photo is liked.
	 * Its click handler acts only in GDZ mode.
	 */
	private View favoriteImageBlock;
	private DisplayImageOptions options;
	private RelativeLayout bottomTransparentBar;
	/**
	 * Shows the one-based position and the total, such as "3/7". In GDZ mode it is a TextView
	 * inside the custom header instead of the bottom bar.
	 */
	private TextView currImgPosAndImagesCount;
	private ClassmateApplication app;
	/**
	 * The photos being browsed. The pager adapter reads this list directly, so any change to it
	 * must be followed by notifyDataSetChanged. The bulk metadata response can replace it as a
	 * whole.
	 */
	private ArrayList<ImageItem> items;
	private ImageView favImageButton;
	private TextView currImgLikesCount;
	/**
	 * One of the ActionFrom constants; it decides the layout, the menus, the delete request and
	 * the result. It defaults to ClassPhoto when missing.
	 */
	private int calledFrom;
	/**
	 * One-based number of the photo to open first, so 1 selects index 0. It is saved back as
	 * currItemPos+1.
	 */
	private int selectedImageNum;
	/**
	 * Board text that is sent again as "content", together with the remaining file ids, when a
	 * class photo is deleted.
	 */
	private String boardContent;
	private View fileInfoBlock;
	private FontableTextView commentsCountTV;
	/**
	 * Task number inside the diary entry. The value 1 selects the task1 timestamp and author
	 * fields, and any other value selects the task2 fields.
	 */
	private int taskNum;
	/**
	 * Together with posDairies, locates the diary entry through app.getDairyByPos. Used only when
	 * deleting in DairyTaskSols mode.
	 */
	private int posDairy;
	private int posDairies;
	/**
	 * Selects deleteSolImage instead of deleteImage when a diary photo is deleted.
	 */
	private boolean isTaskSols = false;
	/**
	 * Week key that is used to reload and store the diaries and is sent as "yearweek" in the diary
	 * update request.
	 */
	private int lastSelectedYearWeek;
	/**
	 * Information dialog, kept in a field so that its OK button can dismiss it.
	 */
	private AlertDialog ad;

	/**
	 * Report dialog. The send and cancel listeners reach it through this field, which is assigned
	 * before the dialog is shown.
	 */
	private AlertDialog d;


	
	
	
	/**
	 * Enumeration consist numbers from which activity method Browser been called
	 */
	public static class ActionFrom{
		/**
		 * Values passed in the "calledFrom" extra. Each one selects a different set of visible
		 * controls and a different delete request.
		 */
		public static final int ClassPhoto = 1;
		public static final int FavoritePhoto = 2;
		public static final int ChatPhoto = 3;
		public static final int ChatPhotos = 4;
		public static final int PrivateChatUserPhoto = 5;
		public static final int GeneralChatUserPhoto = 6;
		public static final int PreviewBoardPage = 7;
		public static final int DairyTaskSols = 8;
		public static final int GDZ = 9;
		public static final int ProfileView = 10;
		public static final int GDZ_BOOK_IMAGE = 11;
	}
	
	/**
	 * Hide on page tap
	 */
	Handler mHideHandler = new Handler();
	/**
	 * The show and hide runnables run on their own handlers, so cancelling one of them does not
	 * cancel a pending run of the other.
	 */
	Handler mShowHandler = new Handler();
	/**
	 * Hides the action bar and slides the bottom bar down; this is the reverse of mShowRunnable.
	 */
	Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
			getSupportActionBar().hide();
			bottomTransparentBar.startAnimation(AnimationUtils.loadAnimation(BrowsePhotoActivity.this, R.anim.bottom_down));
			bottomTransparentBar.setVisibility(View.GONE);			
		}
	};
	Runnable mShowRunnable = new Runnable() {
		
		@Override
		public void run() {
			bottomTransparentBar.setVisibility(View.VISIBLE);
			bottomTransparentBar.startAnimation(AnimationUtils.loadAnimation(BrowsePhotoActivity.this, R.anim.bottom_up));
			getSupportActionBar().show();						
		}
	}; 
	
	/**
	 * Removing any pending run before posting again means that several taps within 100 ms still
	 * give only one hide.
	 */
	private void delayedHide(){
		mHideHandler.removeCallbacks(mHideRunnable);
		mHideHandler.postDelayed(mHideRunnable, 100);
	}
	
	/**
	 * Same debounce as delayedHide, for the show animation.
	 */
	private void delayedShow(){
		mShowHandler.removeCallbacks(mShowRunnable);
		mShowHandler.postDelayed(mShowRunnable, 100);		
	}
	
	/**
	 * Reports whether the device draws an on-screen navigation bar. It reads the system boolean
	 * config_showNavigationBar when that resource exists (id > 0). Otherwise it assumes a bar only
	 * when the device has neither a hardware back key nor a permanent menu key; before Ice Cream
	 * Sandwich the menu key is not checked and counts as absent.
	 */
	@SuppressLint("NewApi")
	boolean hasNavBar(Context context) {
        Resources resources = context.getResources();

        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            return resources.getBoolean(id);
        } else {    // Check for keys
            boolean hasMenuKey = false;
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
            }
            return !hasMenuKey && !hasBackKey;
        }
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		haveAAccessToCheckSock = false;
		super.onCreate(savedInstanceState);
		// Overlay mode lets the photo extend under the transparent action bar. requestFeature has
		// to run before setContentView, or the platform throws.
		this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		setContentView(R.layout.fragment_browse_photo);
		app = (ClassmateApplication) getApplication();
		// Saved state wins over the intent after recreation. The keys mirror onSaveInstanceState,
		// so the page shown before recreation is reopened through selectedImageNum.
		if(savedInstanceState != null){
			posDairies = savedInstanceState.getInt("posDairies", -1);
			posDairy = savedInstanceState.getInt("posDairy", -1);
			lastSelectedYearWeek = savedInstanceState.getInt("lastSelectedYearWeek", -1);
			taskNum = savedInstanceState.getInt("taskNum", -1);
			isTaskSols = savedInstanceState.getBoolean("isTaskSols", false);
			items = savedInstanceState.getParcelableArrayList("items");
			calledFrom = savedInstanceState.getInt("calledFrom", ActionFrom.ClassPhoto);
			boardContent = savedInstanceState.getString("boardContent");
			selectedImageNum = savedInstanceState.getInt("selectedImageNum", 1);
		}else{
			posDairies = getIntent().getIntExtra("posDairies", -1);
			posDairy = getIntent().getIntExtra("posDairy", -1);
			lastSelectedYearWeek = getIntent().getIntExtra("lastSelectedYearWeek", -1);
			taskNum = getIntent().getIntExtra("taskNum", -1);
			isTaskSols = getIntent().getBooleanExtra("isTaskSols", false);
			items = getIntent().getParcelableArrayListExtra("items");
			boardContent = getIntent().getStringExtra("boardContent");
			calledFrom = getIntent().getIntExtra("calledFrom", ActionFrom.ClassPhoto);
			selectedImageNum = getIntent().getIntExtra("selectedImageNum", 1);
		}
		
		if(calledFrom == ActionFrom.PreviewBoardPage){
			getSupportActionBar().setTitle(R.string.photo_to_wall);
		}
		// A missing list becomes an empty one, so that the size checks below have a list to read.
		if(items == null)
			items = new ArrayList<ImageItem>();
		
		// GDZ mode swaps the standard action bar for an inflated header, uses the second bottom
		// bar (bottomTransparentBar2) and hides the default one.
		if(calledFrom == ActionFrom.GDZ){
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
			getSupportActionBar().setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
			final View v = LayoutInflater.from(BrowsePhotoActivity.this).inflate(R.layout.class_chat_header, null, false);
			View content = v.findViewById(R.id.classChatHeaderContent);
			content.setBackgroundResource(R.drawable.black_gradient_shape);
			View backBtnBlock = v.findViewById(R.id.backBUttonBlock);
			backBtnBlock.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					onBackPressed();
				}
			});
			ImageView backBtn = (ImageView) v.findViewById(R.id.backBUtton);
			backBtn.setImageResource(R.drawable.new_back_icon);
			final ImageView optionMenuIV = (ImageView) v.findViewById(R.id.chatImagesButton);
			optionMenuIV.setImageResource(R.drawable.three_dot);
			// The header's right button opens the item menu for the current photo. The delete
			// entry is hidden unless the current user uploaded the photo, which is checked by
			// comparing userId with the logged-in user's id.
			final View menuBtn = v.findViewById(R.id.doneBlockButton);
			menuBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					HLog.i(TAG, "Clicked done icon ..........");
					Amplitude.getInstance().logEvent("clickMenuPhotoGdz105");
					
					final ImageItem currImgItem = items.get(currItemPos);
					try {
						PopupMenu popup = new PopupMenu(BrowsePhotoActivity.this, optionMenuIV);
						MenuInflater inflater = popup.getMenuInflater();
						inflater.inflate(R.menu.gdz_photo_menu, popup.getMenu());
						popup.setOnMenuItemClickListener(BrowsePhotoActivity.this);
						//check if we see our image
						if(!currImgItem.userId.equals(app.getUser_2().getId())){
							Menu menu = popup.getMenu();
							menu.findItem(R.id.delete_photo_gdz).setVisible(false);
						}
						popup.show();
					} catch (NoClassDefFoundError e) {
						e.printStackTrace();

						// The owner gets four entries (save, complain, delete, information) and
						// anyone else gets three. For a non-owner, tapping "information" gives
						// index 2, which the check below maps to 3.
						final CharSequence[] options;
						if(currImgItem.userId.equals(app.getUser_2().getId())){
							options = new CharSequence[] { getString(R.string.save_txt), getString(R.string.complain_txt), getString(R.string.delete_txt), getString(R.string.information_text)};
						}else{
							options = new CharSequence[] { getString(R.string.save_txt), getString(R.string.complain_txt), getString(R.string.information_text)};
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(BrowsePhotoActivity.this);
						builder.setItems(options, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int item) {
								HLog.d(TAG, "Clicked menuPos:"+item);
								// without the delete entry the third entry is the information one
								if(options.length == 3 && item == 2)
									item = 3;
								switch (item) {
								case 0:
									Amplitude.getInstance().logEvent("clickSavePhotoGdz106");
									GeneralUtils.galleryAddPic(items.get(currItemPos), app, BrowsePhotoActivity.this);
									break;
								case 1:
									Amplitude.getInstance().logEvent("clickAbusePhotoGdz107");
									openReportDialog();
									break;
								case 2:
									HLog.d(TAG, "Pressed delete photo icon");
									switchDeleteModePopup();
									break;
								case 3:
									Amplitude.getInstance().logEvent("clickInfoPhotoGdz108");
									HLog.d(TAG, "Pressed inf photo icon");
									showAboutInfGdzPopup();
									break;
								default:
									break;
								}
								dialog.dismiss();
							}
						});
						builder.show();
					}
				}
			});
			// In this mode the bottom bar and the position text come from other views than in the
			// default branch, so every later use of these fields reaches the GDZ views.
			bottomTransparentBar = (RelativeLayout) findViewById(R.id.bottomTransparentBar2);
			currImgPosAndImagesCount=(TextView) v.findViewById(R.id.userNameActionBar);
			

			
			favoriteImageBlock = findViewById(R.id.sendThanksTitleTV);
			// The first matching state row wins, so the empty default row must come last. The
			// result is green text while pressed or focused and white text otherwise.
			int colorsTxtStates[][] = {
				    {android.R.attr.state_pressed}, // pressed
				    {android.R.attr.state_focused}, // focused
				    {} // default
				};
			int colorsTxt[] = {
					getResources().getColor(R.color.green_color),
					getResources().getColor(R.color.green_color),
					getResources().getColor(R.color.white),
			    };
			ColorStateList colorStateListTxt = new ColorStateList(colorsTxtStates, colorsTxt);
			
			((TextView)favoriteImageBlock).setTextColor(colorStateListTxt);
			// Opens the comments page for the photo on screen and passes the item and the GDZ
			// origin.
			fileInfoBlock = findViewById(R.id.commentsImgBlock);
			fileInfoBlock.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Amplitude.getInstance().logEvent("commentPhotoGdz102");
					
					Intent i = new Intent(BrowsePhotoActivity.this, CommentsPage.class);
					i.putExtra("imgItem", (Parcelable) items.get(currItemPos));
					i.putExtra("comingFrom", ComingFrom.BROWSE_GDZ_PAGE.ordinal());
					startActivity(i);
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			});
			
			commentsCountTV  = (FontableTextView) findViewById(R.id.commentsCountTV);
			currImgLikesCount  = (TextView) findViewById(R.id.thanksCountTV);
			// In GDZ mode this image shows the uploader's avatar. Tapping it opens that user's
			// profile, using a Master that carries only the id.
			favImageButton = (ImageView) findViewById(R.id.gdzUserAvaIV);
			favImageButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Amplitude.getInstance().logEvent("clickProfilePhotoGdz104");
					
					Master m = new Master();
					m.setId(items.get(currItemPos).userId);
					Intent i = new Intent(BrowsePhotoActivity.this, ProfileViewPage.class);
					i.putExtra("master", m);
					i.putExtra("comingFrom", ComingFrom.BROWSE_GDZ_PAGE.ordinal());
					startActivity(i);
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			});
			// currItemPos is still 0 here, so the first item's avatar is shown until pageSelected
			// refreshes it for the chosen page.
			updateGdzPhotoOwner();
			
			findViewById(R.id.bottomTransparentBar).setVisibility(View.GONE);
			
			// Stretches the custom header to the full screen width in pixels before it is
			// installed.
			final DisplayMetrics metrics = getResources().getDisplayMetrics();
			 LinearLayout.LayoutParams viewPars = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
			 viewPars.width = metrics.widthPixels;
			 v.setLayoutParams(viewPars);
			 
						 
			setupCustomAcBar(this, v);
		}else{
			// Default mode uses the standard action bar with an up button, made transparent so
			// that the photo shows through.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			app.buildActionBar(this, true, false);	
			
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
			getSupportActionBar().setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
			
			findViewById(R.id.bottomTransparentBar2).setVisibility(View.GONE);
			
			bottomTransparentBar = (RelativeLayout) findViewById(R.id.bottomTransparentBar);
			currImgPosAndImagesCount=(TextView) findViewById(R.id.currImgPosAndImagesCount);
			favoriteImageBlock = findViewById(R.id.favoriteImageBlock);
			fileInfoBlock = findViewById(R.id.fileInfoBlock);
			currImgLikesCount  = (TextView) findViewById(R.id.likesCount);
			favImageButton = (ImageView) findViewById(R.id.favoriteImageButton);
			// Star and likes count start invisible; refreshLikesCountUI shows the count only when
			// it is above zero.
			favImageButton.setVisibility(View.INVISIBLE);
			currImgLikesCount.setVisibility(View.INVISIBLE);
		}
		

		// Decides below whether the bottom bar is re-laid out at the screen bottom.
		boolean hasMainKeysBar = hasNavBar(BrowsePhotoActivity.this);
		HLog.i(TAG, "HaveAMainKeys:"+hasMainKeysBar);
		int size = 0;
		try{
			size = items.size();		
			haveImagesNotUploaded = false;
			
			for(int i = 0; i < size; i++){
				// For example, an item with a null id, or one whose id is 36 characters long,
				// marks the list as containing photos that are not uploaded.
				if(items.get(i).getId() == null || items.get(i).getId().length() > 35){
					haveImagesNotUploaded = true;
					break;
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}

		try{
			// One request fetches metadata for all items, sent as a comma-joined "files" list such
			// as "a,b,c". It is skipped for PrivateChatUserPhoto and GDZ, for non-uploaded items
			// and when offline. The token is masked before the URL is logged.
			if(items.size() > 0 && calledFrom != ActionFrom.PrivateChatUserPhoto && calledFrom != ActionFrom.GDZ && !haveImagesNotUploaded && NetworkUtils.isNetworkAvailable(BrowsePhotoActivity.this)){
				RequestParams rp = new RequestParams();
				StringBuilder ids = new StringBuilder();
				size = items.size();
				for(int i=0; i < size;i++){
					ids.append(items.get(i).getId());
					if(i<size-1)
						ids.append(",");
				}
				rp.put("files", ids);	
				String url = String.format("%s?token=%s", "http://service.example/api/media/describe", app.getUser_2().getUserToken());
				HLog.d(TAG, "POST FILES_INFORMATIONS url:"+url.replaceAll("token=[^&]*", "token=***")+" params:"+rp.toString());
				app.getHttpClient().post(BrowsePhotoActivity.this, url, rp, new JsonRespHandler(){
					@Override
					public void onFail(int statusCode, String error) {
						HLog.d(TAG, "POST FILES_INFORMATIONS fail, statusCode:"+statusCode+" ErrResp:"+error);
					}
					@Override
					public void onCancel() {
						HLog.d(TAG, "POST FILES_INFORMATIONS is cancelled!");				
					}
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						HLog.d(TAG, "POST FILES_INFORMATIONS Resp:"+response.toString());
						JSONObject errorsObj = response.optJSONObject("errors");
						if(errorsObj == null){						
							// On success the whole list is replaced by the parsed data array. The
							// flag passed to the parser is false only for DairyTaskSols here,
							// because GDZ never reaches this request.
							items = JsonUtils.parseFilesJsons(response.optJSONArray("data"), (calledFrom != ActionFrom.GDZ && calledFrom != ActionFrom.DairyTaskSols));
							refreshLikesCountUI();
							refreshFileInfo();
						}else{
							showGeneralErrorTxt();
						}
					}
				});
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		// Without an on-screen navigation bar, the bottom bar is given a fixed height of 60dp and
		// pinned to the bottom of the frame.
		if(!hasMainKeysBar){
			FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, GeneralUtils.convertDpToPixel(BrowsePhotoActivity.this, 60));
			fl.bottomMargin = GeneralUtils.convertDpToPixel(BrowsePhotoActivity.this, 0);
			fl.gravity=Gravity.BOTTOM;
			bottomTransparentBar.setLayoutParams(fl);
		}
		
		mProgressBarBlock = (View) findViewById(R.id.progress_bar_block);	
		// Runs before the pager exists, so it shows the data of item 0.
		refreshFileInfo();
		refreshIndexSlashCountUI();
		
		// Likes are handled only in GDZ mode; every other mode ignores the tap.
		favoriteImageBlock.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				HLog.d(TAG, "Star icon pressed, state:"+calledFrom);
				switch (calledFrom) {
					case ActionFrom.GDZ:
						Amplitude.getInstance().logEvent("thxPhotoGdz101");
						likeUnlikeMedia(items.get(currItemPos).getId());
						break;
					default:
						break;
				}
			}
		});
		
		// Each page change updates the shared index and counters. In GDZ mode it also fetches
		// fresh data for the new photo from the server.
		final ViewPager vPager = (ViewPager) findViewById(R.id.browsePhotoPager);
		vPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				pageSelected(position, false);
				if(calledFrom == ActionFrom.GDZ)
					updateCurrItemInformation();
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}			
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
		ImagePagerAdapter adapter = new ImagePagerAdapter();
		vPager.setAdapter(adapter);
		// The converted index is applied to the pager and also passed to pageSelected directly, so
		// the state is set even if the listener does not fire for the initial page.
		vPager.setCurrentItem(selectedImageNum-1);
		pageSelected(selectedImageNum-1, true);
		// Confirm button of the delete block. The request depends on the mode, and only a
		// successful response removes the page. Modes that have no branch do nothing, and when
		// offline only a message is shown.
		findViewById(R.id.deleteBrowsedPhoto).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						HLog.d(TAG, "deleteBrowsedPhoto : currItemPos : " + currItemPos + 
								" calledFrom : " + calledFrom +
								" items : " + items.get(currItemPos));
						if(NetworkUtils.isNetworkAvailable(BrowsePhotoActivity.this)){
							final ImageItem item = items.get(currItemPos);
							RequestParams rp = new RequestParams();
							// Deleting a class photo re-posts the board: the current content plus
							// the file ids that app.getImageItemsIds returns for the class photos
							// and this item. The app's class photo list is updated before the page
							// is removed.
							if(calledFrom == ActionFrom.ClassPhoto){
								rp.put("content", boardContent);
								rp.put("files", app.getImageItemsIds(app.getClassPhotos(), item));
								String url = String.format("%stoken=%s", "http://service.example/api/board?", app.getUser_2().getUserToken());
								HLog.d(TAG, "Remove photo from class url:"+url.replaceAll("token=[^&]*", "token=***")+" Params:"+rp.toString());
								app.showProgressBar(BrowsePhotoActivity.this, mProgressBarBlock, true);
								app.getHttpClient().post(BrowsePhotoActivity.this, url, rp, new JsonRespHandler(){
									@Override
									public void onFail(int statusCode, String error) {
										HLog.d(TAG, "Remove file Id to board fail, statusCode:"+statusCode+" ErrResp:"+error);
										app.showProgressBar(BrowsePhotoActivity.this, mProgressBarBlock, false);
									}
									@Override
									public void onCancel() {
										HLog.d(TAG, "Remove file Id to board is cancelled!");
										app.showProgressBar(BrowsePhotoActivity.this, mProgressBarBlock, false);
									}
									@Override
									public void onSuccess(int statusCode, Header[] headers,
											JSONObject response) {
										HLog.d(TAG, "Remove file Id to board response:"+response.toString());
										app.showProgressBar(BrowsePhotoActivity.this, mProgressBarBlock, false);
										JSONObject errorsObj = response.optJSONObject("errors");
										if(errorsObj == null){
											//SUCCESS
											HLog.d(TAG, "Remove imagefie:"+item);
											app.removeClassPhoto(item);
											app.setClassPhotos(app.getClassPhotos());	
											switchDeleteModePopup();
											removeItemViewPagerAndBack(vPager);
										}else{
											showGeneralErrorTxt();
										}
									}
								});	
							}else if(calledFrom == ActionFrom.FavoritePhoto){
								app.showProgressBar(BrowsePhotoActivity.this, mProgressBarBlock, true);
								rp.put("_method", "PUT");
								String url = String.format("%s/%s?token=%s", "http://service.example/api/media", item.id, app.getUser_2().getUserToken());
								HLog.d(TAG, "PUT Remove image from favorite url:"+url.replaceAll("token=[^&]*", "token=***")+" params:"+rp.toString());
								app.getHttpClient().post(BrowsePhotoActivity.this, url, rp, new JsonRespHandler(){
									@Override
									public void onFail(int statusCode, String error) {
										HLog.d(TAG, "PUT Remove image fromo favorite fail, statusCode:"+statusCode+" ErrResp:"+error);
										app.showProgressBar(BrowsePhotoActivity.this, mProgressBarBlock, false);
									}
									@Override
									public void onCancel() {
										HLog.d(TAG, "PUT Remove image from favorite is cancelled!");
										app.showProgressBar(BrowsePhotoActivity.this, mProgressBarBlock, false);
									}
									@Override
									public void onSuccess(int statusCode, Header[] headers,
											JSONObject response) {
										HLog.d(TAG, "PUT Remove image from favorite Resp:"+response.toString());
										app.showProgressBar(BrowsePhotoActivity.this, mProgressBarBlock, false);
										JSONObject errorsObj = response.optJSONObject("errors");
										if(errorsObj == null){
											HLog.d(TAG, "Remove imagefie:"+item+" currItemPos:"+currItemPos);
											switchDeleteModePopup();
											removeItemViewPagerAndBack(vPager);
										}else{
											showGeneralErrorTxt();
										}
									}
								});
							}else if(calledFrom == ActionFrom.DairyTaskSols){
								try{
									ImageItem imageItem = items.get(currItemPos);
									DairyItem dairy = app.getDairyByPos(posDairies, posDairy);
									boolean result = false;
									if(!isTaskSols)
										result = dairy.deleteImage(imageItem, taskNum);
									else
										result = dairy.deleteSolImage(imageItem, taskNum);
									HLog.d(TAG,"posDairies : "+posDairies+
											" posDairy : "+posDairy+
											" taskNum : "+taskNum+
											" result : "+result+
											" dairy : "+dairy);
									if(result){
										DairyItem dItem = app.getDairyByPos(posDairies, posDairy);
										dItem.setHaveGdzTask(taskNum, true);
										if(taskNum == 1){
											// Timestamp in whole seconds: for example,
											// 1500000000123 ms becomes 1500000000.
											dItem.task1_updated_at = System.currentTimeMillis()/1000;
											dItem.task1_updated_by = app.getUser_2().name;
										}else{
											dItem.task2_updated_at = System.currentTimeMillis()/1000;
											dItem.task2_updated_by = app.getUser_2().name;
										}
										app.setDairies(app.getDairies(lastSelectedYearWeek), lastSelectedYearWeek);
										String weekJson = app.getWeekDairyJSONString();
										RequestParams rp1 = new RequestParams();
										// Parity settings, when they are present for the week, are
										// sent with defaults of 0 and "odd".
										JSONObject infJS = ClassPage.app.getNatDairiesExtData(lastSelectedYearWeek);
										if(infJS != null){
											rp1.put("parityEnabled", infJS.optInt("parityEnabled", 0));
											rp1.put("parity", infJS.optString("parity", "odd"));
										}
										rp1.put("yearweek", lastSelectedYearWeek);
										rp1.put("tasks", weekJson);
										String url = String.format("%s?token=%s", "http://service.example/api/diaries"     , app.getUser_2().getUserToken());
										HLog.d(TAG, "POST UPDATE_TASKS_URL:"+url.replaceAll("token=[^&]*", "token=***")+" params:"+rp1.toString());
										app.getHttpClient().post(BrowsePhotoActivity.this, url, rp1, new JsonRespHandler(){
											@Override
											public void onFail(int statusCode, String error) {
												app.showProgressBar(BrowsePhotoActivity.this, mProgressBarBlock, false);
												HLog.d(TAG, "UPDATE_TASKS_ FAIL:"+error);
												showGeneralErrorTxt();
												setResult(RESULT_CANCELED);
												onBackPressed();
											}
											@Override
											public void onCancel() {
												app.showProgressBar(BrowsePhotoActivity.this, mProgressBarBlock, false);
												HLog.d(TAG, "UPDATE_TASKS_ Cencelled");
												setResult(RESULT_CANCELED);
												onBackPressed();
											}
											@Override
											public void onSuccess(int statusCode, Header[] headers,
													JSONObject response) {
												app.showProgressBar(BrowsePhotoActivity.this, mProgressBarBlock, false);
												HLog.d(TAG, "UPDATE_TASKS_ Resp:"+response);												
												Intent data = new Intent();
												// The "updateImages" extra tells the caller that the
												// diary images changed.
												data.putExtra("updateImages", true);
												setResult(RESULT_OK, data);												
												switchDeleteModePopup();
												removeItemViewPagerAndBack(vPager);
											}
										});
									}
								}catch (Exception e) {
									e.printStackTrace();
									app.showMessage(BrowsePhotoActivity.this, e.getMessage());
									setResult(RESULT_CANCELED);
									onBackPressed();
								}
							}else if(calledFrom == ActionFrom.GDZ){
								app.showProgressBar(BrowsePhotoActivity.this, mProgressBarBlock, true);
								HLog.d(TAG, "DELETE GDZ MEDIA url:"+"http://service.example/api/library/media"+"/"+item.id+"&token=***");
								app.getHttpClient().delete(BrowsePhotoActivity.this, "http://service.example/api/library/media"+"/"+item.id+"?token="+app.getUser_2().getUserToken(), new JsonRespHandler(){
									@Override
									public void onFail(int statusCode, String error) {
										HLog.d(TAG, "DELETE GDZ MEDIA fail, statusCode:"+statusCode+" ErrResp:"+error);
										app.showProgressBar(BrowsePhotoActivity.this, mProgressBarBlock, false);
									}
									@Override
									public void onCancel() {
										HLog.d(TAG, "DELETE GDZ MEDIA is cancelled!");
										app.showProgressBar(BrowsePhotoActivity.this, mProgressBarBlock, false);
									}
									@Override
									public void onSuccess(int statusCode, Header[] headers,
											JSONObject response) {
										HLog.d(TAG, "DELETE GDZ MEDIA Resp:"+response.toString());
										app.showProgressBar(BrowsePhotoActivity.this, mProgressBarBlock, false);
										JSONObject errorsObj = response.optJSONObject("errors");
										if(errorsObj == null){
											HLog.d(TAG, "DELETE GDZ MEDIA:"+item+" currItemPos:"+currItemPos);
											switchDeleteModePopup();
											removeItemViewPagerAndBack(vPager);
										}else{
											showGeneralErrorTxt();
										}
									}
								});
							}
						}else{
							app.showMessage(BrowsePhotoActivity.this, getString(R.string.offline_mode));
						}
					}
				});
		// Cancel only closes the confirmation block, because switchDeleteModePopup toggles it.
		findViewById(R.id.cancelDeletingBrowsedPhoto).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				switchDeleteModePopup();
			}
		});
		// Refreshes the counters once the pager is set up. RESULT_OK is the default result; the
		// deletion paths override it later.
		refreshLikesCountUI();
		refreshFileInfo();
		setResult(RESULT_OK);
	}
	
	/**
	 * In GDZ mode the current photo is fetched again on every resume, which includes returning
	 * from the comments or profile page.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(calledFrom == ActionFrom.GDZ)
			updateCurrItemInformation();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("posDairies", posDairies);
		outState.putInt("posDairy", posDairy);
		outState.putInt("lastSelectedYearWeek", lastSelectedYearWeek);
		outState.putInt("taskNum", taskNum);
		outState.putBoolean("isTaskSols", isTaskSols);
		outState.putInt("calledFrom", calledFrom);
		// Stored one-based, matching how onCreate reads selectedImageNum.
		outState.putInt("selectedImageNum", currItemPos+1);
		outState.putString("boardContent", boardContent);
		outState.putParcelableArrayList("items", items);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Fetches one media record and merges it into the matching item through updateSelf. The match
	 * is by id because the user may have swiped on while the request ran. The file info is redrawn
	 * only if that item is still the one on screen.
	 */
	private void updateCurrItemInformation(){
		if(NetworkUtils.isNetworkAvailable(app.getApplicationContext())){
			String url = String.format(Locale.US, "%s/%s?token=%s", "http://service.example/api/media", items.get(currItemPos).id, app.getUser_2().getUserToken());
			HLog.i(TAG, "updateCurrItemInformation url:"+url.replaceAll("token=[^&]*", "token=***"));
			app.getHttpClient().get(this, url, new JsonRespHandler(){
				@Override
				public void onFail(int statusCode, String error) {
					HLog.d(TAG, "updateCurrItemInformation fail, statusCode:"+statusCode+" ErrResp:"+error);
					app.showProgressBar(BrowsePhotoActivity.this, mProgressBarBlock, false);
				}
				@Override
				public void onCancel() {
					HLog.d(TAG, "updateCurrItemInformation is cancelled!");
					app.showProgressBar(BrowsePhotoActivity.this, mProgressBarBlock, false);
				}
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					HLog.d(TAG, "updateCurrItemInformation Resp:"+response.toString());
					app.showProgressBar(BrowsePhotoActivity.this, mProgressBarBlock, false);
					JSONObject errorsObj = response.optJSONObject("errors");
					if(errorsObj == null){
						JSONObject dataJS =   response.optJSONObject("data");
						if(dataJS != null){
							ImageItem imgItem = JsonUtils.parseFileJson(dataJS);
							if(imgItem != null){
								//find such item
								int size = items.size();
								for(int i=0; i<size;i++){
									if(items.get(i).getId().equals(imgItem.getId())){
										ImageItem item = items.get(i);
										item.updateSelf(imgItem);
										items.set(i, item);
										if(i == currItemPos)
											refreshFileInfo();
										HLog.d(TAG, "updateCurrItemInformation:"+imgItem+" currItemPos:"+currItemPos+" i: "+i);
										HLog.d(TAG, "updateSelf:"+item);
										break;
									}
								}
							}
						}
					}else{
						showGeneralErrorTxt();
					}
				}
			});
		}
	}
	
	/**
	 * Loads the uploader avatar of the current item into favImageButton.
	 */
	private void updateGdzPhotoOwner(){
		app.imageLoader.displayImage(items.get(currItemPos).user_photo, favImageButton, GeneralUtils.getDefaultUserDispOpt());
	}
	
	/**
	 * Redraws the likes count for every mode. In GDZ mode it also redraws the comment count and
	 * the star colour: solid green when liked, and otherwise the green-when-pressed list used in
	 * onCreate.
	 */
	private void refreshFileInfo(){
		ImageItem item = items.get(currItemPos);
		if(calledFrom == ActionFrom.GDZ){
			if(item.isLiked){
				((TextView)favoriteImageBlock).setTextColor(getResources().getColor(R.color.green_color));
				currImgLikesCount.setTextColor(getResources().getColor(R.color.green_color));
			}else{
				currImgLikesCount.setTextColor(getResources().getColor(R.color.white));
				int colorsTxtStates[][] = {
						{android.R.attr.state_pressed}, // pressed
						{android.R.attr.state_focused}, // focused
						{} // default
				};
				int colorsTxt[] = {
						getResources().getColor(R.color.green_color),
						getResources().getColor(R.color.green_color),
						getResources().getColor(R.color.white),
				};
				ColorStateList colorStateListTxt = new ColorStateList(colorsTxtStates, colorsTxt);
				((TextView)favoriteImageBlock).setTextColor(colorStateListTxt);
			}
			commentsCountTV.setText(Integer.toString(item.numComments));
		}
		currImgLikesCount.setText(Integer.toString(item.numLikes));
		
	}
	
	/**
	 * Records the new index and refreshes the counters. The position text is refreshed only in
	 * ClassPhoto, DairyTaskSols and GDZ modes, and the first two also reset the star icon. The
	 * fromOnCreate flag is not read.
	 */
	private void pageSelected(int position, boolean fromOnCreate){
		currItemPos = position;
		HLog.d(TAG, "onPageSelected:" + position);
		refreshLikesCountUI();
		refreshFileInfo();
		if(calledFrom == ActionFrom.ClassPhoto || calledFrom == ActionFrom.DairyTaskSols){
			refreshIndexSlashCountUI();
			favImageButton.setImageResource(R.drawable.star_another);
		}else if(calledFrom == ActionFrom.GDZ)
			refreshIndexSlashCountUI();
	}
	
	/**
	 * Removes the current item and keeps the index valid. With 3 items, deleting index 2 gives 2 >
	 * 1, so the index becomes 1; deleting index 0 leaves it at 0, which then shows the old second
	 * photo. With 1 item, 0 > -1 gives -1, so the list is cleared and the activity finishes.
	 */
	private void removeItemViewPagerAndBack(ViewPager vPager){
		int deletedPos = currItemPos;
		if(currItemPos > items.size()-2)
			currItemPos -- ;
		if(currItemPos < 0){
			if(items.size() > 0)
				items.clear();
			if(calledFrom == ActionFrom.GDZ){
				Intent data = new Intent();
				data.putParcelableArrayListExtra("items", items);
				setResult(RESULT_OK, data);
			}
			finish();
		}else{
			// The pager moves to the new index before the item is removed; notifyDataSetChanged
			// then rebuilds the pages from the shortened list.
			vPager.setCurrentItem(currItemPos);						
			items.remove(deletedPos);
			// GDZ callers receive the remaining list as the "items" extra.
			if(calledFrom == ActionFrom.GDZ){
				Intent data = new Intent();
				data.putParcelableArrayListExtra("items", items);
				setResult(RESULT_OK, data);
			}
			refreshIndexSlashCountUI();
			refreshLikesCountUI();
			refreshFileInfo();
			vPager.getAdapter().notifyDataSetChanged();
			HLog.d(TAG, "deletedPos:"+deletedPos+" CurrPos:"+currItemPos);
		}
	}
	
	/**
	 * Builds one zoomable page per item straight from the items list.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		private LayoutInflater mInflater;
		
		public ImagePagerAdapter() {
			mInflater = LayoutInflater.from(BrowsePhotoActivity.this);
		}
		/**
		 * Returning POSITION_NONE makes notifyDataSetChanged drop and rebuild every page, which
		 * keeps the pages in step after an item is removed.
		 */
		@Override
		public int getItemPosition(Object object){
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
		
		/**
		 * Older overload of destroyItem that takes a plain View container; it removes the page the
		 * same way.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewGroup)container).removeView((View)object);
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			// Inflates a page and loads the full photo. Each page has its own spinner, and a
			// finished load also hides the shared overlay.
			View imageLayout = mInflater.inflate(R.layout.sliding_images_item, null, false);
			final TouchImageView fullImageView = (TouchImageView) imageLayout.findViewById(R.id.browseFullImageView);
			final View imageProgressBarBlock = imageLayout.findViewById(R.id.progress_bar_block);
			final ImageItem imgItem = items.get(position);
			HLog.d(TAG, imgItem+ " loading bigUrl:"+imgItem.photo);
			app.imageLoader.displayImage(imgItem.photo, fullImageView, options, new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					imageProgressBarBlock.setVisibility(View.VISIBLE);					
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					imageProgressBarBlock.setVisibility(View.GONE);
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					imageProgressBarBlock.setVisibility(View.GONE);
					fullImageView.setZoom(fullImageView.getCurrentZoom());
					mProgressBarBlock.setVisibility(View.GONE);
					// The bottom bar slides in after a load only in these four modes, and only
					// when every item has been uploaded.
					if((calledFrom == ActionFrom.ClassPhoto || calledFrom == ActionFrom.ChatPhoto || calledFrom == ActionFrom.DairyTaskSols || calledFrom == ActionFrom.GDZ) && !haveImagesNotUploaded){
						showBottomTransBlock();
					}
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					imageProgressBarBlock.setVisibility(View.GONE);
				}
			});
			
			// A tap toggles the action bar and the bottom bar, using the action bar's current
			// visibility as the state.
			fullImageView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(getSupportActionBar().isShowing())
						delayedHide();
					else
						delayedShow();
				}
			});
			

			
			container.addView(imageLayout);
			return imageLayout;
		}
	}
	
	/**
	 * Logs an analytics event in GDZ mode, then closes with a slide-out transition.
	 */
	@Override
	public void onBackPressed() {
		if(calledFrom == ActionFrom.GDZ){
			Amplitude.getInstance().logEvent("nazadPhotoGdz100");
		}
		super.onBackPressed();
		overridePendingTransition (R.anim.slide_in_left, R.anim.slide_out_right );
		finish();
	}
	
	/**
	 * Outside GDZ mode it adds delete and complain items, both hidden at first. Delete becomes
	 * visible for ClassPhoto when checkAccessToFlag(true) passes, for DairyTaskSols when
	 * checkAccessToFlag(false) passes, and always for FavoritePhoto. GDZ mode uses the header menu
	 * instead.
	 */
	@Override	
	public boolean onCreateOptionsMenu(Menu menu) {
		if(calledFrom != ActionFrom.GDZ){
			MenuItem itemDelete = menu.add(ViewUtils.generateViewId(), R.id.ac_delete, 200, "delete");
			itemDelete.setIcon(R.drawable.trash_icon);
			itemDelete.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			itemDelete.setVisible(false);
			
			MenuItem itemComplain = menu.add(ViewUtils.generateViewId(), R.id.ac_complain, 300, "complain");
			itemComplain.setIcon(R.drawable.ic_action_complain);
			itemComplain.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			itemComplain.setVisible(false);
			HLog.i(TAG, "calledFrom"+calledFrom+" mask:"+app.getUser_2().getAccessMask());
			if( (calledFrom == ActionFrom.ClassPhoto && app.getUser_2().checkAccessToFlag(true)) || 
					(calledFrom == ActionFrom.DairyTaskSols && app.getUser_2().checkAccessToFlag(false)) || 
					calledFrom == ActionFrom.FavoritePhoto){
				itemDelete.setVisible(true);
			}

		}
		return true;
	}
	
	/**
	 * The default label sits between the cases. Up navigation therefore also reaches the
	 * superclass handling, while delete, complain and ac_new return true directly; ac_new does
	 * nothing.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch(item.getItemId()){
			case android.R.id.home:
				onBackPressed();
				// falls through to the default handling
			default:
				HLog.d(TAG, "UnHandled menu button: id="+item.getItemId());
				result = super.onOptionsItemSelected(item);
				break;				
			case R.id.ac_delete:
				HLog.d(TAG, "Pressed delete photo icon");
				switchDeleteModePopup();
				break;
			case R.id.ac_new:
				
				break;
			case R.id.ac_complain:
				openReportDialog();
				break;
		}
		return result;
	}
	
	/**
	 * Builds a report dialog that cannot be dismissed by tapping outside. Picking a reason fills
	 * the text field. Send is enabled only while the text is not empty, and it posts media_id and
	 * message for the current item. The dialog closes only on cancel or on a successful send, so
	 * it stays open after a failure.
	 */
	private void openReportDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setCancelable(false);
		View reportLayout = LayoutInflater.from(this).inflate(R.layout.report_complain_image_dialog, null, false);
		final EditText repAreaET = (EditText) reportLayout.findViewById(R.id.reportET);
		final Button sendReportBtn = (Button) reportLayout.findViewById(R.id.sendReportBtn);
		sendReportBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GeneralUtils.hideSoftKeyboard ((TextView)d.findViewById(R.id.reportET), BrowsePhotoActivity.this);
				app.showProgressBar(BrowsePhotoActivity.this, mProgressBarBlock, true);
				RequestParams rp = new RequestParams();
				rp.put("media_id", items.get(currItemPos).getId());
				rp.put("message", repAreaET.getText().toString());
				String url = String.format("%s/complain?token=%s", "http://service.example/api/library", app.getUser_2().getUserToken());
				HLog.d(TAG, "SEND REPORT MEDIA url:"+url.replaceAll("token=[^&]*", "token=***")+" params:"+rp);
				app.getHttpClient().post(BrowsePhotoActivity.this, url, rp, new JsonRespHandler(){
					@Override
					public void onFail(int statusCode, String error) {
						HLog.d(TAG, "SEND REPORT MEDIA fail, statusCode:"+statusCode+" ErrResp:"+error);
						app.showProgressBar(BrowsePhotoActivity.this, mProgressBarBlock, false);
						showGeneralErrorTxt();
					}
					@Override
					public void onCancel() {
						HLog.d(TAG, "SEND REPORT MEDIA is cancelled!");
						app.showProgressBar(BrowsePhotoActivity.this, mProgressBarBlock, false);
					}
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						HLog.d(TAG, "SEND REPORT MEDIA Resp:"+response.toString());
						app.showProgressBar(BrowsePhotoActivity.this, mProgressBarBlock, false);
						JSONObject errorsObj = response.optJSONObject("errors");
						if(errorsObj == null){							
							app.showMessage(BrowsePhotoActivity.this, getString(R.string.send_complain_succ));
							d.dismiss();							
						}else{
							showGeneralErrorTxt();
						}
					}
				});
			}
		});
		reportLayout.findViewById(R.id.cancelReportBtn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				GeneralUtils.hideSoftKeyboard ((TextView)d.findViewById(R.id.reportET), BrowsePhotoActivity.this);
				d.dismiss();
			}
		});
		RadioGroup rg  = (RadioGroup) reportLayout.findViewById(R.id.complainVariantsRG);
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch(checkedId){
				case R.id.complVarRB1:
					repAreaET.setText(R.string.compl_variant1);
					break;
				case R.id.complVarRB2:
					repAreaET.setText(R.string.compl_variant2);
					break;
				case R.id.complVarRB3:
					repAreaET.setText(R.string.compl_variant3);
					break;
				case R.id.complVarRB4:
					repAreaET.setText(R.string.compl_variant4);
					break;
				case R.id.complVarRB5:
					repAreaET.setText(R.string.compl_variant5);
					break;
				}
				// The preset text already enables Send through the watcher; these calls make sure
				// of it.
				sendReportBtn.setEnabled(true);
				sendReportBtn.setClickable(true);
			}
		});
		b.setView(reportLayout );
		d = b.create();
		
		d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		d.show();
		
		// Send starts disabled because the field is empty when the dialog opens.
		sendReportBtn.setEnabled(false);
		
		repAreaET.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				if(s.length() > 0)
				{
					sendReportBtn.setEnabled(true);
					sendReportBtn.setClickable(true);
				}else{
					sendReportBtn.setEnabled(false);
					sendReportBtn.setClickable(false);
				}
			}
		});
		GeneralUtils.showSoftKeyboard(this);			
	}
	
	
	/**
	 * Shows the first error list in an errors object, joined by commas. JSONArray.join quotes
	 * string values, so ["too big"] becomes "too big" with the quotes included. A JSONException
	 * falls back to a fixed message.
	 */
	private void showError(JSONObject errorsObj){
		try {
			String err = errorsObj.optJSONArray(errorsObj.names().optString(0)).join(",");
			HLog.d(TAG, "Error:"+err);
			app.showMessage(this, err);
		} catch (JSONException e) {
			e.printStackTrace();
			app.showMessage(this, "Error on uploading photo");
		}
	}
	
	/**
	 * The isShown check stops the slide-in from replaying when the bar is already visible.
	 */
	public void showBottomTransBlock(){
		if(!bottomTransparentBar.isShown()){
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.abc_slide_in_bottom);
			bottomTransparentBar.startAnimation(anim);
			bottomTransparentBar.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Writes the one-based position and the count, so currItemPos 2 with 5 items shows "3/5".
	 * Modes that are not listed leave the text unchanged. GDZ mode also reloads the uploader
	 * avatar.
	 */
	private void refreshIndexSlashCountUI(){
		HLog.i(TAG, "refreshIndexSlashCountUI : "+(currItemPos+1) + "/" + items.size());
		if(calledFrom == ActionFrom.ClassPhoto || 
				calledFrom == ActionFrom.DairyTaskSols || 
				calledFrom == ActionFrom.ChatPhoto || 
				calledFrom == ActionFrom.FavoritePhoto || 
				calledFrom == ActionFrom.GDZ || 
				calledFrom == ActionFrom.ProfileView || 
				calledFrom == ActionFrom.GDZ_BOOK_IMAGE)
			currImgPosAndImagesCount.setText((currItemPos+1) + "/" + items.size());
		if(calledFrom == ActionFrom.GDZ)
			updateGdzPhotoOwner();
	}
	
	/**
	 * Only outside GDZ mode. The bounds check guards against an index that is past the end after
	 * the list is replaced. A count of zero hides the label rather than showing "0".
	 */
	private void refreshLikesCountUI(){
		HLog.d(TAG, "currPos:"+currItemPos);
		if(calledFrom != ActionFrom.GDZ && currItemPos < items.size()){
			int numLikes = items.get(currItemPos).numLikes;
			if(numLikes > 0){
				currImgLikesCount.setVisibility(View.VISIBLE);
				currImgLikesCount.setText(Integer.toString(numLikes));
			}else{
				currImgLikesCount.setText("0");
				currImgLikesCount.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Toggles the delete confirmation block with a slide animation and uses isShown as its state.
	 * isShown is also false when a parent view is hidden.
	 */
	private void switchDeleteModePopup(){
		View block = findViewById(R.id.deleteBrowsedPhotoBlock);
		HLog.d(TAG, "block is Shown : "+block.isShown());
		if(!block.isShown()){
			Animation bottomUp = AnimationUtils.loadAnimation(this, R.anim.bottom_up);
			block.startAnimation(bottomUp);
			block.setVisibility(View.VISIBLE);
		}else{
			Animation bottomDown = AnimationUtils.loadAnimation(this, R.anim.bottom_down);
			block.startAnimation(bottomDown);
			block.setVisibility(View.GONE);
		}
		HLog.d(TAG, "block2 is Shown : "+block.isShown());
	}

	/**
	 * Handles the GDZ popup menu. Unknown ids return false so that the event is not consumed.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.save_to_gallery_photo_gdz:
			Amplitude.getInstance().logEvent("clickSavePhotoGdz106");
			ImageItem imgItem = items.get(currItemPos);
			GeneralUtils.galleryAddPic(imgItem, app, BrowsePhotoActivity.this);
			break;
		case R.id.complain_to_photo_gdz:
			Amplitude.getInstance().logEvent("clickAbusePhotoGdz107");
			openReportDialog();
			break;
		case R.id.delete_photo_gdz:
			HLog.d(TAG, "Pressed delete photo icon");
			switchDeleteModePopup();
			break;
		case R.id.information_photo_gdz:
			Amplitude.getInstance().logEvent("clickInfoPhotoGdz108");
			HLog.d(TAG, "Pressed Inf photo icon");
			showAboutInfGdzPopup();
			break;
		default:
			result = false;
			break;
		}
		return result;
	}
	
	/**
	 * Asks the server to toggle the like for the given media id. The item is found again by id
	 * because the page may have changed. For example, {"liked":true,"numLikes":4} marks it liked
	 * and sets the count to 4. A missing numLikes keeps the old count. The UI is redrawn only if
	 * the item is still on screen.
	 */
	private void likeUnlikeMedia(final String mediaId){		
		String url = String.format(Locale.US, "%s/%s/likeUnlike?token=%s", "http://service.example/api/media", mediaId, app.getUser_2().getUserToken());
		HLog.i(TAG, "updateCurrItemInformation url:"+url.replaceAll("token=[^&]*", "token=***"));
		app.getHttpClient().get(this, url, new JsonRespHandler(){
			@Override
			public void onFail(int statusCode, String error) {
				HLog.d(TAG, "updateCurrItemInformation fail, statusCode:"+statusCode+" ErrResp:"+error);
				app.showProgressBar(BrowsePhotoActivity.this, mProgressBarBlock, false);
			}
			@Override
			public void onCancel() {
				HLog.d(TAG, "updateCurrItemInformation is cancelled!");
				app.showProgressBar(BrowsePhotoActivity.this, mProgressBarBlock, false);
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				HLog.d(TAG, "updateCurrItemInformation Resp:"+response.toString());
				app.showProgressBar(BrowsePhotoActivity.this, mProgressBarBlock, false);
				JSONObject errorsObj = response.optJSONObject("errors");
				if(errorsObj == null){
					int itemPos = -1;
					ImageItem item = null;
					//find such item
					int size = items.size();
					for(int i=0; i<size;i++){
						if(items.get(i).getId().equals(mediaId)){
							item = items.get(i);
							itemPos = i; 
							break;
						}
					}
					// Nothing is updated if the item was removed while the request ran.
					if(item == null)
						return;
					if(!response.isNull("liked")){
						boolean liked = response.optBoolean("liked", false);
						if(liked){
							item.isLiked = true;
						}
					}else if(!response.isNull("unliked")){
						boolean unliked = response.optBoolean("unliked", false);
						if(unliked){
							item.isLiked = false;
						}
					}
					
					item.numLikes = response.optInt("numLikes", item.numLikes);
					items.set(itemPos, item);
					if(itemPos == currItemPos)
						refreshFileInfo();
				}else{
					showGeneralErrorTxt();
				}
			}				
		});
	}
	
	/**
	 * Shows who uploaded the current photo. When isPersonal is 0, the author and source rows are
	 * shown, with a "no information" text when a field is null or empty; any other value shows
	 * only the self-uploaded text.
	 */
	private void showAboutInfGdzPopup(){
		final View contentView = LayoutInflater.from(this).inflate(R.layout.information_gdz_ui, null, false);
		((FontableTextView)contentView.findViewById(R.id.gdzInfTitleTV)).setLatoBold();
		((FontableTextView)contentView.findViewById(R.id.gdzInfAboutTitleTV)).setLatoRegular();
		final FontableTextView onUploadInfUserTV = (FontableTextView) contentView.findViewById(R.id.onUploadInfUserTV);
		onUploadInfUserTV.setLatoBold();
		final FontableTextView onUploadInfUserValTV = (FontableTextView) contentView.findViewById(R.id.onUploadInfUserValTV);
		onUploadInfUserValTV.setLatoRegular();
		final ImageItem mItem = items.get(currItemPos);
		if(mItem.isPersonal == 0){
			onUploadInfUserValTV.setText(R.string.author_another);
			FontableTextView gdzAuthorInfTV = (FontableTextView) contentView.findViewById(R.id.gdzAuthorInfTV);
			gdzAuthorInfTV.setLatoBold();
			gdzAuthorInfTV.setVisibility(View.VISIBLE);
			FontableTextView gdzAuthorInfValTV = (FontableTextView) contentView.findViewById(R.id.gdzAuthorInfValTV);
			gdzAuthorInfValTV.setLatoRegular();
			gdzAuthorInfValTV.setVisibility(View.VISIBLE);
				if(mItem.author == null || mItem.author.isEmpty())
					gdzAuthorInfValTV.setText(R.string.no_inf_gdz);
				else
					gdzAuthorInfValTV.setText(mItem.author);
				FontableTextView gdzDataSourceInfTV = (FontableTextView) contentView.findViewById(R.id.gdzDataSourceInfTV);
				gdzDataSourceInfTV.setLatoBold();
				gdzDataSourceInfTV.setVisibility(View.VISIBLE);
				FontableTextView gdzDataSourceInfValTV = (FontableTextView) contentView.findViewById(R.id.gdzDataSourceInfValTV);
				gdzDataSourceInfValTV.setLatoRegular();
				gdzDataSourceInfValTV.setVisibility(View.VISIBLE);
				if(mItem.source == null || mItem.source.isEmpty())
					gdzDataSourceInfValTV.setText(R.string.no_inf_gdz);
				else
					gdzDataSourceInfValTV.setText(mItem.source);
		}else
			onUploadInfUserValTV.setText(R.string.author_iam);		
		
		final FontableTextView okBonusDialogBtn = (FontableTextView) contentView.findViewById(R.id.okBonusDialogBtn);
		okBonusDialogBtn.setLatoMedium();
		okBonusDialogBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the dialog through the field assigned below before the dialog is shown.
				ad.dismiss();
			}
		});		


		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(contentView);
		builder.setCancelable(true);
		ad = builder.create();
		ad.show();
	}
}
