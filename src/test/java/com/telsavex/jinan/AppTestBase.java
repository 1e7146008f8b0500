package com.telsavex.jinan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.telsavex.jinan.ui.LoginActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.server.SchoolService;

/** Starts the stand-in web service for each test and drives the app as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected SchoolService service;

    @Before
    public void startService() {
        service = SchoolService.start();
        service.reset();
    }

    /** Runs the main looper (where the web service's answers arrive) until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out waiting", condition.getAsBoolean());
    }

    /** Waits for the activity to start another one and returns its intent. */
    protected static Intent nextStarted(Activity from) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** Starts the activity that the intent names, as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T open(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Fills the login form and taps login. */
    protected static LoginActivity submitLogin(String username, String password, boolean keep) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        ((android.widget.CheckBox) login.findViewById(R.id.keepMe)).setChecked(keep);
        login.findViewById(R.id.login).performClick();
        return login;
    }

    /** Logs in and opens the main screen that the login screen starts. */
    protected static <T extends Activity> T loginAs(String username, String password) {
        return open(nextStarted(submitLogin(username, password, false)));
    }
}
