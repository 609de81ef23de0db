/*
 * Exercises ServerTask under Robolectric against a local HttpServer bound to a free loopback port.
 * Each test starts a fresh server. Its contexts echo posted JSON and set a cookie, reply with
 * non-object JSON or status 500, serve fixed image bytes, or cut a body short. The shared requests
 * counter shows whether the network was hit. Calls records whichever callback fires, and await
 * pumps the main looper until one does, so results posted back to the main thread are delivered.
 */
package com.ixviza.game01.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.Toast;

import com.ixviza.game01.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import cz.msebera.android.httpclient.cookie.Cookie;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServerTaskTest {
    /**
     * Fixed payload served by /pics/ and partly by /cut/; downloaded files are compared byte for
     * byte against it.
     */
    static final byte[] PNG = "png bytes".getBytes(StandardCharsets.UTF_8);

    Context context = RuntimeEnvironment.getApplication();
    HttpServer server;
    String base;
    AtomicInteger requests = new AtomicInteger();
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile; holds
     * the Cookie header of the latest /json request.
     */
    volatile String cookieSent;

    // Records what either callback receives.
    class Calls implements ServerTask.ServerCallBack, ServerTask.FileDownloadCallBack {
        boolean done;
        String error;
        JSONObject json;
        List<Cookie> cookies;
        File file;
        ServerTask.FileType type;
        int progress;

        public void onServerError(String msg) { error = msg; done = true; }
        public void onServerSuccess(JSONObject o, List<Cookie> c) { json = o; cookies = c; done = true; }
        public void onProgress(int p) { progress = Math.max(progress, p); }
        public void onDownloadFail(File f, ServerTask.FileType t) { file = f; type = t; error = "fail"; done = true; }
        public void onDownloadSuccess(File f, ServerTask.FileType t) { file = f; type = t; done = true; }

        /**
         * Polls up to 500 times, idling the main looper and sleeping 10 ms between tries, so a
         * callback has roughly five seconds to arrive before the test fails.
         */
        Calls await() throws InterruptedException {
            for (int i = 0; i < 500 && !done; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                if (!done) Thread.sleep(10);
            }
            assertTrue("no callback", done);
            return this;
        }
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS choose a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/json", ex -> {
            cookieSent = ex.getRequestHeaders().getFirst("Cookie");
            String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Every /json reply sets sid=abc, which the second post in postsJsonAndKeepsCookies
            // expects to see sent back.
            ex.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/");
            // The body arrives form-encoded as json=...; stripping that prefix and URL-decoding
            // echoes the posted object back as the response body.
            reply(ex, 200, URLDecoder.decode(form.replaceFirst("^json=", ""), "UTF-8").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/text", ex -> reply(ex, 200, "[1]".getBytes()));
        server.createContext("/fail", ex -> reply(ex, 500, "{}".getBytes()));
        server.createContext("/pics/", ex -> reply(ex, 200, PNG));
        server.createContext("/cut/", ex -> { // breaks off after part of the promised body
            // Promises 1000 bytes but writes only the PNG bytes before closing, so the client sees
            // a truncated body.
            ex.sendResponseHeaders(200, 1000);
            ex.getResponseBody().write(PNG);
            ex.getResponseBody().flush();
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    void reply(HttpExchange ex, int status, byte[] body) throws java.io.IOException {
        // Only replies sent through this method are counted, so /cut/ requests never change the
        // counter.
        requests.incrementAndGet();
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    Calls post(String path, JSONObject json) throws Exception {
        Calls calls = new Calls();
        // asyncJson returns at once, so await is what blocks until a callback reports.
        new ServerTask(context, base + path, calls).asyncJson(json);
        return calls.await();
    }

    Calls download(String url, boolean force) throws Exception {
        Calls calls = new Calls();
        new ServerTask(context, calls, ServerTask.FileType.product).downloadByUrl(url, force);
        return calls.await();
    }

    @Test
    public void postsJsonAndKeepsCookies() throws Exception {
        Calls calls = post("/json", new JSONObject().put("name", "zy"));
        assertNull(calls.error);
        assertEquals("zy", calls.json.getString("name"));
        assertEquals("sid", calls.cookies.get(0).getName());
        assertEquals("abc", calls.cookies.get(0).getValue());

        // A fresh ServerTask still sends the cookie from the first reply, so cookies outlive a
        // single task.
        post("/json", new JSONObject());
        assertEquals("sid=abc", cookieSent);
    }

    @Test
    public void badRepliesEndInServerError() throws Exception {
        // A 200 reply whose body is a JSON array rather than an object must produce this exact
        // message.
        assertEquals("json构造出错", post("/text", new JSONObject()).error);
        Calls failed = post("/fail", new JSONObject());
        assertNull(failed.json);
        assertNotNull(failed.error);
    }

    @Test
    public void offlineNothingIsSent() throws Exception {
        // Clearing the shadow's active network makes Utils.isNetConnect report false.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String netError = context.getString(R.string.net_error);

        assertEquals(netError, post("/json", new JSONObject()).error);
        // With a null callback, the offline error is expected to appear as a long toast instead.
        new ServerTask(context, base + "/json", null).asyncJson(null);
        assertEquals(netError, ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        // Zero requests shows that the offline check runs before any connection is opened.
        assertEquals(0, requests.get());
    }

    @Test
    public void downloadsThenReusesCacheUntilForced() throws Exception {
        String url = base + "/pics/b.png";
        Calls calls = download(url, false);
        // The cache path is the files dir, then image/, then the type's name, then the URL's last
        // segment with an underscore appended, so b.png becomes b.png_.
        File expected = new File(context.getFilesDir(), "image/product/b.png_");
        assertEquals(expected, calls.file);
        assertEquals(ServerTask.FileType.product, calls.type);
        assertArrayEquals(PNG, Files.readAllBytes(expected.toPath()));
        assertEquals(100, calls.progress);

        // The same URL without force is served from the cache and the count stays 1; with
        // force=true it downloads again and the count becomes 2.
        assertEquals(expected, download(url, false).file);
        assertEquals(1, requests.get());
        assertEquals(expected, download(url, true).file);
        assertEquals(2, requests.get());
    }

    @Test
    public void downloadFailuresAndEmptyCache() throws Exception {
        // An empty URL and a 404 both fail with the requested type and a null file.
        Calls empty = download("", false);
        assertNotNull(empty.error);
        assertNull(empty.file);
        assertEquals(ServerTask.FileType.product, empty.type);

        Calls missing = download(base + "/missing.png", false);
        assertNotNull(missing.error);
        assertNull(missing.file);
        assertEquals(ServerTask.FileType.product, missing.type);

        // A cache file that exists but is empty is not treated as cached: the download refills it
        // with the PNG bytes.
        File cached = ServerTask.getFileByUrl(context, base + "/pics/c.png", ServerTask.FileType.product);
        new FileOutputStream(cached).close();
        download(base + "/pics/c.png", false);
        assertArrayEquals(PNG, Files.readAllBytes(cached.toPath()));

        // Truncated bodies fail on both attempts, so a partial write left by the first does not
        // count as a cache hit on the second.
        assertNotNull(download(base + "/cut/d.png", false).error);
        assertNotNull(download(base + "/cut/d.png", false).error);
    }

    @Test
    public void storeDirFollowsExternalStorageAndTypesGetFolders() {
        // With external storage mounted, the store dir is the macao folder on it; once the storage
        // is removed, it falls back to the app's files dir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(Environment.getExternalStorageDirectory() + "/macao", Constants.getStoreDir(context));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(context.getFilesDir().getAbsolutePath(), Constants.getStoreDir(context));

        Set<File> folders = new HashSet<>();
        for (ServerTask.FileType type : ServerTask.FileType.values()) {
            // Every FileType maps to its own existing folder under image/, and the size of the set
            // shows that no two types share one.
            File file = ServerTask.getFileByUrl(context, "http://h/x/a.png", type);
            assertEquals("a.png_", file.getName());
            assertEquals(new File(context.getFilesDir(), "image/" + type.name()), file.getParentFile());
            assertTrue(file.getParentFile().isDirectory());
            folders.add(file.getParentFile());
        }
        assertEquals(ServerTask.FileType.values().length, folders.size());
    }
}
