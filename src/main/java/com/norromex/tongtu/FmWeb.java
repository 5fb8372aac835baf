/*
 * Hosts a WebView in a fragment and, when the "name" argument equals "课程", loads the server
 * homepage with the stored user id and preference as query parameters. onCreateView inflates the
 * layout and calls loadWebView only when Util reports a connection. Otherwise the no-network
 * overlay retries the same load when tapped. loadWebView turns the overlay into a spinning loading
 * indicator, enables JavaScript and storage, and exposes WebAppInterface to page script as
 * "android". It also installs a client that swaps between the page and the overlay as loading
 * starts or fails. onResume asks the page to run its refresh function, and onDestroy releases the
 * WebView.
 */
package com.norromex.tongtu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

public class FmWeb extends Fragment {

    private String name;
    private WebView webView;
    private View view;
    private View noNetWorkView;

    /**
     * Page script reaches this as "android.gotoDetail(...)"; the call arrives on a background
     * thread, and the param string is forwarded unchanged as the h5param extra of a DetailWeb
     * activity.
     */
    public class WebAppInterface {
        @JavascriptInterface
        public void gotoDetail(String param) {
            Intent intent = new Intent(getContext(), DetailWeb.class);
            intent.putExtra("h5param", param);
            getContext().startActivity(intent);
        }
    }

    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);
        // name is read from the bundle here, so arguments carrying a "name" string must be set
        // before onCreateView, since loadWebView calls name.equals.
        name = bundle.getString("name");
    }

    @Override
    public void onDestroy() {
        // webView is assigned only in onCreateView, so a fragment destroyed before its view
        // existed has nothing to destroy.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Each resume, including the first one right after onCreateView, runs the page's own refresh()
     * JavaScript function.
     */
    @Override
    public void onResume() {
        //刷新网页
        webView.loadUrl("javascript:refresh()");
        super.onResume();
    }

    /**
     * Safe to call repeatedly from the overlay's retry tap; each call reapplies settings, adds the
     * interface again and replaces the client. The returned true is ignored by both callers.
     */
    boolean loadWebView() {
        // Resets the overlay to its loading state, undoing the error image and message that
        // onReceivedError may have set on an earlier attempt.
        ImageView animationImage = view.findViewById(R.id.no_netWork_iv);
        animationImage.setImageResource(R.drawable.ic_loading);
        animationImage.startAnimation(Util.rotateIng());
        TextView noNetworkTV = view.findViewById(R.id.no_netWork_tv);
        noNetworkTV.setText("");

        // Mode 0 is MODE_PRIVATE; a missing user_id or user_prefer becomes an empty query value,
        // e.g. "userID=&user_prefer=".
        SharedPreferences settings = getActivity().getSharedPreferences("setting", 0);
        String user_id = settings.getString("user_id", "");
        String user_prefer = settings.getString("user_prefer", "");

        // Any other name leaves the URL as the empty string.
        String strUrl = "";
        if (name.equals("课程")) {
            strUrl = Util.URL_ROOT + "homepage2?os_type=android&userID="+user_id+"&user_prefer="+user_prefer;
        }

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setDomStorageEnabled(true); // HTML5 localstorage storage
        webView.getSettings().setDatabaseEnabled(true); // database storage api
        webView.getSettings().setAppCacheEnabled(true);

        // Database and app-cache files share one directory under the app's private files dir, e.g.
        // <filesDir>/webcache.
        String cacheDirPath = getContext().getFilesDir().getAbsolutePath() + "/webcache";
        webView.getSettings().setDatabasePath(cacheDirPath);
        webView.getSettings().setAppCachePath(cacheDirPath);
        webView.addJavascriptInterface(new WebAppInterface(), "android");
        webView.loadUrl(strUrl);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation the page starts is handed to Util.openLink and cancelled here,
                // so clicked links do not move this WebView away from its page.
                Util.openLink(view, url);
                return true;
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon); //加载网页或者点击进入网页调用
                // A page start means the load got going: stop the spinner and show the WebView in
                // place of the overlay.
                animationImage.clearAnimation();
                webView.setVisibility(View.VISIBLE);
                noNetWorkView.setVisibility(View.GONE);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("aaaa", "onPageFinished " + name);
                super.onPageFinished(view, url);
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // 加载网页发生错误后调用
                Log.d("aaaa", "onReceivedError " + description + name);
                super.onReceivedError(view, errorCode, description, failingUrl);
                // On error, hide the page and turn the overlay into a retry prompt; tapping it
                // calls loadWebView, which restores the loading icon.
                animationImage.clearAnimation();
                webView.setVisibility(View.GONE);
                noNetWorkView.setVisibility(View.VISIBLE);
                // FmWeb.this.view is needed because the callback's own view parameter is the
                // WebView, which shadows the fragment's root view field.
                ImageView iv = FmWeb.this.view.findViewById(R.id.no_netWork_iv);
                iv.setImageResource(R.drawable.nonetwork);
                TextView nonet_tv = FmWeb.this.view.findViewById(R.id.no_netWork_tv);
                nonet_tv.setText("出错啦,请检查网络后,点击重新加载");
            }
        });
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        view = inflater.inflate(R.layout.fm_web, container, false);
        webView = view.findViewById(R.id.fm_webview);
        noNetWorkView = view.findViewById(R.id.no_netWork_view);
        // With no connection nothing loads, and the overlay stays as inflated until the user taps
        // it.
        if (Util.isNetConnection(getContext()))
            loadWebView();
        noNetWorkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Util.isNetConnection(view.getContext()))
                    loadWebView();
            }
        });
        //禁止父视图拦截webview的触摸事件
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the WebView still handle the event itself after the parent
                // is told not to intercept.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        Log.d("aaaa", "create FmWeb:"+name);
        return view;
    }
}
