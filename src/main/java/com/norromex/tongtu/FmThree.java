/*
 * Builds the account tab: it shows the user's name, a derived ID and a membership badge from the
 * stored login, and opens the screens and dialogs behind each entry. checkUserStatus reads the
 * "setting" preferences into the user fields. Once per login, it also starts a worker thread that
 * posts an order_info request. Worker threads never touch views; they send message 1 (a toast
 * text) or message 2 (the membership out_date) to the handler, which updates the screen. InfoSync
 * notifications call update, which runs checkUserStatus again once theView exists.
 */
package com.norromex.tongtu;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class FmThree extends Fragment implements Observer {
    /**
     * Copy of the stored user_id, refreshed by checkUserStatus; click handlers read it directly
     * and send it as-is in requests and web parameters.
     */
    private String user_id = "";            // 用户id
    private String user_name = "";          // 用户名
    /**
     * Second header line: the login prompt when logged out, otherwise the derived 通途ID text.
     */
    private String user_id_info = "";       // 用户信息
    /**
     * -1 means membership not yet asked for, 0 means a query was started or the reply was not a
     * valid membership, and 1 means the server reported out_date 0. checkUserStatus only reloads
     * name and ID and queries the server while it is -1, and the logged-out branch is what sets it
     * back to -1.
     */
    private int user_is_vip = -1;
    /**
     * The inflated root, kept across onCreateView calls so the same view and its listeners are
     * handed back; null until the first inflation.
     */
    private View theView = null;
    /**
     * The fragment registers in the constructor and is removed in onDestroy, so InfoSync does not
     * keep a destroyed fragment.
     */
    public FmThree() {
        InfoSync.getInstance().addObserver(this);
    }

    @Override
    public void onDestroy() {
        InfoSync.getInstance().deleteObserver(this);
        super.onDestroy();
    }

    @Override
    public void update(Observable observable, Object o) {
        // This can run before onCreateView has set theView; onCreateView then reads the state
        // itself.
        if(theView != null){
            checkUserStatus();
        }
    }

    /**
     * 检查用户状态
     */
    private void checkUserStatus(){
        // Same preferences file the rename and activation handlers use; mode 0 is MODE_PRIVATE.
        SharedPreferences preferences = getActivity().getSharedPreferences("setting", 0);

        // When no user_id is stored, getString hands back the "" default passed here, which the ==
        // test below matches.
        user_id = preferences.getString("user_id", "");
        // Logged out: placeholder texts, user_is_vip back to -1 so the next login queries again,
        // badge hidden, shop entry shown and the ID text greyed.
        if(user_id == ""){
            user_name = "Hello";
            user_id_info = "点击登录";
            user_is_vip = -1;

            ImageView iv = theView.findViewById(R.id.vip_iv);
            iv.setVisibility(View.GONE);
            theView.findViewById(R.id.shopping_view).setVisibility(View.VISIBLE);

            TextView tv1 = theView.findViewById(R.id.user_id_tv);
            tv1.setTextColor(Color.rgb(102, 102, 102));
        }else{
            // Only the first logged-in call after start or logout loads the name and ID and
            // queries membership; later calls skip this block and just redraw the strings already
            // held in the fields.
            if(user_is_vip == -1){
                // Set to 0 before the thread starts, so an update arriving while the request is in
                // flight does not start a second query.
                user_is_vip = 0;
                user_name = preferences.getString("user_name", "");
                // A stored empty name falls back to the same greeting as the logged-out state.
                if(user_name.length() == 0){
                    user_name = "Hello";
                }
                String phone_number = preferences.getString("phone_number", "");

                // The shown ID is user_id plus the phone number, reduced to its last eight decimal
                // digits. For example, 42 and 12345678901 sum to 12345678943, and % 100000000
                // gives 45678943. A remainder such as 1234 is shown without leading zeros. Both
                // strings must hold decimal numbers for parseLong.
                long user_tongtu_id = Long.parseLong(user_id) + Long.parseLong(phone_number);
                user_id_info = "通途ID: " + (user_tongtu_id % 100000000L);

                // 获取订单信息
                new Thread(new Runnable(){
                    @Override
                    public void run() {
                        try{
                            // Request body is {"type":"order_info","data":{"user_id":...}}, the
                            // same type/data envelope every post in these files uses.
                            JSONObject data = new JSONObject();
                            data.put("user_id", user_id);

                            JSONObject json = new JSONObject();
                            json.put("type", "order_info");
                            json.put("data", data);

                            // This is a blocking network call, which is why it runs on a worker
                            // thread. A non-zero err_no leaves user_is_vip at 0 and the VIP badge
                            // unchanged; a failed request or reply resets it to -1, so the next
                            // update asks again.
                            String json_res = UrlHttps.post("https://api.app-service.example/tongtu", json);
                            JSONObject res_obj = new JSONObject(json_res);
                            // Only a zero err_no forwards out_date to the handler as message 2;
                            // the badge then changes on the handler's thread.
                            if(res_obj.getInt("err_no") == 0){
                                Message msg = new Message();
                                msg.what = 2;
                                // getInt throws if out_date is missing or not numeric, and the
                                // catch below then sets user_is_vip to -1.
                                msg.obj = res_obj.getInt("out_date");

                                handler.sendMessage(msg);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            user_is_vip = -1;
                        }
                    }
                }).start();
                Log.d("aaaa", "ask user_is_vip");
            }
        }

        // This guard covers only the name and id text. The view lookups in the logged-out branch
        // run unconditionally; update calls this only once theView is set.
        if(theView != null){
            TextView tv = theView.findViewById(R.id.user_name_tv);
            tv.setText(user_name);

            TextView tv1 = theView.findViewById(R.id.user_id_tv);
            tv1.setText(user_id_info);
        }
    }

    /**
     * Created during field initialization, so it is bound to the constructing thread's looper and
     * its callback runs there, apart from the worker threads. Message 1 carries a String for a
     * toast, message 2 an Integer out_date.
     */
    private final Handler handler = new Handler(new Handler.Callback(){
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            if(msg.what == 1){
                String msg_info = (String)msg.obj;
                Toast toast = Toast.makeText(getContext(), "", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);

                toast.setText(msg_info);
                toast.show();

                // The toast text doubles as the result flag: only the exact success string set by
                // the activation thread reaches userStatusChange. Server err_info texts and the
                // network failure text only show the toast.
                if(msg_info.equals("账号激活成功")){
                    // 当前用户状态同步
                    InfoSync.getInstance().userStatusChange();
                }
            }

            if(msg.what == 2){
                int time_info = (Integer)msg.obj;   // 0 表示会员有效
                if(time_info == 0){
                    // Stays 1 until the logged-out branch resets it, so later logged-in calls to
                    // checkUserStatus do not query again.
                    user_is_vip = 1;

                    View shopping_view = theView.findViewById(R.id.shopping_view);
                    shopping_view.setVisibility(View.GONE);

                    ImageView iv = theView.findViewById(R.id.vip_iv);
                    iv.setVisibility(View.VISIBLE);

                    TextView tv1 = theView.findViewById(R.id.user_id_tv);
                    tv1.setTextColor(Color.rgb(255, 144, 78));
                }else{
                    View shopping_view = theView.findViewById(R.id.shopping_view);
                    shopping_view.setVisibility(View.VISIBLE);

                    ImageView iv = theView.findViewById(R.id.vip_iv);
                    iv.setVisibility(View.GONE);

                    TextView tv1 = theView.findViewById(R.id.user_id_tv);
                    tv1.setTextColor(Color.rgb(102, 102, 102));
                }
            }

            // Returning false lets Handler.handleMessage run as well after this callback.
            return false;
        }
    });

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning the cached view keeps the listeners from the first call and skips a second
        // checkUserStatus here.
        if(theView != null){
            return theView;
        }

        View view = inflater.inflate(R.layout.fm_three, container, false);

        // 更新用户信息
        theView = view;
        // theView is assigned just before this call, since checkUserStatus finds its child views
        // through it.
        checkUserStatus();

        // 登录事件
        View user_info_view = view.findViewById(R.id.user_info_view);
        user_info_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logged out opens the login screen; logged in opens the rename dialog instead.
                if(user_id == ""){
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), LogIn.class);

                    startActivity(intent);
                }else{
                    // 重命名弹窗
                    LinearLayout linearLayout =  (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.popup_rename, null);
                    AlertDialog tDlg = new AlertDialog.Builder(getContext()).setView(linearLayout).show();

                    View cancel_rename_btn = linearLayout.findViewById(R.id.rename_cancel);
                    cancel_rename_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            tDlg.cancel();
                        }
                    });

                    View rename_btn = linearLayout.findViewById(R.id.rename_confirm);
                    rename_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            EditText new_name_et = linearLayout.findViewById(R.id.user_name_input);
                            String new_name = new_name_et.getText().toString().trim();

                            // An empty or all-space name does nothing and leaves the dialog open.
                            if(new_name.length() > 0){
                                SharedPreferences preferences = getActivity().getSharedPreferences("setting", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("user_name", new_name);

                                // commit writes synchronously, so the new name is stored before
                                // the upload thread starts.
                                editor.commit();

                                // 页面名字更新
                                TextView tv = theView.findViewById(R.id.user_name_tv);
                                tv.setText(new_name);

                                // 名字上传服务器
                                new Thread(new Runnable(){
                                    @Override
                                    public void run() {
                                        try{
                                            JSONObject data = new JSONObject();
                                            data.put("user_id", user_id);
                                            data.put("user_name", new_name);

                                            JSONObject json = new JSONObject();
                                            json.put("type", "set_user_info");
                                            json.put("data", data);

                                            // The reply is ignored; a failed upload only prints a
                                            // stack trace and the local name stays as set.
                                            UrlHttps.post("https://api.app-service.example/tongtu", json);
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();

                                // Closes right after the upload starts, without waiting for it.
                                tDlg.cancel();
                            }
                        }
                    });
                }
            }
        });

        // 打开设置
        View setting_iv = view.findViewById(R.id.setting_iv);
        setting_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Settings, favourites, order centre and activation all show this same toast and
                // stop when logged out.
                if(user_id == ""){
                    Toast.makeText(getContext(), "你还没有登录哦", Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent();
                intent.setClass(getContext(), Setting.class);

                startActivity(intent);
            }
        });

        // 收藏夹打开
        View collect_view = view.findViewById(R.id.store_view);
        collect_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(user_id == ""){
                    Toast.makeText(getContext(), "你还没有登录哦", Toast.LENGTH_LONG).show();
                    return;
                }

                // h5param is JSON text whose url_param is a relative page with its query and whose
                // title is the page title. For example, user_id 42 gives url_param
                // "store?userID=42&os_type=android".
                String h5_param = "{\"url_param\":\"store?userID=" + user_id + "&os_type=android\",\"title\":\"收藏夹\"}";
                Intent intent = new Intent(getContext(), DetailWeb.class);
                intent.putExtra("h5param", h5_param);
                getContext().startActivity(intent);
            }
        });

        // 桥梁商城
        View shopping_view = view.findViewById(R.id.shopping_view);
        shopping_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No login check here, so a logged-out user gets an empty userID in the query.
                String h5_param = "{\"url_param\":\"marketshow?userID=" + user_id + "&os_type=android&type=0\",\"title\":\"\"}";
                Intent intent = new Intent(getContext(), DetailWeb.class);
                intent.putExtra("h5param", h5_param);
                getContext().startActivity(intent);
            }
        });

        // 订单中心
        View order_center_view = view.findViewById(R.id.order_center_view);
        order_center_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(user_id == ""){
                    Toast.makeText(getContext(), "你还没有登录哦", Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent();
                intent.setClass(getContext(), OrderCenter.class);

                startActivity(intent);
            }
        });

        // 桥梁商城
        View sale_view = view.findViewById(R.id.sale_view);
        sale_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the same market page with the same parameters as shopping_view.
                String h5_param = "{\"url_param\":\"marketshow?userID=" + user_id + "&os_type=android&type=0\",\"title\":\"\"}";
                Intent intent = new Intent(getContext(), DetailWeb.class);
                intent.putExtra("h5param", h5_param);
                getContext().startActivity(intent);
            }
        });

        // 账号激活
        View active_view = view.findViewById(R.id.active_view);
        active_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(user_id == ""){
                    Toast.makeText(getContext(), "你还没有登录哦", Toast.LENGTH_LONG).show();
                    return;
                }

                // 激活框弹出
                LinearLayout linearLayout =  (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.popup_active, null);
                AlertDialog tDlg = new AlertDialog.Builder(getContext()).setView(linearLayout).show();

                View cancel_active_btn = linearLayout.findViewById(R.id.active_cancel);
                cancel_active_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tDlg.cancel();
                    }
                });

                View active_btn = linearLayout.findViewById(R.id.active_confirm);
                active_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EditText active_code_et = linearLayout.findViewById(R.id.active_code_input);
                        String active_code = active_code_et.getText().toString().trim();
                        if(active_code.length() > 0){
                            // The phone number is read here and captured by the worker thread
                            // below.
                            SharedPreferences preferences = getActivity().getSharedPreferences("setting", 0);
                            String phone_num = preferences.getString("phone_number", "");

                            // Every path through this worker ends in exactly one message 1, so the
                            // user always gets a toast.
                            new Thread(new Runnable(){
                                @Override
                                public void run() {
                                    try{
                                        JSONObject data = new JSONObject();
                                        data.put("user_id", user_id);
                                        data.put("active_code", active_code);
                                        data.put("phone_num", phone_num);

                                        JSONObject json = new JSONObject();
                                        json.put("type", "active_code");
                                        json.put("data", data);

                                        String json_res = UrlHttps.post("https://api.app-service.example/tongtu", json);
                                        Log.d("aaaa", json_res);

                                        JSONObject res_obj = new JSONObject(json_res);
                                        String msg_info = "";

                                        if(res_obj.getInt("err_no") == 0){
                                            msg_info = "账号激活成功";
                                        }else{
                                            // A failure returns the server's err_info text, which
                                            // is then shown in a toast. A network or parse error
                                            // shows a failure message of its own.
                                            msg_info = res_obj.getString("err_info");
                                        }

                                        Message msg = new Message();
                                        msg.what = 1;
                                        msg.obj = msg_info;
                                        handler.sendMessage(msg);
                                    }catch (Exception e){
                                        e.printStackTrace();
                                        // obtainMessage takes a Message from the pool and
                                        // sendToTarget posts it to this handler, equivalent to the
                                        // hand-built message above.
                                        handler.obtainMessage(1, "账号激活失败,请检查网络").sendToTarget();
                                    }
                                }
                            }).start();

                            // Closes as soon as the request starts; the result arrives later as a
                            // toast.
                            tDlg.cancel();
                        }
                    }
                });
            }
        });

        // 版权说明
        View copyright_view = view.findViewById(R.id.copyright_view);
        copyright_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), DetailWeb.class);
                intent.putExtra("h5param", "{\"url_param\":\"agreement?type=2\",\"title\":\"\"}");   // 版权说明
                startActivity(intent);
            }
        });

        // 联系顾问
        View adviser_view = view.findViewById(R.id.adviser_view);
        adviser_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LinearLayout linearLayout =  (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.popup_kefu, null);
                AlertDialog tDlg = new AlertDialog.Builder(getContext()).setView(linearLayout).show();

                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                // The dialog is already shown, so its window exists. Its current attributes are
                // copied so that only the width changes when they are set back.
                params.copyFrom(tDlg.getWindow().getAttributes());
                tDlg.getWindow().setBackgroundDrawableResource(R.drawable.shape1);

                DisplayMetrics dm = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

                //设置的宽度为屏幕的80%
                params.width = (int) (dm.widthPixels*0.8);
                tDlg.getWindow().setAttributes(params);

                View close_btn = linearLayout.findViewById(R.id.kefu_close_iv);
                close_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tDlg.cancel();
                    }
                });

                View copy_btn = linearLayout.findViewById(R.id.kefu_copy_wxid);
                copy_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ClipboardManager clipboard = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        // Puts a fixed account name on the clipboard as plain text; the toast
                        // tells the user it was copied.
                        clipboard.setText("service_wechat_01");

                        Toast.makeText(getContext(), "已复制，请打开微信添加", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

        // 服务协议
        TextView dialog_user_agree = view.findViewById(R.id.user_agree_tv1);
        dialog_user_agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), DetailWeb.class);
                intent.putExtra("h5param", "{\"url_param\":\"agreement?type=1\",\"title\":\"\"}");   // 服务协议
                startActivity(intent);
            }
        });

        TextView dialog_privacy_policy = view.findViewById(R.id.privacy_policy_tv1);
        dialog_privacy_policy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), DetailWeb.class);
                intent.putExtra("h5param", "{\"url_param\":\"agreement?type=0\",\"title\":\"\"}");   // 隐私政策
                startActivity(intent);
            }
        });

        return view;
    }
}
