/*
 * Exercises the student's main screen after login: the drawer header, each drawer item's fragment
 * and title, the profile's six buttons, the contact buttons, the two-step log out and the
 * back-twice exit. select and text are static helpers that other test classes also call. Every
 * test logs in as the same student, so the expected name, grade and id 103 all come from that
 * account.
 */
package com.telsavex.jinan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.telsavex.jinan.fragment.AboutDeveloperFragment;
import com.telsavex.jinan.fragment.AboutUsFragment;
import com.telsavex.jinan.fragment.ContactUsFragment;
import com.telsavex.jinan.fragment.ForumFragment;
import com.telsavex.jinan.fragment.NewsFragment;
import com.telsavex.jinan.fragment.PrivacyPolicyFragment;
import com.telsavex.jinan.fragment.StudentFragment;
import com.telsavex.jinan.fragment.StudentStoryFragment;
import com.telsavex.jinan.models.Child;
import com.telsavex.jinan.storage.PrefUtils;
import com.telsavex.jinan.ui.AbscenceActivity;
import com.telsavex.jinan.ui.AgendaActivity;
import com.telsavex.jinan.ui.EvaluationActivity;
import com.telsavex.jinan.ui.LoginActivity;
import com.telsavex.jinan.ui.RemarksActivity;
import com.telsavex.jinan.ui.ReportCardActivity;
import com.telsavex.jinan.ui.SkillsActivity;
import com.telsavex.jinan.ui.StudentMainActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class StudentMainTest extends AppTestBase {

    /**
     * Triggers the menu item as a tap would, then idles the main looper so the fragment
     * transaction commits. Without the idle, the lookup could still return the previous fragment.
     */
    static Fragment select(StudentMainActivity main, int item) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(item, 0);
        ShadowLooper.idleMainLooper();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_layout);
    }

    /**
     * Fails with ClassCastException if the id is not a TextView, and with NullPointerException if
     * the fragment has no view.
     */
    static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void theDrawerShowsTheStudentAndOpensEachItem() {
        StudentMainActivity main = loginAs("lina", "lina123");
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertEquals("Lina Saad", ((TextView) nav.getHeaderView(0).findViewById(R.id.name)).getText().toString());
        // A student's content area starts on the stories feed.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_layout) instanceof StudentStoryFragment);

        // Each row holds a drawer item, the fragment class it must show and the action bar title
        // it must set.
        Object[][] items = {
                {R.id.nav_home, StudentFragment.class, "School"},
                {R.id.nav_story, StudentStoryFragment.class, "Stories"},
                {R.id.nav_forum, ForumFragment.class, "Forum"},
                {R.id.nav_news, NewsFragment.class, "News"},
                {R.id.nav_about_us, AboutUsFragment.class, "About Us"},
                {R.id.nav_privacy_policy, PrivacyPolicyFragment.class, "Privacy Policy"},
                {R.id.nav_about_developer, AboutDeveloperFragment.class, "About the Developer"},
                {R.id.nav_contact_us, ContactUsFragment.class, "Contact Us"},
        };
        for (Object[] item : items) {
            assertEquals(item[1], select(main, (Integer) item[0]).getClass());
            assertEquals(item[2], main.getSupportActionBar().getTitle().toString());
        }
        // The three static pages show their string resource unchanged.
        assertEquals(main.getString(R.string.about_us), text(select(main, R.id.nav_about_us), R.id.text));
        assertEquals(main.getString(R.string.privacy_policy), text(select(main, R.id.nav_privacy_policy), R.id.text));
        assertEquals(main.getString(R.string.about_developer), text(select(main, R.id.nav_about_developer), R.id.text));
    }

    @Test
    public void theProfileShowsTheStudentAndOpensEachScreenWithThem() {
        StudentMainActivity main = loginAs("lina", "lina123");
        Fragment profile = select(main, R.id.nav_home);
        // The name fills in after a server reply, so the grade is checked only once it has.
        waitFor(() -> text(profile, R.id.name).equals("Lina Saad"));
        assertEquals("Grade 10 - A", text(profile, R.id.grade));

        Object[][] entries = {
                {R.id.agenda, AgendaActivity.class}, {R.id.evaluation, EvaluationActivity.class},
                {R.id.remarks, RemarksActivity.class}, {R.id.report_card, ReportCardActivity.class},
                {R.id.absences, AbscenceActivity.class}, {R.id.skills, SkillsActivity.class},
        };
        for (Object[] entry : entries) {
            profile.getView().findViewById((Integer) entry[0]).performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(((Class<?>) entry[1]).getName(), intent.getComponent().getClassName());
            // Each screen receives the logged-in student as a Child with identity 103, the same
            // IDENTITY that LoginTest finds saved.
            assertEquals(103, ((Child) intent.getParcelableExtra("CHILD")).getstudentIdentity());
        }
    }

    @Test
    public void contactUsDialsThePhoneAndWritesTheMail() {
        StudentMainActivity main = loginAs("lina", "lina123");
        Fragment contact = select(main, R.id.nav_contact_us);

        contact.getView().findViewById(R.id.phone).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Both expectations read the string resources, so they follow any change of the school's
        // phone or mail.
        assertEquals("tel:" + main.getString(R.string.school_phone), dial.getDataString());

        contact.getView().findViewById(R.id.mail).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + main.getString(R.string.school_mail), mail.getDataString());
    }

    @Test
    public void logOutEndsTheSessionClearsThePrefsAndOpensTheLogin() {
        StudentMainActivity main = loginAs("lina", "lina123");
        int session = Integer.parseInt(PrefUtils.getFromPrefs(main, "SESSION_ID", ""));
        // Drops intents left from login, so the next read sees only the one from log out.
        shadowOf(main).clearNextStartedActivities();

        // Log out opens a confirm dialog whose buttons reuse the mail and phone ids: mail cancels
        // and phone confirms.
        select(main, R.id.nav_logout);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.mail).performClick();
        waitFor(() -> !dialog.isShowing());

        // Cancelling only dismissed the dialog, so log out is chosen again and confirmed.
        select(main, R.id.nav_logout);
        ShadowDialog.getLatestDialog().findViewById(R.id.phone).performClick();
        Intent next = nextStarted(main);

        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Confirming ends the session on the server. Locally, the session id is cleared and the
        // keep me logged in flag is set to 0.
        assertFalse(service.isSessionActive(session));
        // The default x tells a stored empty string apart from a missing key.
        assertEquals("", PrefUtils.getFromPrefs(main, "SESSION_ID", "x"));
        assertEquals("0", PrefUtils.getFromPrefs(main, "KEEP_ME_LOGGED_IN", "x"));
    }

    @Test
    public void backTwiceWithinThreeSecondsLeaves() {
        StudentMainActivity main = loginAs("lina", "lina123");

        main.onBackPressed();
        assertEquals("Press Back again to Exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // Three seconds on the looper expire the first press, so the next Back warns again instead
        // of leaving.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(3));
        main.onBackPressed();
        assertFalse(main.isFinishing());
        // A second press within the window finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
