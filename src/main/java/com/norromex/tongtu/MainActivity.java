/*
 * Hosts the main screen as a bottom tab bar whose labels, icons and fragments come from the
 * parallel arrays in TabFootDb, after sending users with no stored "user_prefer" value to LogIn
 * instead. A one-second CountDownTimer keeps the opening screen up before revealing the tab host
 * and content area. A background thread posts this build's version string to the backend. If the
 * reply reports a newer version, its apk_url goes through the handler, which asks for storage
 * permission when needed, downloads the file with UrlHttps and passes it to installApk. The
 * permission result callback resumes a download parked in pendingApkUrl.
 */
package com.norromex.tongtu;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements TabHost.OnTabChangeListener {
    private FragmentTabHost mTabHost;
    /**
     * Compared with the server's version by String.compareTo, so ordering is lexical and matches
     * date order only while both keep the same eight-digit form, e.g. "20230401" sorts after
     * "20230305".
     */
    private final String version = "20230305";
    /**
     * Holds the apk URL while a storage permission request is outstanding; the handler sets it and
     * onRequestPermissionsResult clears it after re-posting it.
     */
    private String pendingApkUrl = null;
    /**
     * Total and interval are both 1000 ms, so onTick has nothing to do and onFinish fires about
     * one second after start() in onCreate.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // mTabHost is assigned by initHost, which runs on the main thread right after start(),
            // so it is set before this callback can run.
            mTabHost.setVisibility(View.VISIBLE);
            findViewById(R.id.main_view).setVisibility(View.VISIBLE);
            findViewById(R.id.main_open_screen).setVisibility(View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//设置窗口特征：无标题栏

        Window window = getWindow();
        View decorView = window.getDecorView();
        // Asks for dark status bar icons on a light background.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        setContentView(R.layout.activity_main);

        //判断是否已登陆
        SharedPreferences settings = getSharedPreferences("setting", 0);
        // An empty user_prefer counts as not logged in; the activity finishes, opens LogIn and
        // returns before any timer, payment or tab setup.
        if (settings.getString("user_prefer", "").equals("")) {
            finish();
            Intent intent = new Intent();
            intent.setClass(this, LogIn.class);
            startActivity(intent);
            return;
        }
        // OrderPay keeps this activity for its preferences and toasts, so init must run before any
        // pay() call.
        OrderPay.getInstance().init(this);
        countDownTimer.start();
        initHost();
        initTab();
        // Applies the highlighted colour and icon to the first tab at startup.
        mTabHost.onTabChanged(TabFootDb.getTabsTxt()[0]);

        //新线程获取 app 更新信息
        new Thread(new Runnable() {
            @Override
            public void run() {
                String requestURL = "https://backend.example/tongtu";
                String data_str = "{\"type\":\"check_apk_version\",\"data\":{\"app_id\":2,\"version\":\"" + version + "\"}}";
                try {
                    JSONObject data_json = new JSONObject(data_str);
                    String result = UrlHttps.post(requestURL, data_json);
                    JSONObject result_json = new JSONObject(result);
                    // err_no 0 marks a successful reply; any other value skips the update
                    // silently.
                    if (result_json.getInt("err_no") == 0) {
                        if (result_json.getString("version").compareTo(version) > 0) {
                            Message m = new Message();
                            m.what = 1;
                            m.obj = result_json.getString("apk_url");
                            // The handler was built on the main thread during construction, so the
                            // download and permission request run there, not on this worker.
                            handler.sendMessage(m);
                        }else {
                            Log.d("aaaa", "latest version");
                        }
                    }
                } catch (Exception e) {
                    // Network or JSON failures only skip the update check; startup is unaffected.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Builds one tab per entry of getTabsTxt and indexes getTabsImg and getFragments by the same
     * i, so the arrays must be the same length. Each label also serves as the tab tag that
     * onTabChanged compares.
     */
    private void initTab() {
        for (int i = 0; i < TabFootDb.getTabsTxt().length; i++) {
            TabHost.TabSpec spec = mTabHost.newTabSpec(TabFootDb.getTabsTxt()[i]);
            View view = LayoutInflater.from(this).inflate(R.layout.tab_foot_title, null);
            TextView tv = view.findViewById(R.id.foot_tv);
            tv.setText(TabFootDb.getTabsTxt()[i]);
            ImageView iv = view.findViewById(R.id.foot_iv);
            iv.setImageResource(TabFootDb.getTabsImg()[i]);
            spec.setIndicator(view);
            Bundle bundle = new Bundle();
            mTabHost.addTab(spec, TabFootDb.getFragments()[i], bundle);
        }
    }

    /**
     * Must run before initTab: setup binds the host to the fragment manager and the main_view
     * container that addTab needs.
     */
    private void initHost() {
        mTabHost = findViewById(R.id.main_tab);
        mTabHost.setup(this, getSupportFragmentManager(), R.id.main_view);
        TabWidget mTabW = mTabHost.getTabWidget();
        mTabW.setDividerDrawable(null);
        mTabHost.setOnTabChangedListener(this);
    }

    /**
     * Restyles every indicator by matching child i of the TabWidget against label i; e.g. when
     * tabId equals getTabsTxt()[1], index 1 gets the light colour and getTabsImgLight icon and all
     * others revert to the normal ones.
     */
    @Override
    public void onTabChanged(String tabId) {
        TabWidget mTabW = mTabHost.getTabWidget();
        for (int i = 0; i < mTabW.getChildCount(); i++) {
            View view = mTabW.getChildAt(i);
            TextView tv = view.findViewById(R.id.foot_tv);
            ImageView iv = view.findViewById(R.id.foot_iv);
            if (TabFootDb.getTabsTxt()[i].equals(tabId)) {
                tv.setTextColor(this.getResources().getColor(R.color.tab_light_color));
                iv.setImageResource(TabFootDb.getTabsImgLight()[i]);
            } else {
                tv.setTextColor(this.getResources().getColor(R.color.tab_color));
                iv.setImageResource(TabFootDb.getTabsImg()[i]);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 matches the handler's storage request, and only WRITE_EXTERNAL_STORAGE is
        // checked. If it was granted, message 1 is re-posted so the whole download path runs
        // again.
        if (requestCode == 1 && pendingApkUrl != null && ActivityCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            handler.obtainMessage(1, pendingApkUrl).sendToTarget();
            pendingApkUrl = null;
        }
    }

    /**
     * Message 1 carries the apk URL from the update check or from the permission callback.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            if (msg.what == 1) {
                String apk_url = (String) msg.obj;
                String SAVE_REAL_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/download";
                String permissions[] = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // The runtime permission check is skipped on Lollipop and older.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                    if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(MainActivity.this, permissions, 1);//没获取到权限则新请求
                        pendingApkUrl = apk_url;//授权后再下载
                        // The download is deferred; it restarts from onRequestPermissionsResult
                        // once the grant arrives.
                        return false;
                    }
                }
                // The file goes under the public download folder, and installApk runs only from
                // onSuccess.
                UrlHttps.downloadFile(getApplicationContext(), apk_url, SAVE_REAL_PATH, new UrlHttps.DownloadCallback() {
                    @Override

                    public void onSuccess(File file) {
                        installApk(file);
                    }
                });
            }
            return false;
        }
    });

    /**
     * From N on, a file URI may not be handed to another app, so a FileProvider content URI with a
     * read grant is used. Older releases get the plain file URI.
     */
    private void installApk(File apkFile) {
        // 通过Intent安装APK文件
        Log.d("aaaa","installApk");
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
            if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.O){
                // On O and later this asks for the install permission when missing; the request is
                // not awaited, and the installer intent starts right after.
                if(!getPackageManager().canRequestPackageInstalls()){
                    ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES},6666);
                }
            }
            Intent intent=new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(this, "com.norromex.tongtu.fileprovider", apkFile);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            this.startActivity(intent);
            } else {
            Log.e("MainActivity","小于24");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            this.startActivity(intent);
        }
    }
}
