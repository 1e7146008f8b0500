/*
 * Checks the parent's side: the main screen opening on the feed, the children list reached from
 * the drawer or the options menu, and a child's screen leading to six detail screens. openChild
 * and openEntry are static helpers usable from other test classes. Both assume the parent account
 * lists exactly two children.
 */
package com.telsavex.jinan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.telsavex.jinan.fragment.ChildrenFragment;
import com.telsavex.jinan.fragment.StoryFragment;
import com.telsavex.jinan.models.Child;
import com.telsavex.jinan.ui.AbscenceActivity;
import com.telsavex.jinan.ui.AgendaActivity;
import com.telsavex.jinan.ui.ChildActivity;
import com.telsavex.jinan.ui.EvaluationActivity;
import com.telsavex.jinan.ui.MainActivity;
import com.telsavex.jinan.ui.RemarksActivity;
import com.telsavex.jinan.ui.ReportCardActivity;
import com.telsavex.jinan.ui.SkillsActivity;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class ParentTest extends AppTestBase {

    /** Logs the parent in, opens the children list and taps the child with that name. */
    static ChildActivity openChild(String name) {
        MainActivity main = loginAs("parent", "parent123");
        Fragment children = StudentMainTest.select(main, R.id.nav_home);
        ListView list = children.getView().findViewById(R.id.list);
        // The list loads from the server after the fragment appears, so rows are read only once
        // both are there.
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Every row whose name matches is clicked. A name matching no row starts nothing, leaving
        // no intent for open.
        for (int i = 0; i < 2; i++) {
            if (((Map<?, ?>) list.getAdapter().getItem(i)).get("name").equals(name)) {
                list.performItemClick(null, i, i);
            }
        }
        return open(shadowOf(main).getNextStartedActivity());
    }

    /** Taps one of the child's six entries and opens the screen it starts. */
    static <T extends Activity> T openEntry(ChildActivity child, int entry) {
        // entry is a view id on the child screen, such as R.id.agenda.
        child.findViewById(entry).performClick();
        return open(shadowOf(child).getNextStartedActivity());
    }

    @Test
    public void theParentSeesBothChildrenAndTheFeedOfBoth() {
        MainActivity main = loginAs("parent", "parent123");
        // Before any drawer choice, the content area holds the feed fragment.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_layout) instanceof StoryFragment);

        Fragment children = StudentMainTest.select(main, R.id.nav_home);
        assertTrue(children instanceof ChildrenFragment);
        ListView list = children.getView().findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Karim Haddad", ((Map<?, ?>) list.getAdapter().getItem(0)).get("name"));
        assertEquals("Grade 8 - B", ((Map<?, ?>) list.getAdapter().getItem(1)).get("class"));
    }

    @Test
    public void theProfileMenuItemShowsTheChildrenList() {
        MainActivity main = loginAs("parent", "parent123");
        // The options menu is a second route to the same fragment. Idling lets its transaction
        // commit before the lookup.
        shadowOf(main).clickMenuItem(R.id.children);
        ShadowLooper.idleMainLooper();
        Fragment children = main.getSupportFragmentManager().findFragmentById(R.id.content_layout);
        assertTrue(children instanceof ChildrenFragment);
        ListView list = children.getView().findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 2);
    }

    @Test
    public void aChildOpensWithTheirProfileAndReachesEachScreen() {
        // Picking the child by name keeps the test independent of row order.
        ChildActivity child = openChild("Maya Haddad");
        assertEquals("Maya Haddad", ((TextView) child.findViewById(R.id.name)).getText().toString());
        assertEquals("Grade 8 - B", ((TextView) child.findViewById(R.id.grade)).getText().toString());

        // Each row pairs a button id, the activity it must start and that screen's title, which
        // carries the child's first name.
        Object[][] entries = {
                {R.id.agenda, AgendaActivity.class, "Maya's Agenda"},
                {R.id.evaluation, EvaluationActivity.class, "Maya's Evaluation"},
                {R.id.remarks, RemarksActivity.class, "Maya's Remarks"},
                {R.id.report_card, ReportCardActivity.class, "Maya's Report Card"},
                {R.id.absences, AbscenceActivity.class, "Maya's Absences"},
                {R.id.skills, SkillsActivity.class, "Maya's Skills"},
        };
        for (Object[] entry : entries) {
            child.findViewById((Integer) entry[0]).performClick();
            Intent intent = shadowOf(child).getNextStartedActivity();
            // Every screen gets the same Child parcel; 102 is Maya's student id.
            assertEquals(102, ((Child) intent.getParcelableExtra("CHILD")).getstudentIdentity());
            Activity screen = open(intent);
            assertEquals(entry[1], screen.getClass());
            // The cast assumes each started screen is an AppCompatActivity, whose support action
            // bar holds the title.
            assertEquals(entry[2], ((android.support.v7.app.AppCompatActivity) screen).getSupportActionBar().getTitle().toString());
        }
    }
}
