/*
 * Activity for creating a new lesson (subject) or editing and deleting an existing one, reporting
 * the outcome to the caller as an activity result. onCreate reads the intent extras (editing flag,
 * which field to focus, the Subject) and wires the custom action bar's back and done buttons plus
 * an optional delete button. Done validates the three fields, updates or creates the Subject and
 * posts it as JSON. On success it stores the returned subject list and calls setValidSubject.
 * Every exit goes through onBackPressed, where the flags accessToBack and systemBackPressed decide
 * between closing and asking to discard edits; onStop cancels the request held in reqHandle.
 */
package com.alvotra.classlife.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.customviews.RobotoEditText;
import com.alvotra.classlife.entities.Subject;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.GeneralUtils;
import com.alvotra.classlife.utils.JsonUtils;
import com.alvotra.classlife.utils.NetworkUtils;

import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as the editor-action listener of all three input fields in onCreate.
 */
public class EditLessonPage extends BaseActivity implements TextView.OnEditorActionListener {
    private static final String TAG = EditLessonPage.class.getName();

    /**
     * Inputs for title, teacher and room. They are bound near the end of onCreate; the click
     * listeners set up earlier only read them when tapped.
     */
    private RobotoEditText editLessonET, editTeacherTV, venueValTV;
    /**
     * When accessToBack is true, onBackPressed closes the screen. When systemBackPressed is true,
     * onBackPressed first recomputes accessToBack from the field contents; programmatic exits set
     * it false so their preset true value is kept.
     */
    private boolean accessToBack = false, systemBackPressed = true;
    private boolean isEditingMode;
    /**
     * Only read in editing mode: 1 focuses the room field, 2 the teacher field, any other value
     * leaves focus as the layout sets it.
     */
    private int editFieldOrderNum = 0;
    /**
     * In editing mode this comes from the intent; in create mode it stays null until the done
     * button builds one.
     */
    private Subject subject;
    private ClassmateApplication app;
    /**
     * Kept so it can be dismissed both by its Cancel button and when the screen closes.
     */
    private Dialog dontSaveOrCancelDialog;
    private View mProgressView;
    private Button deleteLessonBtn;
    /**
     * Handle of the latest save or delete request, cancelled in onStop.
     */
    private RequestHandle reqHandle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_edit_lesson);
        app = (ClassmateApplication) getApplication();
        // Extras missing from the intent fall back to create mode and field 0.
        isEditingMode = getIntent().getBooleanExtra("isEditingMode", false);
        editFieldOrderNum = getIntent().getIntExtra("editFieldOrderNum", 0);
        subject = getIntent().getParcelableExtra("subject");
        // The chat header layout is reused as this screen's action bar, with its image button
        // switched to the ok icon to serve as the done button.
        View customActionBarView = LayoutInflater.from(this).inflate(R.layout.class_chat_header, null, false);
        customActionBarView.findViewById(R.id.backBUttonBlock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marks this as a user back so onBackPressed checks for unsaved edits.
                systemBackPressed = true;
                onBackPressed();
            }
        });
        ((ImageView) customActionBarView.findViewById(R.id.chatImagesButton)).setImageResource(R.drawable.ok);
        customActionBarView.findViewById(R.id.doneBlockButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftKeyboard();
                Amplitude.getInstance().logEvent("redDnevnikBazaPredSubjectOK226");
                // Values are trimmed here but not in onBackPressed, so trailing spaces alone can
                // count as a change when leaving yet not when saving.
                final String lessName = editLessonET.getText().toString().trim();
                final String teacherVal = editTeacherTV.getText().toString().trim();
                final String roomVal = venueValTV.getText().toString().trim();
                // Previous values are captured before the Subject is changed so that each failure
                // path can restore it. They stay null in create mode because nothing is rolled
                // back there.
                final String oldTitle = isEditingMode ? subject.getTitle() : null;
                final String oldTeacher = isEditingMode ? subject.getTeacher() : null;
                final String oldRoom = isEditingMode ? subject.getRoom() : null;

                if (isEditingMode) {
                    // Unchanged fields close the screen with RESULT_CANCELED and no network call.
                    // Forcing accessToBack true and systemBackPressed false keeps onBackPressed
                    // from re-checking.
                    if (!subject.haveAnyChanges(lessName, teacherVal, roomVal)) {
                        accessToBack = true;
                        systemBackPressed = false;
                        setResult(RESULT_CANCELED);
                        onBackPressed();
                        return;
                    }
                    // The empty-title check comes after the change check, so clearing the title of
                    // an existing lesson counts as a change and lands here.
                    if (lessName.isEmpty()) {
                        app.showMessage(EditLessonPage.this, getString(R.string.add_lesson_name));
                        editLessonET.requestFocus();
                        return;
                    }
                    // The in-memory Subject is changed before the request and reverted in the
                    // fail, cancel, error-response and offline paths.
                    subject.update(lessName, teacherVal, roomVal);
                } else {
                    if (lessName.isEmpty()) {
                        app.showMessage(EditLessonPage.this, getString(R.string.add_lesson_name));
                        editLessonET.requestFocus();
                        return;
                    }
                    // In create mode failures revert nothing; the next tap on done builds a new
                    // Subject from the fields.
                    subject = new Subject(lessName, teacherVal, roomVal);
                }

                // Offline, an edited Subject is restored and only a message is shown.
                if (NetworkUtils.isNetworkAvailable(EditLessonPage.this)) {
                    try {
                        app.showProgressBar(EditLessonPage.this, mProgressView, true);
                        // Body is the Subject's JSON in UTF-8 with a JSON content type.
                        StringEntity body = new StringEntity(subject.toJSON().toString(), HTTP.UTF_8);
                        body.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));

                        HLog.d(TAG, "_SAVE_SUBJECT url:http://app.lessons.example/api/subjects body:" + body.toString());
                        // The user token travels in the query string; the returned handle is kept
                        // so onStop can cancel it.
                        reqHandle = app.getHttpClient().post(EditLessonPage.this, "http://app.lessons.example/api/subjects?token=" + app.getUser_2().getUserToken(),
                                body, "application/json", new JsonRespHandler() {
                                    @Override
                                    public void onFail(int statusCode, String error) {
                                        app.showProgressBar(EditLessonPage.this, mProgressView, false);
                                        showGeneralErrorTxt();
                                        HLog.d(TAG, "_SAVE_SUBJECT fail, statusCode:" + statusCode + " ErrResp:" + error);
                                        if (isEditingMode) subject.update(oldTitle, oldTeacher, oldRoom);
                                    }

                                    @Override
                                    public void onCancel() {
                                        app.showProgressBar(EditLessonPage.this, mProgressView, false);
                                        HLog.d(TAG, "_SAVE_SUBJECT is cancelled!");
                                        if (isEditingMode) subject.update(oldTitle, oldTeacher, oldRoom);
                                    }

                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                        app.showProgressBar(EditLessonPage.this, mProgressView, false);
                                        HLog.d(TAG, "_SAVE_SUBJECT:" + response.toString());
                                        // Success needs both no "errors" object and "result" true.
                                        // For example, {"result":true,"errors":{}} is treated as
                                        // an error, because the empty object is still non-null.
                                        JSONObject errorsObj = response.optJSONObject("errors");
                                        boolean result = response.optBoolean("result", false);
                                        if (errorsObj == null && result) {
                                            // The "data" array holds the subject list, which is
                                            // parsed and saved in the application. Parse failures
                                            // are only printed, so setValidSubject still runs.
                                            JSONArray data = response.optJSONArray("data");
                                            try {
                                                ArrayList<Subject> subjects = JsonUtils.parseSubjects(data);
                                                app.saveSubjects(subjects);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            // false tells the caller the subject was saved, not
                                            // deleted.
                                            setValidSubject(false);
                                        } else {
                                            if (isEditingMode) subject.update(oldTitle, oldTeacher, oldRoom);
                                            showGeneralErrorTxt();
                                        }
                                    }
                                });
                    } catch (UnsupportedCharsetException ex) {
                        ex.printStackTrace();
                    }
                } else {
                    if (isEditingMode) subject.update(oldTitle, oldTeacher, oldRoom);
                    app.showMessage(EditLessonPage.this, getString(R.string.offline_mode));
                }
            }
        });

        TextView homeworkTitleTV = (TextView) customActionBarView.findViewById(R.id.userNameActionBar);
        if (isEditingMode) {
            homeworkTitleTV.setText(subject.getTitle());
            // Delete is offered only when editing and the caller did not pass notNeedDelete=true.
            boolean notNeedDelete = getIntent().getBooleanExtra("notNeedDelete", false);
            if (!notNeedDelete) {
                deleteLessonBtn = (Button) findViewById(R.id.deleteLessonBtn);
                deleteLessonBtn.setVisibility(View.VISIBLE);
                deleteLessonBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Connectivity is checked before the confirmation dialog, so offline users
                        // see the message and no dialog.
                        if (NetworkUtils.isNetworkAvailable(EditLessonPage.this)) {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(EditLessonPage.this);
                            dialog.setTitle(getString(R.string.app_name));
                            dialog.setMessage(getString(R.string.delete_lesson_alert));
                            dialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface currDialog, int which) {
                                    currDialog.dismiss();
                                    app.showProgressBar(EditLessonPage.this, mProgressView, true);

                                    RequestParams rp = new RequestParams();
                                    // Locale.US keeps %d in ASCII digits. For example, id 42
                                    // yields the subjects path followed by "42?token=" and the
                                    // user token.
                                    String url = String.format(Locale.US, "%s%d?token=%s", "http://app.lessons.example/api/subjects/", subject.getId(), app.getUser_2().getUserToken());
                                    HLog.d(TAG, "_DELETE_SUBJECT subjectId:" + subject.getId() + " params:" + rp);
                                    // Sent with no extra headers and empty request params; the
                                    // subject is identified only by the id in the URL.
                                    reqHandle = app.getHttpClient().delete(EditLessonPage.this, url, null, rp, new JsonRespHandler() {
                                        @Override
                                        public void onFail(int statusCode, String error) {
                                            app.showProgressBar(EditLessonPage.this, mProgressView, false);
                                            showGeneralErrorTxt();
                                            HLog.d(TAG, "_DELETE_SUBJECT fail, statusCode:" + statusCode + " ErrResp:" + error);
                                        }

                                        @Override
                                        public void onCancel() {
                                            app.showProgressBar(EditLessonPage.this, mProgressView, false);
                                            HLog.d(TAG, "_DELETE_SUBJECT is cancelled!");
                                        }

                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                            app.showProgressBar(EditLessonPage.this, mProgressView, false);
                                            HLog.d(TAG, "_DELETE_SUBJECT:" + response.toString());
                                            JSONObject errorsObj = response.optJSONObject("errors");
                                            boolean result = response.optBoolean("result", false);
                                            if (errorsObj == null && result) {
                                                // true tells the caller the subject was deleted; the
                                                // same Subject object is still returned in the
                                                // result.
                                                setValidSubject(true);
                                            } else {
                                                showGeneralErrorTxt();
                                            }
                                        }
                                    });
                                }
                            });
                            dialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            // A cancelable dialog can be closed by back or an outside tap without
                            // deleting.
                            dialog.setCancelable(true);
                            dialog.show();
                        } else {
                            app.showMessage(EditLessonPage.this, getString(R.string.offline_mode));
                        }
                    }
                });
            }
        } else {
            homeworkTitleTV.setText(getString(R.string.add_lesson));
        }
        // The action bar view is forced to the full screen width in pixels before setupCustomAcBar
        // installs it.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        LinearLayout.LayoutParams viewPars = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        viewPars.width = metrics.widthPixels;
        customActionBarView.setLayoutParams(viewPars);
        setupCustomAcBar(this, customActionBarView);

        editLessonET = (RobotoEditText) findViewById(R.id.editLessonET);
        editTeacherTV = (RobotoEditText) findViewById(R.id.editTeacherET);
        venueValTV = (RobotoEditText) findViewById(R.id.venueValET);
        // Editing mode pre-fills the fields from the Subject; create mode starts empty with focus
        // on the title.
        if (isEditingMode) {
            editLessonET.setText(subject.getTitle());
            editTeacherTV.setText(subject.getTeacher());
            venueValTV.setText(subject.getRoom());
            // Example: editFieldOrderNum 1 opens with the room field focused and the keyboard
            // shown.
            if (editFieldOrderNum == 1) {
                venueValTV.requestFocus();
                focusNextEditText(venueValTV);
            } else if (editFieldOrderNum == 2) {
                editTeacherTV.requestFocus();
                focusNextEditText(editTeacherTV);
            }
        } else {
            editLessonET.requestFocus();
            focusNextEditText(editLessonET);
        }

        editLessonET.setOnEditorActionListener(this);
        editTeacherTV.setOnEditorActionListener(this);
        venueValTV.setOnEditorActionListener(this);
        editLessonET.setInterceptEnterAction(true);
        editTeacherTV.setInterceptEnterAction(true);
        venueValTV.setInterceptEnterAction(true);
        // Looked up last; it is first used by progress-bar calls after a tap.
        mProgressView = (View) findViewById(R.id.progress_bar_block);

    }

    /**
     * Shows the soft keyboard with a forced toggle. Which field receives input is set by the
     * caller's requestFocus, not by the argument.
     */
    private void focusNextEditText(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        HLog.d(TAG, "ActionId:" + actionId);
        return false;
    }

    /**
     * Builds the OK result ("updateUI", the current Subject and the deleted flag), then exits
     * through onBackPressed with the unsaved-changes check bypassed.
     */
    void setValidSubject(boolean subDeleted) {
        Intent data = new Intent();
        data.putExtra("updateUI", true).putExtra("subject", subject).putExtra("subDeleted", subDeleted);
        setResult(RESULT_OK, data);
        accessToBack = true;
        systemBackPressed = false;
        onBackPressed();
    }

    /**
     * Single exit point for system back, the action bar back button, the home item and
     * programmatic closes.
     */
    @Override
    public void onBackPressed() {
        hideSoftKeyboard();
        // The leave-or-ask decision is only recomputed for user-initiated backs.
        if (systemBackPressed) {
            Amplitude.getInstance().logEvent("redDnevnikBazaPredSubjectNAZAD227");
            final String lessName = editLessonET.getText().toString();
            final String teacherVal = editTeacherTV.getText().toString();
            final String roomVal = venueValTV.getText().toString();
            // Editing: leave if there is no Subject or nothing changed. Creating: leave only if
            // all three fields are empty. For example, typing only a room in create mode gives
            // false and opens the discard dialog.
            accessToBack = (isEditingMode && (subject == null || !subject.haveAnyChanges(lessName, teacherVal, roomVal))) ||
                    (!isEditingMode && lessName.isEmpty() && teacherVal.isEmpty() && roomVal.isEmpty());
        }
        HLog.d(TAG, "accessToBack:" + accessToBack + " subject:" + subject);
        if (accessToBack) {
            // After the default back handling, the slide-right transition is applied and finish is
            // called.
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            finish();
            // Closes the discard dialog when leaving was chosen from inside it.
            if (dontSaveOrCancelDialog != null) {
                dontSaveOrCancelDialog.dismiss();
            }
        } else {
            // A new full-screen dialog is inflated on each blocked back press.
            View dontSaveOrCancelView = LayoutInflater.from(this).inflate(R.layout.save_or_not_dialog, null, false);
            dontSaveOrCancelView.findViewById(R.id.dontSaveChanges).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // "Don't save" exits with RESULT_CANCELED by re-entering onBackPressed with
                    // the check bypassed. An edited Subject was not modified, because changes are
                    // applied only on done.
                    setResult(RESULT_CANCELED);
                    accessToBack = true;
                    systemBackPressed = false;
                    onBackPressed();
                }
            });
            dontSaveOrCancelView.findViewById(R.id.cancelPopup).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dontSaveOrCancelDialog.dismiss();
                }
            });
            dontSaveOrCancelDialog = new Dialog(this, R.style.custom_fullscreen_dialog);
            dontSaveOrCancelDialog.setContentView(dontSaveOrCancelView);
            // The window attributes are copied, then width and height are set to the screen size
            // so the dialog covers the screen.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dontSaveOrCancelDialog.getWindow().getAttributes());
            Point size = GeneralUtils.getScreenSize(this);
            lp.width = size.x;
            lp.height = size.y;
            dontSaveOrCancelDialog.getWindow().setAttributes(lp);
            dontSaveOrCancelDialog.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // The home item is treated like a user back: the result is set to cancelled and the
            // unsaved-changes check runs.
            case android.R.id.home:
                HLog.i(TAG, "BACK BUTTON PRESSED : ------->");
                Amplitude.getInstance().logEvent("redDnevnikBazaPredSubjectNAZAD227");
                setResult(RESULT_CANCELED);
                systemBackPressed = true;
                onBackPressed();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Whichever of the three fields has focus is passed to the keyboard helper. It stays null
        // if none is focused.
        EditText focusedEt = null;
        if (editLessonET.isFocused()) {
            focusedEt = editLessonET;
        } else if (venueValTV.isFocused()) {
            focusedEt = venueValTV;
        } else if (editTeacherTV.isFocused()) {
            focusedEt = editTeacherTV;
        }
        GeneralUtils.hideSoftKeyboard(focusedEt, this);
    }

    @Override
    protected void onStop() {
        // Any in-flight save or delete is cancelled and the handle cleared when the screen stops.
        super.onStop();
        if (reqHandle != null) {
            reqHandle.cancel(true);
            reqHandle = null;
        }
    }

    /**
     * Hides the keyboard for the focused view. When no view has focus, getCurrentFocus returns
     * null; the resulting exception is caught and only printed.
     */
    void hideSoftKeyboard() {
        try {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
