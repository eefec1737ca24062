package com.alvotra.classlife.activities;

import static com.alvotra.classlife.activities.AccountJobsTest.app;
import static com.alvotra.classlife.activities.AccountJobsTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.alvotra.classlife.R;
import com.alvotra.classlife.entities.ComingFrom;
import com.alvotra.classlife.services.SocketManager;
import com.alvotra.classlife.testing.HostRunner;
import com.alvotra.classlife.testing.StubClient;
import com.alvotra.classlife.testing.Wait;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Profiles of classes, schools and people, and following people. */
@RunWith(HostRunner.class)
public class PeopleTest {

    @After
    public void closeChannel() {
        SocketManager.getInstance().closeSocket();
    }

    static String text(Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    static <T extends Activity> T follow(Activity from, Class<T> to) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(to.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(to, next).setup().get();
    }

    /**
     * J15 and the school pages: the class chat's class profile shows the class, its elder and
     * school; the school leads to its classes, and a class there to its profile.
     */
    @Test
    public void classProfileAndItsSchool() throws Exception {
        String elder = StubClient.newUser(StubClient.newEmail(), "secret1", "Ирина");
        String klassId = StubClient.newKlass(elder, "10А", "aaa", 102).getString("id");
        String me = StubClient.newUser(StubClient.newEmail(), "secret1", "Глеб");
        StubClient.join(me, klassId, "aaa");
        signIn(me);

        Intent open = new Intent(app(), ClassProfilePage.class).putExtra("klass", app().getCurrClass())
                .putExtra("comingFrom", ComingFrom.CHAT_PAGE.ordinal());
        ClassProfilePage profile = Robolectric.buildActivity(ClassProfilePage.class, open).setup().get();
        Wait.until("the class", () -> text(profile, R.id.allMatesCountTV).equals("2"));
        assertEquals("10А", text(profile, R.id.classNameTV));
        assertEquals("Ирина", text(profile, R.id.elderClassNameTV));
        assertEquals("Гимназия № 1514", text(profile, R.id.classSchoolNameTV));
        assertEquals("Москва, Россия", text(profile, R.id.countryNameTV));

        profile.findViewById(R.id.classSchoolBlock).performClick();
        SchoolProfilePage school = follow(profile, SchoolProfilePage.class);
        assertEquals("Гимназия № 1514", text(school, R.id.schoolProfileTitleTV));
        school.findViewById(R.id.schoolProfileClassesBtn).performClick();
        ClassesOfScchoolPage classes = follow(school, ClassesOfScchoolPage.class);
        ListView list = (ListView) classes.findViewById(R.id.followingsList);
        Wait.until("the school's classes", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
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
        String elder = StubClient.newUser(StubClient.newEmail(), "secret1", "Ирина");
        String klassId = StubClient.newKlass(elder, "10Б", "aaa", 102).getString("id");
        String me = StubClient.newUser(StubClient.newEmail(), "secret1", "Глеб");
        StubClient.join(me, klassId, "aaa");
        signIn(me);
        Intent open = new Intent(app(), ClassProfilePage.class).putExtra("klass", app().getCurrClass())
                .putExtra("comingFrom", ComingFrom.CHAT_PAGE.ordinal());
        ClassProfilePage klass = Robolectric.buildActivity(ClassProfilePage.class, open).setup().get();
        Wait.until("the class", () -> text(klass, R.id.elderClassNameTV).equals("Ирина"));
        klass.findViewById(R.id.elderOfClassBlock).performClick();
        ProfileViewPage person = follow(klass, ProfileViewPage.class);
        Wait.until("the profile", () -> text(person, R.id.profileNameTV).equals("Ирина"));

        person.findViewById(R.id.profileFollowBtn).performClick();
        Wait.until("one follower", () -> text(person, R.id.profileFollowersTV).equals("1"));
        String elderId = StubClient.me(elder).getString("id");
        assertEquals(elderId, StubClient.get("/api/user/" + StubClient.me(me).getString("id") + "/following?token=" + me)
                .getJSONArray("data").getJSONObject(0).getString("id"));
    }
}
