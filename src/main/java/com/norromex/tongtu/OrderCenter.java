/*
 * Shows the logged-in user's purchase history. onCreate reads user_id from the "setting"
 * preferences and sends an order_info request on a background thread. The reply string reaches the
 * main-thread handler, which parses order_list into OrderData objects, sets the empty-state text
 * and installs a new Adapter on the list view. Adapter inflates one order_item row per order,
 * striking through expired ones and showing either the amount paid or a masked redemption code.
 */
package com.norromex.tongtu;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderCenter extends Activity {
    /**
     * Cleared and refilled on each reply; the adapter is given this same list.
     */
    private List<OrderData> orderList = new ArrayList<>();

    private ListView orderListView;
    private TextView emptyTextView;
    /**
     * Stays empty when no id is stored, and the request is still sent with it.
     */
    private String user_id = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//设置窗口特征：无标题栏

        Window window = getWindow();
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setContentView(R.layout.order_center);

        orderListView = findViewById(R.id.order_list);
        emptyTextView = findViewById(R.id.empty_order_tv);
        SharedPreferences settings = getSharedPreferences("setting", 0);
        user_id = settings.getString("user_id", "");
        // Runs the request off the main thread; the result returns as message 1.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject requestData = new JSONObject();
                    requestData.put("user_id", user_id);
                    JSONObject postData = new JSONObject();
                    postData.put("type", "order_info");
                    postData.put("data", requestData);
                    String result = UrlHttps.post("https://backend.example/tongtu", postData);
                    Message m = new Message();
                    m.what = 1;
                    m.obj = result;
                    handler.sendMessage(m);
                } catch (Exception e) {
                    // On failure no message is sent, so the list and empty text keep their layout
                    // defaults.
                    e.printStackTrace();
                }
            }
        }).start();

        ImageView go_back_iv = findViewById(R.id.go_back_iv3);
        go_back_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


    }

    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            if (msg.what == 1) {
                try {
                    String orderResult = (String) msg.obj;
                    JSONObject jsonResult = new JSONObject(orderResult);
                    // A reply without order_list or not valid JSON ends in the catch below, which
                    // shows the network error text.
                    JSONArray jsonArray = jsonResult.getJSONArray("order_list");
                    orderList.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each element is read as a string and reparsed, so it may be a nested
                        // object or JSON-encoded text.
                        String orderItem = jsonArray.getString(i);
                        JSONObject orderJson = new JSONObject(orderItem);
                        OrderData data_tmp = new OrderData();
                        data_tmp.orderStr = orderJson.getString("order_str");
                        // pay_money is read as a double, so 30 shows as "30.0".
                        data_tmp.moneyStr = String.valueOf(orderJson.getDouble("pay_money"));
                        data_tmp.payTime = orderJson.getString("pay_time");
                        data_tmp.deadline = orderJson.getString("deadline");
                        // Defaults to empty so the adapter's equals("") test always has a non-null
                        // value; only code redemptions carry active_code.
                        data_tmp.activeCode = "";
                        if (orderJson.has("active_code")) {
                            data_tmp.activeCode = orderJson.getString("active_code");
                        }
                        // An out_date of 1 marks an expired order, which is struck through; other
                        // values render normally.
                        data_tmp.outDate = orderJson.getInt("out_date");
                        orderList.add(data_tmp);
                    }
                    if (orderList.size() == 0) {
                        emptyTextView.setText("没有购买记录～");
                    } else {
                        emptyTextView.setText("");
                    }
                    // A fresh adapter is set on each reply rather than notifying the old one.
                    Adapter adapter = new Adapter(OrderCenter.this, R.layout.order_item, orderList);
                    orderListView.setAdapter(adapter);
                } catch (JSONException e) {
                    e.printStackTrace();
                    emptyTextView.setText("获取订单失败,请检查网络");
                }

            }
            return false;
        }
    });

    /**
     * Keeps the row layout id in resourceID because getView inflates it itself.
     */
    public class Adapter extends ArrayAdapter<OrderData> {
        private int resourceID;

        public Adapter(Context context, int textViewResourceId, List<OrderData> objects) {
            super(context, textViewResourceId, objects);
            resourceID = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            OrderData data_tmp = getItem(position);
            //infate 是adater中加载布局文件
            View view = LayoutInflater.from(getContext()).inflate(resourceID, null);
            TextView orderListTextView = view.findViewById(R.id.order_name);
            orderListTextView.setText(data_tmp.orderStr);
            // Expired rows get struck-through grey text.
            if (data_tmp.outDate == 1) {
                orderListTextView.setPaintFlags(orderListTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                orderListTextView.setTextColor(Color.GRAY);
            }

            TextView payTimeTextView = view.findViewById(R.id.pay_time);
            payTimeTextView.setText(data_tmp.payTime);
            TextView deadlineTextView = view.findViewById(R.id.deadline);
            deadlineTextView.setText("会员期限: " + data_tmp.deadline);
            // An empty code shows the payment line. Otherwise only the first two characters are
            // shown, e.g. "AB1234" becomes "兑换码 AB****", so a code needs at least two characters.
            if (data_tmp.activeCode.equals("")) {
                TextView payMoneyTextView = view.findViewById(R.id.pay_money);
                payMoneyTextView.setText("支付成功 " + data_tmp.moneyStr + "元");
            } else {
                TextView payMoneyTextView = view.findViewById(R.id.pay_money);
                payMoneyTextView.setText("兑换码 " + data_tmp.activeCode.substring(0, 2) + "****");
            }
            return view;
        }
    }

    /**
     * Plain holder filled field by field from one order_list element.
     */
    public class OrderData {
        public String orderStr;
        public String moneyStr;
        public String payTime;
        public String deadline;
        public int outDate;
        public String activeCode;
    }

}
