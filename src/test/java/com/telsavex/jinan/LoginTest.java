/*
 * Covers what the login form leads to against the local school server: each account type's main
 * screen, an empty field, a wrong password, an outdated version, error pages, and keep me logged
 * in on a later start. The third argument of submitLogin is that checkbox. Results are read from
 * the started intent, saved preferences, toasts, and the sessions and device tokens the server
 * records.
 */
package com.telsavex.jinan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.telsavex.jinan.storage.PrefUtils;
import com.telsavex.jinan.ui.LoginActivity;
import com.telsavex.jinan.ui.MainActivity;
import com.telsavex.jinan.ui.StudentMainActivity;

import eu.inloop.easygcm.EasyGcm;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

    @Test
    public void studentLoginSavesTheSessionRegistersTheDeviceAndOpensTheStudentScreen() {
        LoginActivity login = submitLogin("lina", "lina123", false);
        Intent next = nextStarted(login);

        assertEquals(StudentMainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Lina Saad", next.getStringExtra("DISPLAY_NAME"));
        assertEquals("STUDENT", PrefUtils.getFromPrefs(login, "TYPE_USER", ""));
        assertEquals("103", PrefUtils.getFromPrefs(login, "IDENTITY", ""));
        // The stored session id must be one the server still holds.
        assertTrue(service.isSessionActive(Integer.parseInt(PrefUtils.getFromPrefs(login, "SESSION_ID", ""))));
        // The push token is stored on the server with each colon replaced by --A--, under this
        // student's user id 20.
        assertEquals(EasyGcm.getRegistrationId(login).replace(":", "--A--"), service.deviceToken(20));
    }

    @Test
    public void parentLoginOpensTheParentScreen() {
        Intent next = nextStarted(submitLogin("parent", "parent123", false));

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Rami Haddad", next.getStringExtra("DISPLAY_NAME"));
    }

    @Test
    public void anEmptyFieldAsksToFillInAndSendsNothing() {
        LoginActivity login = submitLogin("lina", "", false);
        // Idling the main looper runs pending UI work, so the toast and button state are settled
        // before the checks.
        ShadowLooper.idleMainLooper();

        assertEquals(login.getString(R.string.please_fill), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login).getVisibility());
        assertNull(shadowOf(login).getNextStartedActivity());
        // No device token shows that no login reached the server.
        assertNull(service.deviceToken(20));
    }

    @Test
    public void aWrongPasswordShowsTheServiceMessageAndAnEmptyForm() {
        LoginActivity login = submitLogin("lina", "wrong", false);
        // The login button reappearing marks the end of the failed request. The toast then carries
        // the server's own message.
        waitFor(() -> login.findViewById(R.id.login).getVisibility() == View.VISIBLE);

        assertEquals("Wrong username or password", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) login.findViewById(R.id.email)).getText().toString());
        assertEquals("", ((EditText) login.findViewById(R.id.password)).getText().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void anOutdatedVersionOpensTheStorePageInsteadOfLoggingIn() {
        // The server rejects any version but the one set here, so the app's version check fails
        // and it opens its store page.
        service.setCurrentVersion("1.2");
        Intent next = nextStarted(submitLogin("lina", "lina123", false));

        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("market://details?id=com.telsavex.jinan", next.getDataString());
        assertNull(service.deviceToken(20));
    }

    @Test
    public void aVersionCheckThatGetsAnErrorPageGoesOnToLogIn() {
        // Only the next version check gets this HTML page. The app treats the unreadable reply as
        // no objection and logs in.
        service.answerNext("CheckVersionValid", 503, "<html><body>Service unavailable</body></html>");
        assertEquals(StudentMainActivity.class.getName(), nextStarted(submitLogin("lina", "lina123", false)).getComponent().getClassName());
    }

    @Test
    public void anErrorPageAtLoginBringsTheFormBack() {
        // An unparsable login reply falls back to the generic Failed to login message.
        service.answerNext("GetUserByUserName", 502, "<html><body>Bad gateway</body></html>");
        LoginActivity login = submitLogin("lina", "lina123", false);
        waitFor(() -> login.findViewById(R.id.login).getVisibility() == View.VISIBLE);

        assertEquals("Failed to login", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, login.findViewById(R.id.loading_logo).getVisibility());
    }

    @Test
    public void keepMeLoggedInOpensTheSavedUsersScreenOnTheNextStart() {
        nextStarted(submitLogin("parent", "parent123", true));

        // A fresh LoginActivity acts as the next launch. With the saved choice it forwards to the
        // parent screen and finishes itself.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), nextStarted(again).getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void withoutKeepMeLoggedInTheNextStartShowsTheForm() {
        nextStarted(submitLogin("parent", "parent123", false));

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Idles in 10 ms steps for about half a second, so any delayed auto-login would have run
        // before asserting that none did.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals(View.VISIBLE, again.findViewById(R.id.email).getVisibility());
    }

    @Test
    public void keepMeLoggedInStillChecksTheVersion() {
        nextStarted(submitLogin("lina", "lina123", true));
        // Changing the version after the saved login proves the automatic path checks it too.
        service.setCurrentVersion("1.2");

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(Intent.ACTION_VIEW, nextStarted(again).getAction());
    }
}
