/*
 * Checks the DetailWeb page that shows a backend page in a WebView from an "h5param" JSON extra
 * holding url_param and title. The page is reached through its "android" JavaScript bridge, whose
 * calls open detail or login pages, go back to the main page, record and score speech, and pay.
 * The tests also cover the title bar, the back button, closing on a change of user status, sending
 * outside links to the browser and an extra that lacks url_param.
 */
package com.norromex.tongtu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DetailWebTest {

    @Rule
    public final TestEnv.Reset reset = new TestEnv.Reset();

    static Intent page(String urlParam, String title) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailWeb.class);
        // The JSON is built by joining strings with no escaping, so urlParam and title must not
        // contain quotes or backslashes.
        intent.putExtra("h5param", "{\"url_param\":\"" + urlParam + "\",\"title\":\"" + title + "\"}");
        return intent;
    }

    static DetailWeb open(String urlParam, String title) {
        return Robolectric.buildActivity(DetailWeb.class, page(urlParam, title)).setup().get();
    }

    static DetailWeb.WebAppInterface bridge(DetailWeb page) {
        WebView web = page.findViewById(R.id.webview_detail);
        // The bridge is the object registered under the name "android", the same name page scripts
        // call.
        return (DetailWeb.WebAppInterface) shadowOf(web).getJavascriptInterface("android");
    }

    static String lastUrl(DetailWeb page) {
        return shadowOf((WebView) page.findViewById(R.id.webview_detail)).getLastLoadedUrl();
    }

    @Test
    public void detailPageLoadsTitlesStacksLessonsAndCloses() {
        ActivityController<DetailWeb> controller =
                Robolectric.buildActivity(DetailWeb.class, page("lesson?id=7", "盲听理解")).create();
        DetailWeb first = controller.get();
        assertEquals(Util.URL_ROOT + "lesson?id=7", lastUrl(first));
        controller.start().resume().visible();
        assertEquals("盲听理解", ((TextView) first.findViewById(R.id.title)).getText().toString());

        DetailWeb second = open("words", "单词闯关");
        // The back button closes only its own page, while backToMain below closes the first page
        // and the third one too.
        second.findViewById(R.id.go_back_iv).performClick();
        assertTrue(second.isFinishing());
        assertFalse(first.isFinishing());
        DetailWeb third = open("talk", "实战讲解");
        bridge(third).backToMain("");
        assertTrue(first.isFinishing());
        assertTrue(third.isFinishing());

        DetailWeb list = open("stories", "故事列表");
        // For the "stories" page the given title is not shown and the title bar stays empty.
        assertEquals("", ((TextView) list.findViewById(R.id.title)).getText().toString());
        String next = "{\"url_param\":\"lesson?id=8\",\"title\":\"口语测评\"}";
        bridge(list).gotoDetail(next);
        assertEquals(next, shadowOf(list).getNextStartedActivity().getStringExtra("h5param"));
        bridge(list).doLogin("");
        assertEquals(LogIn.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        list.findViewById(R.id.go_back_iv).performClick();
        assertTrue(list.isFinishing());

        DetailWeb open = open("stories", "故事列表");
        // A change of user status reported through InfoSync closes the open page.
        InfoSync.getInstance().userStatusChange();
        assertTrue(open.isFinishing());
    }

    @Test
    public void outsideLinksOpenInTheBrowserAndABadParamOpensNoPage() {
        DetailWeb page = open("lesson?id=7", "");
        WebView web = page.findViewById(R.id.webview_detail);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Both links are handled by the client: the page's own address loads in the WebView, while
        // the outside one leaves the last URL at lesson?id=8 and starts a browser intent instead.
        assertTrue(client.shouldOverrideUrlLoading(web, Util.URL_ROOT + "lesson?id=8"));
        assertEquals(Util.URL_ROOT + "lesson?id=8", lastUrl(page));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://outside.example/pay"));
        assertEquals(Util.URL_ROOT + "lesson?id=8", lastUrl(page));
        Intent browser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://outside.example/pay", browser.getDataString());

        Intent bad = new Intent(RuntimeEnvironment.getApplication(), DetailWeb.class).putExtra("h5param", "{\"title\":\"\"}");
        // With no url_param in the extra, setup only has to finish without an exception.
        Robolectric.buildActivity(DetailWeb.class, bad).setup();
    }

    private static String assess(boolean start) {
        // params is itself a JSON string inside the outer object, hence the double escaping; start
        // true begins a take and false ends it.
        return "{\"params\":\"{\\\"start\\\":" + start + ",\\\"storyID\\\":\\\"s7\\\",\\\"no\\\":1,"
                + "\\\"assess_ref\\\":\\\"Hello there\\\",\\\"learn_second\\\":3.5}\"}";
    }

    @Test
    public void speechAssessRecordsAndHandsTheScoreToThePage() throws Exception {
        TestEnv.login("13800000005");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        TestEnv.hearTone(12000);
        DetailWeb page = open("assess?id=7", "口语测评");
        bridge(page).speechAssess(assess(true));
        Thread.sleep(1000);
        bridge(page).speechAssess(assess(false));
        String prefix = "javascript:setAssessResult(";
        assertTrue(TestEnv.waitFor(() -> lastUrl(page).startsWith(prefix)));
        // The page gets the result as one quoted JavaScript string; stripping the call prefix and
        // the closing parenthesis and parsing it inside an array undoes the quoting.
        String quoted = lastUrl(page).substring(prefix.length(), lastUrl(page).length() - 1);
        JSONObject reply = new JSONObject(new JSONArray("[" + quoted + "]").getString(0));
        assertEquals(0, reply.getInt("err_no"));
        assertEquals(1, reply.getInt("no"));
        assertTrue(reply.getJSONObject("asr_content").getInt("total_score") >= 80);

        // a microphone that gives nothing: too short, the page gets {}
        TestEnv.hearNothing();
        bridge(page).speechAssess(assess(true));
        Thread.sleep(100);
        bridge(page).speechAssess(assess(false));
        assertTrue(TestEnv.waitFor(() -> lastUrl(page).equals("javascript:setAssessResult(\"{}\")")));
    }

    @Test
    public void speechAssessWithoutRecordPermissionFails() {
        DetailWeb page = open("read?id=2", "跟读练习");
        // RECORD_AUDIO is not granted in this test, so starting a take only shows the failure
        // toast.
        bridge(page).speechAssess(assess(true));
        assertEquals("录音启动失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void payShowsMemberNoticeOrHandsTheOrderToWeChat() throws Exception {
        TestEnv.login("13800000006");
        Robolectric.buildActivity(MainActivity.class).setup();
        DetailWeb shop = open("marketshow?type=0", "");
        // With out_date "0" the user is told they are already a member and no order is made.
        bridge(shop).pay("{\"out_date\":\"0\",\"order_type\":\"1\",\"sale_type\":\"2\"}");
        assertEquals("你已经是会员了", ShadowToast.getTextOfLatestToast());

        ShadowLog.clear();
        bridge(shop).pay("{\"out_date\":\"1\",\"order_type\":\"1\",\"sale_type\":\"2\"}");
        // the SDK was handed the PayReq and found no WeChat here
        assertTrue(TestEnv.waitFor(() -> ShadowLog.getLogs().stream()
                .anyMatch(l -> l.tag.startsWith("MicroMsg") && l.msg.startsWith("sendReq"))));
        // The toast is still the earlier member notice: handing the order over to the payment SDK
        // shows no toast of its own.
        assertEquals("你已经是会员了", ShadowToast.getTextOfLatestToast());

        // With the stored user id replaced by "1", the order is expected to fail with the toast
        // asking the user to contact support.
        TestEnv.settings().edit().putString("user_id", "1").commit();
        bridge(shop).pay("{\"out_date\":\"1\",\"order_type\":\"1\",\"sale_type\":\"2\"}");
        assertTrue(TestEnv.waitFor(() -> "支付失败,请联系客服".equals(ShadowToast.getTextOfLatestToast())));
    }
}
