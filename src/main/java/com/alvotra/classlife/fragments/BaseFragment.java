/*
 * Base fragment that gives subclasses do-nothing hooks to override and holds the shared dialog
 * flows for leaving a class and logging out. Leaving runs canLeaveClass, then a dialog built by
 * openGeneralAlertDialog, then leaveClass. leaveClass sends a service event, shows a cancelable
 * progress dialog from getBlock, and 500 ms later closes the socket and hands over to the
 * activity. Logout asks for confirmation through the same dialog helper and then posts an HTTP
 * logout request. aDialog is shared state: it holds the last dialog shown, so leaveClass can
 * dismiss it first.
 */
package com.alvotra.classlife.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.view.View;

import com.amplitude.api.Amplitude;
import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.activities.BaseActivity;
import com.alvotra.classlife.activities.ClassPage;
import com.alvotra.classlife.entities.Events;
import com.alvotra.classlife.entities.LifeServiceEntity;
import com.alvotra.classlife.entities.MessageEvent;
import com.loopj.android.http.RequestParams;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.services.LifeService;
import com.alvotra.classlife.services.SocketManager;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.NetworkUtils;

import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseFragment extends Fragment implements View.OnClickListener {
    
    private static final String TAG = BaseFragment.class.getSimpleName();
    
    /**
     * The most recent dialog built by openGeneralAlertDialog; each call replaces it, and
     * leaveClass dismisses it before it sends anything.
     */
    public AlertDialog aDialog;
    public View globalProgressBar;
    /**
     * Set in onCreate only when the host activity is a ClassPage and null otherwise, so subclasses
     * must null-check it before use.
     */
    public ClassPage mainAct;
    public boolean needMessages = false;
    
    
    public BaseFragment() {
        super();
        globalProgressBar = null;    
    }

    public String getFragmentName() {
        return null;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instanceof check keeps the cast from throwing when the fragment is hosted by some
        // other activity.
        if (getActivity() instanceof ClassPage) {
            mainAct = (ClassPage) getActivity();
        }
        
        
    }
    
    /**
     * The hooks from here to incomingServiceEvent do nothing or return a fixed default, so a
     * subclass overrides only the ones it needs.
     */
    public boolean onBackPressed(){
        
        return false;
    }
    
    public void beginShowingWizards(){}
    
    public void reInitChats(ClassmateApplication app){
        
    }
    
    public void markMessage(long msgId) {}
    
    public void updateMessage(MessageEvent msg) {}
    
    public void updateUI(int dataType){
        
    }

    public boolean handleMessage(Message msg) {
        return false;
    }
    
    public boolean doBackAndRetAccess() {
        return true;
    }
    
    public String getPrivateInviteMessage() { return null; }
    
    public boolean getAccPostSelfWall() { return false; }
    
    public void timerChanged() {}
    
    public void incomingServiceEvent(LifeServiceEntity lfe) {}
    
    /**
     * Title is optional. The positive button uses posBtnTitle when it is non-null and the Spanned
     * label otherwise. A null negative text or listener falls back to cancel_text and a listener
     * that only dismisses. The dialog is shown at once and kept in aDialog.
     */
    public void openGeneralAlertDialog(Context con, String title, String body, DialogInterface.OnClickListener positiveListn, String posBtnTitle, Spanned posBtnTitleSpanned, String negativeBtnText, DialogInterface.OnClickListener negativeListn, boolean cancelable ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(con);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(body);
        
        if (posBtnTitle != null) {
            builder.setPositiveButton(posBtnTitle, positiveListn);
        } else {
            builder.setPositiveButton(posBtnTitleSpanned, positiveListn);
        }
        
        
        // For example, the owner branch of canLeaveClass passes null for both, so its dialog gets
        // the default cancel label and a button that just dismisses.
        builder.setNegativeButton(negativeBtnText != null ? negativeBtnText : getString(R.string.cancel_text), 
                
                negativeListn != null ? negativeListn : new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // With cancelable false, back and outside taps do not close the dialog, so the user must
        // press a button.
        builder.setCancelable(cancelable);
        aDialog = builder.show();
        
    }
    
    @Override
    public void onClick(View v) {}
    
    
    
    /**
     * The outcome depends on two inputs. An owner with classmatesSize 3 only gets a message and no
     * dialog. An owner with classmatesSize 0 gets the warning dialog, whose leave button calls
     * leaveClass. Anyone who is not an owner gets a yes/no dialog, and both buttons log an
     * analytics event.
     */
    public void canLeaveClass(String titleName, final BaseActivity mActivity, final ClassmateApplication app, int classmatesSize) {
        /**
         * an owner with classmates has to hand the class over first,
         * an owner without classmates gets a leave warning
         */
        if (app.getUser_2().isOwner() && classmatesSize > 0) {
            app.showMessage(mActivity, getString(R.string.need_change_class_elder));
            
        } else if (app.getUser_2().isOwner()) {
            DialogInterface.OnClickListener posBtn = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    leaveClass(mActivity, app);
                }
            };
            
            openGeneralAlertDialog(mActivity, titleName, getString(R.string.leave_class_warning), posBtn, getString(R.string.leave), null, null, null, true);
            
        } else {
            /**
             * if not the class owner show confirmation dialog
             */
            
            DialogInterface.OnClickListener posList = new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Amplitude.getInstance().logEvent("ExitClassOk190");
                    leaveClass(mActivity, app);
                    
                }
            };
            
            DialogInterface.OnClickListener negList = new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Amplitude.getInstance().logEvent("ExitClassNo191");
                    
                    dialog.dismiss();
                    
                }
            };
            
            openGeneralAlertDialog(mActivity, getString(R.string.app_name), getString(R.string.dou_you_want_close_class), posList, getString(R.string.yes), null, getString(R.string.no), negList, true);
            
        }
    }
    
    public void leaveClass(final BaseActivity mActivity, final ClassmateApplication app) {
        // Both a network connection and an online socket are required; if either fails, only the
        // general error text is shown and no leave event is sent.
        if (NetworkUtils.isNetworkAvailable(mActivity) && SocketManager.getInstance().userIsOnline()) {
            // The confirmation dialog that led here is still held in aDialog, so it is closed
            // before the progress dialog appears.
            if (aDialog != null) {
                aDialog.dismiss();
            }
            
            // The leave event is sent before the delayed runnable, which gives it 500 ms while the
            // socket is still open, before closeSocket runs.
            mActivity.sendToChatService(Events.service.ordinal(), LifeService.generateServiceEvent("leaveKlass"));
            
            final ProgressDialog block = getBlock(mActivity, app);
            block.show();
            
            // The no-argument Handler posts to the looper of the thread that called leaveClass, so
            // the runnable later runs on that same thread.
            new Handler().postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    HLog.d(TAG, "LEAVING CLASS -------------->");
                    /**
                     * force to close socket
                     */
                    
                    SocketManager.getInstance().closeSocket();
                    // The user may already have cancelled the progress dialog during the wait,
                    // which also cancels the activity's HTTP requests through getBlock. The leave
                    // action below runs either way.
                    if (block.isShowing()) {
                        block.dismiss();
                    }
                    mActivity.leaveClassAction(app, false);
                }
            }, 500);
            
        } else {
            mActivity.showGeneralErrorTxt();
        }
        
        
    }
    
    /**
     * Shows a yes/no dialog. On yes while offline it only shows the offline message. Online, it
     * posts the device OS and device token to the logout endpoint, with the user token in the
     * query string.
     */
    public void logoutUser(final BaseActivity mActivity, final ClassmateApplication app) {
        
        DialogInterface.OnClickListener posList = new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Amplitude.getInstance().logEvent("Exit AccounOk192");
                if (NetworkUtils.isNetworkAvailable(mActivity)) {
                    
                    final ProgressDialog block = getBlock(mActivity, app);
                    block.show();
                    
                    try {
                        RequestParams rp = new RequestParams();
                        rp.put("deviceOS", "android");   
                        rp.put("deviceToken", app.getDeviceToken());
                        
                        String url = null;
                        // If reading the user token through app throws a NullPointerException, the
                        // token is read from the hosting BaseActivity's appClassLife instead. A
                        // second NullPointerException there reaches the outer catch.
                        try {
                            url = String.format(Locale.US, "%s?token=%s", "http://service.example/api/user/logout", app.getUser_2().getUserToken());
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                            url = String.format(Locale.US, "%s?token=%s", "http://service.example/api/user/logout", 
                                    ((BaseActivity)(getActivity())).appClassLife.getUser_2().getUserToken());
                        } 
                        
                        if (url == null) {
                            throw new NullPointerException("URL is null, can't be combine logout url ...");
                        }
                        
                        HLog.d(TAG, "Logout user request sent");
                        // Each callback dismisses the progress dialog first. On success, a
                        // response with an "errors" object shows the general error. Only status
                        // 200 without errors logs the user out locally and finishes the activity,
                        // so any other success status just closes the progress dialog.
                        app.getHttpClient().post(mActivity, url, rp, new JsonRespHandler() {
                            
                            @Override
                            public void onCancel() {
                                block.dismiss();
                                HLog.d(TAG, "Logout Request cancelled");
                            }
                            
                            @Override
                            public void onFail(int statusCode, String error) {
                                block.dismiss();
                                mActivity.showGeneralErrorTxt();
                                HLog.d(TAG, "Logout user request fail, statusCode:" + statusCode + " ErrResp:" + error);
                            }
                            
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                block.dismiss();
                                HLog.d(TAG, "Logout user request RESP:" + response + ", statusCode:" + statusCode);
                                
                                JSONObject errorsObj = response.optJSONObject("errors");
                                if (errorsObj != null) {
                                    mActivity.showGeneralErrorTxt();
                                } else if (statusCode == 200) {
                                    app.logOutUser(mActivity, false);
                                    mActivity.finish();
                                }
                            }
                        });
                        
                    } catch (NullPointerException e) {
                        
                        // Any NullPointerException while building the request ends in a local
                        // logout and finishing the activity, without the server being told.
                        e.printStackTrace();
                        block.dismiss();
                        
                        HLog.e(TAG, "Un_EXPECTED Error while logout user, critic logout ....");
                        
                        app.logOutUser(mActivity, false);
                        mActivity.finish();
                    }
                    
                } else {
                    app.showMessage(mActivity, getString(R.string.offline_mode));
                }
            }
        };
        
        DialogInterface.OnClickListener negList = new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Amplitude.getInstance().logEvent("Exit AccounNo193");
                dialog.dismiss();
                
            }
        };
        
        openGeneralAlertDialog(mActivity, getString(R.string.app_name), getString(R.string.dou_you_want_close_app), posList, getString(R.string.yes), null, getString(R.string.no), negList, true);
        
        
    }
    
    /**
     * Builds the progress dialog without showing it, so callers must call show. Back or an outside
     * touch cancels it, and cancelling calls cancelRequests on the app's HTTP client for this
     * activity with true, which ends its in-flight requests. It is static, so it can be used
     * without a fragment instance.
     */
    public static ProgressDialog getBlock(BaseActivity mActivity, final ClassmateApplication app) {
        
        final ProgressDialog d = new ProgressDialog(mActivity);
        d.setTitle(app.getString(R.string.app_name));
        d.setCancelable(true);
        d.setCanceledOnTouchOutside(true);
        
        final BaseActivity mA = mActivity;
        
        d.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                app.getHttpClient().cancelRequests(mA, true);
            }
        });
        
        return d;
    }
    
    /**
     * Reads the value under the first name that names() returns and expects it to be a JSONArray.
     * Its items are joined with commas by JSONArray.join and shown as the message.
     */
    public static void showError(JSONObject errorsObj, BaseActivity mActivity, ClassmateApplication app) {
        
        try {
            
            // An empty errors object makes names() return null, and a first value that is not an
            // array makes optJSONArray return null. Both end in the thrown JSONException below.
            JSONArray errArr = errorsObj.names() != null ? errorsObj.optJSONArray(errorsObj.names().optString(0)) : null;
            if (errArr == null) {
                throw new JSONException("No error list in response");
            }
            String myErr = errArr.join(",");
            HLog.d(TAG, "Error:" + myErr);
            app.showMessage(mActivity, myErr);
            
            
        } catch (JSONException e) {
            e.printStackTrace();
            // Every failure to extract a list falls back to the fixed error_auth_user text, so the
            // user always sees some message.
            app.showMessage(mActivity, app.getString(R.string.error_auth_user));
        }
        
        
    }
}
