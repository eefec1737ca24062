/*
 * Lets the user edit one homework task of a diary entry, picked by positions passed in the intent,
 * and saves it to the server. The done button compares the field with the stored task. If the text
 * changed and the network is up, it writes the new text into the shared item and posts the whole
 * week's diary JSON. On failure or cancel it puts the old text back. On success it sends a service
 * chat event and returns RESULT_OK with the text. Every way out passes through onBackPressed,
 * where two flags decide whether to finish or ask about unsaved changes, and onStop cancels a
 * pending request.
 */
package com.alvotra.classlife.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.entities.DairiesItem;
import com.alvotra.classlife.entities.DairyItem;
import com.alvotra.classlife.entities.Events;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.services.LifeService;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.GeneralUtils;
import com.alvotra.classlife.utils.NetworkUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONObject;

public class EditHomeWorkPage extends BaseActivity {
    private static final String TAG = EditHomeWorkPage.class.getName();

    /**
     * accessToBack decides whether onBackPressed closes the screen; systemBackPressed tells
     * onBackPressed to recompute accessToBack by comparing the field with the stored task, and
     * paths that have already decided set it to false first.
     */
    private boolean accessToBack = false, systemBackPressed = true;
    private ClassmateApplication app;
    private DairyItem dItem;
    /**
     * Each value is -1 when its intent extra is missing; taskNum 1 edits task 1 and any other
     * value edits task 2.
     */
    private int posDairies, posDairy, lastSelectedYearWeek, taskNum;
    private EditText editHomeWorkET;
    private View mProgressView;
    private RequestHandle reqHandle;
    private String task;
    private Dialog dontSaveOrCancelDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_change_hw);
        app = (ClassmateApplication) getApplication();
        posDairies = getIntent().getIntExtra("posDairies", -1);
        posDairy = getIntent().getIntExtra("posDairy", -1);
        lastSelectedYearWeek = getIntent().getIntExtra("lastSelectedYearWeek", -1);
        taskNum = getIntent().getIntExtra("taskNum", -1);
        // The item is fetched from the application and edited in place below, which is why failure
        // and cancel have to restore the old text.
        dItem = app.getDairyByPos(posDairies, posDairy);
        HLog.d(TAG, "Item:" + dItem + " posDairies:" + posDairies + " posDairy:" + posDairy + " taskNum:" + taskNum);
        mProgressView = findViewById(R.id.progress_bar_block);
        View customActionBarView = LayoutInflater.from(this).inflate(R.layout.class_chat_header, null, false);
        View cancelTV = customActionBarView.findViewById(R.id.backBUttonBlock);
        cancelTV.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Makes onBackPressed compare the text, so leaving with unsaved changes shows the
                // confirmation dialog.
                systemBackPressed = true;
                onBackPressed();
            }
        });
        ((ImageView) customActionBarView.findViewById(R.id.chatImagesButton)).setImageResource(R.drawable.ok);
        customActionBarView.findViewById(R.id.doneBlockButton).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                hideSoftKeyboard();
                task = editHomeWorkET.getText().toString();
                // Unchanged text sends no request: the screen closes with RESULT_CANCELED.
                if(task.equals(dItem.getMatchedTask(taskNum))){
                    accessToBack = true;
                    setResult(Activity.RESULT_CANCELED);
                    systemBackPressed = false;
                    onBackPressed();
                }else{
                if (NetworkUtils.isNetworkAvailable(EditHomeWorkPage.this)) {
                    // The old text is captured before the item is changed so onFail and onCancel
                    // can put it back through setMatchedTask.
                    final String oldTask = taskNum == 1 ? dItem.getTask1() : dItem.getTask2();
                    if (taskNum == 1) {
                        dItem.setTask1(task);
                        // Timestamp in whole seconds, with the current user's name as editor.
                        dItem.task1_updated_at = System.currentTimeMillis() / 1000;
                        dItem.task1_updated_by = app.getUser_2().name;
                    } else {
                        dItem.setTask2(task);
                        dItem.task2_updated_at = System.currentTimeMillis() / 1000;
                        dItem.task2_updated_by = app.getUser_2().name;
                    }
                    app.showProgressBar(EditHomeWorkPage.this, mProgressView, true);
                    // The whole week's data goes out as one "tasks" field along with the
                    // year-week, not only the edited task.
                    String weekJson = app.getWeekDairyJSONString();
                    RequestParams rp = new RequestParams();
                    JSONObject infJS = ClassPage.app.getNatDairiesExtData(lastSelectedYearWeek);
                    // Parity fields are sent only when extra week data exists, with defaults of 0
                    // and "odd" when the keys are absent.
                    if(infJS!=null){
                        rp.put("parityEnabled", infJS.optInt("parityEnabled", 0));
                        rp.put("parity", infJS.optString("parity", "odd"));
                    }
                    rp.put("yearweek", lastSelectedYearWeek);
                    rp.put("tasks", weekJson);
                    String url = String.format("%s?token=%s", "https://school.example/api/diaries", app.getUser_2().getUserToken());
                    // The URL carries the user token, so it is left out of the log
                    HLog.d(TAG, "UPDATE_TASKS_REQ params:" + rp.toString());
                    // The handle is kept so onStop can cancel the request, which leads to onCancel
                    // and restores the old text.
                    reqHandle = app.getHttpClient().post(EditHomeWorkPage.this, url, rp, new JsonRespHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            HLog.d(TAG, "UPDATE_TASKS_ Resp:" + response);
                            app.showProgressBar(EditHomeWorkPage.this, mProgressView, false);
                            DairiesItem parent = app.getDiariesByPos(posDairies);
                            // Formats the diary date as day number plus full month name in Russian
                            // for the chat event text.
                            SimpleDateFormat updateSdf = new SimpleDateFormat("dd MMMM", new Locale("ru"));
                            sendToChatService(Events.service.ordinal(),
                                    LifeService.generateServiceEventDZGDZ("diaryTaskUpdated", dItem.getMatchedSubJect(taskNum).getTitle(),
                                            updateSdf.format(parent.getDairyDate())));
                            // Marks the task as present on the item fetched again by position,
                            // then stores the week's diaries back under the same year-week.
                            app.getDairyByPos(posDairies, posDairy).setHaveDzTask(taskNum, true);
                            app.setDairies(app.getDairies(lastSelectedYearWeek), lastSelectedYearWeek);
                            setValidSubject();
                        }

                        @Override
                        public void onFail(int statusCode, String error) {

                            HLog.d(TAG, "UPDATE_TASKS_ FAIL:" + error);
                            app.showProgressBar(EditHomeWorkPage.this, mProgressView, false);
                            showGeneralErrorTxt();
                            // The screen stays open with the user's text still in the field while
                            // the item reverts. For example, a field of "p.5" against a restored
                            // "p.4" means a later back press shows the dialog.
                            accessToBack = false;
                            dItem.setMatchedTask(taskNum, oldTask);
                        }

                        @Override
                        public void onCancel() {

                            HLog.d(TAG, "UPDATE_TASKS_ Cencelled");
                            app.showProgressBar(EditHomeWorkPage.this, mProgressView, false);
                            dItem.setMatchedTask(taskNum, oldTask);
                        }
                    });

                }else{
                    app.showMessage(EditHomeWorkPage.this, getString(R.string.offline_mode));
                }
                }
            }
        });
        TextView homeworkTitleTV = (TextView) customActionBarView.findViewById(R.id.userNameActionBar);
        homeworkTitleTV.setText(getString(R.string.hw));
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Stretches the custom action bar to the full screen width in pixels.
        LinearLayout.LayoutParams viewPars=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        viewPars.width=metrics.widthPixels;
        customActionBarView.setLayoutParams(viewPars);
        setupCustomAcBar(this, customActionBarView);
        editHomeWorkET = (EditText) findViewById(R.id.changeHomeworkValTV);
        // Pre-fills the stored task and puts the cursor at the end of the text.
        editHomeWorkET.setText(dItem.getMatchedTask(taskNum));
        editHomeWorkET.setSelection(editHomeWorkET.length());
    }

    /**
     * Returns RESULT_OK with updateUI=true and the saved text, and sets both flags so
     * onBackPressed finishes without asking.
     */
    void setValidSubject() {
        Intent data = new Intent();
        data.putExtra("updateUI", true).putExtra("task", task);
        setResult(Activity.RESULT_OK, data);
        accessToBack = true;
        systemBackPressed = false;
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        hideSoftKeyboard();
        // Only user-driven exits recompute the flag. For example, field "Read p.5" against stored
        // "Read p.4" gives false, so the dialog opens instead of closing.
        if(systemBackPressed){
            task = editHomeWorkET.getText().toString();
            accessToBack = task.equals(dItem.getMatchedTask(taskNum));
        }
        if(accessToBack){
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
        // The "don't save" button calls onBackPressed while its dialog is still showing, so the
        // dialog is dismissed here.
        if(dontSaveOrCancelDialog != null)
            dontSaveOrCancelDialog.dismiss();
        }else{
            // A new dialog is built each time a back press is blocked, and the field keeps the
            // reference to the latest one.
            View dontSaveOrCancelView = LayoutInflater.from(this).inflate(R.layout.save_or_not_dialog, null, false);
            dontSaveOrCancelView.findViewById(R.id.dontSaveChanges).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Logs an analytics event, then leaves with RESULT_CANCELED without saving.
                    Amplitude.getInstance().logEvent("cancelDzUrok150");
                    setResult(Activity.RESULT_CANCELED);
                    accessToBack = true;
                    systemBackPressed = false;
                    onBackPressed();
                }
            });
            dontSaveOrCancelView.findViewById(R.id.cancelPopup).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Closes only the dialog; the edit screen and the typed text stay.
                    dontSaveOrCancelDialog.dismiss();
                }
            });
            dontSaveOrCancelDialog = new Dialog(this, R.style.custom_fullscreen_dialog);
            dontSaveOrCancelDialog.setContentView(dontSaveOrCancelView);
            // Copies the dialog's window attributes and sets width and height to the screen size
            // so the dialog fills the screen.
            android.view.WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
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
        boolean status = true;
        switch (item.getItemId()) {
        // The home/up button acts like a user back press, including the unsaved-changes check.
        case android.R.id.home: {
            setResult(Activity.RESULT_CANCELED);
            systemBackPressed = true;
            onBackPressed();
            break;
        }
        default:
            status = super.onOptionsItemSelected(item);
            break;
        }
        return status;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (reqHandle != null) {
            // Cancelling a pending save when the screen stops triggers onCancel, which restores
            // the old task text; the field is cleared so the same handle is not cancelled again.
            reqHandle.cancel(true);
            reqHandle = null;
        }
    }

    void hideSoftKeyboard() {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // If no view has focus, getCurrentFocus returns null and the exception is caught and
            // printed, leaving the keyboard as it was.
            inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
