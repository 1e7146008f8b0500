/*
 * Supplies the two fragments the base activity asks for: a new StoryFragment for the feed and a
 * new ChildrenFragment for home, on each call.
 */
package com.telsavex.jinan.ui;

import android.support.v4.app.Fragment;

import com.telsavex.jinan.fragment.ChildrenFragment;
import com.telsavex.jinan.fragment.StoryFragment;

public class MainActivity extends StudentMainActivity {

    @Override
    protected Fragment createFeedFragment() {
        return new StoryFragment();
    }

    @Override
    protected Fragment createHomeFragment() {
        return new ChildrenFragment();
    }
}
