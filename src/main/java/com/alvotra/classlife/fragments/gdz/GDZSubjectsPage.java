/*
 * Shows the list of subjects for one selected GDZ class entry and lets the user open a subject's
 * book page. newInstance packs the GDZ and a ComingFrom ordinal into the arguments, and onCreate
 * unpacks them. If a saved state exists, onViewCreated lets it replace those values; it then
 * builds an empty adapter, the item-click handler and an optional help popup. Every onResume
 * fetches the subject list again and fills the shared adapter on success. onStop cancels the
 * request held in req.
 */
package com.alvotra.classlife.fragments.gdz;

import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.amplitude.api.Amplitude;
import com.alvotra.classlife.ClassmateApplication;
import com.alvotra.classlife.R;
import com.alvotra.classlife.activities.BaseActivity;
import com.alvotra.classlife.activities.ClassPage;
import com.alvotra.classlife.customviews.ChromeHelpPopup;
import com.alvotra.classlife.entities.ComingFrom;
import com.alvotra.classlife.entities.GDZ;
import com.alvotra.classlife.entities.Subject;
import com.alvotra.classlife.fragments.BaseFragment;
import com.alvotra.classlife.helpers.GDZAdapter;
import com.alvotra.classlife.helpers.GDZManager;
import com.loopj.android.http.RequestHandle;
import com.alvotra.classlife.network.JsonRespHandler;
import com.alvotra.classlife.util.HLog;
import com.alvotra.classlife.utils.GeneralUtils;
import com.alvotra.classlife.utils.JsonUtils;
import com.alvotra.classlife.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class GDZSubjectsPage extends BaseFragment {

    private static final String TAG = GDZSubjectsPage.class.getName();
    private BaseActivity act;
    private View mProgressBarBlock;
    /**
     * Handle of the in-flight subject request, kept so stopReq can cancel it; null when none is
     * pending.
     */
    private RequestHandle req;
    /**
     * Created empty in onViewCreated; only the onResume success callback fills it with subjects.
     */
    private GDZAdapter adapter;
    private GDZ selectedClassGdz;
    private ComingFrom comingFrom;

    /**
     * ComingFrom travels as its ordinal because Bundle stores ints; onCreate and onViewCreated
     * turn it back with values()[ordinal], so reordering the enum constants changes what stored
     * values mean.
     */
    public static GDZSubjectsPage newInstance(GDZ gdz, ComingFrom comFrom) {
        GDZSubjectsPage frag = new GDZSubjectsPage();
        Bundle args = new Bundle();
        args.putParcelable("classGdz", gdz);
        args.putInt("comingFrom", comFrom.ordinal());
        frag.setArguments(args);
        return frag;
    }

    public static String getFragName() {
        return "GDZSubjectsPage";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectedClassGdz = getArguments().getParcelable("classGdz");
        // A missing key yields ordinal 0, the first ComingFrom constant.
        comingFrom = ComingFrom.values()[getArguments().getInt("comingFrom", 0)];
        act = ((BaseActivity) getActivity());

        // ClassPage.app is a shared static that may not be set yet when this fragment is created
        // first, so it is filled from the host activity's Application.
        if (ClassPage.app == null)
            ClassPage.app = (ClassmateApplication) act.getApplication();

        // Action-bar setup errors are only printed, so a failure here does not stop the fragment
        // from being created.
        try {
            ClassPage.app.buildActionBar(act, true, false);
            act.getSupportActionBar().setSubtitle(null);
            act.getSupportActionBar().setTitle(selectedClassGdz.getTitle());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gdz_general_layout, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Saved state takes priority over the arguments, but a null saved GDZ keeps the one from
        // the arguments.
        if (savedInstanceState != null) {
            GDZ savedGdz = savedInstanceState.getParcelable("selectedClassGdz");
            if (savedGdz != null)
                selectedClassGdz = savedGdz;
            comingFrom = ComingFrom.values()[savedInstanceState.getInt("comingFrom", 0)];
        }

        mProgressBarBlock = getView().findViewById(R.id.progress_bar_block);

        // The progress block is handed to the adapter as well as used by onResume's
        // showProgressBar calls.
        adapter = new GDZAdapter(this, new ArrayList<Subject>(), mProgressBarBlock, comingFrom, false);
        ListView subjectsList = (ListView) getView().findViewById(R.id.gdzSimpleList);
        subjectsList.setSelector(R.drawable.simple_button_selector);
        subjectsList.setAdapter(adapter);
        subjectsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Amplitude.getInstance().logEvent("subjectGdz94");
                // When offline the user gets a message instead of navigation.
                if (NetworkUtils.isNetworkAvailable(act)) {

                    Subject gdzSubject = (Subject) adapter.getItem(position);
                    HLog.d(TAG, "Pressed Subject:" + gdzSubject);
                    // The book page receives the selected GDZ's class id and country id together
                    // with the tapped subject.
                    act.openBookPage(gdzSubject, selectedClassGdz.getId(),
                            selectedClassGdz.getCountryId(), false, comingFrom);
                } else
                    ClassPage.app.showMessage(act, getString(R.string.enter_to_net));
            }
        });

        // The help popup appears only while checkLessonWizard returns false for the current user's
        // id.
        if (!GDZManager.getInstance().checkLessonWizard(act, ClassPage.app.getUser_2().getId())) {
            String selectText = getString(R.string.select_lesson);
            // The text is split at the first "Cl": characters [0, lifePos) keep normal style and
            // [lifePos, length) become a link to the help URL.
            int lifePos = selectText.indexOf("Cl");

            SpannableString ss = new SpannableString(selectText);
            ss.setSpan(new StyleSpan(Typeface.NORMAL), 0, lifePos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new URLSpan(getString(R.string.select_lesson_url)), lifePos, selectText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The popup is stored on the activity so other code can reach it; the dismiss listener
            // clears that reference.
            act.newPopup = new ChromeHelpPopup(act, true);
            act.newPopup.hideArrow();
            act.newPopup.setSpannableString(ss);
            act.newPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    act.newPopup = null;
                }
            });

            act.newPopup.show(getView());

            Point screenSize = GeneralUtils.getScreenSize(act);
            // The popup is placed 20dp from the left and centred vertically, e.g. screen height
            // 1920 px and popup height 400 px gives (1920 - 400) / 2 = 760.
            act.newPopup.movePopupStickly(GeneralUtils.convertDpToPixel(act, 20.0F), (screenSize.y - act.newPopup.getPopupHeight()) / 2);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        act.getSupportActionBar().setTitle(selectedClassGdz.getTitle());
        act.currGDZSubClassNum = 3;

        // Offline, or with no GDZ, only a message is shown and no request is sent.
        if (!NetworkUtils.isNetworkAvailable(act) || selectedClassGdz == null)
            ClassPage.app.showMessage(act, getString(R.string.enter_to_net));
        else {
            // Locale.US keeps the %d country and class ids in ASCII digits whatever the device
            // locale.
            String url = String.format(Locale.US, "%1$s?country=%2$d&class=%3$d&token=%4$s",
                    "https://app.school-host.example/api/library",
                    selectedClassGdz.getCountryId(),
                    selectedClassGdz.getId(),
                    ClassPage.app.getUser_2().getUserToken()
            );

            // the user token is left out of the log
            HLog.d(TAG, "GET_Books url:" + url.substring(0, url.indexOf("&token=")));

            // The progress block is switched on before the request; each of the three callbacks
            // switches it off again.
            ClassPage.app.showProgressBar(act, mProgressBarBlock, true);

            req = ClassPage.app.getHttpClient().get(act, url, new JsonRespHandler() {
                @Override
                public void onFail(int statusCode, String error) {
                    HLog.d(TAG, "GET_SUBJECTS fail, statusCode:" + statusCode + " ErrResp:" + error);
                    ClassPage.app.showProgressBar(act, mProgressBarBlock, false);
                    ClassPage.app.showMessage(act, error);
                }

                @Override
                public void onCancel() {
                    HLog.d(TAG, "GET_SUBJECTS is cancelled!");
                    ClassPage.app.showProgressBar(act, mProgressBarBlock, false);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    HLog.d(TAG, "GET_SUBJECTS:" + response.toString());
                    ClassPage.app.showProgressBar(act, mProgressBarBlock, false);

                    // A response carrying an "errors" object leaves the list unchanged and shows
                    // nothing; a parse failure is printed and the list also stays unchanged.
                    JSONObject errorsObj = response.optJSONObject("errors");
                    if (errorsObj == null) {
                        JSONArray subjectsJSon = response.optJSONArray("subjects");
                        try {
                            adapter.setNewData(JsonUtils.parseGDZSubjects(subjectsJSon));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling here pairs with onResume, which sends a fresh request each time the fragment
        // comes back.
        stopReq();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here are the ones onViewCreated reads back.
        outState.putParcelable("selectedClassGdz", selectedClassGdz);
        outState.putInt("comingFrom", comingFrom.ordinal());
        super.onSaveInstanceState(outState);
    }

    /**
     * Cancels with interruption allowed and clears the field, so calling it again is a no-op.
     */
    private void stopReq() {
        if (req != null) {
            req.cancel(true);
            req = null;
        }
    }
}
