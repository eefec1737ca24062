/*
 * Shows and edits a class's profile: its school, class photo, name, password and elder, plus
 * expelling students and opening the helper-access screen. onCreate finds the views, fetches the
 * class from the server into klass, renders it through updateProfile, and builds masters, the
 * classmates other than the current user. Each tap in onClick either opens a dialog or starts
 * another activity. Dialog confirm buttons call the change methods, which POST to the class
 * endpoint and update application-level state on success. Results come back through
 * onActivityResult for the chosen school and onImageChosen for a new photo, which is then
 * uploaded. The fields input and aDialog always point at the dialog opened last, and the success
 * handlers rely on that.
 */
package com.alvotra.classlife.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.amplitude.api.Amplitude;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.customviews.FontableTextView;
import com.alvotra.classlife.entities.ClassEntity;
import com.alvotra.classlife.entities.ComingFrom;
import com.alvotra.classlife.entities.Events;
import com.alvotra.classlife.entities.LifeServiceEntity;
import com.alvotra.classlife.entities.Master;
import com.alvotra.classlife.entities.School;
import com.alvotra.classlife.fragments.BaseFragment;
import com.alvotra.classlife.helpers.NetCallback;
import com.loopj.android.http.RequestParams;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.services.LifeService;
import com.alvotra.classlife.services.image.ChosenImage;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.GeneralUtils;
import com.alvotra.classlife.utils.JsonUtils;
import com.alvotra.classlife.utils.NetworkUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONObject;

public class EditClassProfilePage extends BaseActivity implements
	OnClickListener {

    /**
     * Class as parsed from the last successful fetch, or restored from saved state.
     * onActivityResult and a photo upload may create it, but each only fills in the school or
     * photo.
     */
    private ClassEntity klass;

    // IMAGE
    private ChosenImage chosenImage;

    /**
     * Weak references to the school and class image views. updateProfile hands them to the image
     * loader, and onDestroy cancels pending loads on them; get() can return null.
     */
    private WeakReference<ImageView> schoolImgIVRef, classImgIVRef;
    private FontableTextView schoolNameTV;
    private Button referSchoolBtn, changeSchoolAvaBtn;
    private FontableTextView changeNameClassTV, changePassClassTV,
	    changeElderClassTV, expelTheStudentTV, elderHelpersTV,
	    helperForDeskTV, helperForDiaryTV;

    /**
     * Text field of the most recently opened text dialog. The positive-button listeners built in
     * onClick read it, and onResume and onPause use it to show or hide the keyboard. It stays null
     * until openAlertDialog first runs.
     */
    private EditText input;
    private View mProgressBarBlock;
    /**
     * Classmates other than the current user whose display name is set. The list dialogs fill
     * their adapters in this order, so a clicked position maps straight back to an entry here.
     */
    private ArrayList<Master> masters;
    /**
     * Whichever dialog was shown last. Every open method overwrites it, and the success handlers
     * dismiss it, so only the newest dialog is closed from code.
     */
    private AlertDialog aDialog;
    private static final String TAG = EditClassProfilePage.class
	    .getSimpleName();
    public static final int EDIT_CLASS_PROF_REQ_CODE = 778;
    /**
     * Makes showOfflineAlert show its message only once per run of offline attempts. Each change
     * request sent while online resets it to false.
     */
    private boolean didShowModeAlert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_class_profile_edit);
	registerBaseActivityReceiver();

	appClassLife = (ClassmateApplication) getApplication();
	appClassLife.buildActionBar(this, true, false);

	// A restored klass is shown only if the fetch below fails. On success the fetch replaces it.
	if (savedInstanceState != null)
	    klass = savedInstanceState.getParcelable("klass");

	schoolImgIVRef = new WeakReference<ImageView>((ImageView) findViewById(R.id.schoolImgIV));
	classImgIVRef = new WeakReference<ImageView>((ImageView) findViewById(R.id.classImgIV));
	mProgressBarBlock = findViewById(R.id.progress_bar_block);

	schoolNameTV = (FontableTextView) findViewById(R.id.schoolNameTV);
	schoolNameTV.setOnClickListener(this);

	changeNameClassTV = (FontableTextView) findViewById(R.id.changeNameClassTV);
	changeNameClassTV.setOnClickListener(this);

	changePassClassTV = (FontableTextView) findViewById(R.id.changePassClassTV);
	changePassClassTV.setOnClickListener(this);

	changeElderClassTV = (FontableTextView) findViewById(R.id.changeElderClassTV);
	changeElderClassTV.setOnClickListener(this);

	expelTheStudentTV = (FontableTextView) findViewById(R.id.expelTheStudentTV);
	expelTheStudentTV.setOnClickListener(this);

	elderHelpersTV = (FontableTextView) findViewById(R.id.elderHelpersTV);

	helperForDeskTV = (FontableTextView) findViewById(R.id.helperForDeskTV);
	helperForDeskTV.setOnClickListener(this);

	helperForDiaryTV = (FontableTextView) findViewById(R.id.helperForDiaryTV);
	helperForDiaryTV.setOnClickListener(this);

	referSchoolBtn = (Button) findViewById(R.id.referSchoolBtn);
	referSchoolBtn.setOnClickListener(this);

	changeSchoolAvaBtn = (Button) findViewById(R.id.changeSchoolAvaBtn);
	changeSchoolAvaBtn.setOnClickListener(this);

	// This runs after every view lookup because the fetch callbacks and updateProfile touch these
	// views. masters is built last, from the app's cached classmates, not from this fetch.
	synchClassProfile();
	reInitMasters();
	// The default result is CANCELED. The school pick, a rename and a photo upload switch it to OK
	// so the caller can tell whether the class changed.
	setResult(Activity.RESULT_CANCELED);
    }

    /**
     * Filters the app's classmate list in place of copying it. For example, [me, B with a null
     * name, C] becomes [C], since both null entries and null names are skipped.
     */
    private void reInitMasters() {
	ArrayList<Master> temp = appClassLife.getClassmates(true);
	ArrayList<Master> fixed = new ArrayList<Master>();
	if (temp != null)
	    for (int i = 0; i < temp.size(); i++)
		if (temp.get(i) != null && temp.get(i).getDisplayName() != null)
		    if (!temp.get(i).getId().equalsIgnoreCase(appClassLife.getUser_2().getId()))
			fixed.add(temp.get(i));
	masters = fixed;
	HLog.d(TAG, "masters:" + masters.toString());
    }

    /**
     * Fetches the current class with a GET and renders it. Nothing is shown until the response
     * arrives, and a failure leaves the views at their layout defaults.
     */
    void synchClassProfile() {
	// When offline, only the offline message is shown and no request is made.
	if (NetworkUtils.isNetworkAvailable(this)) {
	    try {
		// The class id and user token come from application state. If getCurrClass() returns null,
		// the catch below absorbs the exception before the progress bar is shown.
		String url = String.format("%s%s?token=%s", "https://app.school-backend.example/api/klass/", appClassLife
			.getCurrClass().getId(), appClassLife.getUser_2().getUserToken());
		// Only the part before "?" is logged, so the token in the query string stays out of the
		// log.
		HLog.d(TAG, "Update Class url:" + url.split("\\?")[0]);
		appClassLife.showProgressBar(EditClassProfilePage.this,
			mProgressBarBlock, true);
		appClassLife.getHttpClient().get(this, url,
			new JsonRespHandler() {

			    @Override
			    public void onFail(int statusCode, String error) {
				appClassLife.showProgressBar(
					EditClassProfilePage.this,
					mProgressBarBlock, false);
				appClassLife.showMessage(
					EditClassProfilePage.this, error);
				HLog.d(TAG, "Update Class fail, statusCode:"
					+ statusCode + " ErrResp:" + error);
			    }

			    @Override
			    public void onCancel() {
				appClassLife.showProgressBar(
					EditClassProfilePage.this,
					mProgressBarBlock, false);
				appClassLife.showMessage(
					EditClassProfilePage.this,
					"Update profile error");
				HLog.d(TAG, "Update Class is cancelled!");
			    }

			    @Override
			    public void onSuccess(int statusCode,
				    Header[] headers, JSONObject response) {
				appClassLife.showProgressBar(
					EditClassProfilePage.this,
					mProgressBarBlock, false);
				HLog.d(TAG, "Update Class:"
					+ response.toString());
				JSONObject errorsObj = response
					.optJSONObject("errors");
				boolean result = response.optBoolean(
					"result", false);
				HLog.d(TAG, "Update Class result:"
					+ result);
				// The progress bar is hidden before this check so it never stays up. A response
				// that arrives after the activity has stopped is then dropped without touching
				// klass or the views.
				if (isActivityStopped)
				    return;
				// Success needs both no "errors" object and result true. An "errors" object gives
				// a generic message, while result false with no errors shows nothing at all.
				if (errorsObj == null && result) {
				    klass = JsonUtils
					    .parseClassEntity(response
						    .optJSONObject("data"));
                                    HLog.i(TAG, "UPDTED_KLASS:"+klass);
				    updateProfile();
				} else if (errorsObj != null)
				    appClassLife.showMessage(
					    EditClassProfilePage.this,
					    "Error");
			    }
			});
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	} else
	    appClassLife.showMessage(EditClassProfilePage.this,
		    getString(R.string.offline_mode));
    }

    /**
     * Copies klass into the views. With a titled school, the school name and image are shown and
     * the refer button is hidden; otherwise the button is shown so a school can be picked. The
     * class photo is loaded only when klass.photo is set.
     */
    private void updateProfile() {

	// handle views
	try {
	    if (klass.school != null && klass.school.title != null) {
		referSchoolBtn.setVisibility(View.GONE);
		schoolNameTV.setText(klass.school.title);
		if (klass.school.photo != null) {
		    // The placeholder drawable is used by the image loader when the URI is empty. Images
		    // are cached in memory and on disk, and EXIF orientation is applied.
		    DisplayImageOptions dispOptions = new DisplayImageOptions.Builder()
			    .showImageForEmptyUri(R.drawable.school_def_square)
			    .cacheInMemory(true).cacheOnDisk(true)
			    .considerExifParams(true).build();
		    appClassLife.imageLoader.displayImage(klass.school.photo + "~small",
			    schoolImgIVRef.get(), dispOptions);
		}
	    } else
		referSchoolBtn.setVisibility(View.VISIBLE);

	    if (klass.photo != null) {
		DisplayImageOptions dispOptions = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.class_default_icon)
			.cacheInMemory(true).cacheOnDisk(true)
			.considerExifParams(true).build();
		appClassLife.imageLoader.displayImage(klass.photo + "~small",
			classImgIVRef.get(), dispOptions);
	    }

	} catch (NullPointerException ne) {
	    ne.printStackTrace();
	}
    }

    @Override
    protected void onDestroy() {
	super.onDestroy();
	// Cancels image loads still pending for the two views so the loader stops delivering bitmaps
	// into this destroyed screen.
	appClassLife.imageLoader.cancelDisplayTask(schoolImgIVRef.get());
	appClassLife.imageLoader.cancelDisplayTask(classImgIVRef.get());
	unRegisterBaseActivityReceiver();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
	// klass is read back in onCreate, while chosenImage is read back in onRestoreInstanceState.
	outState.putParcelable("klass", klass);
	outState.putParcelable("chosenImage", chosenImage);
	super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
	super.onRestoreInstanceState(savedInstanceState);
	if (savedInstanceState != null) {
	    chosenImage = savedInstanceState.getParcelable("chosenImage");
	}
    }

    @Override
    public void onBackPressed() {
	super.onBackPressed();
	// Plays the reverse of the slide used when this screen opens other pages.
	overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	switch (item.getItemId()) {
	// The action-bar home button behaves like back, animation included.
	case android.R.id.home:
	    onBackPressed();
	    return true;

	default:
	    return super.onOptionsItemSelected(item);
	}
    }

    @Override
    public void onClick(final View v) {
	switch (v.getId()) {
	// Starts the school picker, tagged with the SETTING_CLASS origin.
	case R.id.referSchoolBtn:  
	    Amplitude.getInstance().logEvent("naitiShkolu37");
	    Intent intent = new Intent(getApplicationContext(), MainClassHandlerPage.class);
	    intent.putExtra("comingFrom", ComingFrom.SETTING_CLASS.ordinal());
	    // The request code is matched in onActivityResult to receive the chosen school.
	    startActivityForResult(intent, MainClassHandlerPage.SELECT_SCHOOL_REQ_CODE);
	    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	    break;
	case R.id.changeSchoolAvaBtn:   
	    Amplitude.getInstance().logEvent("avaClass38");
	    // The image service reports the picked image through onImageChosen, which then uploads it.
	    openImageService(v, ComingFrom.EDIT_CLASS_IMG);		    
	    break;
	case R.id.changeNameClassTV:   
	    Amplitude.getInstance().logEvent("smenaNazvaniya39");
	    // This listener replaces the dialog's positive-button handler after the dialog is shown,
	    // so invalid input keeps the dialog open. A name of at least 2 characters is needed: "A"
	    // is rejected with an error, "7A" is sent.
	    OnClickListener listn = new OnClickListener() {
		public void onClick(View v) {
		    Amplitude.getInstance().logEvent("smenaNazvaniayaOK196");
		    HLog.i(TAG, "length="+input.length());
		    if (input.length() < 2) {
			input.setError(getString(R.string.class_name_length_constraint_msg));
			input.requestFocus();
		    } else {
			input.clearFocus(); 
			GeneralUtils.hideSoftKeyboard(input,EditClassProfilePage.this);
			String s = input.getText().toString();
			changeClassName(s);
		    }				
		}
	    };
	    // openAlertDialog assigns input before the button can be tapped, so the listener always
	    // sees the new field.
	    openAlertDialog(getString(R.string.change_name_class), listn, false);
	    break;
	case R.id.changePassClassTV:
	    Amplitude.getInstance().logEvent("classPass40");
	    OnClickListener listn2 = new OnClickListener() {
		public void onClick(View v) {
		    Amplitude.getInstance().logEvent("classPassOK198");
		    // Passwords need at least 3 characters, so "ab" is rejected and "abc" is sent to
		    // changePasswordClass.
		    if (input.length() < 3) {
			input.setError(getString(R.string.class_pass_constraint_msg));
			input.requestFocus();
		    } else {
			input.clearFocus(); 
			GeneralUtils.hideSoftKeyboard(input,EditClassProfilePage.this);
			String s = input.getText().toString();
			changePasswordClass(s);
		    }				
		}
	    };
	    // true makes the field a masked password input and picks the password cancel event.
	    openAlertDialog(getString(R.string.change_pass_class), listn2, true);
	    break;

	case R.id.changeElderClassTV:
	    Amplitude.getInstance().logEvent("classStarosta41");
	    // With no other classmates, an info dialog replaces the picker.
	    if (masters.size() == 0) {
		openSimpleAlertDialog(getString(R.string.change_elder_title), getString(R.string.getOutElder));
		break;
	    }

	    ArrayAdapter<String> dialogAdapter = new ArrayAdapter<String>(this,
		    android.R.layout.simple_list_item_1);
	    // Names are added in masters order, so which equals the index into masters.
	    for (int i = 0; i < masters.size(); i++)
		dialogAdapter.add(masters.get(i).getDisplayName());
	    openListAlertDialog(getString(R.string.change_elder_title),
		    dialogAdapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			    Amplitude.getInstance().logEvent("classStarostaOK202");
			    // The chosen classmate is passed on, and the list dialog itself closes on item
			    // click.
			    Master m = masters.get(which);
			    changeElder(m);
			}
		    }, new NetCallback() {						
		    @Override
		    public void fire(String res) {
			Amplitude.getInstance().logEvent("classStarostaNO203");
		    }
		});
	    break;

	case R.id.expelTheStudentTV:
	    Amplitude.getInstance().logEvent("vignatUchenika42");
	    // Same empty-list guard as the elder picker, with its own message.
	    if (masters.size() == 0) {
		openSimpleAlertDialog(getString(R.string.expelthe_student),getString(R.string.peekStudent));
		break;
	    }

	    ArrayAdapter<String> dlgAdapter = new ArrayAdapter<String>(this,
		    android.R.layout.simple_list_item_1);
	    for (int i = 0; i < masters.size(); i++)
		dlgAdapter.add(masters.get(i).getDisplayName());
	    openListAlertDialog(getString(R.string.expelthe_student),
		    dlgAdapter, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
			    Amplitude.getInstance().logEvent("okVignat49");
			    Master m = masters.get(which);
			    // The chosen Master is passed along with its position in the list.
			    kickStudent(m, which);
			}
		    }, new NetCallback(){
		    @Override
		    public void fire(String res) {
			Amplitude.getInstance().logEvent("cancelVignat50");
		    }
		    });
	    break;

	case R.id.helperForDeskTV:
	    Amplitude.getInstance().logEvent("doskaPomosh43");
	    if (masters.size() == 0) {
		openSimpleAlertDialog(getString(R.string.helper_for_desk),getString(R.string.pomoshnik_doska));
		break;
	    }
	    // true opens the access page for the desk helper; the diary case below passes false.
	    openAccessMaskPage(true);
	    break;

	case R.id.helperForDiaryTV:  
	    Amplitude.getInstance().logEvent("dnevnikPomosh44");
	    if (masters.size() == 0) {
		openSimpleAlertDialog(getString(R.string.helper_for_diary),getString(R.string.pomoshnik_dnevnik));
		break;
	    }
	    openAccessMaskPage(false);
	    break;
	}

    }

    @Override
    protected void onResume() {
	super.onResume();
	// Brings the keyboard back if a dialog field still had focus when the screen paused.
	if (input != null && input.isFocused())
	    GeneralUtils.showSoftKeyboard(EditClassProfilePage.this, input); 
    }

    @Override
    public void onPause() {
	super.onPause();
	// Hides the keyboard for the current dialog field whenever the screen leaves the foreground.
	GeneralUtils.hideSoftKeyboard(input, EditClassProfilePage.this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);

	HLog.i(TAG, "REQUEST_CODE:" + requestCode + " resultCode:" + resultCode
		+ " data:" + data);
	
	// Only an OK result that carries data is handled. Back-outs and other request codes are
	// ignored.
	if(resultCode == RESULT_OK && data != null) {
	    if(requestCode == MainClassHandlerPage.SELECT_SCHOOL_REQ_CODE) {
		    School school = data.getParcelableExtra("school");		
		    // A school without a title is ignored. Otherwise klass is created if the fetch has not
		    // filled it yet, the school is stored and shown, and the result becomes OK. The school
		    // is only kept locally here; this method sends no request.
		    if(school!=null && school.title!=null){
		    if(klass == null) klass = new ClassEntity();
		    klass.school = school;
		    setResult(Activity.RESULT_OK);
		    updateProfile();
		    }
	    }
	}
    }

    /**
     * Builds a one-field dialog and stores both the field and the dialog in their fields. isPass
     * switches the input type and decides which analytics event the cancel button logs.
     */
    private void openAlertDialog(String title, final OnClickListener positiveListn, final boolean isPass) {
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	builder.setTitle(title);				
	input = new EditText(this);
	if(isPass == true)
	    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	else
	    input.setInputType(InputType.TYPE_CLASS_TEXT);
	// Once text is non-empty, the watcher clears any validation error and enables the positive
	// button. It reaches the button through aDialog, which show() sets before any typing can
	// happen.
	input.addTextChangedListener(new TextWatcher() {
	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {}
	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	    @Override
	    public void afterTextChanged(Editable s) {
		if(s.length() > 0){
		    input.setError(null);
		    aDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
		}
	    }
	});
	builder.setView(input);
	// The positive button gets no listener here because a builder listener would close the dialog
	// on every tap.
	builder.setPositiveButton(getString(R.string.change_text), null);
	builder.setNegativeButton(getString(R.string.cancel_text), new DialogInterface.OnClickListener() {					
		public void onClick(DialogInterface dialog, int which) {
			if(isPass == true)
			    Amplitude.getInstance().logEvent("classPassNO199");
			else
			    Amplitude.getInstance().logEvent("smenaNazvaniayaNO197");
	    	GeneralUtils.hideSoftKeyboard(input, EditClassProfilePage.this);
	        dialog.cancel();
	    }
	});
	aDialog = builder.show();
	// The real handler is attached after show(), since the button exists only then. Clicks go to
	// the caller's listener, and the dialog stays open unless that code dismisses it.
	aDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(positiveListn);	    	    	    
	// Opens the keyboard at once so the user can type straight into the field.
	GeneralUtils.showSoftKeyboard(this);
    }

    /**
     * Renames the class through a POST carrying "_method" set to PUT and the new name. It targets
     * the class id stored on the user, not on the current class entity.
     */
    private void changeClassName(final String newClassName) {
	if (NetworkUtils.isNetworkAvailable(EditClassProfilePage.this)) {
	    // Going online resets the flag, so a later offline attempt shows the offline message
	    // again.
	    didShowModeAlert = false;
	    RequestParams rp = new RequestParams();
	    rp.put("klassName", newClassName);
	    rp.put("_method", "PUT");
	    String url = String.format(Locale.US, "%s/%s?token=%s", "https://app.school-backend.example/api/klass", appClassLife.getUser_2().getClassId(), appClassLife.getUser_2().getUserToken());
	    HLog.d(TAG, "Change class name .. url:" + url.split("\\?")[0] + ", params:" + rp.toString());
	    // A blocking progress dialog covers the request, and each of the three callbacks dismisses
	    // it.
	    final ProgressDialog block = BaseFragment.getBlock(EditClassProfilePage.this, appClassLife);
	    block.show();
	    appClassLife.getHttpClient().post(getApplicationContext(), url, rp, new JsonRespHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		    block.dismiss();
		    HLog.d(TAG, "Change class name Resp:" + response.toString());
		    JSONObject errorsObj = response.optJSONObject("errors");
		    // Server validation errors are shown while the name dialog stays open for another try.
		    if (errorsObj != null)
			BaseFragment.showError(errorsObj, EditClassProfilePage.this, appClassLife);
		    else {
			// The new name is written into the app's current class, creating one if absent, then
			// the result is set to OK and the name dialog closes.
			ClassEntity classEn = appClassLife.getCurrClass();
			if(classEn == null) classEn = new ClassEntity();
			classEn.setName(newClassName);
			appClassLife.setCurrClass(classEn);
			setResult(Activity.RESULT_OK);
			aDialog.dismiss();
		    }
		}
		@Override
		public void onFail(int statusCode, String error) {
		    block.dismiss();
		    appClassLife.showMessage(EditClassProfilePage.this, error);
		    HLog.d(TAG, "Change class name fail, statusCode:"+statusCode+" ErrResp:"+error);
		}
		@Override
		public void onCancel() {
		    block.dismiss();
		    HLog.d(TAG, "Change class name is cancelled!");
		}
	    });
	} else {
	    showOfflineAlert();
	}
    }

    /**
     * Sends the new class password the same way as a rename. Success swaps the input dialog for a
     * confirmation, and the activity result is left unchanged.
     */
    private void changePasswordClass(final String password) {
	if (NetworkUtils.isNetworkAvailable(EditClassProfilePage.this)) {
	    didShowModeAlert = false;
	    RequestParams rp = new RequestParams();
	    rp.put("newPassword", password);
	    rp.put("_method", "PUT");
	    String url = String.format(Locale.US, "%s/%s?token=%s", "https://app.school-backend.example/api/klass", appClassLife.getUser_2().getClassId(), appClassLife.getUser_2().getUserToken());
	    HLog.d(TAG, "Change class passw .. url:" + url.split("\\?")[0]);
	    final ProgressDialog block = BaseFragment.getBlock(EditClassProfilePage.this, appClassLife);
	    block.show();
	    appClassLife.getHttpClient().post(getApplicationContext(), url, rp, new JsonRespHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		    block.dismiss();
		    HLog.d(TAG, "Change class passw Resp:" + response.toString());
		    JSONObject errorsObj = response.optJSONObject("errors");
		    if (errorsObj != null) {
			BaseFragment.showError(errorsObj, EditClassProfilePage.this, appClassLife);
		    } else {
		    	// The input dialog is closed first, because aDialog is then pointed at the
		    	// confirmation, which dismisses itself through that field.
		    	aDialog.dismiss();	    
				aDialog = new AlertDialog.Builder(EditClassProfilePage.this).create();
			    	aDialog.setMessage(getString(R.string.pass_changed_successfully));
					aDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) 
						{ 
						    aDialog.dismiss();
						}
					});
					aDialog.show();
		    }
		}
		@Override
		public void onFail(int statusCode, String error) {
		    block.dismiss();
		    appClassLife.showMessage(EditClassProfilePage.this, error);
		    HLog.d(TAG, "Change class passw fail, statusCode:"+statusCode+" ErrResp:"+error);
		}
		@Override
		public void onCancel() {
		    // A cancelled request shows a network-check message here, while a cancelled rename
		    // stays silent.
		    appClassLife.showMessage(EditClassProfilePage.this, getString(R.string.crash_net_check));
		    block.dismiss();
		    HLog.d(TAG, "Change class passw is cancelled!");
		}
	    });
	} else {
	    showOfflineAlert();
	}
    }

    /**
     * Hands the elder role to the chosen classmate by sending that classmate's user_id to the
     * class endpoint.
     */
    private void changeElder(final Master master) {

	if (NetworkUtils.isNetworkAvailable(EditClassProfilePage.this)) { 
	    didShowModeAlert = false;
	    RequestParams rp = new RequestParams();
	    rp.put("user_id", master.id);
	    rp.put("_method", "PUT");
	    String url = String.format(Locale.US, "%s/%s?token=%s", "https://app.school-backend.example/api/klass", appClassLife.getUser_2().getClassId(), appClassLife.getUser_2().getUserToken());
	    HLog.d(TAG, "changeElder .. url:" + url.split("\\?")[0]+" , params:"+rp.toString());
	    final ProgressDialog block = BaseFragment.getBlock(EditClassProfilePage.this, appClassLife);
	    block.show();
	    appClassLife.getHttpClient().post(getApplicationContext(), url, rp, new JsonRespHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		    block.dismiss();
		    HLog.d(TAG, "changeElder Resp:" + response.toString());
		    JSONObject errorsObj = response.optJSONObject("errors");
		    if (errorsObj != null)
			BaseFragment.showError(errorsObj, EditClassProfilePage.this, appClassLife);
		    else {
			// A "changeMaster" service event with the new elder's id is sent to the chat service
			// first, so the other members hear of the change.
			sendToChatService(Events.service.ordinal(), LifeService.generateServiceEvent("changeMaster", master.getId()));
			aDialog.dismiss();
			// Local state then follows the server. The class gets the new master id, the current
			// user loses the owner flag and gets access mask 6, and the new elder's classmate
			// entry gets mask 7. Both the user and the classmates are saved before the page
			// closes, since the user can no longer manage the class.
			appClassLife.getCurrClass().setMasterId(master.id);
			appClassLife.setCurrClass(appClassLife.getCurrClass());
			appClassLife.getUser_2().setOwnerOfClassFlag(false);
			appClassLife.getUser_2().setAccessMask(6);
			appClassLife.savingCurrentUser();
			Master mm = appClassLife.getClassMateById(appClassLife.getUser_2().getId());
			if(mm != null) mm.setAccessMask(6);
			mm = appClassLife.getClassMateById(master.id);
			if(mm != null) mm.setAccessMask(7);
			appClassLife.saveCurrentClassmates();
			EditClassProfilePage.this.onBackPressed();
		    }
		}
		@Override
		public void onFail(int statusCode, String error) {
		    block.dismiss();
		    appClassLife.showMessage(EditClassProfilePage.this, error);
		    HLog.d(TAG, "changeElder fail, statusCode:"+statusCode+" ErrResp:"+error);
		}
		@Override
		public void onCancel() {
		    block.dismiss();
		    HLog.d(TAG, "changeElder is cancelled!");
		}
	    });
	} else {
	   showOfflineAlert();
	}

    }

    /**
     * Expels the chosen classmate by POSTing user_id to the "kick" path, which takes the place of
     * the class id in the URL. No "_method" override is sent here.
     */
    private void kickStudent(final Master master, final int which) {
	if (NetworkUtils.isNetworkAvailable(EditClassProfilePage.this)) {
	    didShowModeAlert = false;
	    RequestParams rp = new RequestParams();
	    rp.put("user_id", master.id);
	    String url = String.format(Locale.US, "%s/%s?token=%s", "https://app.school-backend.example/api/klass", "kick", appClassLife.getUser_2().getUserToken());
	    HLog.d(TAG, "kickStudent .. url:" + url.split("\\?")[0]);
	    final ProgressDialog block = BaseFragment.getBlock(EditClassProfilePage.this, appClassLife);
	    block.show();
	    appClassLife.getHttpClient().post(getApplicationContext(), url, rp, new JsonRespHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
		    block.dismiss();
		    HLog.d(TAG, "kickStudent Resp:" + response.toString());
		    JSONObject errorsObj = response.optJSONObject("errors");
		    
		    if (errorsObj != null)
			BaseFragment.showError(errorsObj,EditClassProfilePage.this, appClassLife);
		    else {
			// The student is the master argument chosen in the dialog, so a rebuilt masters list
			// cannot change who is removed. Removing the entry keeps masters in step with the
			// app's classmate list.
			Master kickedMaster = master;
			// The "kickUser" event goes to the chat service before the classmate is dropped from
			// the app's list and from masters.
			sendToChatService(Events.service.ordinal(), LifeService.generateServiceEvent("kickUser", kickedMaster.getId()));
			appClassLife.kickClassmate(kickedMaster.getId());
			masters.remove(kickedMaster);
			aDialog.dismiss();
		    }
		}
		@Override
		public void onFail(int statusCode, String error) {
		    block.dismiss();
		    appClassLife.showMessage(EditClassProfilePage.this, error);
		    HLog.d(TAG, "kickStudent fail, statusCode:"+statusCode+" ErrResp:"+error);
		}
		@Override
		public void onCancel() {
		    block.dismiss();
		    HLog.d(TAG, "kickStudent is cancelled!");
		}
	    });
	} else {
	    showOfflineAlert();
	}

    }

    /**
     * Shows the offline message at most once until an online change request resets the flag. Two
     * offline rename taps give one message; after one request goes out online, the next offline
     * tap shows it again. The fetch and the photo upload bypass this and show their own message
     * every time.
     */
    protected void showOfflineAlert() {
	if (!didShowModeAlert) {
	    didShowModeAlert = true;
	    appClassLife.showMessage(this,
		    getString(R.string.offline_mode));
	}
    }

    /**
     * Info-only dialog with an OK button. It too takes over aDialog.
     */
    private void openSimpleAlertDialog(String title, String body) {
	AlertDialog.Builder builder = new AlertDialog.Builder(EditClassProfilePage.this);
	builder.setTitle(title);
	builder.setMessage(body);
	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	    }
	});
	aDialog = builder.show();
    }

    /**
     * List picker dialog. A row tap goes to onClickListn with its position, and Cancel fires the
     * optional callback with null before cancelling.
     */
    private void openListAlertDialog(String title,
	    ArrayAdapter<String> adapter,
	    DialogInterface.OnClickListener onClickListn, final NetCallback cancelCallback) {
	AlertDialog.Builder builder = new AlertDialog.Builder(EditClassProfilePage.this);
	builder.setTitle(title);
	builder.setAdapter(adapter, onClickListn);
	builder.setNegativeButton(getString(R.string.cancel_text), new DialogInterface.OnClickListener() {					
		public void onClick(DialogInterface dialog, int which) {
			if(cancelCallback != null)
			    cancelCallback.fire(null);
	    dialog.cancel();
	    }
	});
	aDialog = builder.show();
    }

    /**
     * Opens the helper access screen. toBoard tells it whether the desk or the diary access is
     * being edited.
     */
    protected void openAccessMaskPage(boolean toBoard) {
	Intent i = new Intent(EditClassProfilePage.this, AccessMaskPage.class);
	i.putExtra("toBoard", toBoard);
	startActivity(i);
	overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    // Reacts to class service events: elder change, leaving the class, access mask updates.
    @Override
    public void receiveServiceEvent(LifeServiceEntity lsf) {
	HLog.i(TAG,"incomingServiceEvent, getUserIdData:"+lsf.getUserIdData()+" app.getUser().getId():"+appClassLife.getUser_2().getId()+" sender : "+lsf.getSender());
	// A change-master event that names the current user is only logged as a duplicate. Any other
	// named classmate is marked elder with access mask 7 and saved.
	if(lsf.isChangeMaster()) {
	    if(lsf.getUserIdData().equals(appClassLife.getUser_2().getId())){
		HLog.e(TAG, "USER ALREADY IS ELDER ----------------> INCOMING DUPLICATED ELDER EVENT:");
	    } else {
	    Master m = appClassLife.getClassMateById(lsf.getUserIdData());
	    if(m != null){ 
		m.isElder = true;
		m.setAccessMask(7);
		appClassLife.saveCurrentClassmates();
	    }
	    }
	} 
	// Handles a leave event sent by the current user or naming them. If the app no longer has a
	// current class, the user goes to the class handler page and this screen finishes, and the
	// return skips the rebuild below. A change-master event for a user who is not elder closes the
	// page instead.
	if(lsf.isLeaveKlass() && (lsf.getSender().equals(appClassLife.getUser_2().getId())
		|| ((lsf.getUserIdData() != null) && lsf.getUserIdData().equals(appClassLife.getUser_2().getId())))){
	    if(appClassLife.getCurrClass() == null){
		Intent i = new Intent(this, MainClassHandlerPage.class);
		i.putExtra("comingFrom", ComingFrom.EDIT_CLASS_PROFILE.ordinal());
		startActivity(i);
		finish();
		return;
	    }
	} else if(lsf.isChangeMaster() && (!appClassLife.getUser_2().isElder)){
	    onBackPressed();
	}
	// These three event types can change membership or roles, so masters is rebuilt and the
	// pickers reflect the change.
	if(lsf.isAccessMaskUpdated() || lsf.isChangeMaster() || lsf.isLeaveKlass() ){
	    reInitMasters();
	}
    }

    @Override
    public void onImageChosen(final ChosenImage image) {
	EditClassProfilePage.this.runOnUiThread(new Runnable() {
		@Override
		public void run(){		    
		    if(image != null){
			HLog.d(TAG, "ImagePageOriginal:"+image.getFilePathOriginal());
			HLog.d(TAG, "ImagePageThubnail:"+image.getFileThumbnail());
		            // With a thumbnail in place, the full-size original is deleted; only the
		            // thumbnail is uploaded.
		            if(image.isCreatedThumbnail())
		            	image.deleteOriginalFile(); // original is useless now, remove it.
			chosenImage = image;
			updatePhotoClass();
		    }
		}
	    });
	}
    
    /**
     * Uploads the chosen thumbnail as the class photo in a multipart POST. It does nothing when no
     * image or thumbnail is set, and shows the offline message when there is no network.
     */
    private void updatePhotoClass() {
	    if(NetworkUtils.isNetworkAvailable(this)) {
	    	if(chosenImage == null || chosenImage.getFileThumbnail() == null) return;
	    	try {
	    RequestParams rp = new RequestParams();
	    HLog.d(TAG, "Send Update User Profile ImageUri:"+chosenImage.getFileThumbnail());
	    // RequestParams.put with a File throws FileNotFoundException if the thumbnail is gone.
	    // That exception, like a null current class, is caught below before any request or
	    // progress bar starts.
	    File imageFile = new File(chosenImage.getFileThumbnail());
	    rp.put("photo", imageFile);
	    rp.put("klass_id", appClassLife.getCurrClass().getId());
	    rp.put("_method","put");
	    String url = String.format(Locale.US, "%s/%s?token=%s","https://app.school-backend.example/api/klass",appClassLife.getCurrClass().getId(), appClassLife.getUser_2().getUserToken());
	    HLog.d(TAG, "Create class url:"+url.split("\\?")[0]+" params:"+rp.toString());
	    appClassLife.showProgressBar(this, mProgressBarBlock, true);
	    		appClassLife.getHttpClient().post(this, url, rp, new JsonRespHandler() {	    		    
	    		    @Override
	    		    public void onCancel() {
	    			appClassLife.showProgressBar(EditClassProfilePage.this, mProgressBarBlock, false);
	    			appClassLife.showMessage(EditClassProfilePage.this, "Request Cancelled");
	    			HLog.d(TAG, "Fail entry to class, reason: Cancelled");
	    		    }
	    		    @Override
	    		    public void onFail(int statusCode, String error) {
	    			appClassLife.showProgressBar(EditClassProfilePage.this, mProgressBarBlock, false);
	    			appClassLife.showMessage(EditClassProfilePage.this, error);
	    			HLog.d(TAG, "Fail entry to class, statusCode:"+statusCode+", reason:"+error);
	    		    }
	    		    @Override
	    		    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
	    			appClassLife.showProgressBar(EditClassProfilePage.this, mProgressBarBlock, false);
	    			HLog.d(TAG, "Create class resp:" + response.toString());
	    			JSONObject errorsObj = response.optJSONObject("errors");
	    			boolean result = response.optBoolean("result", false);
	    			// On success the photo points at the local thumbnail through a file URI, so
	    			// the image loader can show it without another fetch. The result is set to OK.
	    			if (errorsObj == null && result) {
	    			    if (klass == null) klass = new ClassEntity();
	    			    klass.photo = "file://"+chosenImage.getFileThumbnail();	    			    
	    			    setResult(RESULT_OK);
	    			    updateProfile();
	    			}
	    			else BaseFragment.showError(errorsObj,EditClassProfilePage.this, appClassLife);
	    		    }
	    		});
	    	} catch (Exception e) {
	    	    e.printStackTrace();
	    	}
	    } else {
	    appClassLife.showMessage(this, getString(R.string.offline_mode));
	    }
    }

    
}
