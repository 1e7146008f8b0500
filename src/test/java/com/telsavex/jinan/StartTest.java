/*
 * Opens whatever the package manager reports as the launch intent, so the check follows the
 * manifest instead of naming an activity. It expects a LoginActivity showing email, password and
 * login.
 */
package com.telsavex.jinan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.telsavex.jinan.ui.LoginActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The app's start: the manifest's launcher. Also the README's start command. */
public class StartTest extends AppTestBase {

    @Test
    public void launcherShowsTheLoginForm() {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage gives null when no activity is declared as launcher.
        Activity start = open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));

        assertTrue(start instanceof LoginActivity);
        assertEquals(View.VISIBLE, start.findViewById(R.id.email).getVisibility());
        assertEquals(View.VISIBLE, start.findViewById(R.id.password).getVisibility());
        assertEquals(View.VISIBLE, start.findViewById(R.id.login).getVisibility());
    }
}
