/*
 * Drives the student's forum and news screens: after loginAs, a drawer choice fills a list
 * fragment from the server, and tapping a row starts a details screen or a file download. Drawer
 * switching, row lookup and taps reuse static helpers from StudentMainTest, ChildScreensTest and
 * FeedTest.
 */
package com.telsavex.jinan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.telsavex.jinan.ui.ForumDetailsActivity;
import com.telsavex.jinan.ui.NewsDetailsActivity;
import com.telsavex.jinan.ui.StudentMainActivity;
import com.telsavex.jinan.utilities.DownloadService;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ForumNewsTest extends AppTestBase {

    /**
     * Waits until the adapter, which fills asynchronously, holds exactly count rows, then returns
     * the list. A list with more rows never satisfies the wait.
     */
    static ListView list(Fragment fragment, int count) {
        ListView list = fragment.getView().findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() == count);
        return list;
    }

    @Test
    public void aForumOpensWithItsFilesAndDownloadsOne() throws Exception {
        StudentMainActivity main = loginAs("lina", "lina123");
        ListView forums = list(StudentMainTest.select(main, R.id.nav_forum), 2);
        assertEquals("Science fair", ((Map<?, ?>) forums.getAdapter().getItem(0)).get("title"));
        // A null view sends the click straight to the item listener. The started intent is only
        // recorded, not launched.
        forums.performItemClick(null, 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra("NEWS", 0));

        ForumDetailsActivity forum = open(intent);
        RecyclerView files = ChildScreensTest.rows(forum, 2);
        assertEquals("Science fair", ((TextView) forum.findViewById(R.id.title)).getText().toString());
        assertEquals(intent.getStringExtra("IDENTITY"), ((TextView) forum.findViewById(R.id.info)).getText().toString());
        assertEquals("Sami Khoury", ((TextView) forum.findViewById(R.id.name)).getText().toString());

        FeedTest.tap(files, 0);
        Intent download = shadowOf(forum).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        // Robolectric does not run started services, so the test builds DownloadService from the
        // captured intent and delivers one start command itself.
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
        // The toast naming the file marks the end of the download. String.valueOf turns a missing
        // toast into the text null, so startsWith cannot throw.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Your File fair-rules.pdf"));

        File saved = new File(Environment.getExternalStorageDirectory(), "appfiles/fair-rules.pdf");
        // Byte-for-byte equality with the server's copy proves the whole body was written under
        // appfiles.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/fair-rules.pdf").toPath()), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void leavingTheForumWhileAFileDownloadsClosesTheDialog() {
        StudentMainActivity main = loginAs("lina", "lina123");
        list(StudentMainTest.select(main, R.id.nav_forum), 2).performItemClick(null, 0, 0);
        // Built through a controller rather than open, so the test can drive the lifecycle down to
        // destroy.
        ActivityController<ForumDetailsActivity> forum = Robolectric.buildActivity(ForumDetailsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        FeedTest.tap(ChildScreensTest.rows(forum.get(), 2), 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        forum.pause().stop().destroy();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aNewsItemOpensAndIsMarkedRead() {
        StudentMainActivity main = loginAs("lina", "lina123");
        ListView news = list(StudentMainTest.select(main, R.id.nav_news), 3);
        assertEquals("Winter break", ((Map<?, ?>) news.getAdapter().getItem(0)).get("title"));

        news.performItemClick(null, 0, 0);
        Intent intent = nextStarted(main);
        assertEquals(NewsDetailsActivity.class.getName(), intent.getComponent().getClassName());
        // Opening the item reports it read right away. 20 is this student's user id, the same one
        // LoginTest's device token check uses.
        assertTrue(service.isNewsRead(20, 3));

        // Selecting the item again rebuilds the list from a fresh reply, where the read flag shows
        // up at the end of the date text.
        ListView again = list(StudentMainTest.select(main, R.id.nav_news), 3);
        assertTrue(((Map<?, ?>) again.getAdapter().getItem(0)).get("date").toString().endsWith("Read"));
    }
}
