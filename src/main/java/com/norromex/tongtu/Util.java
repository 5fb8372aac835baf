/*
 * Static helpers with no state of their own: sending a link either to an in-app WebView or to the
 * system browser, a spinner animation, a connectivity check, packing PCM samples into bytes and
 * checking phone numbers.
 */
package com.norromex.tongtu;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;

public class Util {
    // 网页根地址,与接口同一后端
    public static final String URL_ROOT = "https://backend.example/";

    // 本站网页在带有android接口的WebView中打开,站外链接交给系统浏览器
    public static void openLink(WebView view, String url) {
        if (url.startsWith(URL_ROOT)) {
            view.loadUrl(url);
        } else {
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    // 加载图标的无限旋转动画
    public static Animation rotateIng() {
        // The pivot is at half the view's own width and height, so it spins about its centre; with
        // the lines below it makes one linear turn per 1000 ms and repeats until cancelled.
        RotateAnimation rotate = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        return rotate;
    }

    // 当前是否有已连接的网络
    public static boolean isNetConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both give false.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // 16 位采样转为小端字节序
    public static byte[] shortToByte(short[] data) {
        byte[] bytes = new byte[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // Low byte first: the sample 0x1234 becomes 0x34 then 0x12, and -1 becomes 0xff, 0xff;
            // the result is always twice the input length.
            bytes[2 * i] = (byte) (data[i] & 0xff);
            bytes[2 * i + 1] = (byte) ((data[i] >> 8) & 0xff);
        }
        return bytes;
    }

    // 大陆手机号: 11 位, 1 开头, 第二位 3-9
    public static boolean isPhoneNum(String phone) {
        // matches needs the whole string to fit: "13900000001" passes, "12345678901" fails on its
        // second digit, and null is rejected before the call.
        return phone != null && phone.matches("1[3-9]\\d{9}");
    }
}
