/*
 * Sends a password-reset request for an email address and, on success, opens FinishRestorePassPage
 * carrying that email. A click on the send button hides the keyboard, logs an analytics event,
 * checks the network and issues the request. A touch listener on the scroll view hides the
 * keyboard when a tap ends outside the focused email field. The request handle is kept so
 * onDestroy can cancel it.
 */
package com.alvotra.classlife.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;

import com.amplitude.api.Amplitude;
import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.NetworkUtils;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RestorePassPage extends BaseActivity
{
    private static final String TAG = RestorePassPage.class.getName();
    private ClassmateApplication app;
    private RequestHandle currReqHandler;

    private View mProgressView;
    /**
     * Read by the click handler, the touch listener and hideKeyboard, which all work on this one
     * field.
     */
    private EditText userEmailET;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restore_pass);
        registerBaseActivityReceiver();

        app = (ClassmateApplication) getApplication();
        app.buildActionBar(this, true, false);

        userEmailET = (EditText) findViewById(R.id.userEmailEditText);

        findViewById(R.id.sendCodeToEmailButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // The keyboard is hidden before the network check, so it closes even when offline.
                hideKeyboard(v);

                Amplitude.getInstance().logEvent("mailPassGetCode215");

                if (NetworkUtils.isNetworkAvailable(RestorePassPage.this))
                {
                    // Read without trimming, so the email is sent exactly as typed; it is final so
                    // the response callback can pass it on.
                    final String emailText = userEmailET.getText().toString();

                    HLog.d(TAG, "Send RestorePassPage:[email:" + emailText + "]");

                    RequestParams rp = new RequestParams("email", emailText);
                    HLog.d(TAG, "Params:" + rp.toString());

                    app.showProgressBar(RestorePassPage.this, mProgressView, true);
                    // Sends the email as a query parameter; the progress bar was shown just
                    // before, and each callback stops the timer and hides it.
                    currReqHandler = app.getHttpClient().get(getApplicationContext(), "https://app.schoolchat.example/api/user/forgot", rp, new JsonRespHandler()
                    {
                        @Override
                        public void onFail(int statusCode, String error)
                        {
                            stopReqTimer();
                            app.showProgressBar(RestorePassPage.this, mProgressView, false);
                            showGeneralErrorTxt();
                            HLog.d(TAG, "RestorePSendEmailCodePageassPage fail, statusCode:" + statusCode + " ErrResp:" + error);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response)
                        {
                            stopReqTimer();
                            app.showProgressBar(RestorePassPage.this, mProgressView, false);
                            HLog.d(TAG, "SendEmailCodePage:" + response.toString());

                            JSONObject errorsObj = response.optJSONObject("errors");
                            boolean result = response.optBoolean("result", false);

                            // Moving on needs both no errors object and a true result; a false
                            // result with no errors reaches showError with null and shows the
                            // general error.
                            if (errorsObj == null && result)
                            {
                                Intent i = new Intent(RestorePassPage.this, FinishRestorePassPage.class);
                                i.putExtra("email", emailText);
                                startActivity(i);
                                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                            } else
                            {
                                showError(errorsObj);
                            }
                        }
                    });
                    // Starts the request timer for this handle; both callbacks call stopReqTimer.
                    startReqTimer(currReqHandler, mProgressView);
                } else
                {
                    app.showMessage(RestorePassPage.this, getString(R.string.offline_mode));
                }
            }
        });

        // Assigned after the click listener is set, which works because no click can run before
        // onCreate returns.
        mProgressView = findViewById(R.id.progress_bar_block);

        ScrollView touchInterceptor = (ScrollView) findViewById(R.id.restorePassScrollView);

        // hides the keyboard when the user taps outside the focused email field
        touchInterceptor.setOnTouchListener(new ScrollView.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // An ACTION_UP while the email field has focus is consumed whether or not it lands
                // on the field; every other event returns false so the scroll view still handles
                // it.
                boolean result = true;
                if (event.getAction() == MotionEvent.ACTION_UP && userEmailET.isFocused()) {
                    Rect outRect = new Rect();
                    userEmailET.getGlobalVisibleRect(outRect);

                    // The raw screen coordinates are compared with the field's global visible
                    // rectangle, as both are in screen space.
                    if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                        hideKeyboard(v);
                    }
                } else {
                    result = false;
                }
                return result;
            }
        });
    }

    /**
     * Focus is cleared first, then the keyboard is hidden through the email field's window token.
     */
    private void hideKeyboard(View v) {
        userEmailET.clearFocus();
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(userEmailET.getWindowToken(), 0);
    }

    public void onBackPressed()
    {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Cancels the reset request if one is still running so its callbacks do not touch this
     * destroyed activity.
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
     * A null errors object gets the general error without any parsing.
     */
    private void showError(JSONObject errorsObj)
    {
        if (errorsObj == null)
        {
            showGeneralErrorTxt();
            return;
        }
        try
        {
            // Only the first key's array is joined, so {"email":["Email not found"]} gives the
            // not-registered message and any other text gets the general error.
            String err = errorsObj.optJSONArray(errorsObj.names().optString(0)).join(",");

            HLog.d(TAG, "Error:" + err);

            if (err.contains("Email not found"))
            {
                app.showMessage(this, getString(R.string.email_not_reged));
            } else
            {
                showGeneralErrorTxt();
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
            // A failure to parse the errors shows the auth error message rather than the general
            // one.
            app.showMessage(this, getString(R.string.error_auth_user));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        switch (item.getItemId())
        {
            // Home goes through onBackPressed so the reverse slide animation plays.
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
