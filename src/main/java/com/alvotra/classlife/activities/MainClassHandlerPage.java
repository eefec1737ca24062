/*
 * Runs the class-selection flow for a signed-in user who has no class yet. It builds its layout in
 * code and sends the user on to ClassPage if they already have a class (unless opened from class
 * settings), or to MainActivity if there is no user. Otherwise it shows a city, school or
 * class-creation fragment in one container. openPage swaps those fragments, and back navigation
 * pops them until the back stack is empty. The join-by-id dialog first looks up the class by id,
 * then posts the password to a join endpoint; on success it stores the class on the application
 * object and moves to ClassPage.
 */
package com.alvotra.classlife.activities;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.amplitude.api.Amplitude;
import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.appwidget.WidgetUpdateService;
import com.alvotra.classlife.customviews.FieldsEmptyWatcher;
import com.alvotra.classlife.entities.ClassEntity;
import com.alvotra.classlife.entities.ComingFrom;
import com.alvotra.classlife.entities.Master;
import com.alvotra.classlife.entities.Region;
import com.alvotra.classlife.entities.School;
import com.alvotra.classlife.fragments.BaseFragment;
import com.alvotra.classlife.fragments.ChatsFragment;
import com.alvotra.classlife.fragments.registering.CreateClassPage;
import com.alvotra.classlife.fragments.registering.SelectCityPage;
import com.alvotra.classlife.fragments.registering.SelectSchoolPage;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.services.SocketManager;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.GeneralUtils;
import com.alvotra.classlife.utils.NetworkUtils;
import com.alvotra.classlife.utils.ViewUtils;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MainClassHandlerPage extends BaseActivity {
	private static final String TAG = MainClassHandlerPage.class.getSimpleName();
	/**
	 * Holds whichever lookup or join request is in flight, so that the dialog's close button can
	 * cancel it and the request timer can watch it.
	 */
	private RequestHandle currReqHandler;
	/**
	 * Created in showIKnowMyClassIdPopup and dismissed by the close button or by a successful
	 * join.
	 */
	AlertDialog jointToClassAd;
	private RelativeLayout mainConLay;
	/**
	 * Read from the intent on first creation and carried across recreation through the saved
	 * state.
	 */
	public Region mRegion = null;
	/**
	 * Starts as an empty School; after recreation it is whatever onRestoreInstanceState read back.
	 */
	public School mSchool = new School();
	/**
	 * Decoded from an ordinal stored in the intent or the saved state, and defaults to
	 * REG_USER_EMAIl when the key is absent.
	 */
	public ComingFrom comingFrom;
	/**
	 * Once hardBackPressed sets this, back finishes the activity even with fragments stacked; no
	 * shown code clears it.
	 */
	private boolean hardBack = false;
	private boolean showKickedAlert = false;
	public static final int SELECT_SCHOOL_REQ_CODE = 767;
	/**
	 * True only for SETTING_CLASS and REG_USER_EMAIl; when false, the home button does nothing on
	 * the city page.
	 */
	public boolean needBackIcon = false;
	
	/**
	 * The fragment last shown by openPage, or found in the container after recreation; analytics
	 * and the home button check its type.
	 */
	private BaseFragment mCurrFrag;
	
	public View mProgressView;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		closeAllActivities();
		// Both children share match-parent params. The progress overlay is added after the
		// fragment container so that it draws on top of it.
		mainConLay = new RelativeLayout(this);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		mainConLay.setLayoutParams(lp);
		mainConLay.setId(R.id.main_class_handler_con);
		FrameLayout fragContents = new FrameLayout(this);
		fragContents.setId(R.id.main_class_handler_fragments);
		fragContents.setLayoutParams(lp);
		mainConLay.addView(fragContents);
		View overlayBlock = LayoutInflater.from(this).inflate(R.layout.transparent_progress_bar, null, false);
		overlayBlock.setLayoutParams(lp);
		mainConLay.addView(overlayBlock);
		setContentView(mainConLay);
		// Registered before the early redirects; the finish() calls there still reach onDestroy,
		// which unregisters it.
		registerBaseActivityReceiver();
		
		// if the user already has a class move to the class page
		if (appClassLife.getUser_2() != null && appClassLife.getUser_2().haveAClass()
				&& getIntent().getIntExtra("comingFrom", -1) != ComingFrom.SETTING_CLASS.ordinal()){
			// Users who have a class skip this page. When the comingFrom extra is missing, its
			// default of -1 never equals SETTING_CLASS, so the redirect still happens.
			Intent i = new Intent(MainClassHandlerPage.this, ClassPage.class);
			startActivity(i);
			finish();
			return;
		} else if (appClassLife.getUser_2() == null){
			// Without a user, class selection cannot proceed, so control returns to MainActivity.
			Intent i = new Intent(this, MainActivity.class);
			startActivity(i);
			finish();
			return;
		}
		
		// Only the first creation reads the intent. On recreation, showKickedAlert stays false, so
		// the kicked alert is not shown again, and the remaining fields come back in
		// onRestoreInstanceState.
		if (savedInstanceState == null){
			// get the comming from to know what we should do 
			comingFrom = ComingFrom.values()[getIntent().getIntExtra("comingFrom", ComingFrom.REG_USER_EMAIl.ordinal())];
			mRegion = getIntent().getParcelableExtra("mRegion");
			showKickedAlert = getIntent().getBooleanExtra("showKickedAlert", false);
		} else {
			comingFrom = ComingFrom.values()[savedInstanceState.getInt("comingFrom", ComingFrom.REG_USER_EMAIl.ordinal())];
		}
		
		// SETTING_CLASS falls through to the REG_USER_EMAIl case, so both origins get the back
		// icon.
		switch (comingFrom) {
		case SETTING_CLASS:
		case REG_USER_EMAIl:// coming from settings or from registration by email
			needBackIcon = true;
			break;
		default:
			needBackIcon = false;
			break;
		}
		
		appClassLife = (ClassmateApplication) getApplication();
		// Refers to the progress block inside the inflated overlay.
		mProgressView = findViewById(R.id.progress_bar_block);
		// On first creation the city page is added without a back-stack entry, so back from it
		// finishes the activity. On recreation the fragment manager has already restored the
		// fragment, and only the reference is fetched again.
		if (savedInstanceState == null) {
			openPage(1, false);
		} else {
			mCurrFrag = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.main_class_handler_fragments);
		}
		// Gives a caller a cancelled result by default; no shown path sets another result.
		setResult(RESULT_CANCELED);
		
		if (showKickedAlert){
			String className = getIntent().getStringExtra("className");
			String classId = getIntent().getStringExtra("classId");
			// The literal tokens "classname" and "classId" in the string resource are replaced
			// with the class name and id taken from the intent.
			String alertMsg = getString(R.string.kick_user_alert).replace("classname", className).replace("classId", classId);
			Builder b = new Builder(this);
			b.setMessage(alertMsg);
			b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			b.show();					
		}
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// comingFrom is saved as an ordinal, matching how onCreate and onRestoreInstanceState
		// decode it with ComingFrom.values().
		outState.putInt("comingFrom", comingFrom.ordinal());
		outState.putBoolean("needBackIcon", needBackIcon);
		outState.putParcelable("mRegion", mRegion);
		outState.putParcelable("mSchool", mSchool);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		 if (savedInstanceState != null) {
			 // Runs after onCreate, so it overwrites the values onCreate set with the saved ones,
			 // including the back-icon flag.
			 comingFrom = ComingFrom.values()[savedInstanceState.getInt("comingFrom", ComingFrom.REG_USER_EMAIl.ordinal())];
			 needBackIcon = savedInstanceState.getBoolean("needBackIcon", false);
			 mRegion = savedInstanceState.getParcelable("mRegion");
			 mSchool = savedInstanceState.getParcelable("mSchool");
		 }
	}

	@Override
	public void onBackPressed() {
		// Passes a null view to hide the keyboard; any exception is only printed so that it never
		// blocks the back navigation.
		try {
			GeneralUtils.hideSoftKeyboard(null, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Finishes when a hard back was requested or no fragment is stacked (for example the first
		// city page). Otherwise it pops one fragment, which plays the reverse animation set in
		// openPage.
		if (hardBack || getSupportFragmentManager().getBackStackEntryCount() == 0){
			super.onBackPressed();
			// The slide-right animation mirrors the slide-left used when screens open forward.
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			finish();
		} else {
			getSupportFragmentManager().popBackStack();
		}		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean res = super.onCreateOptionsMenu(menu);
		
		// Adds the settings item and a hidden "Enter to class" item only when the page was not
		// opened from class settings; orders 100 and 200 put settings first.
		if (comingFrom != ComingFrom.SETTING_CLASS){
			// Both items share a group id generated at runtime.
			int gId = ViewUtils.generateViewId();
			MenuItem item = menu.add(gId, R.id.ac_settings, 100, "settings");
			item.setIcon(R.drawable.settings);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			
			item = menu.add(gId, R.id.ac_done, 200, "Enter to class");
			item.setIcon(R.drawable.ic_action_enter_to_class);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			item.setVisible(false);
		}
		
        return res;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			HLog.i(TAG, "mCurrFrag : " + mCurrFrag + " needBackIcon : " + needBackIcon);
			// Consumes the home press without doing anything on the city page when no back icon is
			// wanted; in every other case it behaves like back.
			if (mCurrFrag instanceof SelectCityPage && !needBackIcon){
				return true;
			} else {
				onBackPressed();
				break;
			}
		case R.id.ac_settings:
			Intent i = new Intent(this, SettingsPage.class);
			// The settings page is told that it was opened from the welcome page.
			i.putExtra("comingFrom", ComingFrom.WELCOME_PAGE.ordinal());
			startActivity(i);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			break;

		default:
			res = super.onOptionsItemSelected(item);
			break;
		}
		return res;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unRegisterBaseActivityReceiver();
	}
	/**
	 * 1 shows the city page, 2 the school page and 3 the class-creation page. Any other value
	 * leaves mCurrFrag unchanged, so the transaction re-replaces the current fragment.
	 */
	public void openPage(int pagePos, boolean addToBackStack) {
		switch (pagePos) {
		case 1:
			mCurrFrag = new SelectCityPage();
			break;
		case 2:
			mCurrFrag = new SelectSchoolPage();
			break;
		case 3:
			mCurrFrag = new CreateClassPage();
			break;

		default:
			break;
		}
		FragmentTransaction	ft = getSupportFragmentManager().beginTransaction();
		if (addToBackStack){
			// The four-argument form also sets the pop animations, so popping the back stack
			// slides the opposite way. The first page, added without the back stack, opens without
			// animation.
			ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		}
		// The fragment name is used both as the tag and, below, as the back-stack entry name.
		ft.replace(R.id.main_class_handler_fragments, mCurrFrag, mCurrFrag.getFragmentName());

		if (addToBackStack){
			ft.addToBackStack(mCurrFrag.getFragmentName()).commit();
		} else {
			ft.commit();
		}
	}
	
	public void hardBackPressed() {
		// The flag is set before the back call, so onBackPressed finishes the activity instead of
		// popping a fragment.
		hardBack  = true;
		onBackPressed();
	}
	
	private void hideKeyboard(View v, EditText editText){
		editText.clearFocus();
        // Gets the input method service from the clicked view's context but hides the keyboard
        // using the edit text's window token.
        InputMethodManager imm = (InputMethodManager)  v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
	
	/**
	 * Builds a non-cancelable dialog with id and password fields. The join button first checks
	 * that the id names an existing class and only then sends the password through joinToClass.
	 */
	public void showIKnowMyClassIdPopup(){
		Builder b = new Builder(this);
		// get the view of the join class popup
		View customView =  LayoutInflater.from(this).inflate(R.layout.join_class_popup, null, false);
		// get the progress bar view
		final View mDialogBlockView = customView.findViewById(R.id.progress_bar_block);
		final EditText classIdET = ((EditText)customView.findViewById(R.id.classIdET));
		final EditText classPassET = ((EditText)customView.findViewById(R.id.classPassET));
		final Button joinToClassBtn = (Button) customView.findViewById(R.id.joinToClassBtn);
		
		classIdET.addTextChangedListener(new FieldsEmptyWatcher(classIdET));
		classIdET.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				HLog.i(TAG, "IME ACTION pressed id: " + actionId + " next: " + EditorInfo.IME_ACTION_NEXT);
				// IME "next" on the id field moves focus to the password field; returning true
				// consumes the action.
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					HLog.i(TAG, "IME_ACTION_NEXT pressed ...");
					classPassET.setFocusable(true);
				    classPassET.requestFocus();
				    classIdET.clearFocus();
				    return true;
				}					
				return false;
			}
		});
		classPassET.addTextChangedListener(new FieldsEmptyWatcher(classPassET));
		classPassET.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// IME "go" on the password field runs the same path as tapping the join button.
				if (actionId == EditorInfo.IME_ACTION_GO) {
					joinToClassBtn.performClick();
					return true;
				}					
				return false;
			}
		});
		// set the close btn click listener
		customView.findViewById(R.id.joinToClassCloseBtn).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Hides the keyboard for whichever field has focus, falling back to the password
				// field.
				hideKeyboard(v, classIdET.isFocused() ? classIdET : classPassET);
				// Cancels an in-flight lookup or join and drops the handle before the dialog
				// closes.
				if (currReqHandler != null) {
					currReqHandler.cancel(true);
					currReqHandler = null;
				}
				// The analytics event depends on whether the dialog was opened from the city page
				// or the school page.
				if (mCurrFrag  instanceof SelectCityPage){
					Amplitude.getInstance().logEvent("iKnowID1_Cancel_306");
				} else if (mCurrFrag instanceof SelectSchoolPage) {
					Amplitude.getInstance().logEvent("iKnowID2_Cancel_309");
				}
				jointToClassAd.dismiss();
			}
		});
		// set the joinToClassBtn click listener
		joinToClassBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				hideKeyboard(v, classIdET.isFocused() ? classIdET : classPassET);
				if (mCurrFrag  instanceof SelectCityPage){
					Amplitude.getInstance().logEvent("iKnowID1_Enter_305");
				} else if (mCurrFrag instanceof SelectSchoolPage) {
					Amplitude.getInstance().logEvent("iKnowID2_Enter_308");
				}
				
				// When offline, only a message is shown and no request is sent.
				if (!NetworkUtils.isNetworkAvailable(MainClassHandlerPage.this)) {
					appClassLife.showMessage(MainClassHandlerPage.this, getString(R.string.offline_mode));
					return;
				}
				
				final String classID = classIdET.getText().toString().trim();
				// before asking for the classpass check if this class really exists, if so ask for pass otherwise set classIdET to error state
				if (!classID.isEmpty()) {
					// The lookup URL is the class endpoint plus the trimmed id, with the user
					// token as a query parameter.
					String url = String.format("%s%s?token=%s", "https://backend.example/api/klass/", classID, appClassLife.getUser_2().getUserToken());
					HLog.d(TAG, "SEARCH ClassById URL: " + url);
					// The progress block shown is the one inside the dialog, not the activity
					// overlay.
					appClassLife.showProgressBar(MainClassHandlerPage.this, mDialogBlockView, true);
					currReqHandler = appClassLife.getHttpClient().get(MainClassHandlerPage.this, url, new JsonRespHandler() {
						@Override
						public void onFail(int statusCode, String error) {
							// Each callback stops the request timer that startReqTimer started
							// right after the request was issued.
							stopReqTimer();
							appClassLife.showProgressBar(MainClassHandlerPage.this, mDialogBlockView, false);
							showGeneralErrorTxt();
							HLog.d(TAG, "SEARCH ClassById fail, statusCode:" + statusCode + " ErrResp:" + error);
						}
						@Override
						public void onSuccess(int statusCode, Header[] headers,	JSONObject response) {
							stopReqTimer();
							JSONObject errorsObj = response.optJSONObject("errors");
							JSONObject dataObj = response.optJSONObject("data");
							// The lookup succeeds only when the response has a "data" object and
							// no "errors". An "errors" object with a "klass" key gets the
							// empty-search message; any other failure gets the general error.
							if (errorsObj != null || dataObj == null) {
								appClassLife.showProgressBar(MainClassHandlerPage.this, mDialogBlockView, false);
								if (errorsObj != null) {
									if (errorsObj.has("klass")) {
										appClassLife.showMessage(MainClassHandlerPage.this, getString(R.string.empty_search_result_text));
									} else {
										showGeneralErrorTxt();
									}
								} else {
									showGeneralErrorTxt();
								}
								// After two seconds, focus and the keyboard return to the id field
								// so the user can retype the id.
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										classIdET.requestFocus();
										classPassET.clearFocus();
										GeneralUtils.showSoftKeyboard(MainClassHandlerPage.this, classIdET);
									}
								}, 2000);
							} else {
								try {
									// The class and its master are built from "data" and stamped
									// with the typed id. The master id links them, and the
									// progress block stays visible because joinToClass shows it
									// again.
									ClassEntity newClass = new ClassEntity(dataObj);
									newClass.setId(classID);
									Master newClassMaster = new Master(dataObj.optJSONObject("master"));
									newClassMaster.setClassId(classID);
									newClass.setMasterId(newClassMaster.getId());
									
									joinToClass(v, classPassET, newClass, newClassMaster, mDialogBlockView);
									
								} catch (Exception e) {
									e.printStackTrace();
									appClassLife.showProgressBar(MainClassHandlerPage.this, mDialogBlockView, false);
									showGeneralErrorTxt();
								}
							}
						}
					});
					// Started after get() returns, so the timer receives the handle of the request
					// it watches.
					startReqTimer(currReqHandler, mDialogBlockView);
				} else {
					// An empty id sends no request; it focuses the id field and marks it with an
					// error.
					classIdET.requestFocus();
					classPassET.clearFocus();
					GeneralUtils.showSoftKeyboard(MainClassHandlerPage.this, classIdET);
					classIdET.setError(getString(R.string.enter_class_name));
				}
				
			}
		});
		
		// set the new custom view to the dialog
		b.setView(customView).setCancelable(false);
		// createing new dialog
		jointToClassAd = b.create();
		// showing the dialog
		jointToClassAd.show();
		// Showing the keyboard is posted so that it runs after the dialog window is attached.
		classIdET.requestFocus();
		classIdET.post(new Runnable() {
			
			@Override
			public void run() {
				GeneralUtils.showSoftKeyboard(MainClassHandlerPage.this, classIdET);	
			}
		});
	}
	
	private void joinToClass(View v, EditText classPassET, final ClassEntity newClass, final Master newClassMaster, final View blockView) {
		hideKeyboard(v, classPassET);
		// Without a class id there is no join URL to build, so it shows a message and sends no
		// request.
		if (newClass == null || newClass.getId() == null) {
			appClassLife.showMessage(this, getString(R.string.incorrect_data_situation));
			return;
		}
		// Unlike the id, the password is not trimmed.
		final String classPass = classPassET.getText().toString();
		RequestParams rp = new RequestParams();
		rp.put("password", classPass);
		String url = String.format("%s%s?token=%s", "https://backend.example/api/klass/join/", newClass.getId(), appClassLife.getUser_2().getUserToken()); 
		HLog.d(TAG, "Join to class for class id:" + newClass.getId());
		appClassLife.showProgressBar(this, blockView, true);
		currReqHandler = appClassLife.getHttpClient().get(this, url, rp, new JsonRespHandler() {
			@Override
			public void onFail(int statusCode, String error) {
				stopReqTimer();
				appClassLife.showProgressBar(MainClassHandlerPage.this, blockView, false);
				showGeneralErrorTxt();
				HLog.d(TAG, "Error on Entry to class, reason:" + error);
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,	JSONObject response) {
				stopReqTimer();
				appClassLife.showProgressBar(MainClassHandlerPage.this, blockView, false);
				// The cached classmates are cleared before the result is checked, so this happens
				// on failure too.
				appClassLife.setClassmates(null);
				boolean result = response.optBoolean("result", false);
				HLog.d(TAG, "Join to class result:" + result + " resp : " + response);
				// "result" defaults to false, so a response without it counts as a failure and
				// goes to showError.
				if (result){
					if (mCurrFrag  instanceof SelectCityPage){
						Amplitude.getInstance().logEvent("ClassEnterID1_OK_312");	
					} else if (mCurrFrag instanceof SelectSchoolPage) {
						Amplitude.getInstance().logEvent("ClassEnterID2_OK_313");	
					}
					// store the joined class as the user's current class
					appClassLife.setCurrClass(newClass);
					appClassLife.getUser_2().setClassId(newClass.getId());
					appClassLife.getUser_2().setOwnerOfClassFlag(false);
					appClassLife.getUser_2().setAccessMask(4);
					appClassLife.savingCurrentUser();
					appClassLife.saveParseInsParams();
					SocketManager.getInstance().safeCallInterpThread();
					ChatsFragment.resetAll();
					HLog.i(TAG, "LAUNCHING WIDGET SERVICE ----------->");
					// A broadcast asks the widget update service to refresh its class data.
					appClassLife.sendBroadcast(new Intent(WidgetUpdateService.REFRESH_ACTION));
					jointToClassAd.dismiss();
					Intent i = new Intent(MainClassHandlerPage.this, ClassPage.class);
					// ClassPage is asked to refresh favourites, and this page finishes so that
					// back does not return to class selection.
					i.putExtra("needRefreshFavs", true);
					startActivity(i);
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					finish();
				} else {
					JSONObject errorsObj = response.optJSONObject("errors");
					showError(errorsObj);
				}
			}
		});
		startReqTimer(currReqHandler, blockView);
	}
	
	private void showError(JSONObject errorsObj) {
		// A null errors object, or one with no keys, gets the general error.
		if (errorsObj == null || errorsObj.names() == null) {
			showGeneralErrorTxt();
			return;
		}
		try {
			// Only the first error key is read: its array is joined with commas and searched for
			// "Wrong password". For example, {"password":["Wrong password"]} shows the
			// incorrect-password message, and anything else shows the general error.
			String err = errorsObj.optJSONArray(errorsObj.names().optString(0)).join(",");
			HLog.d(TAG, "Error:" + err);
			if (err.contains("Wrong password")) {
				appClassLife.showMessage(this, getString(R.string.incorrect_password));
			} else {
				showGeneralErrorTxt();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			showGeneralErrorTxt();
		}
	}
}
