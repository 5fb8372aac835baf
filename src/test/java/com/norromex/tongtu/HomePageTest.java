/*
 * Checks the course page shown in MainActivity's fm_webview: offline it shows a retry view and
 * loads nothing, and once online a tap on retry loads the homepage with the stored user id and
 * preference. The test then feeds the WebViewClient an outside link, a page start and a load
 * error, and calls gotoDetail on the "android" bridge to open a DetailWeb page.
 */
package com.norromex.tongtu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomePageTest {
    @Rule
    public final TestEnv.Reset reset = new TestEnv.Reset();

    @Test
    public void coursePageLoadsOnceOnlineShowsErrorsAndOpensDetails() {
        TestEnv.settings().edit().putString("user_id", "42").putString("user_prefer", "1_11_").commit();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // Clearing the active network makes Util.isNetConnection false, so the page starts on the
        // retry view and a tap on it leaves the WebView without its bridge.
        shadowOf(cm).setActiveNetworkInfo(null);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = main.findViewById(R.id.fm_webview);
        View retry = main.findViewById(R.id.no_netWork_view);
        assertEquals(View.VISIBLE, retry.getVisibility());
        retry.performClick();
        assertNull(shadowOf(web).getJavascriptInterface("android"));

        shadowOf(cm).setActiveNetworkInfo(online);
        retry.performClick();
        // The URL carries the stored user_id 42 and user_prefer "1_11_" after the fixed os_type.
        String url = Util.URL_ROOT + "homepage2?os_type=android&userID=42&user_prefer=1_11_";
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // An outside link leaves the WebView on the homepage URL and goes to a browser intent.
        client.shouldOverrideUrlLoading(web, "https://outside.example/");
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals("https://outside.example/", shadowOf(main).getNextStartedActivity().getDataString());
        // A page start shows the WebView and hides the retry view; a load error below reverses
        // both and sets the retry message.
        client.onPageStarted(web, url, null);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, retry.getVisibility());
        client.onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", url);
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals("出错啦,请检查网络后,点击重新加载",
                ((TextView) main.findViewById(R.id.no_netWork_tv)).getText().toString());

        String param = "{\"url_param\":\"lesson?id=3\",\"title\":\"盲听理解\"}";
        ((FmWeb.WebAppInterface) shadowOf(web).getJavascriptInterface("android")).gotoDetail(param);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertNotNull(detail);
        assertEquals(DetailWeb.class.getName(), detail.getComponent().getClassName());
        // gotoDetail passes the JSON through unchanged as the "h5param" extra of DetailWeb.
        assertEquals(param, detail.getStringExtra("h5param"));
    }
}
