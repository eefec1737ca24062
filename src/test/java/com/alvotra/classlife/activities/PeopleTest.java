/*
 * Tests the class, school and person profile screens, and following people. Each test builds a
 * class with an elder and a second member on the stub server through classmates(), then signs in
 * as that member. It opens a profile activity from an intent and walks on with follow(), which
 * checks which activity the current one started and builds it. Waits cover the asynchronous loads,
 * and server state is checked through StubClient.
 */
package com.alvotra.classlife.activities;

import static com.alvotra.classlife.activities.AccountJobsTest.app;
import static com.alvotra.classlife.activities.AccountJobsTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvotra.classlife.R;
import com.alvotra.classlife.entities.ComingFrom;
import com.alvotra.classlife.testing.HostRunner;
import com.alvotra.classlife.testing.HostTest;
import com.alvotra.classlife.testing.StubClient;
import com.alvotra.classlife.testing.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Profiles of classes, schools and people, and following people. */
@RunWith(HostRunner.class)
public class PeopleTest extends HostTest {

    /**
     * Tokens of the elder and the member, and the class ID, set by classmates() for the test that
     * called it.
     */
    String elder;
    String me;
    String klassId;

    /** Ирина's class of that name at the school, with me, Глеб, in it. */
    void classmates(String name, int schoolId) throws Exception {
        elder = StubClient.newUser(StubClient.newEmail(), "secret1", "Ирина");
        // The join code given here is the one join() uses below, so the member gets into the
        // class.
        klassId = StubClient.newKlass(elder, name, "aaa", schoolId).getString("id");
        me = StubClient.newUser(StubClient.newEmail(), "secret1", "Глеб");
        StubClient.join(me, klassId, "aaa");
    }

    /** The profile of my class, as the chat opens it. */
    static ClassProfilePage myClassProfile() {
        // Opens the app's current class, with the chat as its origin passed as the enum's ordinal.
        Intent open = new Intent(app(), ClassProfilePage.class).putExtra("klass", app().getCurrClass())
                .putExtra("comingFrom", ComingFrom.CHAT_PAGE.ordinal());
        return Robolectric.buildActivity(ClassProfilePage.class, open).setup().get();
    }

    static String text(Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    static <T extends Activity> T follow(Activity from, Class<T> to) {
        // Takes the next activity the given one started, asserts its class, and builds it from
        // that same intent so the extras reach it.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(to.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(to, next).setup().get();
    }

    /**
     * The class and school pages: the class chat's class profile shows the class, its elder and
     * school; the school leads to its classes, and a class there to its profile.
     */
    @Test
    public void classProfileAndItsSchool() throws Exception {
        classmates("10А", 102);
        signIn(me);

        ClassProfilePage profile = myClassProfile();
        // A count of two members, elder and me, shows the class data has loaded before the other
        // fields are read.
        Wait.until("the class", () -> text(profile, R.id.allMatesCountTV).equals("2"));
        assertEquals("10А", text(profile, R.id.classNameTV));
        assertEquals("Ирина", text(profile, R.id.elderClassNameTV));
        // The school and country lines come from the school ID given to classmates().
        assertEquals("Гимназия № 1514", text(profile, R.id.classSchoolNameTV));
        assertEquals("Москва, Россия", text(profile, R.id.countryNameTV));

        profile.findViewById(R.id.classSchoolBlock).performClick();
        SchoolProfilePage school = follow(profile, SchoolProfilePage.class);
        assertEquals("Гимназия № 1514", text(school, R.id.schoolProfileTitleTV));
        school.findViewById(R.id.schoolProfileClassesBtn).performClick();
        ClassesOfScchoolPage classes = follow(school, ClassesOfScchoolPage.class);
        ListView list = (ListView) classes.findViewById(R.id.followingsList);
        Wait.until("the school's classes", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // Keeps the last row whose class ID matches the class made above.
        int at = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((com.alvotra.classlife.entities.ClassEntity) list.getAdapter().getItem(i)).getId().equals(klassId)) at = i;
        }
        list.performItemClick(null, at, at);
        ClassProfilePage again = follow(classes, ClassProfilePage.class);
        Wait.until("the class again", () -> text(again, R.id.classNameTV).equals("10А"));
    }

    /** ProfileViewPage: the elder's profile from the class profile; following them counts on the server. */
    @Test
    public void followAPerson() throws Exception {
        classmates("10Б", 102);
        signIn(me);
        ClassProfilePage klass = myClassProfile();
        Wait.until("the class", () -> text(klass, R.id.elderClassNameTV).equals("Ирина"));
        klass.findViewById(R.id.elderOfClassBlock).performClick();
        ProfileViewPage person = follow(klass, ProfileViewPage.class);
        Wait.until("the profile", () -> text(person, R.id.profileNameTV).equals("Ирина"));
        // the server's copy has landed, so it can't overwrite the count that the follow gives
        Wait.until("the loaded profile", () -> person.findViewById(R.id.progress_bar_block).getVisibility() == View.GONE);

        // Following raises the shown follower count to 1 and puts the elder first in my following
        // list on the server.
        person.findViewById(R.id.profileFollowBtn).performClick();
        Wait.until("one follower", () -> text(person, R.id.profileFollowersTV).equals("1"));
        String elderId = StubClient.me(elder).getString("id");
        assertEquals(elderId, StubClient.get("/api/user/" + StubClient.me(me).getString("id") + "/following?token=" + me)
                .getJSONArray("data").getJSONObject(0).getString("id"));
    }

    /**
     * Names come from the adapter's items, not the views, in the adapter's order.
     */
    static java.util.List<String> names(ListView list) {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((com.alvotra.classlife.entities.Master) list.getAdapter().getItem(i)).name);
        }
        return names;
    }

    /**
     * My following list, with unfollow from it; another class's member list with its filter,
     * and its desk helpers, which leave out that class's elder.
     */
    @Test
    public void followAndClassLists() throws Exception {
        classmates("10В", 102);
        String otherElder = StubClient.newUser(StubClient.newEmail(), "secret1", "Фёдор");
        String other = StubClient.newKlass(otherElder, "9А", "bbb", 103).getString("id");
        String friend = StubClient.newUser(StubClient.newEmail(), "secret1", "Гоша");
        StubClient.join(friend, other, "bbb");
        String friendId = StubClient.me(friend).getString("id");
        StubClient.get("/api/user/" + friendId + "/follow?token=" + me);
        signIn(me);

        // My own profile, built from the signed-in user object.
        Intent mine = new Intent(app(), ProfileViewPage.class).putExtra("master", app().getUser_2());
        ProfileViewPage profile = Robolectric.buildActivity(ProfileViewPage.class, mine).setup().get();
        profile.findViewById(R.id.profileFollowingBlock).performClick();
        BookmarkPage following = follow(profile, BookmarkPage.class);
        ListView list = (ListView) following.findViewById(R.id.followingsList);
        Wait.until("the one I follow", () -> names(list).equals(java.util.Arrays.asList("Гоша")));
        // The row's follow-status icon unfollows; the wait ends when my following list on the
        // server is empty.
        list.getAdapter().getView(0, null, list).findViewById(R.id.userFollowStatusIV).performClick();
        Wait.until("unfollowed", () -> StubClient.get("/api/user/" + StubClient.me(me).getString("id") + "/following?token=" + me)
                .getJSONArray("data").length() == 0);

        // The other class is built from the server's record and passed in the intent.
        com.alvotra.classlife.entities.ClassEntity otherClass = new com.alvotra.classlife.entities.ClassEntity(
                StubClient.get("/api/klass/" + other + "?token=" + me).getJSONObject("data"));
        Intent open = new Intent(app(), ClassProfilePage.class).putExtra("klass", otherClass);
        ClassProfilePage klass = Robolectric.buildActivity(ClassProfilePage.class, open).setup().get();
        Wait.until("the class", () -> text(klass, R.id.byDeskHelpersValTV).equals("1"));
        klass.findViewById(R.id.deskHelpersBlock).performClick();
        BookmarkPage helpers = follow(klass, BookmarkPage.class);
        ListView helperList = (ListView) helpers.findViewById(R.id.followingsList);
        Wait.until("the desk helper", () -> names(helperList).equals(java.util.Arrays.asList("Гоша")));

        klass.findViewById(R.id.classmatesOfClassBlock).performClick();
        BookmarkPage members = follow(klass, BookmarkPage.class);
        ListView memberList = (ListView) members.findViewById(R.id.followingsList);
        // The member list holds two: the other class's elder and its member.
        Wait.until("the members", () -> memberList.getAdapter().getCount() == 2);
        ((android.widget.EditText) members.findViewById(R.id.searchFollowBarET)).setText("фёд");
        assertEquals("Фёдор", names(memberList).get(0));
    }

    /** A class's leaders in a game list the members of that class. */
    @Test
    public void classLeaders() throws Exception {
        classmates("3Б", 101);
        signIn(me);
        // The class ID extra goes as an int parsed from the server's string ID; gameOrder is 1.
        Intent open = new Intent(app(), LeadersOfClassPage.class).putExtra("classId", Integer.parseInt(klassId)).putExtra("gameOrder", 1);
        LeadersOfClassPage leaders = Robolectric.buildActivity(LeadersOfClassPage.class, open).setup().get();
        ListView list = (ListView) leaders.findViewById(R.id.leadersGamersList);
        // Names collect across retries in a set, so the wait passes once both have appeared, even
        // if they show up in separate loads.
        java.util.Set<String> names = new java.util.HashSet<>();
        Wait.until("the class's players", () -> {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.gamerDispNameTV)).getText().toString());
            }
            return names.containsAll(java.util.Arrays.asList("Ирина", "Глеб"));
        });
    }
}
