/*
 * Lets the signed-in user view and edit their profile (name, gender, birthday, contact email, two
 * phones, Skype and avatar) and sends the changes to the server. onCreate fills the fields from
 * the application's current user, then fetches fresh data from the user/me endpoint and refills
 * the form. pressedDone writes the form back into that user object, saves it locally and posts it
 * to the server; sendUserMe then pulls the server copy back into the application. The flag
 * stateUpdatingUI stops change tracking while the form is filled by code, and accessToBack records
 * whether unsaved edits exist, which onBackPressed uses to decide between leaving and asking to
 * save. In the registration flows the back button is ignored, and a successful save opens the main
 * page instead.
 */
package com.alvotra.classlife.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.entities.ComingFrom;
import com.alvotra.classlife.entities.Events;
import com.alvotra.classlife.entities.Master;
import com.alvotra.classlife.entities.User;
import com.loopj.android.http.RequestParams;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.services.LifeService;
import com.alvotra.classlife.services.image.ChosenImage;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.GeneralUtils;
import com.alvotra.classlife.utils.JsonUtils;
import com.alvotra.classlife.utils.NetworkUtils;
import com.alvotra.classlife.utils.Settings;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONObject;

public class ProfilePage extends BaseActivity {

	private TextView editGenderTV;
	private TextView editBirthdayTV;
	private EditText userNameET;
	private EditText userEmailET;

	

	private EditText editPhone1ET;

	private EditText editPhone2ET;

	private EditText editSkypeET;

	private View mProgressBarBlock;
	private static final String TAG = ProfilePage.class.getName();

	private ClassmateApplication app;
	public static final int EDIT_PROF_REQ_CODE = 777;
	private ChosenImage chosenImage;
	/**
	 * True while the form has no unsaved edits. Any user change sets it to false, so onBackPressed
	 * asks whether to save; a successful save or a "no" answer sets it back to true.
	 */
	private boolean accessToBack = true;
	/**
	 * How the page was opened, read as a ComingFrom ordinal from the saved state or the launching
	 * intent. VK_AUTH and REGISTRATION switch the page into registration mode.
	 */
	private ComingFrom comingFrom;
	/**
	 * Set when the user answers "yes" in the save prompt, so the next onBackPressed skips the
	 * back-navigation analytics event once; onBackPressed always resets it.
	 */
	private boolean okDialogPressed = false;
	/**
	 * Static, so it is shared by every instance of this page. onPause sets it and onResume clears
	 * it, and while it is set, server callbacks do not refill the form or navigate.
	 */
	private static boolean enteringToBackground = false;
	/**
	 * Becomes true after a successful save outside registration; onBackPressed then returns
	 * RESULT_OK instead of the RESULT_CANCELED set at the end of onCreate.
	 */
	private boolean resultOK = false;
	/**
	 * True while the form is filled from the user object or the server response; the text
	 * watchers, the date picker and the image callback mark edits only when it is false. It starts
	 * true in onCreate and is cleared when the profile request succeeds, fails or is cancelled, or
	 * when no network is available.
	 */
	private boolean stateUpdatingUI = false;
	/**
	 * Day, month (zero-based, as in Calendar) and year the date picker opens on; setDate keeps
	 * them in step with the last shown birthday.
	 */
	int mDay;
	int mMonth;
	int mYear;
	/**
	 * The avatar view, held weakly; onDestroy cancels any pending image load into it.
	 */
	private WeakReference<ImageView> imageViewRef;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_edit);

		registerBaseActivityReceiver();
		// After recreation the saved ordinal wins over the intent extra. Both default to
		// GENRAL_MENU, and an ordinal outside the enum would throw ArrayIndexOutOfBoundsException.
		if (savedInstanceState != null) {
			comingFrom = ComingFrom.values()[savedInstanceState.getInt(
					"comingFrom", ComingFrom.GENRAL_MENU.ordinal())];
		} else {
			comingFrom = ComingFrom.values()[getIntent().getIntExtra(
					"comingFrom", ComingFrom.GENRAL_MENU.ordinal())];

		}
		LinearLayout allProfileContent = (LinearLayout) findViewById(R.id.allProfileContent);
		// Tapping the background hides the keyboard. app is assigned a few lines below; the
		// listener reads it only when a click arrives.
		allProfileContent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				app.hideKeyboard(ProfilePage.this);

			}
		});

		// Registration flows hide the action bar's home button and keep the optional contact block
		// hidden.
		boolean fromReg = comingFrom == ComingFrom.VK_AUTH
				|| comingFrom == ComingFrom.REGISTRATION;

		app = (ClassmateApplication) getApplication();
		app.buildActionBar(this, !fromReg, false);

		if (!fromReg)
			findViewById(R.id.optionalProfileBlock).setVisibility(View.VISIBLE);

		// From here on, text set by code must not count as a user edit.
		stateUpdatingUI = true;

		// progress bar block
		mProgressBarBlock = findViewById(R.id.progress_bar_block);

		imageViewRef = new WeakReference<ImageView>(
				(ImageView) findViewById(R.id.imgProfile));

		userNameET = (EditText) findViewById(R.id.editStudNameET);

		// A stored name equal to the literal text "null", in any letter case, is shown as an empty
		// field.
		if (app.getUser_2().getName() != null) {
			if (app.getUser_2().getName().equalsIgnoreCase("null"))
				userNameET.setText("");
			else
				userNameET.setText(app.getUser_2().getName());
		}

		editGenderTV = (TextView) findViewById(R.id.editGenderTV);
		// Gender is shown before the watcher below is attached, so this first updateGender call
		// cannot mark the form as edited.
		gender = app.getUser_2().gender;
		updateGender();
		editGenderTV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dialog position 0 stores an empty gender, 1 stores "male" and 2 stores "female";
				// updateGender maps these back to the same three labels by prefix.
				final CharSequence[] options = { getString(R.string.gender1),
						getString(R.string.gender2),
						getString(R.string.gender3) };

				AlertDialog.Builder builder = new AlertDialog.Builder(
						ProfilePage.this);
				builder.setItems(options,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int position) {
								switch (position) {
								case 0:
									gender = "";
									break;
								case 1:
									gender = "male";
									break;
								case 2:
									gender = "female";
									break;
								default:
									gender = "female";
									break;
								}

								updateGender();

								dialog.dismiss();
							}

						});

				builder.show();

			}
		});
		// Changing the label, as the gender dialog does, counts as an edit once initial loading is
		// over.
		editGenderTV.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!stateUpdatingUI)
					accessToBack = false;
			}
		});

		editBirthdayTV = (TextView) findViewById(R.id.editBirthdayTV);
		try {

			Calendar c = Calendar.getInstance();

			// Birthdays are kept in seconds, so they are scaled to milliseconds; zero or a
			// negative value means none, and the field stays empty.
			if (app.getUser_2().birthday > 0) {
				c.setTimeInMillis(app.getUser_2().birthday * 1000);
				// A timestamp whose local date is 1 January 1970 (for example birthday 1, which
				// gives 1000 ms) is treated as unset. The field shows 01/01/2000, but needSet is
				// false, so birthdayStamp stays -1 and no birthDate is sent on save.
				if (c.get(Calendar.YEAR) == 1970
						&& c.get(Calendar.MONTH) == Calendar.JANUARY
						&& c.get(Calendar.DAY_OF_MONTH) == 1) {
					c.setTime(birthdayFormat.parse("01/01/2000"));
					setDate(c, false);
				} else {
					c.setTimeInMillis(app.getUser_2().birthday * 1000);
					setDate(c, true);
				}
			} else
				HLog.i(TAG, "app.getUser_2().birthday : "
						+ app.getUser_2().birthday);

		} catch (ParseException e1) {
			e1.printStackTrace();
		}

		editBirthdayTV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDatePicker();
			}
		});

		userEmailET = (EditText) findViewById(R.id.editEmailET);
		if (app.getUser_2().email != null)
			userEmailET.setText(app.getUser_2().email);

		editPhone1ET = (EditText) findViewById(R.id.editPhone1ET);
		if (app.getUser_2().phone1 != null)
			editPhone1ET.setText(app.getUser_2().phone1);

		editPhone2ET = (EditText) findViewById(R.id.editPhone2ET);
		if (app.getUser_2().phone2 != null)
			editPhone2ET.setText(app.getUser_2().phone2);

		editSkypeET = (EditText) findViewById(R.id.editSkypeET);
		if (app.getUser_2().skype != null)
			editSkypeET.setText(app.getUser_2().skype);

		userNameET.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			// Typing into the name clears the empty-name error that pressedDone sets.
			public void afterTextChanged(Editable s) {

				if (s.length() > 0) {
					userNameET.setError(null);
				}
				if (!stateUpdatingUI)
					accessToBack = false;

			}
		});

		userEmailET.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {
				if (!stateUpdatingUI)
					accessToBack = false;

			}
		});

		editPhone1ET.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {
				if (!stateUpdatingUI)
					accessToBack = false;

			}
		});

		editPhone2ET.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {
				if (!stateUpdatingUI)
					accessToBack = false;

			}
		});

		editSkypeET.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {
				if (!stateUpdatingUI)
					accessToBack = false;

			}
		});

		// Without a network the form keeps the locally stored values, and stateUpdatingUI is
		// cleared at once.
		if (NetworkUtils.isNetworkAvailable(this)) {

			// The token travels as a query parameter; the log line shows only the path without it.
			String urlString = "http://app.example/api/user/me?token="
					+ app.getUser_2().getUserToken();
			HLog.d(TAG, "Get profile url:http://app.example/api/user/me");

			app.showProgressBar(this, mProgressBarBlock, true);

			app.getHttpClient().get(this, urlString, new JsonRespHandler() {

				@Override
				public void onFail(int statusCode, final String error) {
					app.showProgressBar(ProfilePage.this, mProgressBarBlock,
							false);
					showGeneralErrorTxt();
					HLog.d(TAG, "Get profile fail, statusCode:" + statusCode
							+ " ErrResp:" + error);
					stateUpdatingUI = false;
				}

				@Override
				public void onCancel() {
					app.showProgressBar(ProfilePage.this, mProgressBarBlock,
							false);
					HLog.d(TAG, "Get profile is cancelled!");
					stateUpdatingUI = false;
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					HLog.d(TAG, "Get profile:" + response.toString());

					// A response counts as successful only when it has no "errors" object. Each
					// field of "data" then falls back to the current local value when absent.
					JSONObject errorsObj = response.optJSONObject("errors");

					if (errorsObj == null) {
						JSONObject userObj = response.optJSONObject("data");
						if (userObj != null) {
							String dispName = userObj.optString("displayName",
									app.getUser_2().getName());
							String photoT = userObj.optString("photo", app
									.getUser_2().getAvatarUrl());

							String accessMaskt = userObj.optString(
									"accessMask",
									String.valueOf(app.getUser_2()
											.getAccessMask()));
							// accessMask is read as a string and parsed to int; a non-numeric
							// value makes parseInt throw.
							int accessMask = Integer.parseInt(accessMaskt);

							app.getUser_2().setAccessMask(accessMask);
							app.getUser_2().setName(dispName);
							app.getUser_2().setAvatarUrl(photoT);
							// phone2 and skype use optString without a fallback, so a missing key
							// becomes an empty string. A missing birthDate falls back to
							// birthdayStamp, which is -1 until a date has been set.
							app.getUser_2().phone2 = userObj
									.optString("additionalPhone");
							app.getUser_2().skype = userObj.optString("skype");
							app.getUser_2().birthday = userObj.optLong(
									"birthDate", birthdayStamp);
							// gender is replaced only when the key holds a non-null value, so an
							// explicit JSON null keeps the local one.
							if (!userObj.isNull("gender"))
								app.getUser_2().gender = userObj.optString(
										"gender", null);
							app.savingCurrentUser();

						}

						// updateProfile runs while stateUpdatingUI is still true, so the refilled
						// fields are not counted as edits; the flag is cleared only afterwards.
						if (!enteringToBackground)
							updateProfile();
					} else {
						if (errorsObj != null) {
							showGeneralErrorTxt();
						}
					}
					app.showProgressBar(ProfilePage.this, mProgressBarBlock,
							false);
					stateUpdatingUI = false;
				}

			});
		} else {
			app.showMessage(this, getString(R.string.offline_mode));
			stateUpdatingUI = false;
		}
		imageViewRef.get().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Amplitude.getInstance().logEvent("mailAvatarka7");
				openImageService(view, ComingFrom.REG_USER_EMAIl);
			}
		});

		findViewById(R.id.readyEditProfBtn).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View arg0) {

						if (comingFrom == ComingFrom.REGISTRATION) {
							Amplitude.getInstance().logEvent("mailGalka8");
						} else {
							Amplitude.getInstance().logEvent("okProfil32");
						}

						pressedDone();
					}
				});
		// Default result; it becomes RESULT_OK only through resultOK in onBackPressed.
		setResult(Activity.RESULT_CANCELED);
	}

	/**
	 * null means the user has no gender yet, and "" means the first dialog option was chosen. Both
	 * show gender1, but only a non-null value is sent on save.
	 */
	private String gender = null;
	/**
	 * Fixed day/month/year pattern in the US locale, used both to show the birthday and to parse
	 * the 01/01/2000 placeholder.
	 */
	private DateFormat birthdayFormat = new SimpleDateFormat("dd/MM/yyyy",
			Locale.US);
	/**
	 * Chosen birthday in seconds since the epoch, or -1 when none. Only setDate with needSet true
	 * changes it, and it is sent as birthDate only when positive.
	 */
	private long birthdayStamp = -1;

	/**
	 * Re-reads the profile after a successful save and replaces the application's user with the
	 * parsed result; failures and cancellations are only logged.
	 */
	private void sendUserMe() {
		String urlUserMe = String.format("%s?token=%s",
				"http://app.example/api/user/me", app.getUser_2().getUserToken());

		HLog.d(TAG, "sendUserMe url:" + "http://app.example/api/user/me");

		final ClassmateApplication classApp = (ClassmateApplication) getApplication();

		app.getHttpClient().get(getApplicationContext(), urlUserMe,
				new JsonRespHandler() {

					@Override
					public void onFail(int statusCode, final String error) {
						HLog.d(TAG, "sendUserMe fail, statusCode:" + statusCode
								+ " ErrResp:" + error);
					}

					@Override
					public void onCancel() {
						HLog.d(TAG, "sendUserMe is cancelled!");
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {

						HLog.d(TAG, "sendUserMe:" + response.toString());

						JSONObject errorsObj = response.optJSONObject("errors");

						if (errorsObj == null) {
							JSONObject userObj = response.optJSONObject("data");
							if (userObj != null) {

								User u = JsonUtils.parseUserJson(userObj,
										getApplicationContext(), app);

								classApp.setUser(u);
								// If the user also appears among the cached classmates, that
								// entry's photo and name are copied from the new user and stored
								// back.
								Master m = classApp.getClassMateById(u.getId());
								if (m != null) {
									m.photo = u.photo;
									m.name = u.name;
									classApp.updateClassmates(m);
								}
							}
						}
					}

				});
	}

	/**
	 * Maps gender to a label by prefix: "female" shows gender3 and "male" shows gender2. null, ""
	 * or any other value shows gender1.
	 */
	private void updateGender() {
		if (gender != null) {
			if (gender.startsWith("fe"))
				editGenderTV.setText(R.string.gender3);
			else if (gender.startsWith("ma"))
				editGenderTV.setText(R.string.gender2);
			else
				editGenderTV.setText(R.string.gender1);
		} else
			editGenderTV.setText(R.string.gender1);

		HLog.i(TAG, "gender :" + gender + " userGen:" + app.getUser_2().gender);
	}

	/**
	 * Refills every field from the application's user after the server fetch; a field whose stored
	 * value is null keeps what it already shows.
	 */
	private void updateProfile() {

		if (app.getUser_2().getName() != null) {
			if (app.getUser_2().getName().equalsIgnoreCase("null"))
				userNameET.setText("");
			else
				userNameET.setText(app.getUser_2().getName());
		}
		HLog.i(TAG, "name :" + userNameET.getText().toString() + " userName:"
				+ app.getUser_2().name);

		if (app.getUser_2().email != null)
			userEmailET.setText(app.getUser_2().email);

		HLog.i(TAG,
				"email :" + userEmailET.getText().toString() + " userEmail:"
						+ app.getUser_2().email);

		if (app.getUser_2().phone1 != null)
			editPhone1ET.setText(app.getUser_2().phone1);

		HLog.i(TAG, "phone1 :" + editPhone1ET.getText().toString()
				+ " userphone1:" + app.getUser_2().phone1);

		if (app.getUser_2().phone2 != null)
			editPhone2ET.setText(app.getUser_2().phone2);

		HLog.i(TAG, "phone2 :" + editPhone2ET.getText().toString()
				+ " userphone2:" + app.getUser_2().phone2);

		if (app.getUser_2().skype != null)
			editSkypeET.setText(app.getUser_2().skype);

		HLog.i(TAG,
				"skype :" + editSkypeET.getText().toString() + " userskype:"
						+ app.getUser_2().skype);

		// Gender is taken from the user here, so a server value replaces any choice the user has
		// not saved.
		gender = app.getUser_2().gender;

		updateGender();

		// Same 1970 placeholder rule as in onCreate.
		Calendar c = Calendar.getInstance();
		try {
			if (app.getUser_2().birthday > 0) {
				c.setTimeInMillis(app.getUser_2().birthday * 1000);
				if (c.get(Calendar.YEAR) == 1970
						&& c.get(Calendar.MONTH) == Calendar.JANUARY
						&& c.get(Calendar.DAY_OF_MONTH) == 1) {
					c.setTime(birthdayFormat.parse("01/01/2000"));
					setDate(c, false);
				} else {
					c.setTimeInMillis(app.getUser_2().birthday * 1000);
					setDate(c, true);
				}
			} else
				HLog.i(TAG, "UpdateProfile, app.getUser_2().birthday : "
						+ app.getUser_2().birthday);

		} catch (ParseException e) {
			e.printStackTrace();
		}

		// Before the avatar is shown, its URL is evicted from the memory and disk caches and its
		// disk file is deleted. Both caches are then cleared entirely, so the image is downloaded
		// again rather than served from an old copy.
		if (app.getUser_2().haveAPhoto()) {

			app.imageLoader.getMemoryCache()
					.remove(app.getUser_2().getAvatarUrl());
			MemoryCacheUtils.removeFromCache(app.getUser_2().getAvatarUrl(),
					app.imageLoader.getMemoryCache());

			app.imageLoader.getDiskCache().remove(app.getUser_2().getAvatarUrl());
			DiskCacheUtils.removeFromCache(app.getUser_2().getAvatarUrl(),
					app.imageLoader.getDiskCache());

			// Cache errors are only printed, so the avatar is still requested.
			try {
				if (app.imageLoader.getDiskCache()
						.get(app.getUser_2().getAvatarUrl()) != null)
					app.imageLoader.getDiskCache()
							.get(app.getUser_2().getAvatarUrl()).delete();

				app.imageLoader.clearMemoryCache();
				app.imageLoader.clearDiskCache();
			} catch (Exception e) {
				e.printStackTrace();
			}

			DisplayImageOptions dispOptions = new DisplayImageOptions.Builder()
					.cacheInMemory(true).cacheOnDisk(true)
					.considerExifParams(true).build();

			// "~small" is appended to the stored avatar URL. The loaded image is cached in memory
			// and on disk again, with its EXIF orientation applied.
			app.imageLoader.displayImage(app.getUser_2().getAvatarUrl() + "~small",
					imageViewRef.get(), dispOptions);

		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// comingFrom is stored as an ordinal and read back in onCreate; the two flags are restored
		// in onRestoreInstanceState.
		outState.putBoolean("resultOK", resultOK);
		outState.putBoolean("accessToBack", accessToBack);
		outState.putInt("comingFrom", comingFrom.ordinal());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {

			accessToBack = savedInstanceState.getBoolean("accessToBack",
					accessToBack);
			resultOK = savedInstanceState.getBoolean("resultOK", resultOK);

		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Dismisses the save prompt so it is not left on a destroyed window, stops a pending
		// avatar load into the view and unregisters the receiver registered in onCreate.
		if (ad != null && ad.isShowing())
			ad.dismiss();
		app.imageLoader.cancelDisplayTask(imageViewRef.get());
		unRegisterBaseActivityReceiver();
	}

	@Override
	protected void onResume() {

		// Rebuilds the home button with the same rule as onCreate: shown only outside the
		// registration flows.
		app.buildActionBar(this, comingFrom != ComingFrom.VK_AUTH
				&& comingFrom != ComingFrom.REGISTRATION, false);
		super.onResume();

		enteringToBackground = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		enteringToBackground = true;
	}

	@Override
	public void onBackPressed() {

		GeneralUtils.hideSoftKeyboard(null, this);

		// In VK_AUTH and REGISTRATION modes the method does nothing, so back cannot leave the
		// page; the user has to finish with the ready button.
		if (comingFrom != ComingFrom.VK_AUTH
				&& comingFrom != ComingFrom.REGISTRATION) {

			// The back analytics event is skipped once when the call comes from a save started by
			// the prompt's "yes".
			if (!okDialogPressed) {

				Amplitude.getInstance().logEvent("nazadProfil31");

			}

			HLog.d(TAG, "accessToBack:" + accessToBack
					+ " okDialogPressed : " + okDialogPressed);
			okDialogPressed = false;

			// A successful save makes the caller receive RESULT_OK. If an earlier save succeeded,
			// this also overrides the RESULT_CANCELED set by the prompt's "no".
			if (resultOK) {
				setResult(Activity.RESULT_OK);
			}

			// With no unsaved edits the page closes with a slide-out animation and drops any
			// remaining prompt.
			if (accessToBack) {
				super.onBackPressed();
				overridePendingTransition(R.anim.slide_in_left,
						R.anim.slide_out_right);
				finish();
				if (ad != null) {
					if (ad.isShowing())
						ad.dismiss();
					ad = null;
				}
			} else {

				// Otherwise the page asks whether to save. "Yes" runs pressedDone, which on
				// success sets accessToBack and calls this method again; if the save fails, the
				// flag stays false and the next back press asks again. "No" sets accessToBack and
				// calls this method again, which then exits.
				AlertDialog.Builder b = new AlertDialog.Builder(this);
				b.setMessage(R.string.need_save_changes);

				b.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								okDialogPressed = true;

								dialog.dismiss();
								ad = null;
								pressedDone();
							}
						});

				b.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								setResult(Activity.RESULT_CANCELED);
								accessToBack = true;
								onBackPressed();
							}
						});

				// The prompt cannot be cancelled by back or by an outside tap, so one of its two
				// buttons must be chosen.
				b.setCancelable(false);

				ad = b.create();
				ad.show();

			}

		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar's home button behaves like the back button, including the save prompt.
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onImageChosen(final ChosenImage image) {

		// The work is posted to the UI thread because it updates the avatar view and the page's
		// fields.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (image != null) {
					HLog.d(TAG, "ImagePageOriginal:"
							+ image.getFilePathOriginal());
					HLog.d(TAG,
							"ImagePageThubnail:" + image.getFileThumbnail());

					// The thumbnail, not the original, is shown and later uploaded; the original
					// file is deleted once a thumbnail has been created.
					app.imageLoader.displayImage(
							"file://" + image.getFileThumbnail(),
							imageViewRef.get());

					chosenImage = image;

					if (image.isCreatedThumbnail()) {

						image.deleteOriginalFile();

					}

					// A new image counts as an edit once loading is over; a null image is ignored
					// entirely.
					if (!stateUpdatingUI)
						accessToBack = false;

				}
			}
		});
	}

	/**
	 * Without a network only the offline message is shown. With an empty name the field gets an
	 * error and focus, and nothing is saved or sent.
	 */
	private void pressedDone() {
		if (NetworkUtils.isNetworkAvailable(ProfilePage.this)) {

			final String userName = userNameET.getText().toString();
			final String userEmail = userEmailET.getText().toString();
			final String userPhone1 = editPhone1ET.getText().toString();
			final String userPhone2 = editPhone2ET.getText().toString();
			final String skype = editSkypeET.getText().toString();

			if (userName.isEmpty()) {
				userNameET.setError(getString(R.string.not_epmty_profile_name));
				userNameET.requestFocus();

			} else {

				// The local user is updated and saved before the request, so these values remain
				// even if the request fails.
				app.getUser_2().setName(userName);
				app.getUser_2().email = userEmail;
				// birthday takes birthdayStamp as it is, so -1 is stored when no date was chosen.
				app.getUser_2().birthday = birthdayStamp;
				app.getUser_2().phone1 = userPhone1;
				app.getUser_2().phone2 = userPhone2;
				app.getUser_2().skype = skype;

				app.savingCurrentUser();

				try {
					RequestParams rp = new RequestParams();
					// A chosen thumbnail is uploaded as the "photo" file, and the old avatar URL
					// is evicted from both caches so that the new picture is not hidden by a
					// cached copy.
					if (chosenImage != null
							&& chosenImage.getFileThumbnail() != null) {
						HLog.d(TAG, "Send Update User Profile ImageUri:"
								+ chosenImage.getFileThumbnail());
						File imageFile = new File(
								chosenImage.getFileThumbnail());
						rp.put("photo", imageFile);
						app.imageLoader.getMemoryCache().remove(
								app.getUser_2().getAvatarUrl());
						MemoryCacheUtils.removeFromCache(app.getUser_2()
								.getAvatarUrl(), app.imageLoader
								.getMemoryCache());

						app.imageLoader.getDiskCache().remove(
								app.getUser_2().getAvatarUrl());
						DiskCacheUtils.removeFromCache(app.getUser_2()
								.getAvatarUrl(), app.imageLoader
								.getDiskCache());
					}

					rp.put("displayName", userName);
					// gender and birthDate are sent only when set. The other fields are always
					// sent, even when empty, together with the current notification settings.
					if (gender != null)
						rp.put("gender", gender);
					if (birthdayStamp > 0)
						rp.put("birthDate", birthdayStamp);
					rp.put("contactEmail", userEmail);
					rp.put("contactPhone", userPhone1);
					rp.put("additionalPhone", userPhone2);
					rp.put("skype", skype);
					rp.put("notifyOnPublicMessages",
							Settings.getNotifyOnPublicMessagesIntVal());
					rp.put("notifyOnPrivateMessages",
							Settings.getNotifyOnPrivateMessagesIntVal());
					rp.put("notifyOnBoardMessages",
							Settings.getNotifyOnBoardMessagesIntVal());
					rp.put("notifyOnDiaryMessages",
							Settings.getNotifyOnDiaryMessagesIntVal());
					rp.put("notifyOnSchoolMessages",
							Settings.getNotifyOnSchoolMessagesIntVal());

					// The body goes out with POST but carries "_method" with the value "put".
					rp.put("_method", "put");

					// The user id is appended to the path and the token to the query, for example
					// id 42 gives user/42?token=...
					String urlString = String.format("%s%s?token=%s",
							"http://app.example/api/user/", app.getUser_2()
									.getId(), app.getUser_2().getUserToken());

					HLog.d(TAG, "Update User url:"
							+ String.format("%s%s",
									"http://app.example/api/user/", app
											.getUser_2().getId())
							+ " Params:" + rp.toString());

					app.showProgressBar(this, mProgressBarBlock, true);

					app.getHttpClient().post(this, urlString, rp,
							new JsonRespHandler() {

								@Override
								public void onFail(int statusCode,
										final String error) {
									app.showProgressBar(ProfilePage.this,
											mProgressBarBlock, false);
									showGeneralErrorTxt();
									HLog.d(TAG, "Update profile fail, statusCode:"
											+ statusCode + " ErrResp:" + error);
								}

								@Override
								public void onCancel() {
									app.showProgressBar(ProfilePage.this,
											mProgressBarBlock, false);
									HLog.d(TAG, "Update profile is cancelled!");
								}

								@Override
								public void onSuccess(int statusCode,
										Header[] headers, JSONObject response) {
									app.showProgressBar(ProfilePage.this,
											mProgressBarBlock, false);
									HLog.d(TAG, "Update profile:"
											+ response.toString());

									JSONObject errorsObj = response
											.optJSONObject("errors");
									boolean result = response.optBoolean(
											"result", false);
									HLog.d(TAG, "Update profile result:"
											+ result);

									// A save counts as successful only with no "errors" object and
									// "result" true. A false result without errors shows nothing
									// and leaves the page as it is.
									if (errorsObj == null && result) {

										// The profile is re-read even if the page is no longer in
										// the foreground.
										sendUserMe();

										if (!enteringToBackground) {

											// In registration mode, success opens the main page
											// marked as coming from the user profile and closes
											// this one.
											if (comingFrom == ComingFrom.REGISTRATION
													|| comingFrom == ComingFrom.VK_AUTH) {

												Intent i = new Intent(
														ProfilePage.this,
														MainClassHandlerPage.class);
												i.putExtra("comingFrom",
														ComingFrom.USER_PROFILE
																.ordinal());
												startActivity(i);
												finish();

											} else {
												// Otherwise a "userUpdated" service event is sent,
												// and the page exits through onBackPressed with
												// RESULT_OK, because accessToBack is now true.
												sendToChatService(
														Events.service.ordinal(),
														LifeService.generateServiceEvent(
																"userUpdated",
																app.getUser_2()
																		.getId(),
																-1, null, null));

												resultOK = true;

												accessToBack = true;

												onBackPressed();
											}

										}

									} else {
										if (errorsObj != null) {
											showGeneralErrorTxt();
										}
									}
								}

							});

				} catch (Exception e) {
					// Any exception while building or sending the request hides the progress bar
					// and shows the general error.
					e.printStackTrace();
					app.showProgressBar(this, mProgressBarBlock, false);
					showGeneralErrorTxt();
				}
			}
		} else
			app.showMessage(this, getString(R.string.offline_mode));

	}

	private void showDatePicker() {

		// With a birthday set, the picker opens on mYear, mMonth and mDay as left by the last
		// setDate. Otherwise they are reset to today, including when the 01/01/2000 placeholder is
		// shown, because that placeholder leaves birthdayStamp at -1.
		Calendar c = Calendar.getInstance();

		if (birthdayStamp > 0) {
			c.setTime(new Date(birthdayStamp * 1000));
		} else {
			c.setTime(new Date());
			mYear = c.get(Calendar.YEAR);
			mMonth = c.get(Calendar.MONTH);
			mDay = c.get(Calendar.DAY_OF_MONTH);
		}

		DatePickerDialog dpd = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// Only the date fields change, so c keeps its time of day: the current
						// time for a new birthday, or the stored time for an existing one.
						c.set(year, monthOfYear, dayOfMonth);

						if (!stateUpdatingUI)
							accessToBack = false;

						// needSet is true, so the chosen date becomes birthdayStamp, and the pick
						// counts as an edit once loading is over.
						setDate(c, true);
					}
				}, mYear, mMonth, mDay);

		Calendar currCal = Calendar.getInstance();
		currCal.setTime(new Date());

		// The latest selectable date is now, so future birthdays cannot be picked.
		dpd.getDatePicker().setMaxDate(currCal.getTime().getTime());
		dpd.setTitle("");
		dpd.show();

	}

	/**
	 * The save prompt from onBackPressed, kept so that onDestroy and the exit path can dismiss it.
	 */
	private AlertDialog ad = null;

	/**
	 * Shows c as dd/MM/yyyy and remembers its date for the next picker; with needSet it also
	 * stores c in birthdayStamp as whole seconds. For example, 15 March 2005 shows "15/03/2005",
	 * and the stamp is c's milliseconds divided by 1000 with the remainder dropped.
	 */
	@SuppressLint("SimpleDateFormat")
	private void setDate(Calendar c, boolean needSet) {

		mDay = c.get(Calendar.DAY_OF_MONTH);
		mMonth = c.get(Calendar.MONTH);
		mYear = c.get(Calendar.YEAR);
		editBirthdayTV.setText(birthdayFormat.format(c.getTime()));

		if (needSet)
			birthdayStamp = c.getTime().getTime() / 1000;

	}

}
