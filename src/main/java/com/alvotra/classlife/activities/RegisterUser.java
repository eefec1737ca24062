/*
 * Registers a new account by email and password, then loads the user's profile and routes to the
 * next screen. A register click copies the trimmed field values and calls registerUser, which
 * checks network, email and password in that order before posting. A successful POST leads to
 * sendUserMe, whose result goes through finishAuthing to choose the next activity. Both requests
 * share currReqHandler, the progress view and the request timer, which every path that ends the
 * flow stops.
 */
package com.alvotra.classlife.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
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
import com.alvotra.classlife.utils.Settings;
import com.alvotra.classlife.utils.Validators;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterUser extends BaseActivity
{
    private static final String TAG = RegisterUser.class.getName();

    private ClassmateApplication app;

    /**
     * Filled from the fields on each register click just before registerUser runs, so registerUser
     * reads these copies rather than the views.
     */
    private String emailText;
    private String passwText;

    /**
     * Holds the registration POST first, then is replaced by the profile GET, so onDestroy cancels
     * whichever request was started last.
     */
    private RequestHandle currReqHandler;
    private View mProgressView;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_user);
        registerBaseActivityReceiver();

        // The listener uses app, which is assigned a few lines below; no click can run before
        // onCreate returns, so app is set by then.
        findViewById(R.id.email_login_form).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.hideKeyboard(RegisterUser.this);
            }
        });

        app = (ClassmateApplication) getApplication();
        app.buildActionBar(this, true, false);


        final EditText passEditText = (EditText) findViewById(R.id.passEditText);

        findViewById(R.id.registerUserButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Amplitude.getInstance().logEvent("mailinReg6");

                emailText = ((EditText) findViewById(R.id.loginNameEditText)).getText().toString().trim();
                passwText = passEditText.getText().toString().trim();

                registerUser();
            }
        });

        // toggles the password field between hidden and visible text
        findViewById(R.id.show_pass_block).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only the exact hidden-password text type counts as hidden, so any other input
                // type goes to the else branch and becomes hidden.
                if (passEditText.getInputType() == InputType.TYPE_TEXT_VARIATION_PASSWORD + InputType.TYPE_CLASS_TEXT)
                {
                    passEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD + InputType.TYPE_CLASS_TEXT);
                    // Puts the cursor back at the end of the text after the input type changes.
                    passEditText.setSelection(passEditText.length());

                    ((ImageView) findViewById(R.id.show_pass_check_image)).setImageResource(R.drawable.checked);
                } else
                {
                    ((ImageView) findViewById(R.id.show_pass_check_image)).setImageResource(R.drawable.unchecked);
                    passEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD + InputType.TYPE_CLASS_TEXT);
                    passEditText.setSelection(passEditText.length());
                }
            }
        });

        mProgressView = findViewById(R.id.progress_bar_block);
    }

    /**
     * Each failed check shows its own message and stops before any request; a bad email or
     * password also selects that field's text so the user can retype it.
     */
    private void registerUser()
    {
        if (NetworkUtils.isNetworkAvailable(this))
        {
            if (Validators.validEmail(emailText))
            {
                if (Validators.validPassword(passwText))
                {
                    HLog.d(TAG, "Send RegisterUser:[email:" + emailText + "] devToken:" + app.getDeviceToken());

                    // The server receives the email, the password, a fixed OS name and the device
                    // token from the application object.
                    RequestParams rp = new RequestParams("email", emailText);
                    rp.add("password", passwText);
                    rp.add("deviceOS", "android");
                    rp.add("deviceToken", app.getDeviceToken());
                    app.showProgressBar(this, mProgressView, true);

                    currReqHandler = app.getHttpClient().post(getApplicationContext(), "https://app.schoolchat.example/api/user", rp, new JsonRespHandler()
                    {
                        @Override
                        public void onFail(int statusCode, String error)
                        {
                            stopReqTimer();
                            app.showProgressBar(RegisterUser.this, mProgressView, false);
                            showGeneralErrorTxt();
                            HLog.d(TAG, "RegisterUser fail, statusCode:" + statusCode + " ErrResp:" + error);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response)
                        {
                            // Runs for every parsed response, with or without errors, so cached
                            // classmates are always dropped after a registration reply.
                            app.setClassmates(null);

                            HLog.d(TAG, "RegisterUser statusCode:" + statusCode);
                            JSONObject errorsObj = response.optJSONObject("errors");

                            if (errorsObj == null)
                            {
                                boolean newUser = response.optBoolean("newUser", false);
                                String uToken = response.optString("token");

                                // The timer and progress bar stay on here; sendUserMe's callbacks
                                // stop them once the profile request ends.
                                sendUserMe(newUser, uToken);
                                sendToChatService(Events.set_user_id.ordinal(), uToken);
                            } else
                            {
                                stopReqTimer();
                                app.showProgressBar(RegisterUser.this, mProgressView, false);
                                showError(errorsObj);
                            }
                        }
                    });
                    // Starts the request timer for this handle after the request is issued; every
                    // failure or error branch calls stopReqTimer to end it.
                    startReqTimer(currReqHandler, mProgressView);
                } else
                {
                    app.showMessage(this, getString(R.string.error_invalid_password));
                    ((EditText) findViewById(R.id.passEditText)).selectAll();
                }
            } else
            {
                app.showMessage(this, getString(R.string.error_invalid_email));
                ((EditText) findViewById(R.id.loginNameEditText)).selectAll();
            }
        } else
        {
            app.showMessage(this, getString(R.string.offline_mode));
        }
    }

    /**
     * Fetches the current user with the token from registration, stores the parsed User in the
     * application and hands it to finishAuthing along with the newUser flag.
     */
    private void sendUserMe(boolean newUser, String token)
    {
        // The token goes in as is as the token query parameter, so a token abc gives the profile
        // path followed by ?token=abc.
        final String url = String.format("%s?token=%s", "https://app.schoolchat.example/api/user/me", token);
        HLog.d(TAG, "UserME request sent");
        currReqHandler = app.getHttpClient().get(this, url, new JsonRespHandler()
        {
            @Override
            public void onFail(int statusCode, String error)
            {
                stopReqTimer();
                app.showProgressBar(RegisterUser.this, mProgressView, false);
                // With a null error the progress bar is hidden but no message is shown.
                if (error != null)
                {
                    showGeneralErrorTxt();
                }
                HLog.d(TAG, "UserME fail, statusCode:" + statusCode + " ErrResp:" + error);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                stopReqTimer();
                app.showProgressBar(RegisterUser.this, mProgressView, false);
                HLog.d(TAG, "UserME resp:" + response.toString());

                JSONObject errorsObj = response.optJSONObject("errors");

                if (errorsObj == null)
                {
                    JSONObject userObj = response.optJSONObject("data");

                    // If the response has neither errors nor data, the progress bar is hidden and
                    // the screen stays as it is.
                    if (userObj != null)
                    {
                        User u = JsonUtils.parseUserJson(userObj, getApplicationContext(), app);
                        app.setUser(u);

                        finishAuthing(newUser, u);
                    }
                } else
                {
                    if (errorsObj != null)
                    {
                        showGeneralErrorTxt();
                    }
                }
            }
        });
    }

    public void onBackPressed()
    {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Cancels the pending request so its callbacks do not update this activity after it is gone.
     */
    protected void onDestroy()
    {
        super.onDestroy();
        unRegisterBaseActivityReceiver();

        if (currReqHandler != null)
        {
            currReqHandler.cancel(true);
            currReqHandler = null;
        }
    }

    /**
     * Only the first key of errors is read and its array joined with commas; for example
     * {"email":["The email has already been taken."]} gives that sentence and the taken-email
     * message, while any other text gets the general error.
     */
    private void showError(JSONObject errorsObj)
    {
        try
        {
            String err = errorsObj.optJSONArray(errorsObj.names().optString(0)).join(",");
            if (err.contains("The email has already been taken."))
            {
                HLog.d(TAG, "Error:" + err);
                app.showMessage(this, getString(R.string.email_already_taken));
            } else
            {
                showGeneralErrorTxt();
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
            showGeneralErrorTxt();
        }
    }


    /**
     * Chooses the next screen: a new user is sent to the profile page, an existing user with a
     * class is sent to the class page, and one without a class goes to the class handler page.
     */
    private void finishAuthing(final boolean newUser, final User user)
    {
        if (newUser)
        {
            HLog.d(TAG, "New User created:" + user.toString());

            // Sets the notification defaults and clears the tooltip and assess-app flags so the
            // new account starts from default settings.
            Settings.setDefaultAllNotifications(this);

            app.removeToolTipFlags();
            app.removeAssessAppFlag();
            app.getUser_2().setNewUser(true);

            Intent i = new Intent(this, ProfilePage.class);
            i.putExtra("comingFrom", ComingFrom.REGISTRATION.ordinal());
            startActivity(i);
            // Only this branch finishes the activity; the other branches leave it on the back
            // stack.
            finish();
        } else
        {
            if (user.haveAClass())
            {
                HLog.i(TAG, "LAUNCHING WIDGET SERVICE ----------->");
                // Asks the widget to refresh and resets chat state before the class page opens for
                // this user.
                app.sendBroadcast(new Intent(WidgetUpdateService.REFRESH_ACTION));
                ChatsFragment.resetAll();
                app.openClassPage(this);
            } else
            {
                app.setClassmates(null);
                Intent i = new Intent(RegisterUser.this, MainClassHandlerPage.class);
                i.putExtra("comingFrom", ComingFrom.REG_USER_EMAIl.ordinal());
                startActivity(i);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        switch (item.getItemId())
        {
            // The action bar's home button goes through onBackPressed so it plays the same slide
            // animation.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
