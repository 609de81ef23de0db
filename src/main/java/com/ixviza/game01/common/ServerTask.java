/*
 * Runs two kinds of HTTP work, picked by the constructor used. In the first, a request posts form
 * data to a fixed url and hands back the parsed JSON reply through ServerCallBack. asyncJson wraps
 * a JSON object into the map that asyncMap posts. In the second, downloadByUrl fetches a file into
 * a per-type cache path from getFileByUrl and reports progress and the result through
 * FileDownloadCallBack. A file already cached is returned without a request. Both kinds share one
 * AsyncHttpClient and a persistent cookie store, and downloadByUrl overwrites the url field.
 */
package com.ixviza.game01.common;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.ixviza.game01.R;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.cookie.Cookie;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 返回为一个json对象的通讯请求
 */
public class ServerTask {
    /**
     * When this is null, asyncMap returns at once without calling any callback.
     */
    protected Context context;

    protected ServerCallBack serverCallBack;
    protected FileDownloadCallBack fileDownloadCallBack;

    /**
     * Set by the request constructor, and replaced with the requested address on each
     * downloadByUrl call.
     */
    protected String url = "";
    protected FileType fileType;

    /**
     * One client serves every request from this instance, so the cookie store and redirect setting
     * applied to it carry over to later calls.
     */
    protected AsyncHttpClient client = new AsyncHttpClient();


    /**
     * Download mode leaves serverCallBack null, so asyncMap calls made in this mode report nothing
     * back.
     */
    public ServerTask(Context context, FileDownloadCallBack _fileDownloadCallBack, FileType _fileType) {
        this.context = context;
        fileDownloadCallBack = _fileDownloadCallBack;
        fileType = _fileType;
    }

    /**
     * Request mode leaves fileType null, so downloadByUrl with a non-empty address returns without
     * any callback.
     */
    public ServerTask(Context _context, String url, ServerCallBack _serverCallBack) {
        context = _context;
        this.url = url;
        serverCallBack = _serverCallBack;


    }

    public void asyncJson(JSONObject json){
        asyncJson(json,null);
    }

    /**
     * The object is posted under the single form key json. A null object posts a request with no
     * parameters.
     */
    public void asyncJson(JSONObject json,HashMap<String, String> cookies) {
        if (json != null) {
            HashMap<String, Object> datas = new HashMap<>();
            datas.put("json", json);
            asyncMap(datas,cookies);
        }
        else
            asyncMap(null,cookies);
    }

    public void asyncMap(HashMap<String, Object> datas) {
        asyncMap(datas,null);
    }

    /**
     * 共通的异步请求方法
     */
    public void asyncMap(final HashMap<String, Object> datas, HashMap<String, String> cookies) {
        if (context == null)
            return;

        // With no connection no request is made. The error text goes to the callback if one is
        // set, otherwise it is shown as a toast.
        if (!Utils.isNetConnect(context)) {
            Log.d("zy", "!Utils.isNetConnect(context)");
            if (serverCallBack != null)
                serverCallBack.onServerError(Utils.getStr(context, R.string.net_error));
            else
                Utils.showLongThoast(context, Utils.getStr(context, R.string.net_error));
            return;
        }


        // Each map entry becomes one form parameter under its map key.
        RequestParams requestParams = new RequestParams();
        if (datas != null) {
            for (String key : datas.keySet()) {
                requestParams.put(key, datas.get(key));
            }
        }

        // The store is attached before posting so cookies set by the server are kept and sent
        // again on later requests.
        PersistentCookieStore myCookieStore = new PersistentCookieStore(context);
        client.setCookieStore(myCookieStore);

        client.post(url, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Only status 200 reaches the callback. The body is decoded with the default
                // charset and parsed as one JSON object. The cookies are read fresh from the
                // store, so they include any set by this response.
                if (statusCode == 200) {
                    if (serverCallBack != null)
                        try {
                            PersistentCookieStore myCookieStore = new PersistentCookieStore(context);
                            JSONObject jsonObject = new JSONObject(new String(responseBody));
                            serverCallBack.onServerSuccess(jsonObject, myCookieStore.getCookies());

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A body that is not a JSON object is reported as an error with a
                            // fixed message.
                            serverCallBack.onServerError("json构造出错");
                        }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Connection errors and error statuses are reported with the throwable's text.
                if (serverCallBack != null)
                    serverCallBack.onServerError(error.toString());
            }
        });
    }

    /**
     * Joins the stored cookies into a header-style string of name=value; pairs and skips any
     * cookie whose name or value is empty. For example, sid=ab and uid=7 give "sid=ab;uid=7;". The
     * list is also passed to Utils.setCookies and logged.
     */
    private String getCookieText() {
        PersistentCookieStore myCookieStore = new PersistentCookieStore(context);
        List<Cookie> cookies = myCookieStore.getCookies();
        Log.d("zy", "cookies.size() = " + cookies.size());
        Utils.setCookies(cookies);
        for (Cookie cookie:cookies) {
            Log.d("zy", cookie.getName() + " = " + cookie.getValue());
        }

        StringBuffer sb = new StringBuffer();
        String name;
        String value;
        for (int i = 0; i < cookies.size(); i++) {
            Cookie cookie = cookies.get(i);
            name = cookie.getName();
            value = cookie.getValue();
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
                sb.append(name + "=");
                sb.append(value + ";");
            }
        }
        Log.e("cookie", sb.toString());
        return sb.toString();
    }

    public void downloadByUrl(String url) {
        downloadByUrl(url, false);
    }

    public void downloadByUrl(String _url, boolean force) {
        // An empty address is reported as a failure with a null file, before fileType is checked.
        if (TextUtils.isEmpty(_url)) {
            fileDownloadCallBack.onDownloadFail(null, fileType);
            return;
        }

        if (fileType == null)
            return;

        url = _url;

        // The cache path depends only on the type and the last path segment of the address, so two
        // addresses ending in the same name share one file.
        File file = getFileByUrl(context, url, fileType);
        //判断是否存在
        if (file.exists()) {
            // A zero-length file counts as unfinished and is fetched again. With force set, the
            // file is always fetched again.
            if (force || file.length() == 0) file.delete();
            else {
                fileDownloadCallBack.onDownloadSuccess(file, fileType);
                return;
            }
        }

        // The response is written straight into the cache file, so later calls find it there.
        FileAsyncHttpResponseHandler fileAsyncHttpResponseHandler = new FileAsyncHttpResponseHandler(file) {
            @Override
            public void onCancel() {
                super.onCancel();
                System.out.print("cancel success!");
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                super.onProgress(bytesWritten, totalSize);
                // Percentage of bytes written, e.g. 512 of 2048 bytes gives 25. Without a known
                // total size (no Content-Length) no progress is reported.
                if (totalSize > 0)
                    fileDownloadCallBack.onProgress((int) ((bytesWritten * 1.0f / totalSize) * 100));
            }

            @Override
            public void onStart() {
                // called before request is started
                super.onStart();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                if (throwable != null) throwable.printStackTrace();
                // The partial download is deleted, so a later call does not take it as cached.
                // Failure always reports a null file.
                deleteTargetFile();
                fileDownloadCallBack.onDownloadFail(null, fileType);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                fileDownloadCallBack.onDownloadSuccess(file, fileType);
            }
        };
        // Redirects stay enabled on the shared client, which also affects later posts from this
        // instance.
        client.setEnableRedirects(true);
        client.get(context, url, fileAsyncHttpResponseHandler);
    }


    /**
     * onServerSuccess is called only after a 200 status and a successful parse. Every other
     * outcome arrives as a text message in onServerError.
     */
    public interface ServerCallBack {
        void onServerError(String msg);

        void onServerSuccess(JSONObject jsonObject, List<Cookie> cookies);
    }

    /**
     * Progress is a percentage from 0 to 100. onDownloadFail receives a null file.
     */
    public interface FileDownloadCallBack {
        void onProgress(int progress);

        void onDownloadFail(File file, FileType fileType);

        void onDownloadSuccess(File file, FileType fileType);
    }

    /**
     * Each constant chooses a subfolder under the image folder in getFileByUrl, and apk files are
     * stored there too.
     */
    public enum FileType {
        brand, product, comment, avatar, ad, icon, act, apk
    }


    /**
     * 取到缓存的图片
     */
    public static File getFileByUrl(Context context, String url, FileType fileType) {
        // The switch needs a non-null type; downloadByUrl checks this before calling.
        File file = null;
        String saveDir = Constants.getStoreDir(context) + "/" + Constants.image;
        switch (fileType) {
            case avatar:
                file = new File(saveDir+"/"+ Constants.avatar);
                break;
            case ad:
                file = new File(saveDir+"/"+ Constants.ad);
                break;
            case brand:
                file = new File(saveDir+"/"+ Constants.brand);
                break;
            case product:
                file = new File(saveDir+"/"+ Constants.product);
                break;
            case comment:
                file = new File(saveDir+"/"+ Constants.comment);
                break;
            case icon:
                file = new File(saveDir+"/"+ Constants.icon);
                break;
            case act:
                file = new File(saveDir+"/"+ Constants.act);
                break;
            case apk:
                file = new File(saveDir+"/"+ Constants.apk);
                break;
        }

        // mkdirs also creates the missing storage root and image folders.
        if (!file.exists())
            file.mkdirs();

        return new File(file, url.substring(url.lastIndexOf("/") + 1)+ "_");
    }
}
