/*
 * Walks the LogIn page: the first-run policy dialog, the phone and code form with its checks,
 * storing the user and notifying InfoSync observers, taking a preference saved on the server, and
 * the two-step preference questions a new user must answer. open() waits until the question list
 * has arrived, and askCode() asks for a code and reads it back once it is shown. Settings are
 * written or cleared through TestEnv before each page opens, because what the page shows depends
 * on them.
 */
package com.norromex.tongtu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LogInTest {

    @Rule
    public final TestEnv.Reset reset = new TestEnv.Reset();

    private static LogIn open() throws Exception {
        LogIn login = Robolectric.buildActivity(LogIn.class).setup().get();
        // preferQuestions is a private field read by reflection; the page only counts as open once
        // that list is non-empty.
        assertTrue(TestEnv.waitFor(() -> !((List<?>) TestEnv.field(login, "preferQuestions")).isEmpty()));
        return login;
    }

    private static String text(LogIn login, int id) {
        return ((TextView) login.findViewById(id)).getText().toString();
    }

    /** Asks for a code for the phone and waits for it to be filled in. */
    private static String askCode(LogIn login, String phone) throws Exception {
        ((EditText) login.findViewById(R.id.phoneNumber)).setText(phone);
        login.findViewById(R.id.verifyCodeTxt).performClick();
        assertTrue(TestEnv.waitFor(
                () -> ("验证码:" + text(login, R.id.verifyCode)).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(4, text(login, R.id.verifyCode).length());
        return text(login, R.id.verifyCode);
    }

    private static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void loginChecksTheFormAndStoresTheUser() throws Exception {
        LogIn first = open();
        Dialog policy = ShadowDialog.getLatestDialog();
        assertTrue(policy.isShowing());
        policy.findViewById(R.id.policyCancel).performClick();
        assertTrue(first.isFinishing());

        TestEnv.settings().edit().putString("user_prefer", "2_").commit();
        LogIn login = open();
        // Opening the page a second time adds no dialog, so the latest one is still the dismissed
        // policy dialog.
        assertTrue(ShadowDialog.getLatestDialog() == policy);
        login.privacyPolicy(null);
        // The privacy link opens the agreement with type=0 and the user agreement with type=1.
        assertTrue(shadowOf(login).getNextStartedActivity().getStringExtra("h5param").contains("agreement?type=0"));
        login.userAgree(null);
        assertTrue(shadowOf(login).getNextStartedActivity().getStringExtra("h5param").contains("agreement?type=1"));

        ((EditText) login.findViewById(R.id.phoneNumber)).setText("12345678901");
        login.findViewById(R.id.verifyCodeTxt).performClick();
        assertEquals("手机号格式错误", ShadowToast.getTextOfLatestToast());
        String code = askCode(login, "13900000001");
        // After a code is sent, the send button turns into a resend countdown.
        assertTrue(text(login, R.id.verifyCodeTxt).startsWith("重新发送("));

        EditText codeField = login.findViewById(R.id.verifyCode);
        codeField.setText("");
        // The checks run in order: an empty code first, then the unticked agreement, then a wrong
        // code.
        login.register(null);
        assertEquals("请先输入验证码", ShadowToast.getTextOfLatestToast());
        codeField.setText(code);
        login.register(null);
        assertEquals("请先同意《用户协议》和《隐私政策》", ShadowToast.getTextOfLatestToast());
        ImageView tick = login.findViewById(R.id.policy_check_iv);
        // Each tap toggles the tick's icon, so after the three taps the agreement ends up ticked.
        tick.performClick();
        assertEquals(R.drawable.circle_xuanzhong, icon(tick));
        tick.performClick();
        assertEquals(R.drawable.circle_weixuanzhong, icon(tick));
        tick.performClick();
        // A wrong code is chosen so that it always differs from the real one.
        codeField.setText(code.equals("0000") ? "1111" : "0000");
        login.register(null);
        assertEquals("验证码输入错误", ShadowToast.getTextOfLatestToast());

        int[] told = new int[1];
        // The observer counts notifications, and a successful login must send exactly one.
        InfoSync.getInstance().addObserver((o, arg) -> told[0]++);
        codeField.setText(code);
        login.register(null);
        assertEquals("13900000001", TestEnv.settings().getString("phone_number", ""));
        assertFalse(TestEnv.settings().getString("user_id", "").isEmpty());
        assertEquals(1, told[0]);
        assertTrue(login.isFinishing());
    }

    @Test
    public void loginTakesTheServersPreference() throws Exception {
        String userId = TestEnv.login("13900000002");
        TestEnv.post("set_user_info", new JSONObject().put("user_id", userId).put("user_prefer", "3_12_"));
        // Clearing the local settings but keeping showed_policy leaves no local preference, so the
        // one stored on the server, "3_12_", must be taken on login and MainActivity opened.
        TestEnv.settings().edit().clear().putBoolean("showed_policy", true).commit();

        LogIn login = open();
        String code = askCode(login, "13900000002");
        login.findViewById(R.id.policy_check_iv).performClick();
        login.register(null);
        assertEquals(userId, TestEnv.settings().getString("user_id", ""));
        assertEquals("3_12_", TestEnv.settings().getString("user_prefer", ""));
        assertTrue(login.isFinishing());
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }

    @Test
    public void theBuiltInTestNumberNeedsItsRealCode() throws Exception {
        TestEnv.settings().edit().putBoolean("showed_policy", true).putString("user_prefer", "1_").commit();
        LogIn login = open();
        // The number "18211111111" still goes through the whole code request and registration, and
        // the stored user id must match the one phone_register reports for it.
        askCode(login, "18211111111");
        login.findViewById(R.id.policy_check_iv).performClick();
        login.register(null);
        String userId = TestEnv.post("phone_register", new JSONObject().put("phone_number", "18211111111")).getString("user_id");
        assertEquals(userId, TestEnv.settings().getString("user_id", ""));
    }

    private static View option(LogIn login, int i) {
        return ((LinearLayout) login.findViewById(R.id.prefer_option_list_view)).getChildAt(i);
    }

    private static boolean chosen(LogIn login, int i) {
        return shadowOf(option(login, i).getBackground()).getCreatedFromResId() == R.drawable.shape6_b;
    }

    @Test
    public void newUserAnswersThePreferenceQuestions() throws Exception {
        TestEnv.settings().edit().putBoolean("showed_policy", true).commit();
        LogIn login = open();
        String code = askCode(login, "13900000003");
        login.findViewById(R.id.policy_check_iv).performClick();
        login.register(null);
        // A new user has no preference, so after login the form is hidden and the first of two
        // questions is shown.
        assertEquals(View.GONE, login.findViewById(R.id.login_view).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.prefer_view).getVisibility());
        assertEquals("邀请您回答几个问题 1 / 2", text(login, R.id.prefer_tips_tv1));
        assertEquals("你学习英语的主要目的是?", text(login, R.id.prefer_tips_tv2));

        TextView next = login.findViewById(R.id.prefer_next);
        next.performClick();
        assertEquals("您还没有选择哦", ShadowToast.getTextOfLatestToast());
        option(login, 0).performClick();
        // The first question takes a single answer: picking option 1 clears option 0.
        option(login, 1).performClick();
        assertFalse(chosen(login, 0));
        assertTrue(chosen(login, 1));
        next.performClick();
        assertEquals("你对哪些话题感兴趣?(可多选)", text(login, R.id.prefer_tips_tv2));
        assertEquals("完成", next.getText().toString());
        login.findViewById(R.id.prefer_pre).performClick();
        assertEquals("邀请您回答几个问题 1 / 2", text(login, R.id.prefer_tips_tv1));
        next.performClick();
        option(login, 0).performClick();
        option(login, 2).performClick();
        // The second question allows several answers: a second tap on option 0 removes it and
        // leaves options 1 and 2 chosen.
        option(login, 0).performClick();
        option(login, 1).performClick();
        assertFalse(chosen(login, 0));
        assertTrue(chosen(login, 1) && chosen(login, 2));
        next.performClick();

        // The two sets of answers are stored as "2_12_13_" locally and later reach the server as
        // the user's prefer value.
        assertEquals("2_12_13_", TestEnv.settings().getString("user_prefer", ""));
        assertTrue(login.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(TestEnv.waitFor(() -> "2_12_13_".equals(TestEnv.post("phone_register",
                new JSONObject().put("phone_number", "13900000003")).getString("prefer"))));
    }

    @Test
    public void closingTheLoginWithoutPreferenceAsksTheQuestions() throws Exception {
        TestEnv.settings().edit().putBoolean("showed_policy", true).commit();
        LogIn login = open();
        // as after a failed request for the list: it is asked for again
        ((List<?>) TestEnv.field(login, "preferQuestions")).clear();
        login.findViewById(R.id.login_close_view).performClick();
        assertTrue(TestEnv.waitFor(() -> login.findViewById(R.id.prefer_view).getVisibility() == View.VISIBLE));
        assertFalse(login.isFinishing());
    }
}
