/*
 * Hosts a web page in a WebView and connects it to native features through the JavaScript object
 * named android: opening further pages of this same activity, login, payment, returning to the
 * main screen, and recording speech for scoring. A recorder is set up only for two particular page
 * titles, and only once the record-audio permission is held. The page's speechAssess call starts
 * or stops that recorder. On stop, the samples are Base64-encoded and posted on a single
 * background thread. Server replies and empty {} placeholders pass through the main-thread handler
 * into the page's setAssessResult function, and any InfoSync notification closes the activity.
 */
package com.norromex.tongtu;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailWeb extends Activity implements Observer{
    private WebView webView = null;
    private boolean hideTabBar = false;
    private String titleName = "";
    /**
     * A single-thread executor runs scoring uploads one at a time, in the order they were
     * submitted, away from the UI thread; onDestroy shuts it down.
     */
    private ExecutorService httpThread = Executors.newSingleThreadExecutor();
    /**
     * Stays null until record permission is confirmed on a speaking page; wavAssess checks for
     * null before each use.
     */
    private Recorder audioRecord = null;
    /**
     * Registers with InfoSync at construction, before onCreate, so a notification can finish this
     * activity at any point in its life; onDestroy removes the registration.
     */
    public DetailWeb(){
        InfoSync.getInstance().addObserver(this);
    }
    /**
     * The source and argument are ignored: any notification from InfoSync simply finishes the
     * activity.
     */
    public void update(Observable o, Object arg) {
        this.finish();
    }

    /**
     * The start flag in params picks the action. Without a recorder, a start shows a toast and a
     * stop still answers the page with {}. With a recorder, start begins recording, and stop
     * collects the samples and either uploads them or answers with {}.
     */
    void wavAssess(JSONObject params) throws JSONException {
        boolean start = params.getBoolean("start");
        if (audioRecord == null){
            if (start){
                Toast.makeText(this,"录音启动失败",Toast.LENGTH_SHORT).show();
            }else{
                Message msg = new Message();
                msg.what = 1;
                msg.obj = "{}";
                handler.sendMessage(msg);
            }
        }else {
            if (start) {
                Log.d("aaaa","start record");
                audioRecord.startRecord();
            } else {
                Log.d("aaaa","end record");
                audioRecord.stopRecord();
                short[] audio_data = audioRecord.getAllData();
                // For example, 8000 samples answers {}, while 8001 samples go to the server.
                if (audio_data.length > 8000) {
                    callAssessServer(audio_data, params);
                }else {
                    //语音长度不能太短
                    Log.d("aaaa","speech too short");
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = "{}";
                    handler.sendMessage(msg);
                }
            }
        }
    }
    /**
     * Builds a speech_assess request from the page params and the stored user id, then posts it on
     * httpThread. If storyID, no or assess_ref is missing, the JSONException is only printed and
     * the post still goes ahead with whatever had been filled in.
     */
    private void callAssessServer(short[] speech_data,JSONObject params){
        Log.d("aaaa",params.toString()+"");
        SharedPreferences preferences = getSharedPreferences("setting", MODE_PRIVATE);
        String user_id =  preferences.getString("user_id","");
        // The session id is the user id, two underscores and the current millisecond time; for
        // example, user 42 at time 1000 gives 42__1000, and with no stored id it starts with the
        // underscores.
        String sid = user_id+"__" + System.currentTimeMillis();
        // NO_WRAP keeps line breaks out of the Base64 text placed in the JSON value.
        String speech_b64 = Base64.encodeToString(Util.shortToByte(speech_data),Base64.NO_WRAP);
        final JSONObject paramsObj = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            data.put("user_id",user_id);
            data.put("story_id",params.getString("storyID"));
            data.put("no",params.getInt("no"));
            data.put("sid",sid);
            data.put("action_type","15");
            data.put("idx","-1");
            data.put("assess_ref",params.getString("assess_ref"));
            data.put("compress","0");
            data.put("audio_base64",speech_b64+"--PP**ASR**LIB_c");
            // learn_second is optional; when it is absent, learn_time is sent as 0.
            if (params.has("learn_second")){
                data.put("learn_time",params.getDouble("learn_second"));
            }else{
                data.put("learn_time",0);
            }
            paramsObj.put("type","speech_assess");
            paramsObj.put("data",data);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        httpThread.execute(new Runnable() {
            @Override
            public void run() {
                try{
                    // A failed post is only printed, and in that case no message reaches the page.
                    String res = UrlHttps.post("https://server.example/tongtu", paramsObj);
                    Log.d("aaaa",res);
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = res;
                    handler.sendMessage(msg);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });
    }
    /**
     * Built on the thread that constructs the activity, which is the main thread. Posting here
     * therefore moves results from the bridge thread and httpThread onto the UI thread, where the
     * WebView must be called. Only what 1 is handled.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1){
                String res = (String)msg.obj;
                String res_new = JSONObject.quote(res.replaceAll("'","‘")).replace("%","\\u0025");
                webView.loadUrl("javascript:setAssessResult("+res_new+")");
            }
            return false;
        }
    });

    @Override
    protected void onDestroy() {
        InfoSync.getInstance().deleteObserver(this);
        httpThread.shutdown();
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        if (hideTabBar) {
            findViewById(R.id.go_back_view).setVisibility(View.GONE);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        if (webView != null) {
            webView.loadUrl("javascript:refresh()");
        }
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setContentView(R.layout.detail_web);
        String url = "";
        // h5param must be JSON holding title and url_param. On a JSONException the method returns
        // before any views or the WebView are set up, which leaves webView null.
        hideTabBar = getIntent().getBooleanExtra("hideTabBar", false);
        try {
            String h5param = getIntent().getStringExtra("h5param");
            JSONObject obj = new JSONObject(h5param);
            String title = obj.getString("title");
            titleName = title;
            // This one title is shown as an empty header.
            if (title.equals("故事列表")) {
                titleName = "";
            }
            url = Util.URL_ROOT + obj.getString("url_param");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        TextView tv1 = findViewById(R.id.title);
        tv1.setText(titleName);
        // Pages with these five titles are registered with AppManager, and their back button
        // closes through it; other pages just finish themselves.
        if (titleName.equals("盲听理解")||titleName.equals("单词闯关")||titleName.equals("实战讲解")
                ||titleName.equals("口语测评")||titleName.equals("跟读练习")){
            AppManager.getAppManager().addActivity(this);
        }
        ImageView iv = findViewById(R.id.go_back_iv);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (titleName.equals("盲听理解")||titleName.equals("单词闯关")||titleName.equals("实战讲解")
                        ||titleName.equals("口语测评")||titleName.equals("跟读练习")){
                    AppManager.getAppManager().finishActivity();
                }else{
                    DetailWeb.this.finish();
                }
            }
        });
        // Only the two speaking titles get a recorder. If permission is not yet held, request code
        // 1 is sent and the recorder is created later in onRequestPermissionsResult.
        if (titleName.equals("口语测评")||titleName.equals("跟读练习")){
            if (ContextCompat.checkSelfPermission(DetailWeb.this, Manifest.permission.RECORD_AUDIO)!= PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(DetailWeb.this,new String[]{Manifest.permission.RECORD_AUDIO},1);
            }else{
                audioRecord = new Recorder();
            }
        }
        webView = findViewById(R.id.webview_detail);
        webView.getSettings().setJavaScriptEnabled(true);
        // The page sees WebAppInterface as window.android; its methods run on a WebView background
        // thread, not on the UI thread.
        webView.addJavascriptInterface(new WebAppInterface(),"android");
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.loadUrl(url);
        // Each navigation the page attempts is handed to Util.openLink, and returning true stops
        // the WebView from loading it itself.
        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Util.openLink(view, url);
                return true;
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
    }
    /**
     * Methods the page's JavaScript can call, each taking one string; parse errors in speechAssess
     * and pay are printed and otherwise ignored.
     */
    public class WebAppInterface{
        @JavascriptInterface
        public void gotoDetail(String h5Param){
            Intent intent = new Intent(getApplicationContext(),DetailWeb.class);
            intent.putExtra("h5param",h5Param);
            startActivity(intent);
        }
        @JavascriptInterface
        public void speechAssess(String h5Param){
            try{
                JSONObject jsonObj = new JSONObject(h5Param);
                String params = jsonObj.getString("params");
                JSONObject jsonObject = new JSONObject(params);
                wavAssess(jsonObject);
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
        @JavascriptInterface
        public void backToMain(String none){
            AppManager.getAppManager().finishAllActivity();
            DetailWeb.this.finish();
        }
        @JavascriptInterface
        public void doLogin(String none){
            Intent login = new Intent();
            login.setClass(DetailWeb.this,LogIn.class);
            startActivity(login);
        }
        @JavascriptInterface
        public void pay(String params){
            try{
                JSONObject jsonObject = new JSONObject(params);
                int out_date = Integer.parseInt(jsonObject.getString("out_date"));
                int order_type = Integer.parseInt(jsonObject.getString("order_type"));
                int sale_type = Integer.parseInt(jsonObject.getString("sale_type"));
                if (out_date == 0){
                    Toast.makeText(DetailWeb.this,"你已经是会员了",Toast.LENGTH_LONG).show();
                }else {
                    OrderPay.getInstance().pay(order_type, sale_type);
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i("aaaa","record permission is granted");
                    audioRecord = new Recorder();
                } else {
                    Toast.makeText(this,"请先开启录音权限",Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }
}
