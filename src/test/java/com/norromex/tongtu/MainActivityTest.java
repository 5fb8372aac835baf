package com.norromex.tongtu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsSplashThenTabsOrAsksForLogin() {
        MainActivity fresh = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(fresh.isFinishing());
        Intent login = shadowOf(fresh).getNextStartedActivity();
        assertEquals(LogIn.class.getName(), login.getComponent().getClassName());

        TestEnv.settings().edit().putString("user_prefer", "1_").commit();
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).create().start().resume();
        MainActivity main = controller.get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_open_screen).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.main_tab).getVisibility());

        controller.visible();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        FragmentTabHost host = main.findViewById(R.id.main_tab);
        assertEquals(View.VISIBLE, host.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_view).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.main_open_screen).getVisibility());
        ShadowTabHost tabs = shadowOf(host);
        for (String tab : TabFootDb.getTabsTxt()) {
            View indicator = shadowOf(tabs.getSpecByTag(tab)).getIndicatorAsView();
            assertEquals(tab, ((TextView) indicator.findViewById(R.id.foot_tv)).getText().toString());
        }
        RadioGroup topTabs = main.findViewById(R.id.fm_one_rg);
        assertEquals(1, topTabs.getChildCount());
        assertEquals("课程", ((RadioButton) topTabs.getChildAt(0)).getText().toString());
        assertNotNull(main.findViewById(R.id.fm_webview));
    }
}
