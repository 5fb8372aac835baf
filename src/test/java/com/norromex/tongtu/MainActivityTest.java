package com.norromex.tongtu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final TestEnv.Reset reset = new TestEnv.Reset();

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

    @Test
    public void recreatedMainKeepsItsPagesAndHearsLoginChanges() throws Exception {
        TestEnv.settings().edit().putString("user_prefer", "1_").commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        FragmentTabHost host = controller.get().findViewById(R.id.main_tab);
        host.setCurrentTab(2);
        host.setCurrentTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate();
        MainActivity main = controller.get();
        assertTrue(TestEnv.waitFor(() -> main.findViewById(R.id.sub_album_list_view) != null
                && ((LinearLayout) main.findViewById(R.id.sub_album_list_view)).getChildCount() == 2));
        // the old pages are gone from InfoSync; the pages that have no view yet are told too
        assertEquals(2, InfoSync.getInstance().countObservers());
        InfoSync.getInstance().userStatusChange();
        ((FragmentTabHost) main.findViewById(R.id.main_tab)).setCurrentTab(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf((WebView) main.findViewById(R.id.fm_webview)).getJavascriptInterface("android"));
    }

    @Test
    public void newerReleaseIsDownloadedAndInstalled() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File download = new File(Environment.getExternalStorageDirectory(), "download");
        download.mkdirs();
        TestEnv.settings().edit().putString("user_prefer", "1_").commit();

        MainActivity current = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(awaitInstall(current, 3000));
        assertEquals(0, download.list().length);

        File release = new File("target/releases/tongtu-20991231.apk");
        release.getParentFile().mkdirs();
        byte[] apk = "a newer release".getBytes("UTF-8");
        Files.write(release.toPath(), apk);
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Intent install = awaitInstall(main, 20000);
            assertNotNull(install);
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals("content", install.getData().getScheme());
            assertEquals("com.norromex.tongtu.fileprovider", install.getData().getAuthority());
            assertArrayEquals(apk, Files.readAllBytes(new File(download, release.getName()).toPath()));

            // without the storage right the download waits for it
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            MainActivity asking = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertNull(awaitInstall(asking, 3000));
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            asking.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0, 0});
            assertNotNull(awaitInstall(asking, 20000));
        } finally {
            release.delete();
        }

        // a reply with an error status is no release
        File[] got = new File[1];
        UrlHttps.downloadFile(current, Util.URL_ROOT + "releases/none.apk", download.getPath(), f -> got[0] = f);
        assertFalse(TestEnv.waitFor(() -> got[0] != null, 3000));
        assertFalse(new File(download, "none.apk").exists());
    }

    private static Intent awaitInstall(MainActivity main, long millis) throws Exception {
        Intent[] found = new Intent[1];
        TestEnv.waitFor(() -> {
            for (Intent i = shadowOf(main).getNextStartedActivity(); i != null; i = shadowOf(main).getNextStartedActivity()) {
                if (Intent.ACTION_VIEW.equals(i.getAction())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        }, millis);
        return found[0];
    }
}
