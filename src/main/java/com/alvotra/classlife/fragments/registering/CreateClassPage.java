/*
 * Runs the create-class form: a class name limited to 8 characters, a password with a show/hide
 * toggle, validation, and a POST to the server. onViewCreated wires every listener. The create
 * button, or the Done menu item through performClick, validates input in a fixed order and sends
 * the request. The request handle goes to the host activity's timer, and each callback stops that
 * timer. On success the current user becomes the new class's owner, user and class are saved, the
 * widget is told to refresh, and the class page opens. The host activity mAct supplies the
 * application object, progress view, selected school and timer. currEditText tracks the focused
 * field for keyboard hiding.
 */
package com.alvotra.classlife.fragments.registering;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.alvotra.classlife.R;
import com.alvotra.classlife.activities.MainClassHandlerPage;
import com.alvotra.classlife.appwidget.WidgetUpdateService;
import com.alvotra.classlife.entities.ClassEntity;
import com.alvotra.classlife.fragments.BaseFragment;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.GeneralUtils;
import com.alvotra.classlife.utils.JsonUtils;
import com.alvotra.classlife.utils.NetworkUtils;

import org.apache.http.Header;
import org.json.JSONObject;

public class CreateClassPage extends BaseFragment {

    private static final String TAG = CreateClassPage.class.getName();
    /**
     * Assigned in onCreate, again in onActivityCreated, and in onResume when still null.
     */
    private MainClassHandlerPage mAct;
    /**
     * The field that most recently gained focus; hideKeyboard and the password scroll runnable act
     * on it.
     */
    private EditText currEditText;
    /**
     * Handle of the pending create request, cancelled in onDestroy.
     */
    private RequestHandle currReqHandler;
    /**
     * Set near the end of onViewCreated; the password focus listener reads it only when that field
     * gains focus, which happens after this assignment.
     */
    private ScrollView scrollView;
    private TextView classNameLimitTV;

    @Override
    public String getFragmentName() {
        return "MainCreateClassPage";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAct = ((MainClassHandlerPage) getActivity());

        try {
            mAct.appClassLife.buildActionBar(mAct, true, false);
            mAct.getSupportActionBar().setHomeButtonEnabled(true);
            mAct.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_create_class_new, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mAct = ((MainClassHandlerPage) getActivity());
        mAct.getSupportActionBar().setTitle(R.string.creating_a_class);
        mAct.getWindow().setBackgroundDrawableResource(R.drawable.edit_prof_backg);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        /** Remaining-characters counter for the class name */
        classNameLimitTV = (TextView) getView().findViewById(R.id.classNameLimitTV);

        /** init password text field */
        final EditText passEditText = (EditText) getView().findViewById(R.id.classPassName);
        // On each focus gain the password field scrolls the form down by its own height once;
        // losing focus resets scrolled so the next focus gain scrolls again.
        passEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            boolean scrolled = false;
            private boolean handling = false;

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // handling is set and cleared within the same call, so it only blocks a nested
                    // onFocusChange raised while this one is still running.
                    if (!handling) {
                        handling = true;
                        currEditText = passEditText;
                        if (!scrolled) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.smoothScrollBy(0, passEditText.getHeight());
                                    // Focus is re-requested after the scroll on whatever field is
                                    // current by then, which may no longer be the password field.
                                    currEditText.requestFocus();
                                }
                            });
                        }
                        scrolled = true;
                    }
                    handling = false;
                } else {
                    scrolled = false;
                }
            }
        });

        passEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any typed character clears a validation error shown earlier by the create
                // button.
                if (s.length() > 0) {
                    passEditText.setError(null);
                }
            }
        });

        /** init class name edit-text */
        final EditText classNameEditText = (EditText) getView().findViewById(R.id.className);
        classNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    currEditText = classNameEditText;
                }
            }
        });
        classNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    classNameEditText.setError(null);
                    // Longer input, e.g. a pasted 10-character name, is cut to its first 8
                    // characters and the cursor moved to the end; setText re-runs this watcher
                    // with length 8, which passes through.
                    if (s.length() > 8) {
                        classNameEditText.setText(s.toString().substring(0, 8));
                        classNameEditText.setSelection(classNameEditText.length());
                    }
                    // The counter shows the characters left, e.g. 5 typed gives "3"; an empty
                    // field shows 8.
                    classNameLimitTV.setText(Integer.toString(8 - classNameEditText.length()));
                } else {
                    classNameLimitTV.setText(Integer.toString(8));
                }
            }
        });

        getView().findViewById(R.id.show_pass_block).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the exact hidden-password input type switches to visible; any other type
                // switches to hidden. The cursor is put back at the end after each change, and the
                // check image shows checked while the text is visible.
                if (passEditText.getInputType() == (InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_VARIATION_PASSWORD)) {

                    passEditText.setInputType(InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    passEditText.setSelection(passEditText.length());
                    ((ImageView) getView().findViewById(R.id.show_pass_check_image)).
                            setImageResource(R.drawable.checked);
                } else {
                    passEditText.setInputType(InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    passEditText.setSelection(passEditText.length());
                    ((ImageView) getView().findViewById(R.id.show_pass_check_image)).
                            setImageResource(R.drawable.unchecked);
                }
            }
        });

        /** Validate input and create class */
        ((Button) getView().findViewById(R.id.createClass)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The keyboard is hidden before validation, so an error shown next is not covered.
                hideKeyboard(v);

                String className = classNameEditText.getText().toString();

                // Checks run in order: empty name, name under 2 characters, then password empty or
                // under 3 characters. Only the first failing field gets an error and focus; with
                // the watcher's 8-character cap, valid names are 2 to 8 characters.
                if (className.isEmpty()) {
                    classNameEditText.setError(getString(R.string.class_name_constraint_msg));
                    classNameEditText.requestFocus();
                } else if (className.length() < 2) {
                    classNameEditText.setError(getString(R.string.class_name_length_constraint_msg));
                    classNameEditText.requestFocus();
                } else {
                    String classPass = passEditText.getText().toString();
                    if (classPass.isEmpty() || classPass.length() < 3) {
                        passEditText.setError(getString(R.string.class_pass_constraint_msg));
                        passEditText.requestFocus();
                    } else {
                        // Offline, a message is shown and no request is sent.
                        if (!NetworkUtils.isNetworkAvailable(mAct))
                            mAct.appClassLife.showMessage(mAct, getString(R.string.offline_mode));
                        else {
                            Amplitude.getInstance().logEvent("classCreate13");
                            // The form posts klassName, password and the activity's selected
                            // school id.
                            RequestParams rp = new RequestParams("klassName", className);
                            rp.put("password", classPass);
                            rp.put("school_id", mAct.mSchool.id);
                            String url = String.format("%s?token=%s", "https://app.school-host.example/api/klass", mAct.appClassLife.getUser_2().getUserToken());

                            // token and password are left out of the log
                            HLog.d(TAG, "Create class url:" + url.substring(0, url.indexOf("?token=")));

                            // The progress view is switched on here; both callbacks stop the
                            // activity's request timer and switch it off.
                            mAct.appClassLife.showProgressBar(mAct, mAct.mProgressView, true);
                            currReqHandler = mAct.appClassLife.getHttpClient().post(mAct, url, rp, new JsonRespHandler() {
                                @Override
                                public void onFail(int statusCode, String error) {
                                    mAct.stopReqTimer();
                                    mAct.appClassLife.showProgressBar(mAct, mAct.mProgressView, false);
                                    // A network failure shows only the activity's general error
                                    // text; the form keeps its input.
                                    mAct.showGeneralErrorTxt();
                                    HLog.d(TAG, "Fail entry to class, statusCode:" + statusCode + ", reason:" + error);
                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                    mAct.stopReqTimer();
                                    mAct.appClassLife.showProgressBar(mAct, mAct.mProgressView, false);

                                    HLog.d(TAG, "Create class resp:" + response.toString());

                                    // Only a response without an "errors" object counts as a
                                    // created class.
                                    JSONObject errorsObj = response.optJSONObject("errors");
                                    if (errorsObj == null) {
                                        Amplitude.getInstance().logEvent("ClassCreateOK_314");

                                        JSONObject classJS = response.optJSONObject("klass");
                                        ClassEntity nClass = JsonUtils.parseClassEntity(classJS);
                                        // The parsed class is given the school the activity holds.
                                        nClass.school = mAct.mSchool;

                                        // The creator becomes the class owner: class id, owner
                                        // flag and access mask are set and the user is saved
                                        // before the class is made current.
                                        mAct.appClassLife.getUser_2().setClassId(nClass.getId());
                                        mAct.appClassLife.getUser_2().setOwnerOfClassFlag(true);
                                        mAct.appClassLife.getUser_2().setAccessMask(7);
                                        mAct.appClassLife.savingCurrentUser();

                                        mAct.appClassLife.setCurrClass(nClass);

                                        mAct.appClassLife.saveParseInsParams();

                                        HLog.i(TAG, "LAUNCHING WIDGET SERVICE ----------->");
                                        // Broadcast so the app widget refreshes with the new
                                        // class.
                                        mAct.appClassLife.sendBroadcast(new Intent(WidgetUpdateService.REFRESH_ACTION));

                                        // Navigation comes last, after user and class state have
                                        // been saved.
                                        mAct.appClassLife.openClassPage(mAct);
                                    } else {
                                        // A server-reported error also shows only the general
                                        // error text.
                                        mAct.showGeneralErrorTxt();
                                    }
                                }
                            });

                            // The timer gets the handle returned by post, after the request has
                            // been sent.
                            mAct.startReqTimer(currReqHandler, mAct.mProgressView);
                        }
                    }
                }
            }
        });

        scrollView = (ScrollView) getView().findViewById(R.id.login_form);

        // Tapping the form background hides the keyboard.
        getView().findViewById(R.id.email_login_form).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
            }
        });

        // The name field starts focused with the soft keyboard open.
        classNameEditText.setFocusable(true);
        classNameEditText.requestFocus();
        GeneralUtils.showSoftKeyboard(mAct, classNameEditText);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAct == null)
            mAct = ((MainClassHandlerPage) getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Settings is hidden and Done shown while this form is open.
        menu.findItem(R.id.ac_settings).setVisible(false);
        menu.findItem(R.id.ac_done).setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.ac_done:
                ((Button) getView().findViewById(R.id.createClass)).performClick();
                break;
            case android.R.id.home:
                // Up navigation uses the fragment's own back handling.
                this.onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any create request still pending and drops the handle.
        if (currReqHandler != null) {
            currReqHandler.cancel(true);
            currReqHandler = null;
        }
    }

    /**
     * Does nothing until a field has been focused; otherwise clears that field's focus and hides
     * the keyboard using its window token, with v supplying only the Context.
     */
    private void hideKeyboard(View v) {
        if (currEditText != null) {
            currEditText.clearFocus();
            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currEditText.getWindowToken(), 0);
        }
    }
}
