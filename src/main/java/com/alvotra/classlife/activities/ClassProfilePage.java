/*
 * Android activity that shows one class's profile and refreshes it from the server. The class, the
 * entry point and the class chat come from the launching intent, or from saved state after
 * recreation. The saved state wins over the intent. onCreate binds the views and click handlers,
 * then calls synchClassProfile. That method fetches the class by id. On success it replaces klass,
 * returns it through setResult, and calls updateProfile to fill the views. The
 * enteringToBackground flag, set in onPause and cleared in onResume, stops a late response from
 * touching the views or the result while the activity is paused. Taps on the blocks open related
 * screens: the photo browser, the class chat, member lists filtered by access mask, the master's
 * profile and the school.
 */
package com.alvotra.classlife.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.amplitude.api.Amplitude;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.customviews.FontableTextView;
import com.alvotra.classlife.entities.Chat;
import com.alvotra.classlife.entities.ClassEntity;
import com.alvotra.classlife.entities.ComingFrom;
import com.alvotra.classlife.entities.ImageItem;
import com.alvotra.classlife.entities.Master;
import com.alvotra.classlife.fragments.ChatsFragment;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.Constants;
import com.alvotra.classlife.utils.JsonUtils;
import com.alvotra.classlife.utils.NetworkUtils;
import com.alvotra.classlife.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONObject;

public class ClassProfilePage extends BaseActivity implements View.OnClickListener {

	private static final String TAG = ClassProfilePage.class.getName();
	public static final int CLASS_PROF_CHANGED_REQ_CODE = 800;
	/**
	 * Holds the class being shown. A successful fetch replaces it, and onSaveInstanceState writes
	 * it out so it survives recreation.
	 */
	private ClassEntity klass;
	
	private ClassmateApplication app;
	/**
	 * Stored as an enum ordinal in both the intent and the saved Bundle; here it is only restored
	 * and saved again.
	 */
	private ComingFrom comingFrom;
	/**
	 * May be null on arrival; the chat button click resolves it lazily and keeps the result for
	 * later taps.
	 */
	private Chat classChat;
	/**
	 * Block shown while the fetch is running and hidden in every response callback.
	 */
	private View mProgressBarBlock;

	
	// OUT Views
	private FontableTextView classNameTV, classIdTV, countryNameTV, elderClassNameTV, classSchoolNameTV, weDoTogetherTV, 
							byDeskHelpersValTV, byDiaryHelpersValTV, allMatesCountTV, allMatesTitleTV, helpersTitleTV, 
							byDeskTitleTV, byDiaryTitleTV;
	private EditText ideaToClassET;	
	private Button chatOfClassBtn, sendIdeaBtn;
	/**
	 * The image views are reached through weak references, so each use calls get() on the
	 * reference.
	 */
	private WeakReference<ImageView> imageViewRef, imageViewElderRef;
	
	/**
	 * True between onPause and onResume; the success callback checks it before applying a
	 * response.
	 */
	private boolean enteringToBackground = false; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_class_profile);
		
		registerBaseActivityReceiver();
		
		// The extra is an index into ComingFrom.values(); a missing extra gives index 0, the first
		// constant, and an index past the end throws ArrayIndexOutOfBoundsException.
		comingFrom = ComingFrom.values()[ getIntent().getIntExtra("comingFrom", 0) ];
		klass = (ClassEntity) getIntent().getParcelableExtra("klass");
		classChat = (Chat) getIntent().getParcelableExtra("classChat");
		
		// After recreation the saved values replace the ones just read from the intent, so edits
		// made by a fetch (the updated klass) are kept.
		if(savedInstanceState != null) {
			comingFrom = ComingFrom.values()[ savedInstanceState.getInt("comingFrom", 0) ];
			klass = savedInstanceState.getParcelable("klass");
			classChat = savedInstanceState.getParcelable("classChat");	
		}
		app = (ClassmateApplication) getApplication();
		app.buildActionBar(this, true, false);

		mProgressBarBlock = (View) findViewById(R.id.progress_bar_block);
			
		imageViewRef = new WeakReference<ImageView>( (ImageView)findViewById(R.id.classImgIV) );
		// Only the class photo is clickable; the elder image gets no listener.
		imageViewRef.get().setOnClickListener(this);
		imageViewElderRef = new WeakReference<ImageView>( (ImageView)findViewById(R.id.elderClassImgView) );
		
		classNameTV = (FontableTextView)findViewById(R.id.classNameTV);
		classIdTV = (FontableTextView)findViewById(R.id.classIdTV);
		countryNameTV = (FontableTextView)findViewById(R.id.countryNameTV);
		allMatesCountTV = (FontableTextView)findViewById(R.id.allMatesCountTV);
		allMatesTitleTV = (FontableTextView)findViewById(R.id.allMatesTitleTV);
		elderClassNameTV = (FontableTextView)findViewById(R.id.elderClassNameTV);
		helpersTitleTV = (FontableTextView)findViewById(R.id.helpersTitleTV);		
		byDeskHelpersValTV = (FontableTextView)findViewById(R.id.byDeskHelpersValTV);
		byDeskTitleTV = (FontableTextView)findViewById(R.id.byDeskTitleTV);	
		byDiaryHelpersValTV = (FontableTextView)findViewById(R.id.byDiaryHelpersValTV);
		byDiaryTitleTV = (FontableTextView)findViewById(R.id.byDiaryTitleTV);
		classSchoolNameTV = (FontableTextView)findViewById(R.id.classSchoolNameTV);
		classSchoolNameTV = (FontableTextView)findViewById(R.id.classSchoolNameTV);
		weDoTogetherTV = (FontableTextView)findViewById(R.id.weDoTogetherTV);
		ideaToClassET = (EditText)findViewById(R.id.ideaToClassET);	
		chatOfClassBtn = (Button) findViewById(R.id.chatOfClassBtn);
	
		ClassEntity ce = app.getCurrClass();
		// The chat button stays in its layout default state unless the app's current class has the
		// same id as the shown class. This line also requires klass to be non-null, since getId()
		// is called on it.
		if(ce!=null && ce.getId()!=null && ce.getId().equals(klass.getId())) {
			chatOfClassBtn.setOnClickListener(this);
			chatOfClassBtn.setVisibility(View.VISIBLE);
		}
		sendIdeaBtn = (Button) findViewById(R.id.sendIdeaBtn);
		sendIdeaBtn.setOnClickListener(this);
		
		findViewById(R.id.elderOfClassBlock).setOnClickListener(this);
		findViewById(R.id.classSchoolBlock).setOnClickListener(this);
		findViewById(R.id.classmatesOfClassBlock).setOnClickListener(this);	
		findViewById(R.id.deskHelpersBlock).setOnClickListener(this);
		findViewById(R.id.diaryHelpersBlock).setOnClickListener(this);		
		
		// The default result is cancelled; it changes only after a successful fetch or a
		// successful edit.
		setResult(RESULT_CANCELED);
		
		// The profile is filled only by the fetch, so offline the views keep their layout contents
		// and an offline message is shown.
		synchClassProfile();
	}
	
	/**
	 * Requests the class from the server when the network is available. The token comes from the
	 * current user, so a class with id 42 yields ".../api/klass/42?token=" followed by that token.
	 */
	void synchClassProfile() {
		if(NetworkUtils.isNetworkAvailable(this)) {
			try {
				// do a network refresh
				final String url = String.format( "%s%s?token=%s", "https://server.example/api/klass/",
						klass.getId(), app.getUser_2().getUserToken()  );
				HLog.d(TAG, "Update Class id:" + klass.getId());
				
				// Every callback below hides the progress block again, whatever the outcome.
				app.showProgressBar(this, mProgressBarBlock, true);		
				
				app.getHttpClient().get(ClassProfilePage.this, url, new JsonRespHandler(){

					@Override
					public void onFail(int statusCode, String errorResp) {
						app.showProgressBar(ClassProfilePage.this, mProgressBarBlock, false);
						
						showGeneralErrorTxt();
						HLog.d(TAG, "Update Class fail, statusCode:" + statusCode + " ErrResp:" + errorResp);
					}

					@Override
					public void onCancel() {
						app.showProgressBar(ClassProfilePage.this, mProgressBarBlock, false);
						HLog.d(TAG, "Update Class is cancelled!");
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						
						app.showProgressBar(ClassProfilePage.this, mProgressBarBlock, false);			
						
						HLog.d(TAG, "Update Class:" + response.toString());
						
						final JSONObject errorsObj = response.optJSONObject("errors");
						boolean result = response.optBoolean("result", false);
						HLog.d(TAG, "Update Class result:" + result);
						
						// The progress block is hidden first, so a response that arrives while
						// paused still clears the spinner but is otherwise dropped.
						if(enteringToBackground) return;
						
						// Only the case with no errors object and a true result is applied. An
						// errors object shows the general error text. A response with no errors
						// and a false or missing result does nothing visible.
						if (errorsObj==null && result) {
							klass = JsonUtils.parseClassEntity(response.optJSONObject("data"));
							HLog.i(TAG, "UPDTED_KLASS:" + klass);
							
							// The caller receives the freshly parsed class under "updatedClass";
							// this replaces any result set earlier, including the one from
							// onActivityResult.
							final Intent data = new Intent();
							data.putExtra( "updatedClass", klass );
							setResult(RESULT_OK, data);
				
							// display class profile
							updateProfile();
						}
						else if(errorsObj!=null){
							showGeneralErrorTxt();
						}	
					}		
				});
			} catch (Exception e) {
				// An exception thrown while building or sending the request, such as from a
				// missing user, is printed and the method returns without a message.
				e.printStackTrace();
			}
		} 
		else
			app.showMessage(this, getString(R.string.offline_mode));
	}
	
	/**
	 * Copies fields of klass into the views. A NullPointerException anywhere stops the remaining
	 * fields from being set and is only printed.
	 */
	private void updateProfile() {
		try {
			
			// Both images load only when the class has a photo, including the master's image. A
			// null master skips the master's image here and the master's name in the text fields.
			if (klass.photo!=null){
				
				// class photo
				DisplayImageOptions dispOptions = new DisplayImageOptions.Builder()
														.showImageForEmptyUri(R.drawable.class_default_icon)
														.cacheInMemory(true)
														.cacheOnDisk(true)
														.considerExifParams(true)
														.build();
				
					// master/elder image
				DisplayImageOptions dispOptions2 = new DisplayImageOptions.Builder()
																	.showImageForEmptyUri(R.drawable.ava_square)
																	.cacheInMemory(true)
																	.cacheOnDisk(true)
																	.considerExifParams(true)
																	.build();
				
				// The image key is the photo value with "~small" appended, and the same suffix is
				// used for the master's photo.
				app.imageLoader.displayImage(klass.photo+"~small",
		                imageViewRef.get(), dispOptions);
				
				if (klass.master!=null)
					app.imageLoader.displayImage(klass.master.photo+"~small",
		                imageViewElderRef.get(), dispOptions2);
				
			}
			
			classNameTV.setText(klass.getName());
			// The id is inserted into the userid_format string resource.
			classIdTV.setText( String.format(getString(R.string.userid_format), klass.getId()) );
			
			// Counts are plain ints shown as decimal text, so a count of 0 appears as "0".
			byDeskHelpersValTV.setText(Integer.toString(klass.helpersBoardCount));
			byDiaryHelpersValTV.setText(Integer.toString(klass.helpersDiaryCount));
			allMatesCountTV.setText(Integer.toString(klass.getStudentsCount()));
			if (klass.master!=null)
				elderClassNameTV.setText(klass.master.getDisplayName());
			
			if(klass.school!=null) {
				classSchoolNameTV.setText(klass.school.title);
		
					// The country line is written only when the region has at least one parent;
					// for region "A" with first parent "B" it reads "A, B". The school title is
					// set even when no region is present.
					if(klass.school.region!=null && klass.school.region.parents!=null && klass.school.region.parents.size()>0)
						countryNameTV.setText( String.format( "%s, %s", klass.school.region.name, klass.school.region.parents.get(0).name) );
			}
			
		} catch (NullPointerException ne) {
			ne.printStackTrace();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saved as the ordinal so onCreate can index ComingFrom.values() with it.
		outState.putInt("comingFrom", comingFrom.ordinal());
		outState.putParcelable("klass", klass);
		outState.putParcelable("classChat", classChat);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops a pending load into the class photo view after the activity is torn down.
		app.imageLoader.cancelDisplayTask(imageViewRef.get());
		unRegisterBaseActivityReceiver();
	}
	
	@Override
	protected void onResume() {
		app.buildActionBar(this, true, false);
		super.onResume();
		
		// Cleared after super.onResume so responses arriving from now on are applied again.
		enteringToBackground = false;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();	
		
		// Set after super.onPause; from here until onResume the success callback returns early.
		enteringToBackground = true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The back animation slides in from the left, the reverse of the forward transitions used
		// when opening screens from here.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean res = super.onCreateOptionsMenu(menu);
		
		// The edit item is added only when the user is the owner or the master of the app's
		// current class, and the shown class id matches the user's classId ignoring case.
		if((app.getUser_2().isOwner() ||  app.getCurrClass().getMasterId().equals(app.getUser_2().getId())) 
				&& klass.getId().equalsIgnoreCase(app.getUser_2().classId)){
			// The group id is generated, the item id R.id.ac_pen is what onOptionsItemSelected
			// matches, and 100 sets its order in the menu.
			final MenuItem item = menu.add( ViewUtils.generateViewId(), R.id.ac_pen, 100, R.string.action_edit);
			item.setIcon(R.drawable.pen);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}	
		return res;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		switch (item.getItemId()) {
			
			case R.id.ac_pen: {
				Amplitude.getInstance().logEvent("redClass36");
				final Intent i = new Intent(ClassProfilePage.this, EditClassProfilePage.class);
				// onActivityResult matches this request code to trigger a refresh.
				startActivityForResult( i, EditClassProfilePage.EDIT_CLASS_PROF_REQ_CODE);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
			break;
			
			case android.R.id.home: {
				onBackPressed();
			}
			break;
			
			default: {
				res = super.onOptionsItemSelected(item);
			}
			break;
		}
		
		return res;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode== RESULT_OK){
			switch(requestCode){
				// A successful edit first sets RESULT_OK with "needReq" true, then refetches. If
				// that fetch succeeds, its setResult replaces this intent with one carrying
				// "updatedClass" and no "needReq".
				case EditClassProfilePage.EDIT_CLASS_PROF_REQ_CODE:{
					final Intent newData = new Intent();
					newData.putExtra("needReq", true);
					setResult(RESULT_OK, newData);
					synchClassProfile();
				}
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			
			case R.id.classImgIV: {
				HLog.i(TAG, "classImgIV photo:" + klass.photo);		
				
				// Wraps the class photo in a one-item ImageItem list stamped with the current date
				// in the app date format, with a null first argument, the class id, 0 and an empty
				// string, and opens the photo browser with calledFrom 10.
				ImageItem imgItem = new ImageItem(null, klass.photo, klass.getId(), 0, 
														Constants.APP_DATE_FORMAT.format(new Date()), "" ); 
				Intent i = new Intent(ClassProfilePage.this, BrowsePhotoActivity.class);
				i.putExtra("calledFrom", 10);
				ArrayList<ImageItem> items = new ArrayList<ImageItem>();
				items.add(imgItem);
				i.putParcelableArrayListExtra("items", items);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		
			}
			break;
		
			case R.id.chatOfClassBtn: {
				Amplitude.getInstance().logEvent("chatClass51");
				// The chat is taken in this order: the one passed in the intent, then the one
				// found by ChatsFragment.getChat, then a new class chat given the class photo.
				if(classChat==null) {
					
					// search chat
					classChat = ChatsFragment.getChat("class", app);
					if(classChat==null) {
						// build chat from scratch
						classChat = Chat.ClassChat(getApplicationContext());
						classChat.photo = klass.photo;		
					}
				}
				
				// When the chat has no last message, one is read from the local database by chat
				// id and the user id parsed as a long.
				if (classChat.lastMsg == null)
					classChat.lastMsg = app.dbProvider.getLastMessage(classChat.id, Long.parseLong(app.getUser_2().getId()));
					
				HLog.i(TAG, "Clicked chat:"+classChat);
				
				Intent i = new Intent(ClassProfilePage.this, ClassChatActivity.class);
				i.putExtra("chat", classChat);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
			break;
		
			case R.id.classmatesOfClassBlock: {
				
				Amplitude.getInstance().logEvent("spisokClassa52");				
				HLog.i(TAG, "Pressed classmatesOfClassBlock :" + klass);
				
				// The class members list gets a Master that carries only the class id, so the
				// class is passed to BookmarkPage in the user slot.
				if(klass!=null && klass.getId()!=null) {
					Intent i = new Intent(ClassProfilePage.this, BookmarkPage.class);
					Master user = new Master();
					user.id = klass.getId();
					i.putExtra("user", user); 
					i.putExtra("title", getString(R.string.classmates_list_text));
					i.putExtra("accessMask", -1);	// all Users
					i.putExtra("comingFrom", ComingFrom.CLASS_PROF_VIEW.ordinal());
					startActivity(i);
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			}
			break;
		
			case R.id.elderOfClassBlock: {
				Amplitude.getInstance().logEvent("starostaClassa53");
				// Opens the master's profile only when the class has a master; otherwise the tap
				// does nothing.
				if (klass.master!=null) {
					Intent i = new Intent(ClassProfilePage.this, ProfileViewPage.class);
					i.putExtra("master", klass.master);
					i.putExtra("comingFrom", ComingFrom.BOOKMARKS_FRAG.ordinal());
					startActivity(i);
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			}
			break;
		
			case R.id.deskHelpersBlock: {
				
				Amplitude.getInstance().logEvent("clickPomoshnikiDoska54");				
				HLog.i(TAG, "Pressed deskHelpersBlock :" + klass);			
				// The list opens only when the board helper count is above zero and uses access
				// mask 4 to pick those helpers.
				if(klass!=null && klass.getId()!=null && klass.helpersBoardCount>0) {
					
					Intent i = new Intent(ClassProfilePage.this, BookmarkPage.class);
					Master user = new Master();
					user.id = klass.getId();
					i.putExtra("user", user); 
					i.putExtra("accessMask", 4);
					i.putExtra("comingFrom",  ComingFrom.CLASS_PROF_VIEW.ordinal());
					i.putExtra("title", getString(R.string.hlp_for_board));
					startActivity(i);
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			}
			break;
		
			case R.id.diaryHelpersBlock: {
				Amplitude.getInstance().logEvent("clickPomoshDnevnik55");				
				HLog.i(TAG, "Pressed diaryHelpersBlock :" + klass);			
				// Same as the board helpers block, but with the diary helper count and access mask
				// 2.
				if(klass!=null && klass.getId()!=null && klass.helpersDiaryCount>0) {
					
					Intent i = new Intent(ClassProfilePage.this, BookmarkPage.class);
					Master user = new Master();
					user.id = klass.getId();
					i.putExtra("user", user); 
					i.putExtra("accessMask", 2);
					i.putExtra("comingFrom",  ComingFrom.CLASS_PROF_VIEW.ordinal());
					i.putExtra("title", getString(R.string.hlp_for_diary));
					startActivity(i);
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			}
			break;
		
			case R.id.classSchoolBlock: {
				Amplitude.getInstance().logEvent("clickShkolaizClassa56");				
				HLog.i(TAG, "Pressed classSchoolBlock :" + klass.school);					
				// A class without a school ignores the tap after logging it.
				if(klass.school != null) {
					Intent i = new Intent(ClassProfilePage.this, SchoolProfilePage.class);
					i.putExtra("school", klass.school);
					i.putExtra("comingFrom", ComingFrom.PROF_VIEW.ordinal());
					startActivity(i);
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			}
			break;
			
			case R.id.sendIdeaBtn: {
				HLog.i(TAG, "sendIdeaBtn IDEA:" + ideaToClassET.getText().toString());
			}
			break;
		}
	}
}
