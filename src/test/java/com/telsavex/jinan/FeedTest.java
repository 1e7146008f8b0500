/*
 * Robolectric tests of the student and parent feeds, driven through login and the XRecyclerView as
 * a user would. They check paging by scrolling to the last row, pull-to-refresh, opening news,
 * agenda, grade and forum stories, and recovery after a failed request. The static helpers are
 * also used by ChildScreensTest. rowText reads a row by binding a fresh view holder, tap scrolls
 * to a row and clicks it, and feed and failsOnce wait on the main looper for a row count or an
 * error toast.
 */
package com.telsavex.jinan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.telsavex.jinan.models.Child;
import com.telsavex.jinan.models.News;
import com.telsavex.jinan.storage.PrefUtils;
import com.telsavex.jinan.ui.AgendaActivity;
import com.telsavex.jinan.ui.ForumDetailsActivity;
import com.telsavex.jinan.ui.LoginActivity;
import com.telsavex.jinan.ui.NewsDetailsActivity;
import com.telsavex.jinan.ui.StudentMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class FeedTest extends AppTestBase {

    /**
     * Body for a failed request. The screens show msg as a toast, and failsOnce waits for that
     * text.
     */
    static final String BUSY = "{\"status\":0,\"msg\":\"Try again later\"}";

    static void failsOnce(XRecyclerView list, Runnable request) {
        // Reset first, so a toast left from an earlier failure cannot satisfy the wait below.
        ShadowToast.reset();
        request.run();
        waitFor(() -> "Try again later".equals(ShadowToast.getTextOfLatestToast()));
        // A failed request must leave the list on screen, so it can still be pulled or paged.
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    static XRecyclerView feed(Activity main, int rows) {
        XRecyclerView list = main.findViewById(R.id.my_recycler_view);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows);
        return list;
    }

    static void scrollTo(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // scrollToPosition takes effect on the next layout, so the helper waits until that row has
        // a view holder.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
    }

    static void pullDown(View list) {
        // A press at y=10, a move to y=300, then a release make a 290-pixel downward drag, which
        // the tests use to start XRecyclerView's refresh.
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, 300, 0));
    }

    @SuppressWarnings("unchecked")
    static String rowText(RecyclerView list, int position, int id) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        // Binds a newly created holder instead of reading rows on screen, so any position can be
        // read without scrolling, using the adapter's normal binding.
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(row, position);
        return ((TextView) row.itemView.findViewById(id)).getText().toString();
    }

    static void tap(RecyclerView list, int position) {
        // Scrolls first, because only an attached row has a view holder to click.
        scrollTo(list, position);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void theStudentFeedShowsPageOneLoadsPageTwoAndRefreshesToPageOne() {
        StudentMainActivity main = loginAs("lina", "lina123");
        XRecyclerView list = feed(main, 10);
        assertEquals("Biology: Test on cells", rowText(list, 0, R.id.text));

        // Page one has 10 rows, and reaching row 9 loads a second page of 5, giving 15.
        scrollTo(list, 9);
        feed(main, 15);

        scrollTo(list, 0);
        // The refresh drops the second page and returns to the 10 rows of page one.
        pullDown(list);
        feed(main, 10);
        assertEquals("Biology: Test on cells", rowText(list, 0, R.id.text));
    }

    @Test
    public void aNewsStoryIsMarkedReadAndOpensItsDetails() {
        StudentMainActivity main = loginAs("lina", "lina123");
        XRecyclerView list = feed(main, 10);
        assertEquals("Winter break", rowText(list, 3, R.id.subject));

        // Row 3 is a news story. Tapping it starts NewsDetailsActivity and makes the service
        // record the story as read.
        tap(list, 3);
        Intent details = nextStarted(main);
        assertEquals(NewsDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertTrue(service.isNewsRead(20, 3));
        Activity news = open(details);
        assertEquals("Winter break", ((TextView) news.findViewById(R.id.title)).getText().toString());
        // The details screen shows the text of the News parcel passed in the NEWS extra.
        assertEquals(((News) details.getParcelableExtra("NEWS")).getText(),
                ((TextView) news.findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void anAgendaStoryOpensTheAgendaOfItsDay() {
        StudentMainActivity main = loginAs("lina", "lina123");
        // Row 0 is an agenda story.
        tap(feed(main, 10), 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AgendaActivity.class.getName(), intent.getComponent().getClassName());

        AgendaActivity agenda = open(intent);
        RecyclerView days = agenda.findViewById(R.id.my_recycler_view);
        waitFor(() -> days.getAdapter() != null && days.getAdapter().getItemCount() == 1);
        assertEquals("Test on cells", rowText(days, 0, R.id.homework));
    }

    @Test
    public void aGradeStoryOpensTheEvaluationOnItsTerm() {
        StudentMainActivity main = loginAs("lina", "lina123");
        XRecyclerView list = feed(main, 10);
        int grade = 0;
        // Finds the grade story by its text, since the test does not fix its position.
        while (!rowText(list, grade, R.id.text).equals("Biology: 13.5/20")) {
            grade++;
        }
        tap(list, grade);
        Activity evaluation = open(shadowOf(main).getNextStartedActivity());
        Spinner columns = evaluation.findViewById(R.id.spinner);
        waitFor(() -> columns.getAdapter() != null);
        // The evaluation opens on the story's column, Term 2, rather than on the first column.
        assertEquals("Term 2", columns.getSelectedItem());
        assertEquals("Biology", rowText(ChildScreensTest.rows(evaluation, 1), 0, R.id.subject));
    }

    @Test
    public void theParentFeedCoversBothChildrenPageByPageAndOpensAForum() {
        Activity main = loginAs("parent", "parent123");
        XRecyclerView list = feed(main, 10);
        // Parent pages add 10, 10 and 3 rows, giving 10, then 20, then 23 in all.
        scrollTo(list, 9);
        feed(main, 20);
        scrollTo(list, 19);
        feed(main, 23);
        java.util.Set<String> subjects = new java.util.HashSet<>();
        for (int i = 0; i < 23; i++) {
            subjects.add(rowText(list, i, R.id.subject));
        }
        // Stories of both children appear across the three pages.
        assertTrue(subjects.contains("Karim") && subjects.contains("Maya"));

        int forum = 0;
        while (!rowText(list, forum, R.id.subject).equals("Forum")) {
            forum++;
        }
        tap(list, forum);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ForumDetailsActivity.class.getName(), intent.getComponent().getClassName());
        // The forum row's text is passed on as DISPLAY_NAME.
        assertEquals(rowText(list, forum, R.id.text), intent.getStringExtra("DISPLAY_NAME"));
    }

    @Test
    public void aSessionTheServiceDidNotHandOutSendsTheParentToLogin() {
        Activity main = loginAs("parent", "parent123");
        // With a stored session of 1, a fresh main screen's first request is refused, and the
        // screen must start LoginActivity in a new task.
        PrefUtils.saveToPrefs(main, "SESSION_ID", "1");
        Activity again = Robolectric.buildActivity(main.getClass()).setup().get();
        Intent login = nextStarted(again);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void aFailedStudentFeedRequestKeepsTheListForTheNextPullAndPage() {
        // Only the first student page fails.
        service.answerNext("GetStoriesStudent", 503, BUSY);
        StudentMainActivity main = loginAs("lina", "lina123");
        XRecyclerView list = main.findViewById(R.id.my_recycler_view);
        failsOnce(list, () -> { });
        // Pulling retries the first page, which now loads 10 rows.
        pullDown(list);
        feed(main, 10);

        failsOnce(list, () -> {
            service.answerNext("GetStoriesStudent", 503, BUSY);
            scrollTo(list, 9);
        });
        // Scrolling away and back to the last row requests the second page again, and it now adds
        // 5 rows.
        scrollTo(list, 0);
        scrollTo(list, 9);
        feed(main, 15);
    }

    @Test
    public void aFailedParentFeedPageOrRefreshCanBeTriedAgain() {
        Activity main = loginAs("parent", "parent123");
        XRecyclerView list = feed(main, 10);
        // The second parent page fails once, then succeeds on the next scroll to row 9, giving 20
        // rows.
        failsOnce(list, () -> {
            service.answerNext("GetStories", 503, BUSY);
            scrollTo(list, 9);
        });
        scrollTo(list, 0);
        scrollTo(list, 9);
        feed(main, 20);

        scrollTo(list, 0);
        // A failed refresh keeps the list, and pulling again reloads page one alone, back to 10
        // rows.
        failsOnce(list, () -> {
            service.answerNext("GetStories", 503, BUSY);
            pullDown(list);
        });
        pullDown(list);
        feed(main, 10);
    }
}
