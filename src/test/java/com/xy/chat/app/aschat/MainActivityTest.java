/*
 * Starts the app under Robolectric. A fresh start must show the login fragment, which is tagged by
 * its class's simple name, and a password login through AppHarness must reach the main screen with
 * five tabs.
 */
package com.xy.chat.app.aschat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.design.widget.TabLayout;

import com.xy.chat.app.aschat.denglu.LoginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The program's start and the password login that leads into it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheLoginScreen() {
        // AppHarness.start resets the singletons left by earlier tests before it builds the
        // activity.
        MainActivity activity = AppHarness.start();
        assertNotNull(AppHarness.fragment(activity, LoginFragment.class.getSimpleName()));
        assertNotNull(activity.findViewById(R.id.login));
    }

    @Test
    public void passwordLoginReachesMainFragmentWithFiveTabs() throws Exception {
        MainActivity activity = AppHarness.login("mainact1");
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabLayout);
        assertEquals(5, tabs.getTabCount());
    }
}
