package com.norromex.tongtu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Rule
    public final TestEnv.Reset reset = new TestEnv.Reset();

    /** MainActivity with its 我的 tab chosen. */
    private static MainActivity profile() {
        TestEnv.settings().edit().putString("user_prefer", "1_").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((FragmentTabHost) main.findViewById(R.id.main_tab)).setCurrentTab(2);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String h5param(Activity a) {
        return shadowOf(a).getNextStartedActivity().getStringExtra("h5param");
    }

    private static String started(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void loggedOutProfileAsksForLoginAndOpensItsLinks() {
        MainActivity main = profile();
        assertEquals("Hello", text(main, R.id.user_name_tv));
        assertEquals("点击登录", text(main, R.id.user_id_tv));
        for (int id : new int[] {R.id.setting_iv, R.id.store_view, R.id.order_center_view, R.id.active_view}) {
            ShadowToast.reset();
            main.findViewById(id).performClick();
            assertEquals("你还没有登录哦", ShadowToast.getTextOfLatestToast());
        }
        assertNull(shadowOf(main).getNextStartedActivity());
        main.findViewById(R.id.user_info_view).performClick();
        assertEquals(LogIn.class.getName(), started(main));

        main.findViewById(R.id.shopping_view).performClick();
        assertTrue(h5param(main).contains("\"url_param\":\"marketshow?userID=&os_type=android&type=0\""));
        main.findViewById(R.id.sale_view).performClick();
        assertTrue(h5param(main).contains("marketshow?"));
        main.findViewById(R.id.copyright_view).performClick();
        assertTrue(h5param(main).contains("agreement?type=2"));
        main.findViewById(R.id.user_agree_tv1).performClick();
        assertTrue(h5param(main).contains("agreement?type=1"));
        main.findViewById(R.id.privacy_policy_tv1).performClick();
        assertTrue(h5param(main).contains("agreement?type=0"));

        main.findViewById(R.id.adviser_view).performClick();
        Dialog adviser = ShadowDialog.getLatestDialog();
        adviser.findViewById(R.id.kefu_copy_wxid).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("service_wechat_01", clipboard.getText().toString());
        adviser.findViewById(R.id.kefu_close_iv).performClick();
        assertFalse(adviser.isShowing());
    }

    @Test
    public void memberProfileShowsVipRenamesAndOpensUserPages() throws Exception {
        String userId = TestEnv.login("13700000001");
        TestEnv.post("test_add_paid_order", new JSONObject().put("user_id", userId).put("days", 30).put("pay_money", 30));
        MainActivity main = profile();
        assertEquals("Hello", text(main, R.id.user_name_tv));
        assertEquals("通途ID: " + (Long.parseLong(userId) + 13700000001L) % 100000000L, text(main, R.id.user_id_tv));
        assertTrue(TestEnv.waitFor(() -> main.findViewById(R.id.vip_iv).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, main.findViewById(R.id.shopping_view).getVisibility());

        main.findViewById(R.id.user_info_view).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        EditText input = rename.findViewById(R.id.user_name_input);
        input.setText("   ");
        rename.findViewById(R.id.rename_confirm).performClick();
        assertTrue(rename.isShowing());
        input.setText("Lily");
        rename.findViewById(R.id.rename_confirm).performClick();
        assertFalse(rename.isShowing());
        assertEquals("Lily", text(main, R.id.user_name_tv));
        assertEquals("Lily", TestEnv.settings().getString("user_name", ""));
        JSONObject again = new JSONObject().put("phone_number", "13700000001");
        assertTrue(TestEnv.waitFor(() -> "Lily".equals(TestEnv.post("phone_register", again).getString("user_name"))));

        main.findViewById(R.id.store_view).performClick();
        assertEquals("{\"url_param\":\"store?userID=" + userId + "&os_type=android\",\"title\":\"收藏夹\"}", h5param(main));
        main.findViewById(R.id.order_center_view).performClick();
        assertEquals(OrderCenter.class.getName(), started(main));
    }

    @Test
    public void activationCodeIsCheckedByTheServer() throws Exception {
        String userId = TestEnv.login("13700000002");
        MainActivity main = profile();
        int[] told = new int[1];
        InfoSync.getInstance().addObserver((o, arg) -> told[0]++);

        main.findViewById(R.id.active_view).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.active_confirm).performClick();
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.active_code_input)).setText("NOSUCHCODE");
        dialog.findViewById(R.id.active_confirm).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(TestEnv.waitFor(() -> "激活码无效或已被使用".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(0, told[0]);

        String code = TestEnv.post("test_issue_active_code", new JSONObject().put("days", 30)).getString("active_code");
        main.findViewById(R.id.active_view).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.active_code_input)).setText(code);
        dialog.findViewById(R.id.active_confirm).performClick();
        assertTrue(TestEnv.waitFor(() -> "账号激活成功".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(1, told[0]);

        OrderCenter orders = Robolectric.buildActivity(OrderCenter.class).setup().get();
        ListView list = orders.findViewById(R.id.order_list);
        assertTrue(TestEnv.waitFor(() -> list.getAdapter() != null));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("兑换码 " + code.substring(0, 2) + "****", ((TextView) row.findViewById(R.id.pay_money)).getText().toString());
    }

    @Test
    public void orderCenterListsTheOrders() throws Exception {
        String userId = TestEnv.login("13700000003");
        OrderCenter none = Robolectric.buildActivity(OrderCenter.class).setup().get();
        assertTrue(TestEnv.waitFor(() -> "没有购买记录～".equals(text(none, R.id.empty_order_tv))));
        none.findViewById(R.id.go_back_iv3).performClick();
        assertTrue(none.isFinishing());

        TestEnv.post("test_add_paid_order", new JSONObject().put("user_id", userId).put("days", -10).put("pay_money", 12));
        TestEnv.post("test_add_paid_order", new JSONObject().put("user_id", userId).put("days", 30).put("pay_money", 30));
        OrderCenter orders = Robolectric.buildActivity(OrderCenter.class).setup().get();
        ListView list = orders.findViewById(R.id.order_list);
        assertTrue(TestEnv.waitFor(() -> list.getAdapter() != null));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("", text(orders, R.id.empty_order_tv));
        JSONObject info = TestEnv.post("order_info", new JSONObject().put("user_id", userId));
        for (int i = 0; i < 2; i++) {
            JSONObject order = info.getJSONArray("order_list").getJSONObject(i);
            View row = list.getAdapter().getView(i, null, list);
            TextView name = row.findViewById(R.id.order_name);
            assertEquals(order.getString("order_str"), name.getText().toString());
            assertEquals(i == 0, (name.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
            assertEquals("支付成功 " + (i == 0 ? "12.0" : "30.0") + "元", ((TextView) row.findViewById(R.id.pay_money)).getText().toString());
            assertEquals("会员期限: " + order.getString("deadline"), ((TextView) row.findViewById(R.id.deadline)).getText().toString());
            assertEquals(order.getString("pay_time"), ((TextView) row.findViewById(R.id.pay_time)).getText().toString());
        }
    }

    @Test
    public void settingsLogOutAndDeleteTheAccount() throws Exception {
        String userId = TestEnv.login("13700000004");
        TestEnv.post("test_add_paid_order", new JSONObject().put("user_id", userId).put("days", 30).put("pay_money", 30));
        MainActivity main = profile();
        for (int[] ids : new int[][] {
                {R.id.logout_account_view, R.id.logout_account_cancel, R.id.logout_account_confirm},
                {R.id.del_account_view, R.id.del_account_cancel, R.id.del_account_confirm}}) {
            TestEnv.settings().edit().putString("user_id", userId).commit();
            InfoSync.getInstance().userStatusChange();
            assertTrue(TestEnv.waitFor(() -> main.findViewById(R.id.vip_iv).getVisibility() == View.VISIBLE));
            main.findViewById(R.id.setting_iv).performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            Setting setting = Robolectric.buildActivity(Setting.class, intent).setup().get();
            setting.findViewById(ids[0]).performClick();
            Dialog ask = ShadowDialog.getLatestDialog();
            assertTrue(ask.isShowing());
            ask.findViewById(ids[1]).performClick();
            assertFalse(ask.isShowing());
            assertEquals(userId, TestEnv.settings().getString("user_id", ""));
            setting.findViewById(ids[0]).performClick();
            ask.findViewById(ids[2]).performClick();
            assertFalse(TestEnv.settings().contains("user_id"));
            assertTrue(setting.isFinishing());
            assertEquals("点击登录", text(main, R.id.user_id_tv));
            assertEquals(View.GONE, main.findViewById(R.id.vip_iv).getVisibility());
        }

        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        setting.findViewById(R.id.go_back_iv2).performClick();
        assertTrue(setting.isFinishing());

        // a member logged out, then a user without membership logs in: the shop entry comes back
        TestEnv.login("13700000005");
        InfoSync.getInstance().userStatusChange();
        assertTrue(TestEnv.waitFor(() -> main.findViewById(R.id.shopping_view).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, main.findViewById(R.id.vip_iv).getVisibility());
    }
}
