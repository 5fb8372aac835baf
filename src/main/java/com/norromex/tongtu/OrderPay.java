/*
 * Process-wide singleton around the IWXAPI used for in-app payment. init, called from
 * MainActivity, stores the activity, creates and registers the API, and adds a receiver that
 * registers the app again whenever the refresh broadcast arrives. pay fetches signed order
 * parameters for the stored user over HTTP on a background thread. The handler turns the reply
 * into a PayReq and sends it through the API, or shows a toast if the reply is absent or
 * malformed.
 */
package com.norromex.tongtu;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderPay {

    private  static final String APP_ID = "YOUR_WECHAT_APP_ID";
    /**
     * Created eagerly at class load, so the handler binds to the looper of the thread that first
     * loads OrderPay; that is the main thread when MainActivity.onCreate is first.
     */
    private static final OrderPay INSTANCE = new OrderPay();

    /**
     * Static and null until init; getWxApi and the handler rely on init having run.
     */
    private static IWXAPI api;
    private static Activity theActivity;

    private OrderPay() {
    }

    public static OrderPay getInstance(){
        return INSTANCE;
    }


    public IWXAPI getWxApi() {
        return api;
    }

    public void init(Activity act) {
        theActivity = act;
        api = WXAPIFactory.createWXAPI(act, APP_ID, true);
        api.registerApp(APP_ID);
        // Registered on the stored activity; each broadcast registers APP_ID with the API again.
        theActivity.registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // 将对象注册到微信
                api.registerApp(APP_ID);
            }
        }, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }

    private  final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            if (msg.what == 1) {
                try {
                    // A null reply is routed into the JSONException path so the user sees the
                    // failure toast.
                    if (msg.obj == null) { // 请求失败时 UrlHttps.get 返回 null
                        throw new JSONException("no reply");
                    }
                    JSONObject payResult = new JSONObject((String) msg.obj);
                    JSONObject payJSON = payResult.getJSONObject("result");
                    PayReq payReq = new PayReq();
                    payReq.appId = payJSON.getString("appid");
                    payReq.partnerId = payJSON.getString("partnerid");
                    payReq.prepayId = payJSON.getString("prepayid");
                    // Fixed value, not taken from the reply; every other field comes from the
                    // "result" object.
                    payReq.packageValue = "Sign=WXPay";
                    payReq.nonceStr = payJSON.getString("nonceStr");
                    payReq.timeStamp = payJSON.getString("timestamp");
                    payReq.sign = payJSON.getString("sign");
                    api.sendReq(payReq);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(theActivity, "支付失败,请联系客服", Toast.LENGTH_LONG).show();
                }
            }
            return false;
        }
    });

    /**
     * orderType and saleType go into the query unchanged; only userId is URL-encoded.
     */
    void pay(int orderType, int saleType) {
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        SharedPreferences settings = theActivity.getSharedPreferences("setting", 0);
                        String userId = settings.getString("user_id", "");
                        String url = "https://backend.example/01pay_app?userID=" + Uri.encode(userId) + "&orderType=" + orderType + "&saleType=" + saleType;
                        try {
                            String result = UrlHttps.get(url);
                            Message m = new Message();
                            m.what = 1;
                            m.obj = result;
                            handler.sendMessage(m);
                        } catch (Exception e) {
                            // Exceptions here send no message, so no toast is shown.
                            e.printStackTrace();
                        }
                    }
                }
        ).start();
    }
}
