/*
 * Shows the private invite message, loaded from the saved VK settings, in a text field that starts
 * locked, and gives that text and the wall-post checkbox to the host activity. The host's
 * action-bar button toggles the field between viewing and editing. onViewCreated wires the toggle,
 * the preview link and the host's header views, then clicks the toggle once so the page opens in
 * edit mode. The static fromPrevWall flag is read during that one automatic click to skip the soft
 * keyboard, and is cleared right after it.
 */
package com.alvotra.classlife.fragments.vkinvites;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.alvotra.classlife.R;
import com.alvotra.classlife.activities.SendInvitePage;
import com.alvotra.classlife.entities.FragmentIds;
import com.alvotra.classlife.fragments.BaseFragment;
import com.alvotra.classlife.utils.GeneralUtils;

public class PrepareToSendinvite extends BaseFragment {
    //-----------   Fields   --------------------------------------------------
    private SendInvitePage mActivity;
    private EditText inviteMessageET;
    /**
     * Read only by the automatic click at the end of onViewCreated and reset to false straight
     * after, so it affects just the first entry into edit mode after the view is built.
     */
    public static boolean fromPrevWall = false;
    private TextView previewBoardMessage;
    private CheckBox publishToBoardCheckbox;
    /**
     * Tells the programmatic first click apart from user clicks, so only a user re-entering edit
     * mode logs the re-edit event; onViewCreated sets it to true and the first entry into edit
     * mode clears it.
     */
    private boolean autoClick = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every later method uses mActivity, so the fragment must be hosted by SendInvitePage; any
        // other activity makes this cast throw ClassCastException.
        mActivity = (SendInvitePage) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.prepare_send_invite, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mActivity.switchActionBarRightButton(false);

        inviteMessageET = (EditText)getView().findViewById(R.id.inviteMessageET);
        SharedPreferences pref = getActivity().getSharedPreferences("com.alvotra.classlife.vksettings", Context.MODE_PRIVATE);
        inviteMessageET.setText(pref.getString("InviteMessage", ""));
        inviteMessageET.setVerticalScrollBarEnabled(true);
        inviteMessageET.setMovementMethod(new ScrollingMovementMethod());

        inviteMessageET.setOnEditorActionListener(mActivity);
        inviteMessageET.setLines(Integer.MAX_VALUE);
        // Starting disabled makes the forced click at the end of onViewCreated take the else
        // branch and enter edit mode.
        inviteMessageET.setEnabled(false);
        autoClick = true;
        mActivity.rightSideActions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An enabled field means editing is in progress, so a click confirms and locks the
                // text with the write icon; otherwise the field is unlocked, focused and shows the
                // ok icon.
                if (inviteMessageET.isEnabled()){
                    Amplitude.getInstance().logEvent("PriglasitVKEditOK186");
                    inviteMessageET.setEnabled(false);
                    mActivity.writeDonePrivMsg.setImageResource(R.drawable.write_icon);
                }else{
                    if (!autoClick)
                       Amplitude.getInstance().logEvent("PriglasitVKEditZanovo187");

                    autoClick = false;
                    inviteMessageET.setEnabled(true);
                    inviteMessageET.requestFocus();

                    if (!fromPrevWall)
                       GeneralUtils.showSoftKeyboard(mActivity);

                    // Puts the cursor after the last character so typing appends; for example, a
                    // 40-character message leaves it at index 40.
                    inviteMessageET.setSelection(inviteMessageET.length());
                    mActivity.writeDonePrivMsg.setImageResource(R.drawable.ok);
                }
            }
        });

        getView().findViewById(R.id.whoNeedSendTitle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.hideSoftKeyboard(inviteMessageET);
            }
        });

        publishToBoardCheckbox = (CheckBox)getView().findViewById(R.id.publishToBoardCheckbox);
        // This only presets the box to checked; if the user cannot publish to self, the box keeps
        // its layout default.
        if (mActivity.userCanPublishToSelf()) {
            publishToBoardCheckbox.setChecked(true);
        }

        previewBoardMessage = (TextView)getView().findViewById(R.id.previewBoardMessage);
        previewBoardMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Amplitude.getInstance().logEvent("PriglasitVKSmotrZapisNaSteny188");
                mActivity.openPreviewBoardPage();
            }
        });
        mActivity.sendAllInviteButton.setText(getString(R.string.send_invite));
        mActivity.inviteSubTitleTV.setVisibility(View.VISIBLE);
        // The subtitle is the class-id label text followed directly by the current class id, with
        // no separator added here.
        mActivity.inviteSubTitleTV.setText(getString(R.string.id_class_text)+mActivity.app.getCurrClass().getId());

        //Сразу включаем режим редактирования; при возврате из превью поста клавиатуру не показываем
        mActivity.rightSideActions.performClick();
        fromPrevWall = false;
    }

    @Override
    public boolean doBackAndRetAccess() {
        // Sets the main invite list as the host's current fragment id and hides the keyboard
        // before returning false to the caller.
        mActivity.currFragId = FragmentIds.inviteMain;
        mActivity.hideSoftKeyboard(inviteMessageET);
        return false;
    }

    @Override
    public String getPrivateInviteMessage(){
        // Reads the field's current text, including edits that were never confirmed with the
        // toggle.
        return inviteMessageET.getText().toString();
    }

    @Override
    public boolean getAccPostSelfWall(){
        // Reflects the user's latest choice, not just the preset made in onViewCreated.
        return publishToBoardCheckbox.isChecked();
    }
}
