/*
 * Runs the sign-in launch screen. On a fresh start it fetches server settings, stores the invite
 * texts and the app version in shared preferences, caches the total user count and shows it with a
 * plural-aware label. The email buttons open other screens, while the VK button starts the VK SDK
 * login, whose result arrives in onActivityResult and triggers a registration request carrying the
 * access token. A captcha error from that request opens a dialog whose input resends the request.
 * On success the parsed user goes into the application object and finishAuthing picks the next
 * screen and finishes this one.
 */
package com.alvotra.classlife.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.GcmRegistrationService;
import com.alvotra.classlife.R;
import com.alvotra.classlife.appwidget.WidgetUpdateService;
import com.alvotra.classlife.entities.ComingFrom;
import com.alvotra.classlife.entities.Events;
import com.alvotra.classlife.entities.User;
import com.alvotra.classlife.fragments.ChatsFragment;
import com.alvotra.classlife.helpers.CommonHttpService;
import com.alvotra.classlife.helpers.NetCallback;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.GeneralUtils;
import com.alvotra.classlife.utils.JsonUtils;
import com.alvotra.classlife.utils.NetworkUtils;
import com.alvotra.classlife.utils.Settings;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
	private static final String TAG = MainActivity.class.getName();
	private View progressBarBlock;
	private AlertDialog captchaAlDialog;
	private ClassmateApplication app;
	/**
	 * Concurrent-login notice dialog; cleared when OK is pressed so onDestroy does not dismiss it
	 * a second time.
	 */
	private AlertDialog ad = null;
	/**
	 * Set in onActivityResult before any call to sendVkRegRequest, which reads userId and
	 * accessToken from it and so needs it non-null.
	 */
	private VKAccessToken mVkAccessToken;
	/**
	 * Holds whichever request was started last, the settings request or the VK request, so
	 * onDestroy can cancel it.
	 */
	private RequestHandle currReqHandler;
	public static final int REQUEST_EXIT = 8870;
	/**
	 * Last known user count, kept across recreation through onSaveInstanceState and read back in
	 * onCreate.
	 */
	private int totalUsers;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launch_new);
		registerBaseActivityReceiver();

		app = (ClassmateApplication) getApplication();

		// Action bar setup failures are only printed, so the rest of the screen still gets built.
		try {
			app.buildActionBar(this, false, false);
			getSupportActionBar().setTitle(getString(R.string.welcome));
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		progressBarBlock = findViewById(R.id.progress_bar_block);

		// A restored activity reuses the saved count without a network call. A fresh start shows 0
		// first, then updateData replaces it when the settings response arrives.
		if (savedInstanceState != null) {
			totalUsers = savedInstanceState.getInt("totalUsers", 0);
			initCounts(totalUsers);
		} else {
			initCounts(0);
			updateData(progressBarBlock, null);
		}

		HLog.d(TAG, "MainActivity! totalUsers:" + totalUsers);

		View.OnClickListener termsListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MainActivity.this, HelpPage.class);
				i.putExtra("fromterms", true);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			}
		};

		TextView termsTV = (TextView) findViewById(R.id.termsOfConditions2);
		termsTV.setOnClickListener(termsListener);

		findViewById(R.id.enterWithEmailButton).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						Amplitude.getInstance().logEvent("mailEntry2");
						Intent i = new Intent(MainActivity.this, LoginPage.class);
						startActivity(i);
						overridePendingTransition(
								R.anim.slide_in_right, R.anim.slide_out_left);
					};
				});

		findViewById(R.id.registerButtton).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						Amplitude.getInstance().logEvent("mailReg3");
						Intent i = new Intent(MainActivity.this, RegisterUser.class);
						startActivity(i);
						overridePendingTransition(
								R.anim.slide_in_right, R.anim.slide_out_left);
					};
				});

		findViewById(R.id.enterWithVkButtton).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						Amplitude.getInstance().logEvent("vkEntry1");
						// The "offline" scope is requested; the login result comes back through
						// onActivityResult, not through a callback here.
						VKSdk.login(MainActivity.this, "offline");
					};
				});

		boolean fromConCurrLogin = getIntent().getBooleanExtra(
				"fromConCurrLogin", false);
		// The dialog cannot be cancelled, so the user must press OK, which also clears ad.
		if (fromConCurrLogin) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.concurrent_login_title);
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							ad = null;
						}
					});
			builder.setCancelable(false);
			ad = builder.create();
			ad.show();
		}
	}

	/**
	 * Pass null captcha values on the first attempt; when captcha_sid is non-null both captcha
	 * fields are sent. Without a network only the offline message is shown and no request is made.
	 */
	private void sendVkRegRequest(String captcha_sid, String captcha_key) {
		if (NetworkUtils.isNetworkAvailable(this)) {
			RequestParams rp = new RequestParams();
			rp.add("user_id", mVkAccessToken.userId);
			rp.add("deviceOS", "android");
			rp.add("deviceToken", app.getDeviceToken());

			if (captcha_sid != null) {
				rp.add("captcha_sid", captcha_sid);
				rp.add("captcha_key", captcha_key);
			}

			// The access token goes in the query string, while user id, device info and captcha
			// values are added as request params.
			String url = String.format("%s?token=%s",
					"https://app.example/api/user/vk", mVkAccessToken.accessToken);

			HLog.d(TAG, "Sending user reg request, user_id:"
					+ mVkAccessToken.userId);

			// The progress bar shown here and the timer started after the call are both stopped in
			// each callback below, so neither stays running after a reply.
			app.showProgressBar(this, progressBarBlock, true);

			currReqHandler = app.getHttpClient().get(getApplicationContext(),
					url, rp, new JsonRespHandler() {
						@Override
						public void onFail(int statusCode, String error) {
							stopReqTimer();
							app.showProgressBar(MainActivity.this,
									progressBarBlock, false);
							showGeneralErrorTxt();
							HLog.d(TAG, "ReqRegVKUser fail, statusCode:"
									+ statusCode + " ErrResp:" + error);
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							stopReqTimer();
							app.showProgressBar(MainActivity.this,
									progressBarBlock, false);
							// Cached classmates are dropped before the newly parsed user replaces
							// the current one.
							app.setClassmates(null);

							HLog.d(TAG, "ReqRegVKUserResp:"
									+ response.toString());
							JSONObject errorsObj = response
									.optJSONObject("errors");
							if (errorsObj == null) {
								JSONObject data = response
										.optJSONObject("data");

								if (data != null) {
									boolean newUser = data.optBoolean(
											"newUser", false);
									User user = JsonUtils.parseUserJson(data,
											MainActivity.this, app);
									app.setUser(user);

									// Only returning users get their stored install params saved;
									// new accounts skip this step.
									if (!newUser) {
										app.saveParseInsParams();
									}

									// The chat service receives the new user's token before any
									// navigation starts.
									sendToChatService(
											Events.set_user_id.ordinal(),
											app.getUser_2().getUserToken());

									finishAuthing(newUser, user);

								} else {
									// A reply with neither errors nor data is only logged, and the
									// user stays on this screen with the progress bar hidden.
									HLog.e(TAG,
											"Vk auth, server return data null");
								}
							} else {
								// A missing error_code defaults to 88, which is not 14 and so
								// falls through to the general error text.
								int errorCode = errorsObj.optInt(
										"error_code", 88);
								// 14 is the VK captcha-required error
								if (errorCode == 14) {
									showVkCaptcha(
											errorsObj
													.optString("captcha_sid", ""),
											errorsObj
													.optString("captcha_img", ""));
								} else {
									showGeneralErrorTxt();
								}
							}
						}
					});
			startReqTimer(currReqHandler, progressBarBlock);
		} else {
			app.showMessage(this, getString(R.string.offline_mode));
		}
	}

	@SuppressLint("InflateParams")
	protected void showVkCaptcha(final String captchaSID, String captchaImg) {
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		final ViewGroup captchaView = (ViewGroup) layoutInflater.inflate(
				R.layout.captcha_layout, null, false);

		final EditText captchaKeyET = (EditText) captchaView
				.findViewById(R.id.captchaKeyET);
		captchaView.findViewById(R.id.continueVKBtn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// An empty entry marks the field and keeps the dialog open. Otherwise the
						// request is resent with the sid and typed key, and then the dialog is
						// dismissed. captchaAlDialog is already assigned by then, because the
						// button can only be clicked after show().
						if (captchaKeyET.getText().toString().isEmpty()) {
							captchaKeyET
									.setError(getString(R.string.enter_imgcaptcha_text));
							captchaKeyET.requestFocus();
						} else {
							sendVkRegRequest(captchaSID, captchaKeyET.getText()
									.toString());
							try {
								captchaAlDialog.dismiss();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});

		final ImageView captchaImgView = (ImageView) captchaView
				.findViewById(R.id.captchaImg);
		final View captchaProgressBar = captchaView
				.findViewById(R.id.mediaDownloadProgress);

		// Only successful loading hides the spinner and reveals the image; on failure or cancel
		// the spinner stays visible.
		app.imageLoader.displayImage(captchaImg, captchaImgView,
				GeneralUtils.getDefaultUserDispOpt(), new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						captchaProgressBar.setVisibility(View.GONE);
						captchaImgView.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});
		AlertDialog.Builder captchaAlertBuilder = new AlertDialog.Builder(this);
		captchaAlertBuilder.setView(captchaView);
		// The dialog cannot be cancelled, so it closes only through a non-empty submit or
		// onDestroy.
		captchaAlertBuilder.setCancelable(false);
		captchaAlDialog = captchaAlertBuilder.create();
		captchaAlDialog.show();
	}

	/**
	 * The parameter shadows the field of the same name. callback, which may be null as in
	 * onCreate, fires only after a successful reply has been saved.
	 */
	private void updateData(final View progressBarBlock,
			final NetCallback callback) {
		if (NetworkUtils.isNetworkAvailable(this)) {
			app.showProgressBar(MainActivity.this, progressBarBlock, true);

			currReqHandler = app.getHttpClient(10).get(
					getApplicationContext(), "http://app.example/api/settings",
					new JsonRespHandler() {
						@Override
						public void onFail(int statusCode, String error) {
							app.showProgressBar(MainActivity.this,
									progressBarBlock, false);
							// On failure the server's error text is shown as is.
							app.showMessage(MainActivity.this, error);
							HLog.d(TAG, "ReqAuthRegUserResp fail, statusCode:"
									+ statusCode + " ErrResp:" + error);
						}

						@Override
						public void onCancel() {
							app.showProgressBar(MainActivity.this,
									progressBarBlock, false);
							app.showMessage(MainActivity.this, getString(R.string.error_get_user_settings));
							HLog.d(TAG, "Get UserSettings is cancelled!");
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							app.showProgressBar(MainActivity.this,
									progressBarBlock, false);
							HLog.d(TAG, "Get UserSettings:"
									+ response.toString());

							JSONObject errorsObj = response
									.optJSONObject("errors");
							JSONObject data = response
									.optJSONObject("data");
							HLog.d(TAG, "Get UserSettings data:" + data);

							// data wins when present. When both data and errors are null, nothing
							// is shown beyond hiding the progress bar.
							if (data != null) {
								// A missing count becomes 0 and is persisted, so an offline start
								// can show the last value.
								totalUsers = data.optInt("totalUsers", 0);
								writeCounts(totalUsers);
								
								String InviteSMSMessage = data.optString(
										"InviteSMSMessage", "");
								String InviteMessage = data.optString(
										"InviteMessage", "");
								String InviteWallPost = data.optString(
										"InviteWallPost", "");
								String InviteAttachmentId = data.optString(
										"InviteAttachmentId", "");

								SharedPreferences.Editor editor = getSharedPreferences(
										"com.alvotra.classlife.vksettings",
										MODE_PRIVATE).edit();
								// Literal backslash-n pairs become real line breaks, so
								// "Hi\\nJoin" is stored as two lines.
								editor.putString(
										"InviteSMSMessage",
										InviteSMSMessage.replace("\\n", "\n"));
								editor.putString("InviteMessage",
										InviteMessage.replace("\\n", "\n"));
								editor.putString("InviteWallPost",
										InviteWallPost.replace("\\n", "\n"));
								editor.putString(
										"InviteAttachmentId",
										InviteAttachmentId.replace("\\n", "\n"));
								editor.putString("updateText",
										data.optString(
												"updateText", ""));

								// optString returns "" for a missing key, and parseInt throws on
								// that or on any non-numeric text. The fallback then stores the
								// value from GcmRegistrationService.getAppVersion.
								try {
									editor.putInt("appVersionAndroid", Integer.parseInt(data.optString(
											"appVersionAndroid")));
								} catch (Exception e) {
									editor.putInt("appVersionAndroid", GcmRegistrationService.getAppVersion(getApplicationContext()));
								}
								editor.commit();

								// initCounts sets TextView text, so it is posted with
								// runOnUiThread.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										initCounts(totalUsers);
									}
								});

								if (callback != null) {
									callback.fire(null);
								}
							} else if (errorsObj != null) {
								// On an error reply the first error group is shown, and the label
								// falls back to the cached count.
								showError(errorsObj);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										initCounts(getTotalUsers());
									}
								});
							}
						}
					});
		} else {
			// Offline, the count last stored by writeCounts is shown, or 0 if none was ever
			// stored.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					initCounts(getTotalUsers());
				}
			});
			app.showMessage(this, getString(R.string.offline_mode));
		}	
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		HLog.i(TAG, "onBackPressed ------->");
		closeAllActivities();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		HLog.i(TAG, "onDestroy ------->");
		unRegisterBaseActivityReceiver();
		
		// Showing dialogs are dismissed and the pending request is cancelled, so nothing is still
		// tied to the destroyed activity.
		if (ad != null) {
			ad.dismiss();
			ad = null;
		}
		if (captchaAlDialog != null) {
			captchaAlDialog.dismiss();
			captchaAlDialog = null;
		}
		if (currReqHandler != null) {
			currReqHandler.cancel(true);
			currReqHandler = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		// VKSdk.onActivityResult returns false for results that are not its own, and those go to
		// the default handling. A successful login stores the token and sends the first request
		// without a captcha.
		if (!VKSdk.onActivityResult(requestCode, resultCode, data,
				new VKCallback<VKAccessToken>() {
					@Override
					public void onResult(VKAccessToken res) {
						mVkAccessToken = res;
						sendVkRegRequest(null, null);
					}

					@Override
					public void onError(VKError error) {
						app.showMessage(MainActivity.this,
								getString(R.string.general_error_text));
						app.showProgressBar(MainActivity.this, progressBarBlock, false);
					}
				})) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Takes the first key of the errors object and expects an array of messages under it, joined
	 * with commas: {"email":["taken","invalid"]} shows "taken,invalid". A non-array value gives
	 * the general error text.
	 */
	private void showError(JSONObject errorsObj) {
		try {
			JSONArray errors = errorsObj
					.optJSONArray(errorsObj.names().optString(0));

			if (errors != null) {
				String err = errors.join(",");
				HLog.d(TAG, "Error:" + err);
				app.showMessage(MainActivity.this, err);
			} else {
				app.showMessage(MainActivity.this,
						getString(R.string.general_error_text));
			}

		} catch (JSONException e) {
			e.printStackTrace();
			app.showMessage(MainActivity.this,
					getString(R.string.general_error_text));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("totalUsers", totalUsers);
	}

	private void initCounts(int totalUsers) {
		String stText = getString(R.string.students);
		// Choose the plural form of the label from the last two digits
		int mod = totalUsers % 10;
		int mod100 = totalUsers % 100;

		// Examples: 12 and 111 have mod100 of 12 and 11, so they get students. 21 has mod 1, so it
		// gets a_student. 23 gets an_even_students. 0 and 5 keep the default students.
		if (mod100 >= 11 && mod100 <= 14) {
			stText = getString(R.string.students);
		} else if (mod == 2 || mod == 3 || mod == 4) {
			stText = getString(R.string.an_even_students);
		} else if (mod == 1) {
			stText = getString(R.string.a_student);
		}

		((TextView) findViewById(R.id.studentsCount)).setText(Integer
				.toString(totalUsers));
		((TextView) findViewById(R.id.studentsCountTitle)).setText(stText);
	}

	/**
	 * Shop items are refreshed first for every user. New users go to the profile. Returning users
	 * with a class trigger a widget refresh broadcast, reset the chats and open ClassPage.
	 * Returning users without a class open MainClassHandlerPage if they have a display name, and
	 * the profile otherwise.
	 */
	private void finishAuthing(boolean newUser, User user) {
		CommonHttpService.getInstance()
				.updateShopItems(app, false, false);

		if (newUser) {
			HLog.d(TAG, "New User created:" + user.toString());
			newUserOpenProfile(newUser);
		} else {
			if (user.haveAClass()) {
				HLog.i(TAG, "LAUNCHING WIDGET SERVICE ----------->");
				app.sendBroadcast(new Intent(WidgetUpdateService.REFRESH_ACTION));
				ChatsFragment.resetAll();
				
				Intent i = new Intent(MainActivity.this, ClassPage.class);
				i.putExtra("needRefreshFavs", true);
				startActivity(i);
				finish();
			} else {
				// The name is rejected both when it is null and when it is the text "null".
				if (app.getUser_2().getDisplayName() != null
						&& !app.getUser_2().getDisplayName()
								.equals("null")) {
					app.setClassmates(null);
					Intent i = new Intent(MainActivity.this,
							MainClassHandlerPage.class);
					i.putExtra("comingFrom", ComingFrom.MAIN_WALL_PAGE.ordinal());
					startActivity(i);
					finish();
				} else {
					newUserOpenProfile(newUser);
				}
			}
		}
	}
	
	/**
	 * Tooltip and rating flags are cleared and default notifications set only for newly created
	 * accounts. Both paths mark the user as new, open ProfilePage with the VK_AUTH origin and
	 * finish.
	 */
	private void newUserOpenProfile(boolean newUser) {
		if (newUser) {
			app.removeToolTipFlags();
			app.removeAssessAppFlag();
			Settings.setDefaultAllNotifications(MainActivity.this);
		}

		app.getUser_2().setNewUser(true);
		Intent i = new Intent(MainActivity.this, ProfilePage.class);
		i.putExtra("comingFrom", ComingFrom.VK_AUTH.ordinal());
		startActivity(i);
		finish();
	}
	
	/**
	 * The file name and key must match getTotalUsers; mode 0 is MODE_PRIVATE. commit writes
	 * synchronously.
	 */
	private void writeCounts(int totalUsers) {
		SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(
				"com.alvotra.classlife.totalUserCount", 0)
				.edit();
		
		editor.putInt("totalUsers", totalUsers);
		editor.commit();
	}
	
	/**
	 * Returns 0 when writeCounts has never stored a value.
	 */
	private int getTotalUsers() {
		SharedPreferences pref = getApplicationContext()
				.getSharedPreferences("com.alvotra.classlife.totalUserCount",
						0);

		return pref.getInt("totalUsers", 0);
	}
}
