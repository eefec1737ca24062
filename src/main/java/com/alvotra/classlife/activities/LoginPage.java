/*
 * Signs a user in by email and password, then sends them to a screen that depends on their class
 * membership. The login button validates the input and POSTs the credentials. A reply without
 * "errors" gives a token, which drives a second GET of the user's profile and a chat-service
 * registration. currReqHandler holds the latest request handle, so the request timer and onDestroy
 * act on whichever call is in flight. The progress bar stays up from the first request until the
 * second one answers or either one fails. finishAuthing then picks the next screen from the parsed
 * User.
 */
package com.alvotra.classlife.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.amplitude.api.Amplitude;
import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.appwidget.WidgetUpdateService;
import com.alvotra.classlife.entities.ComingFrom;
import com.alvotra.classlife.entities.Events;
import com.alvotra.classlife.entities.User;
import com.alvotra.classlife.fragments.ChatsFragment;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.JsonUtils;
import com.alvotra.classlife.utils.NetworkUtils;
import com.alvotra.classlife.utils.Validators;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginPage extends BaseActivity {

    private ClassmateApplication app;
    private EditText loginNameEditText;
    private EditText passEditText;
    private View mProgressView;
    private RequestHandle currReqHandler;

    private static final String TAG = LoginPage.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_new);
        findViewById(R.id.email_login_form).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // app is assigned later in onCreate, but a tap can arrive only after onCreate
                // returns, so app is set by then.
                app.hideKeyboard(LoginPage.this);
            }
        });
        registerBaseActivityReceiver();

        app = (ClassmateApplication) getApplication();
        app.buildActionBar(this, true, false);
        mProgressView = findViewById(R.id.progress_bar_block);

        loginNameEditText = (EditText) findViewById(R.id.loginNameEditText);
        loginNameEditText.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {

                // The validation error is cleared as soon as the field has any text; emptying the
                // field again does not bring the error back.
                if (s.length() > 0) {
                    loginNameEditText.setError(null);
                }

            }
        });

        passEditText = (EditText) findViewById(R.id.passEditText);
        passEditText.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {

                if (s.length() > 0) {
                    passEditText.setError(null);
                }
            }
        });

        findViewById(R.id.show_pass_block).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field switches to visible only when its type is exactly text plus password;
                // any other type, including the visible one, switches back to hidden.
                if (passEditText.getInputType() == (InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT)) {
                    passEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    // Moves the caret back to the end of the text after the input type change.
                    passEditText.setSelection(passEditText.length());
                    ((ImageView) findViewById(R.id.show_pass_check_image)).setImageResource(R.drawable.checked);
                } else {
                    ((ImageView) findViewById(R.id.show_pass_check_image)).setImageResource(R.drawable.unchecked);
                    passEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    passEditText.setSelection(passEditText.length());
                }
            }
        });

        findViewById(R.id.openRestorePasswordButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Amplitude.getInstance().logEvent("mailPass5");
                Intent i = new Intent(LoginPage.this, RestorePassPage.class);
                startActivity(i);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        findViewById(R.id.enterToSystem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Amplitude.getInstance().logEvent("mailinEntry4");
                // When offline, only a message is shown and no validation runs.
                if (NetworkUtils.isNetworkAvailable(LoginPage.this)) {
                    // Both fields are trimmed, so spaces around a password are dropped before
                    // validation and before sending.
                    final String emailText = loginNameEditText.getText().toString().trim();
                    final String passwText = passEditText.getText().toString().trim();

                    // The email is checked first, so when both fields are invalid only the email
                    // field shows an error.
                    if (Validators.validEmail(emailText)) {
                        if (Validators.validPassword(passwText)) {

                            HLog.d(TAG, "Send Auth:[email:" + emailText + "]");

                            RequestParams rp = new RequestParams("email", emailText);
                            rp.add("password", passwText);
                            rp.add("deviceOS", "android");
                            rp.add("deviceToken", app.getDeviceToken());
                            app.showProgressBar(LoginPage.this, mProgressView, true);
                            // The returned handle is stored so that startReqTimer below and
                            // onDestroy can reach this request.
                            currReqHandler = app.getHttpClient().post(getApplicationContext(), "https://api-host.example/api/user/auth", rp,
                                    new JsonRespHandler() {

                                        @Override
                                        public void onFail(int statusCode, String errorResp) {
                                            stopReqTimer();
                                            app.showProgressBar(LoginPage.this, mProgressView, false);
                                            showGeneralErrorTxt();
                                            HLog.d(TAG, "LoginUserResp fail, statusCode:" + statusCode + " ErrResp:" + errorResp);
                                        }

                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, JSONObject objResp) {
                                            // Classmates are cleared on every successful HTTP
                                            // reply, even one that carries errors.
                                            app.setClassmates(null);
                                            HLog.d(TAG, "LoginUserResp:" + objResp.toString());
                                            JSONObject errorsObj = objResp.optJSONObject("errors");

                                            if (errorsObj == null) {
                                                // A missing token becomes an empty string from
                                                // optString and is still passed on. The timer and
                                                // progress bar are left running because sendUserMe
                                                // continues the flow.
                                                boolean newUser = objResp.optBoolean("newUser", false);
                                                String uToken = objResp.optString("token");
                                                sendUserMe(newUser, uToken);
                                                sendToChatService(Events.set_user_id.ordinal(), uToken);
                                            } else {
                                                stopReqTimer();
                                                app.showProgressBar(LoginPage.this, mProgressView, false);
                                                showError(errorsObj);
                                            }
                                        }
                                    });

                            startReqTimer(currReqHandler, mProgressView);

                        } else {
                            passEditText.setError(getString(R.string.error_invalid_password));
                            passEditText.selectAll();
                        }
                    } else {
                        loginNameEditText.setError(getString(R.string.error_invalid_email));
                        loginNameEditText.selectAll();
                    }
                } else {
                    app.showMessage(LoginPage.this, getString(R.string.offline_mode));
                }
            }
        });

    }

    private void sendUserMe(final boolean newUser, final String token) {
        // The token goes into the query string as given, with no URL encoding; for token "abc" the
        // request ends in "?token=abc".
        String get = String.format("%s?token=%s", "https://api-host.example/api/user/me", token);
        HLog.d(TAG, "UserME request");

        // This overwrites the auth request's handle, so from here on onDestroy cancels this GET
        // instead.
        currReqHandler = app.getHttpClient().get(this, get, new JsonRespHandler() {

            @Override
            public void onFail(int statusCode, String errorResp) {
                stopReqTimer();
                app.showProgressBar(LoginPage.this, mProgressView, false);
                // A failure with a null error body hides the progress bar but shows no message.
                if (errorResp != null)
                    showGeneralErrorTxt();

                HLog.d(TAG, "UserME fail, statusCode:" + statusCode + " ErrResp:" + errorResp);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject objResp) {
                // The progress bar is hidden before errors are checked, so it goes away on every
                // successful HTTP reply.
                app.showProgressBar(LoginPage.this, mProgressView, false);
                HLog.d(TAG, "UserME resp:" + objResp.toString());
                JSONObject errorsObj = objResp.optJSONObject("errors");
                if (errorsObj == null) {
                    stopReqTimer();
                    JSONObject userObj = objResp.optJSONObject("data");
                    // A reply without a "data" object stops the timer but stores no user and does
                    // not navigate, so the user stays on this screen.
                    if (userObj != null) {
                        User u = JsonUtils.parseUserJson(userObj, getApplicationContext(), app);
                        app.setUser(u);
                        app.saveParseInsParams();
                        finishAuthing(newUser, u);
                    }
                } else {
                    if (errorsObj != null) {
                        stopReqTimer();
                        showGeneralErrorTxt();
                    }
                }

            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // MainActivity is started explicitly after the default back handling, with a slide-back
        // animation.
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unRegisterBaseActivityReceiver();
        // Cancels the last stored request, auth or user/me, and drops the reference.
        if (currReqHandler != null) {
            currReqHandler.cancel(true);
            currReqHandler = null;
        }
    }

    private void showError(JSONObject errorsObj) {
        try {
            // Only the first error key is read, and its array is joined with commas.
            // JSONArray.join quotes strings, so {"user":["Auth error"]} gives "\"Auth error\"".
            // That still contains the phrase and shows the user-not-found message.
            String err = errorsObj.optJSONArray(errorsObj.names().optString(0)).join(",");
            HLog.d(TAG, "Error:" + err);
            if (err.contains("Auth error")) {
                app.showMessage(this, getString(R.string.user_not_found_message));
            } else {
                showGeneralErrorTxt();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showGeneralErrorTxt();
        }

    }

    private void finishAuthing(boolean newUser, User user) {

        // A newUser flag from the auth reply is treated as an unknown account: it only shows the
        // not-found message and stays on this screen.
        if (newUser) {
            app.showMessage(this, getString(R.string.user_not_found_message));
        } else {
            // Users who have a class get their chat state reset and the widget refreshed before
            // ClassPage opens. This is the only branch here that finishes LoginPage.
            if (user.haveAClass()) {
                ChatsFragment.resetAll();
                HLog.i(TAG, "LAUNCHING WIDGET SERVICE ----------->");
                app.sendBroadcast(new Intent(WidgetUpdateService.REFRESH_ACTION));
                Intent i = new Intent(this, ClassPage.class);
                i.putExtra("needRefreshFavs", true);
                startActivity(i);
                finish();
            } else {
                // The display name counts as missing when it is null or the literal text "null";
                // such users are marked new and sent to their profile.
                if (app.getUser_2().getDisplayName() == null || app.getUser_2().getDisplayName().equals("null")) {
                    app.getUser_2().setNewUser(true);
                    app.openProfile(this);
                } else {
                    // Otherwise classmates are cleared and MainClassHandlerPage opens with
                    // ComingFrom.REG_USER_EMAIl passed as its ordinal.
                    app.setClassmates(null);
                    Intent i = new Intent(this, MainClassHandlerPage.class);
                    i.putExtra("comingFrom", ComingFrom.REG_USER_EMAIl.ordinal());

                    startActivity(i);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar home button behaves exactly like the back key.
                onBackPressed();
                res = true;
                break;

            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }
}
