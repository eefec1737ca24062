/*
 * Exercises the class-choice flow hosted by MainClassHandlerPage, whose fragment container
 * switches between pages. Each test signs up a fresh user and opens the flow as if coming from the
 * user profile. It then types into the current fragment's search or form and checks field errors,
 * toasts, the started ClassPage intent and the stub server's record of the user. Creating goes
 * through city, school and a form; joining uses the dialog opened by iKnowMyIdBtn.
 */
package com.alvotra.classlife.activities;

import static com.alvotra.classlife.activities.AccountJobsTest.app;
import static com.alvotra.classlife.activities.AccountJobsTest.signIn;
import static com.alvotra.classlife.activities.AccountJobsTest.waitForStart;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import com.alvotra.classlife.R;
import com.alvotra.classlife.entities.ComingFrom;
import com.alvotra.classlife.fragments.registering.CreateClassPage;
import com.alvotra.classlife.fragments.registering.SelectSchoolPage;
import com.alvotra.classlife.testing.HostRunner;
import com.alvotra.classlife.testing.HostTest;
import com.alvotra.classlife.testing.StubClient;
import com.alvotra.classlife.testing.Wait;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A user without a class creates one (city, school, name) or joins one by its ID and password. */
@RunWith(HostRunner.class)
public class ClassChoiceTest extends HostTest {

    /**
     * A new user with a new email is made on each call, so tests do not share accounts. The
     * comingFrom extra carries USER_PROFILE as its ordinal.
     */
    private static MainClassHandlerPage openChoice() throws Exception {
        signIn(StubClient.newUser(StubClient.newEmail(), "secret1", "Оля"));
        Intent start = new Intent(app(), MainClassHandlerPage.class).putExtra("comingFrom", ComingFrom.USER_PROFILE.ordinal());
        return Robolectric.buildActivity(MainClassHandlerPage.class, start).setup().get();
    }

    /**
     * The pages replace one another in the container, so the current fragment is fetched again at
     * every step instead of being kept.
     */
    private static Fragment page(MainClassHandlerPage act) {
        return act.getSupportFragmentManager().findFragmentById(R.id.main_class_handler_fragments);
    }

    /** Types a search into the current page and taps the first result. */
    private static void searchAndPick(MainClassHandlerPage act, String words) {
        Fragment current = page(act);
        ((EditText) current.getView().findViewById(R.id.searchCityBarET)).setText(words);
        ListView list = (ListView) current.getView().findViewById(R.id.findedCitiesList);
        // The wait needs at least two rows, with row 1 containing the search words, because row 1
        // is the one tapped and row 0 is skipped by both the wait and the click.
        Wait.until("results for " + words, () -> list.getAdapter().getCount() > 1 && String.valueOf(list.getAdapter().getItem(1)).contains(words));
        // Position 1 is passed with id 0.
        list.performItemClick(null, 1, 0);
    }

    /** City, then school, then the class's name and password; the new class opens with its creator as elder. */
    @Test
    public void createAClassByCitySchoolAndName() throws Exception {
        MainClassHandlerPage act = openChoice();
        searchAndPick(act, "Бердск");
        Wait.until("the school page", () -> page(act) instanceof SelectSchoolPage);
        searchAndPick(act, "Школа");
        Wait.until("the class form", () -> page(act) instanceof CreateClassPage && page(act).getView() != null);

        EditText name = (EditText) page(act).getView().findViewById(R.id.className);
        EditText pass = (EditText) page(act).getView().findViewById(R.id.classPassName);
        // A one-character name must be refused with the length error, while the two-character name
        // below is accepted.
        name.setText("5");
        page(act).getView().findViewById(R.id.createClass).performClick();
        assertEquals(act.getString(R.string.class_name_length_constraint_msg), name.getError().toString());
        name.setText("5А");
        // A two-character password must be refused, while three characters pass.
        pass.setText("ab");
        page(act).getView().findViewById(R.id.createClass).performClick();
        assertEquals(act.getString(R.string.class_pass_constraint_msg), pass.getError().toString());

        pass.setText("abc");
        page(act).getView().findViewById(R.id.createClass).performClick();
        assertEquals(ClassPage.class.getName(), waitForStart(act, "the class page").getComponent().getClassName());
        // The stub server's record of the new user must now hold the class with the name and
        // school chosen above.
        JSONObject me = StubClient.me(app().getUser_2().getUserToken());
        assertEquals("5А", me.getJSONObject("klass").getString("klassName"));
        assertEquals(105, me.getJSONObject("klass").getJSONObject("school").getInt("id"));
        // The app's local user must carry the access mask that the new class gives its creator.
        assertEquals(7, app().getUser_2().getAccessMask());
    }

    /** "I know my ID": an unknown ID and a wrong password are refused, the right pair opens the class. */
    @Test
    public void joinAClassByIdAndPassword() throws Exception {
        String elder = StubClient.newUser(StubClient.newEmail(), "secret1", "Староста");
        // The class is created under another user, with its password, so that joining it can be
        // tested.
        String id = StubClient.newKlass(elder, "9В", "vvv", 101).getString("id");
        MainClassHandlerPage act = openChoice();
        page(act).getView().findViewById(R.id.iKnowMyIdBtn).performClick();
        // The latest dialog is the one the button just opened, and its fields are looked up inside
        // it.
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText classId = (EditText) popup.findViewById(R.id.classIdET);
        EditText classPass = (EditText) popup.findViewById(R.id.classPassET);

        // An id the stub server does not know, which must end in the empty-result toast.
        classId.setText("999999");
        popup.findViewById(R.id.joinToClassBtn).performClick();
        // The toasts are polled because each answer comes back from the server.
        Wait.until("not found", () -> act.getString(R.string.empty_search_result_text).equals(ShadowToast.getTextOfLatestToast()));
        classId.setText(id);
        classPass.setText("www");
        popup.findViewById(R.id.joinToClassBtn).performClick();
        Wait.until("wrong password", () -> act.getString(R.string.incorrect_password).equals(ShadowToast.getTextOfLatestToast()));

        classPass.setText("vvv");
        popup.findViewById(R.id.joinToClassBtn).performClick();
        assertEquals(ClassPage.class.getName(), waitForStart(act, "the class page").getComponent().getClassName());
        assertEquals(id, StubClient.me(app().getUser_2().getUserToken()).getJSONObject("klass").getString("id"));
        // The app's current class shows that the joined class was stored locally as well as on the
        // server.
        assertEquals("9В", app().getCurrClass().getName());
    }
}
