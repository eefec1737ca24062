/*
 * Finishes a password restore: the user types a received code and a new password, and a button
 * sends both with the email to a restore endpoint over GET. The email comes from the launching
 * intent or, after recreation, from the saved-state bundle, which also keeps the typed code and
 * password. While a request runs, the progress view is shown and a request timer runs. Both
 * response callbacks stop the timer and hide the progress view. A successful reply opens LoginPage
 * and finishes this screen; otherwise field or general errors are shown. onDestroy cancels a
 * pending request and unregisters the base receiver.
 */
package com.alvotra.classlife.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.customviews.FieldsEmptyWatcher;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.NetworkUtils;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class FinishRestorePassPage extends BaseActivity {
	private static final String TAG = FinishRestorePassPage.class.getName();

	private EditText receivedCodeEditText;
	private EditText passEditText;
	private String email;
	private View mProgressView;
	private ClassmateApplication app;
	/**
	 * Handle of the most recent restore request, replaced on each button press, so onDestroy can
	 * cancel it.
	 */
	private RequestHandle currReqHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_finish_pass_restore);
	    registerBaseActivityReceiver();
		
		receivedCodeEditText = (EditText) findViewById(R.id.receivedCodeEditText);
		passEditText = (EditText) findViewById(R.id.passEditText);
		passEditText.addTextChangedListener(new FieldsEmptyWatcher(
				passEditText));
		receivedCodeEditText.addTextChangedListener(new FieldsEmptyWatcher(
				receivedCodeEditText));
		// The listener reads app only when tapped, which is after onCreate has assigned it below.
		findViewById(R.id.email_login_form).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						app.hideKeyboard(FinishRestorePassPage.this);
					}
				});
		app = (ClassmateApplication) getApplication();
		app.buildActionBar(this, true, false);

		// A null bundle means a fresh launch, so the email is read from the intent extra;
		// otherwise it is read from the value onSaveInstanceState stored.
		if (savedInstanceState == null) {
			email = getIntent().getStringExtra("email");
		} else {
			email = savedInstanceState.getString("email");
		}

		findViewById(R.id.restoreAccountButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard(v);
				if (NetworkUtils.isNetworkAvailable(FinishRestorePassPage.this)) {
					String key = receivedCodeEditText.getText().toString();
					String passwordText = passEditText.getText().toString();

					HLog.d(TAG,"Send FinishRestorePassPage:[email:" + email + "]");

					// With get, these three parameters are encoded into the request URL's query
					// string.
					RequestParams rp = new RequestParams("email", email);
					rp.put("key", key);
					rp.put("newPassword", passwordText);

					// mProgressView is assigned later in onCreate, but this runs only on a tap,
					// after that assignment.
					app.showProgressBar(FinishRestorePassPage.this,
							mProgressView, true);

					currReqHandler = app
							.getHttpClient()
							.get(getApplicationContext(),
									"https://app.schoolmate.example/api/user/restore", rp,
									new JsonRespHandler() {

										@Override
										public void onSuccess(int statusCode,
												Header[] headers, JSONObject response) {
											stopReqTimer();
											app.showProgressBar(
													FinishRestorePassPage.this,
													mProgressView, false);
											HLog.d(TAG,"FinishRestorePassPage:"
													+ response.toString());
											JSONObject errorsObj = response
													.optJSONObject("errors");
											boolean result = response.optBoolean(
													"result", false);
											// Both conditions must hold: {"result":true}
											// navigates, while {"result":false} with no errors
											// object reaches showError(null), which shows the
											// general error text.
											if (errorsObj == null && result) {
												Intent i = new Intent(
														FinishRestorePassPage.this,
														LoginPage.class);
												startActivity(i);
												overridePendingTransition(
														R.anim.slide_in_right,
														R.anim.slide_out_left);
												finish();
											} else {
												showError(errorsObj);
											}
										}

										@Override
										public void onFail(int statusCode,
												String errResponse) {
											stopReqTimer();
											app.showProgressBar(
													FinishRestorePassPage.this,
													mProgressView, false);
											showGeneralErrorTxt();
											HLog.d(TAG,"FinishRestorePassPage fail, statusCode:"
													+ statusCode + " ErrResp:"
													+ errResponse);
										}
									});
					// The timer starts after the request is issued, which is why both callbacks
					// call stopReqTimer first.
					startReqTimer(currReqHandler, mProgressView);
				} else
					app.showMessage(FinishRestorePassPage.this, getString(R.string.offline_mode));
			}
		});
		
		findViewById(R.id.show_pass_block).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the exact value password|text counts as hidden; any other input type is
				// switched back to hidden. After each switch, setSelection moves the cursor to the
				// end of the text.
				if (passEditText.getInputType() == (InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT)) {
					passEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
					passEditText.setSelection(passEditText.length());
					((ImageView)findViewById(R.id.show_pass_check_image)).setImageResource(R.drawable.checked);
				} else {
					passEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
					passEditText.setSelection(passEditText.length());
					((ImageView)findViewById(R.id.show_pass_check_image)).setImageResource(R.drawable.unchecked);
				}
			}
		});
		mProgressView = findViewById(R.id.progress_bar_block);

		ScrollView touchInterceptor = (ScrollView) findViewById(R.id.login_form);
		touchInterceptor.setOnTouchListener(new View.OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				// On finger-up, the focused field is checked (password first, then code). A touch
				// outside its on-screen rectangle hides the keyboard. While a field is focused the
				// event is consumed, so the ScrollView does not get this up event.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					EditText focusedEdit;
					if (passEditText.isFocused()) {
						focusedEdit = passEditText;
					} else {
						focusedEdit = receivedCodeEditText;
					}
					// When the password field is not focused, the code field is tested here; if
					// neither has focus, the touch falls through and returns false.
					if (focusedEdit.isFocused()) {
						Rect outRect = new Rect();
						focusedEdit.getGlobalVisibleRect(outRect);
						if (!outRect.contains((int) event.getRawX(),
								(int) event.getRawY()))
							hideKeyboard(v);
						return true;
					}
				}
				return false;
			}
		});
	}

	/**
	 * Clears focus from the password field if it has it, else from the code field, and hides the
	 * soft keyboard for that field's window; the passed view only supplies a Context.
	 */
	private void hideKeyboard(View view) {
		EditText focusedEdit;
		if (passEditText.isFocused()) {
			focusedEdit = passEditText;
		} else {
			focusedEdit = receivedCodeEditText;
		}

		focusedEdit.clearFocus();
		InputMethodManager imm = (InputMethodManager) view.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(focusedEdit.getWindowToken(), 0);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The reverse slide of the forward transition used when this screen opens LoginPage.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("email", email);
		// The code and password are saved so onRestoreInstanceState can put the typed text back
		// after recreation.
		outState.putString("key", receivedCodeEditText.getText().toString());
		outState.putString("newPass", passEditText.getText().toString());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			// Restore value of members from saved state
			email = savedInstanceState.getString("email");
			// Runs after onCreate, so both EditTexts already exist when their text is restored.
			receivedCodeEditText.setText(savedInstanceState.getString("key"));
			passEditText.setText(savedInstanceState.getString("newPass"));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unRegisterBaseActivityReceiver();
		if (currReqHandler != null){
			// cancel(true) lets the client interrupt the request even if it is already running.
			currReqHandler.cancel(true);
			currReqHandler = null;
		}
	}

	/**
	 * A "key" error takes precedence: only the code field gets a message in that case. A
	 * "password" array is checked only when "key" is absent. A null object, or one with neither
	 * array, shows the general error.
	 */
	private void showError(JSONObject errorsObj) {
		if (errorsObj == null) {
			showGeneralErrorTxt();
			return;
		}
		JSONArray keyErrorJS =  errorsObj.optJSONArray("key");
		HLog.d(TAG,"keyErrorJS:" + keyErrorJS);
		if (keyErrorJS != null) {
			receivedCodeEditText.setError(getString(R.string.enter_valid_code));
		} else {
			JSONArray passErrorJS =  errorsObj.optJSONArray("password");
			HLog.d(TAG,"passErrorJS:" + passErrorJS);
			if (passErrorJS != null) {
				passEditText.setError(getString(R.string.pass_length_const));
				passEditText.requestFocus();
			} else {
				showGeneralErrorTxt();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		// The up arrow goes through onBackPressed so it plays the same slide animation as the back
		// button.
		case android.R.id.home:
			onBackPressed();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
}
