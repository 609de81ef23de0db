/*
 * Static Android helpers: a connectivity check, a string-resource lookup, a long toast, and one
 * process-wide cookie list that setCookies replaces whole.
 */
package com.ixviza.game01.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import cz.msebera.android.httpclient.cookie.Cookie;

import java.util.List;

public class Utils {
    /**
     * Shared by all callers and null until setCookies first runs; each call stores the given list
     * in place of the old one.
     */
    protected static List<Cookie> cookies;

    /**
     * 判断当前是否有已连接的网络
     */
    public static boolean isNetConnect(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A null active network yields false before isConnected is ever called.
        return info != null && info.isConnected();
    }

    public static String getStr(Context context, int resId) {
        return context.getString(resId);
    }

    public static void showLongThoast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    public static void setCookies(List<Cookie> _cookies) {
        cookies = _cookies;
    }
}
