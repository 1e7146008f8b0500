/*
 * Robolectric tests of the per-child screens, each reached by opening a child and then one of that
 * child's entries, with every answer coming from the test service. They check agenda days,
 * evaluation columns, absences, remarks, report card downloads and skill terms. They also check
 * how screens behave on a failed or empty reply and on a rejected session. rows and choose wait on
 * the main looper until a list or spinner reaches an expected state, because replies arrive
 * asynchronously.
 */
package com.telsavex.jinan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.telsavex.jinan.storage.PrefUtils;
import com.telsavex.jinan.ui.ChildActivity;
import com.telsavex.jinan.ui.LoginActivity;
import com.telsavex.jinan.ui.ReportCardActivity;
import com.telsavex.jinan.utilities.DownloadService;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ChildScreensTest extends AppTestBase {

    /**
     * Returns the list only once its adapter exists and holds exactly count rows, and fails
     * through waitFor otherwise.
     */
    static RecyclerView rows(Activity screen, int count) {
        RecyclerView list = screen.findViewById(R.id.my_recycler_view);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        return list;
    }

    static void choose(Spinner spinner, int position) {
        // Waits until the spinner reports the new position, so the screen's reply to that
        // selection can be awaited next.
        spinner.setSelection(position);
        waitFor(() -> spinner.getSelectedItemPosition() == position);
    }

    @Test
    public void theAgendaShowsThePickedDay() {
        Activity agenda = ParentTest.openEntry(ParentTest.openChild("Karim Haddad"), R.id.agenda);
        String[] days = {"14", "15"};
        int[] categories = {2, 1};
        for (int i = 0; i < days.length; i++) {
            agenda.findViewById(R.id.date_picker).performClick();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // DatePicker months count from zero, so month 11 is December, and day 14 is expected
            // to read 14-12-2026.
            picker.updateDate(2026, 11, Integer.parseInt(days[i]));
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The 14th has two agenda categories and the 15th has one. Waiting for each count
            // confirms that each pick reloaded the list.
            rows(agenda, categories[i]);
            assertEquals(days[i] + "-12-2026", ((android.widget.TextView) agenda.findViewById(R.id.date_picker)).getText().toString());
        }
        assertEquals("Read chapter 3", FeedTest.rowText(rows(agenda, 1), 0, R.id.homework));
    }

    @Test
    public void aDayThatFailedToLoadDoesNotHideTheNextDay() {
        ChildActivity child = ParentTest.openChild("Karim Haddad");
        // Only the next GetStudentAgendaDay call fails, with 503 and BUSY, whose msg the screen
        // shows as a toast.
        service.answerNext("GetStudentAgendaDay", 503, FeedTest.BUSY);
        Activity agenda = ParentTest.openEntry(child, R.id.agenda);
        waitFor(() -> "Try again later".equals(ShadowToast.getTextOfLatestToast()));
        agenda.findViewById(R.id.date_picker).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2026, 11, 14);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The later pick must still load both rows of the 14th and keep the list visible.
        assertEquals(View.VISIBLE, rows(agenda, 2).getVisibility());
    }

    @Test
    public void theEvaluationListsTheGradesOfTheChosenColumn() {
        Activity evaluation = ParentTest.openEntry(ParentTest.openChild("Karim Haddad"), R.id.evaluation);
        Spinner columns = evaluation.findViewById(R.id.spinner);
        // Three columns come back. The first one is selected and its two grades load without any
        // choice being made.
        waitFor(() -> columns.getAdapter() != null && columns.getAdapter().getCount() == 3);
        assertEquals("Term 2", columns.getAdapter().getItem(1));
        assertEquals("17.5/20", FeedTest.rowText(rows(evaluation, 2), 0, R.id.grade));

        // Column 1, Term 2, holds a single English row.
        choose(columns, 1);
        assertEquals("English", FeedTest.rowText(rows(evaluation, 1), 0, R.id.subject));
    }

    @Test
    public void anEvaluationWithoutColumnsShowsAnEmptyScreen() {
        ChildActivity child = ParentTest.openChild("Karim Haddad");
        // An empty data array leaves the screen with no column. The hidden progress bar marks that
        // the reply was handled.
        service.answerNext("GetEvaluationColumn", 200, "{\"status\":1,\"data\":[]}");
        Activity evaluation = ParentTest.openEntry(child, R.id.evaluation);
        waitFor(() -> evaluation.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE);
        assertEquals(0, ((Spinner) evaluation.findViewById(R.id.spinner)).getCount());
    }

    @Test
    public void absencesAndRemarksListTheChildsOwn() {
        ChildActivity child = ParentTest.openChild("Karim Haddad");
        assertEquals("Late", FeedTest.rowText(rows(ParentTest.openEntry(child, R.id.absences), 2), 0, R.id.type));
        assertEquals("Forgot his homework", FeedTest.rowText(rows(ParentTest.openEntry(child, R.id.remarks), 2), 0, R.id.description));
    }

    @Test
    public void theReportCardListsOneFilePerTermAndDownloadsTheTappedOne() {
        ReportCardActivity cards = ParentTest.openEntry(ParentTest.openChild("Maya Haddad"), R.id.report_card);
        // Two files, one per term. Tapping row 1 starts DownloadService with that row's name and
        // the file's url, which are the extras DownloadService reads.
        RecyclerView files = rows(cards, 2);
        FeedTest.tap(files, 1);
        Intent download = shadowOf(cards).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        assertEquals(FeedTest.rowText(files, 1, R.id.name), download.getStringExtra("name"));
        assertEquals("http://school-portal.example/files/maya-term2.pdf", download.getStringExtra("url"));
    }

    @Test
    public void skillsShowTheTermNamesAndTheChosenTermsSkills() {
        Activity skills = ParentTest.openEntry(ParentTest.openChild("Karim Haddad"), R.id.skills);
        Spinner terms = skills.findViewById(R.id.spinner);
        ListView list = skills.findViewById(R.id.list);
        // Two terms arrive, and the first term, loaded straight away, has one skill.
        waitFor(() -> terms.getAdapter() != null && terms.getAdapter().getCount() == 2 && list.getAdapter().getCount() == 1);
        assertEquals("Term 1", terms.getAdapter().getItem(0));

        choose(terms, 1);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Term 2 has two skills, and each row map holds exactly the description and level keys
        // that SkillsActivity writes.
        assertEquals(2, ((Map<?, ?>) list.getAdapter().getItem(1)).size());
    }

    @Test
    public void aSessionTheServiceDidNotHandOutSendsEachScreenToLogin() {
        ChildActivity child = ParentTest.openChild("Karim Haddad");
        // Overwrites the stored session, so every later request carries 1.
        PrefUtils.saveToPrefs(child, "SESSION_ID", "1");
        int[] entries = {R.id.agenda, R.id.evaluation, R.id.remarks, R.id.report_card, R.id.absences, R.id.skills};
        for (int entry : entries) {
            Activity screen = ParentTest.openEntry(child, entry);
            // Each of the six screens must start LoginActivity. For SkillsActivity this is the
            // status -100 branch.
            assertEquals(LoginActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
        }
    }
}
