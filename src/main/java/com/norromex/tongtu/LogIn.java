/*
 * Drives phone-number login and a follow-up preference questionnaire inside one activity.
 * getVerifyCode checks the number, starts a 60-second resend countdown and posts a register
 * request on a worker thread, which stores the returned user id, code and prefer value in fields.
 * register compares the typed code with that stored code and saves phone number and user id to the
 * "setting" preferences. It then closes, pages through the questions, or saves the server's prefer
 * and opens MainActivity. The question list is fetched on a worker thread and handed to the UI
 * thread through the handler as message 2, while message 1 shows a toast. page_i is the 1-based
 * current question, 0 meaning the questionnaire is hidden, and each chosen option is marked by a
 * "checked" key inside the question JSON itself.
 */
package com.norromex.tongtu;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogIn extends Activity {

    /**
     * The get-code button label, rewritten by the countdown each second and restored when it ends.
     */
    private TextView countDownTextView;
    private String mPhoneNumber = "";
    /**
     * Filled only from a successful register reply; an empty typed code is refused before
     * comparison, so an empty value here never matches.
     */
    private String mVerifyCode = "";
    private String mUserID = "";
    /**
     * Toggled by the policy check image; register refuses to continue while this is false.
     */
    private boolean policyChecked = false;
    /**
     * Empty means no preference saved yet, which is what makes closing the screen or logging in
     * start the questionnaire.
     */
    private String user_prefer = "";
    private String register_prefer = ""; //注册接口中的prefer字段,区别于user_prefer
    /**
     * 1-based index of the question on screen; 0 keeps the login view and stops
     * refreshPreferQuestionView from drawing.
     */
    private int page_i = 0;
    /**
     * Set only after a code match; decides whether finishing the questionnaire also sends the
     * preference to the server.
     */
    private boolean login_status = false;
    /**
     * Question objects from the server, each read for title, type and an option array of objects
     * with text and text_id.
     */
    private List<JSONObject> preferQuestions = new ArrayList<JSONObject>();

    private void toast(String content) {
        Toast toast;
        toast= Toast.makeText(this, "", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setText(content);
        toast.show();
    }

    /**
     * Draws question page_i from preferQuestions in place of the login view; called on first
     * entry, when paging, and from the handler once questions arrive.
     */
    void refreshPreferQuestionView() {
        //问题列表获取失败时重新获取,收到后再显示
        if (page_i != 0 && preferQuestions.size() == 0)
            new Thread(getPreferQuestions).start();
        // With the list still empty, a fetch was just started above and the handler calls back
        // here when it lands, so nothing is drawn now.
        if (page_i == 0 || preferQuestions.size() == 0)
            return;
        findViewById(R.id.login_view).setVisibility(View.GONE);
        findViewById(R.id.prefer_view).setVisibility(View.VISIBLE);
        final LinearLayout list_view = findViewById(R.id.prefer_option_list_view);
        // Rows are rebuilt for each page; each row's tag holds its option index j, which the click
        // handler reads back.
        list_view.removeAllViews();
        try {
            // Progress label, e.g. page_i 2 with 5 questions reads "... 2 / 5".
            String s = "邀请您回答几个问题 " + page_i + " / " + preferQuestions.size();
            ((TextView) findViewById(R.id.prefer_tips_tv1)).setText(s);
            s = preferQuestions.get(page_i - 1).getString("title");
            ((TextView) findViewById(R.id.prefer_tips_tv2)).setText(s);
            final JSONArray option = preferQuestions.get(page_i - 1).getJSONArray("option");
            for (int j = 0; j < option.length(); j++) {
                View child = LayoutInflater.from(this).inflate(R.layout.prefer_option_view, null);
                child.setTag(j);
                list_view.addView(child);
                TextView tv = child.findViewById(R.id.prefer_option_tv);
                tv.setText(((JSONObject) option.get(j)).getString("text"));
                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // type为0是单选模式,否则为多选模式
                            int type = preferQuestions.get(page_i - 1).getInt("type");
                            // Single choice (type 0): clear every option's checked key and reset
                            // every row's background first, so the tapped option always ends
                            // checked and is the only one; other types toggle each option
                            // independently.
                            if (type == 0) {
                                for (int i = 0; i < option.length(); i++) {
                                    ((JSONObject) option.get(i)).remove("checked");
                                    View child = list_view.getChildAt(i).findViewById(R.id.prefer_option_view);
                                    child.setBackgroundResource(R.drawable.shape6_a);
                                }
                            }
                            int index = (int) view.getTag();
                            // Toggle: shape6_b marks a checked row, shape6_a an unchecked one.
                            if (!((JSONObject) option.get(index)).has("checked")) {
                                ((JSONObject) option.get(index)).put("checked", true);
                                View child = view.findViewById(R.id.prefer_option_view);
                                child.setBackgroundResource(R.drawable.shape6_b);
                            }
                            else {
                                ((JSONObject) option.get(index)).remove("checked");
                                View child = view.findViewById(R.id.prefer_option_view);
                                child.setBackgroundResource(R.drawable.shape6_a);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Built in a field initializer on the main thread, so messages sent from worker threads are
     * handled on the UI thread; what 1 carries toast text, what 2 the raw question-list reply.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (msg.what == 1)
                        toast((String)msg.obj);
                    if (msg.what == 2) {
                        try {
                            JSONObject jsonObject = new JSONObject((String)msg.obj);
                            int err_no = jsonObject.getInt("err_no");
                            // A nonzero err_no or an unparseable reply leaves the previous list as
                            // it was; on success the list is replaced whole.
                            if(err_no == 0) {
                                JSONArray question_list = jsonObject.getJSONArray("question_list");
                                preferQuestions.clear();
                                for (int i = 0; i < question_list.length(); i++)
                                    preferQuestions.add((JSONObject)question_list.get(i));
                                // While page_i is still 0 this draws nothing, so a reply that
                                // arrives early only fills the list.
                                if (preferQuestions.size() > 0)
                                    refreshPreferQuestionView();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    return false;
                }
            });

    /* 倒计时事件 */
    private boolean waiting = false;
    /**
     * 60 s countdown ticking each second; onTick sets waiting, which makes getVerifyCode ignore
     * taps until onFinish. The label shows whole seconds left, e.g. l = 59000 gives "(59)".
     */
    private CountDownTimer countDownTimer = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long l) {
            waiting = true;
            countDownTextView.setText("重新发送(" + (int)l / 1000 + ")");
        }
        @Override
        public void onFinish() {
            waiting = false;
            countDownTextView.setText("获取验证码");
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        setContentView(R.layout.login);
        SharedPreferences settings = getSharedPreferences("setting", 0);
        // Read once here; it changes later only when the questionnaire completes.
        user_prefer= settings.getString("user_prefer", "");
        countDownTextView = findViewById(R.id.verifyCodeTxt);

        findViewById(R.id.login_close_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing without a saved preference opens the questionnaire at question 1 instead
                // of leaving.
                if (user_prefer.equals("")) {
                    page_i = 1;
                    refreshPreferQuestionView();
                } else {
                    LogIn.this.finish();
                }
            }
        });

        final ImageView policyCheckView;
        policyCheckView = findViewById(R.id.policy_check_iv);
        policyCheckView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The image is set to match the new state, then the flag flips.
                if (policyChecked)
                    policyCheckView.setImageResource(R.drawable.circle_weixuanzhong);
                else
                    policyCheckView.setImageResource(R.drawable.circle_xuanzhong);
                policyChecked = !policyChecked;
            }
        });

        //首次显示隐私及用户协议弹窗
        LinearLayout popupView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.popup_policy, null);
        final AlertDialog policyDialog = new AlertDialog.Builder(this).setView(popupView).create();
        Window policyWindow = policyDialog.getWindow();
        policyWindow.setBackgroundDrawableResource(R.drawable.shape1);
        boolean showed = settings.getBoolean("showed_policy", false);
        // showed_policy is stored as soon as the dialog is shown, so it appears only once, whether
        // the user confirms or declines.
        if (!showed) {
            policyDialog.show();
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("showed_policy", true);
            editor.commit();
        }
        popupView.findViewById(R.id.policyCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining the policy closes the login screen.
                LogIn.this.finish();
            }
        });
        popupView.findViewById(R.id.policyConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                policyDialog.cancel();
            }
        });


        /* 用户偏好问题组件 ----------------------------------------  */
        final TextView preferPre_tv = findViewById(R.id.prefer_pre);
        final TextView preferNext_tv = findViewById(R.id.prefer_next);
        // 设置监听事件
        preferNext_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // 检查当前页是否有选择了选项
                    int cnt = 0;
                    // Next needs at least one checked option on the current page; otherwise it
                    // toasts and stays.
                    JSONArray option = preferQuestions.get(page_i - 1).getJSONArray("option");
                    for (int i = 0; i < option.length(); i++) {
                        if (((JSONObject)option.get(i)).has("checked"))
                            cnt++;
                    }
                    if (cnt <= 0) {
                        toast("您还没有选择哦");
                        return;
                    }

                    // 完成所有问题
                    if (page_i == preferQuestions.size()) {
                        //拼接所有已选选项的text_id
                        user_prefer = "";
                        // On the last page, user_prefer becomes each checked option's text_id plus
                        // an underscore, in question then option order, e.g. ids a and c give
                        // "a_c_".
                        for (int k = 0; k < preferQuestions.size(); k++) {
                            option = preferQuestions.get(k).getJSONArray("option");
                            for (int i = 0; i < option.length(); i++) {
                                if (((JSONObject) option.get(i)).has("checked"))
                                    user_prefer += ((JSONObject) option.get(i)).getString("text_id") + "_";
                            }
                        }
                        Log.d("dddd", user_prefer);

                        // Saved locally in every case; the server copy is updated only when a code
                        // was matched earlier in this activity.
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("user_prefer", user_prefer);
                        editor.commit();
                        //登陆状态下联网更新user_prefer
                        if (login_status) {
                            // Sent on a worker thread with the reply unused; any exception is only
                            // printed.
                            new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        JSONObject data = new JSONObject();
                                        data.put("user_id", mUserID);
                                        data.put("user_prefer", user_prefer);
                                        JSONObject param = new JSONObject();
                                        param.put("type", "set_user_info");
                                        param.put("data", data);
                                        UrlHttps.post("https://server.example/tongtu", param);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        }
                        // After finishing, control still falls through to the paging code below,
                        // where page_i already equals the size, so only the button text changes.
                        LogIn.this.finish();
                        //打开主页
                        Intent intent = new Intent();
                        intent.setClass(LogIn.this, MainActivity.class);
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Advance, then relabel: the last question shows the finish label and any earlier
                // one the next label.
                if (page_i < preferQuestions.size()) {
                    page_i += 1;
                    refreshPreferQuestionView();
                }
                if (page_i == preferQuestions.size())
                    preferNext_tv.setText("完成");
                else
                    preferNext_tv.setText("下一步");
            }
        });
        preferPre_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back stops at question 1 and always restores the next label.
                if (page_i > 1) {
                    page_i -= 1;
                    refreshPreferQuestionView();
                    preferNext_tv.setText("下一步");
                }
            }
        });
        // 获取问题列表.
        new Thread(getPreferQuestions).start();

    }

    /**
     * Run at startup and again whenever refreshPreferQuestionView finds the list empty. The reply
     * goes to the handler as message 2 even when it reports an error, and an exception sends
     * nothing.
     */
    private final Runnable getPreferQuestions = new Runnable() {
            public void run() {
                try {
                    JSONObject param = new JSONObject("{\"type\":\"user_prefer_question\",\"data\":{}}");

                    String reply = UrlHttps.post("https://server.example/tongtu", param);

                    Message message = new Message();
                    message.what = 2;
                    message.obj = reply;
                    handler.sendMessage(message);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

    @Override
    protected void onDestroy() {
        // Cancels pending ticks so the label is not updated after the activity is gone.
        countDownTimer.cancel();
        super.onDestroy();
    }


    // 获取手机验证码
    public void getVerifyCode(View view)
    {
        // While the countdown runs, repeat requests are ignored.
        if (waiting)
            return;
        final String phone_number =
                ((EditText)findViewById(R.id.phoneNumber)).getText().toString().trim();
        if(!Util.isPhoneNum(phone_number)) {
            toast("手机号格式错误");
            return;
        }
        // The countdown starts before the request, so a failed request still blocks resending
        // until it ends.
        countDownTimer.start();

        new Thread(new Runnable() {
            public void run() {
                // Cleared first so the check at the end detects failure: a nonzero err_no or any
                // exception leaves it empty and a failure toast is sent.
                mVerifyCode = "";
                // The lowercased manufacturer, or "android" when blank, goes to the server as the
                // about field.
                String manufacturer = Build.MANUFACTURER;
                if (manufacturer == null || manufacturer.length() <= 0)
                    manufacturer = "android";
                else
                    manufacturer = manufacturer.toLowerCase();
                Log.d("aaaa", manufacturer);

                try {
                    JSONObject data = new JSONObject();
                    data.put("phone_number", phone_number);
                    data.put("about", manufacturer);
                    JSONObject param = new JSONObject();
                    param.put("type", "phone_register");
                    param.put("data", data);

                    String reply = UrlHttps.post("https://server.example/tongtu", param);
                    JSONObject jsonObject = new JSONObject(reply);
                    int err_no = jsonObject.getInt("err_no");
                    if(err_no == 0) {
                        mUserID = jsonObject.getString("user_id");
                        mVerifyCode = jsonObject.getString("verify_code");
                        // The stored phone number is the one echoed in the reply rather than the
                        // typed text, and it is the value register saves.
                        mPhoneNumber = jsonObject.getString("phone_number");
                        register_prefer = jsonObject.getString("prefer");
                        Log.d("aaaa",  "register success");

                        Message message;
                        message = new Message();
                        message.what = 1;
                        message.obj = "验证码:" + mVerifyCode;
                        // The code is written into the input field on the UI thread and also shown
                        // as a toast through message 1.
                        runOnUiThread(() -> ((EditText)findViewById(R.id.verifyCode)).setText(mVerifyCode));
                        handler.sendMessage(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (mVerifyCode.length() <= 0) {
                    Message message;
                    message = new Message();
                    message.what = 1;
                    message.obj = "获取验证码失败";
                    handler.sendMessage(message);
                }
            }
        }).start();

    }

    // 校验验证码并登录
    public void register(View view) {
        // Checks run in order: empty code, unticked policy, then comparison with the code from the
        // last successful request.
        String verifyCode = ((EditText)findViewById(R.id.verifyCode)).getText().toString().trim();
        if (verifyCode.equals("")) {
            toast("请先输入验证码");
            return;
        }
        if (!policyChecked) {
            toast("请先同意《用户协议》和《隐私政策》");
            return;
        }
        //测试代码,只在可调试的包中有效
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 && mPhoneNumber.equals("18211111111")) {
            mVerifyCode = "1234";
            mUserID = "10000001";
            verifyCode = "1234";
        }

        if (verifyCode.equals(mVerifyCode)) {
            SharedPreferences settings = getSharedPreferences("setting", 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("phone_number", mPhoneNumber);
            editor.putString("user_id", mUserID);
            // commit writes synchronously; the same editor is reused in the branch that stores the
            // server's prefer.
            editor.commit();
            login_status = true;

            // Three outcomes: a preference already saved here notifies InfoSync observers and
            // closes; none locally or from the server starts the questionnaire, whose completion
            // will then also update the server; otherwise the server's prefer is saved and
            // MainActivity opens.
            if (!user_prefer.equals("")) {
                //已有偏好,通知登录状态改变
                InfoSync.getInstance().userStatusChange();
                LogIn.this.finish();
            }
            else if (register_prefer.equals("")) {
                page_i = 1;
                refreshPreferQuestionView();
            }
            else {
                editor.putString("user_prefer", register_prefer);
                editor.commit();
                LogIn.this.finish();
                //打开主页
                Intent intent = new Intent();
                intent.setClass(LogIn.this, MainActivity.class);
                startActivity(intent);
            }
        } else {
            toast("验证码输入错误");
        }
    }

    /**
     * Both policy links open DetailWeb with a fixed h5param JSON naming the agreement page, type 0
     * here and type 1 in userAgree.
     */
    public void privacyPolicy(View view) {
        Intent intent = new Intent(this, DetailWeb.class);
        intent.putExtra("h5param", "{\"url_param\":\"agreement?type=0\",\"title\":\"\",\"showPlayer\":\"0\"}");
        startActivity(intent);
    }
    public void userAgree(View view) {
        Intent intent = new Intent(this, DetailWeb.class);
        intent.putExtra("h5param", "{\"url_param\":\"agreement?type=1\",\"title\":\"\",\"showPlayer\":\"0\"}");
        startActivity(intent);
    }

}
