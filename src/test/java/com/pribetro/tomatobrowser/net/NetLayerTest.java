/*
 * Exercises the server-facing layer end to end: account actions through AuthWorker, note actions
 * through ActionRequest, the unread count, syncing top sites and engines into their databases, the
 * update check, Downloader's file cache, TaskRegistry picture loads and SerialExecutor's ordering.
 * Workers reply to a Catcher, a handler on the main looper, and Catcher.await polls through
 * waitFor until a reply arrives. Tests that touch start-up data first wait for the app's start-up
 * sync to write its preferences. Accounts use a nanoTime-based mail so that repeated runs never
 * collide with an existing user.
 */
package com.pribetro.tomatobrowser.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pribetro.tomatobrowser.AppTest;
import com.pribetro.tomatobrowser.R;
import com.pribetro.tomatobrowser.callback.FileCallback;
import com.pribetro.tomatobrowser.database.GlobalNationDatabase;
import com.pribetro.tomatobrowser.database.SearchEngineDao;
import com.pribetro.tomatobrowser.database.SinceConfigDao;
import com.pribetro.tomatobrowser.model.item.CounterItem;
import com.pribetro.tomatobrowser.preferences.PreferenceHelper;
import com.pribetro.tomatobrowser.sync.AuthWorker;
import com.pribetro.tomatobrowser.sync.CountrySyncWorker;
import com.pribetro.tomatobrowser.sync.SiteSyncWorker;
import com.pribetro.tomatobrowser.sync.SyncScope;
import com.pribetro.tomatobrowser.sync.UnreadWorker;
import com.pribetro.tomatobrowser.update.UpdateCheckListener;
import com.pribetro.tomatobrowser.update.UpdateTask;
import com.pribetro.tomatobrowser.util.AppState;
import com.pribetro.tomatobrowser.util.Base64Utils;
import com.pribetro.tomatobrowser.util.Downloader;
import com.pribetro.tomatobrowser.util.ImageCacheDir;
import com.pribetro.tomatobrowser.util.ImageKind;
import com.pribetro.tomatobrowser.util.TaskListener;
import com.pribetro.tomatobrowser.util.TaskRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The server-facing layer against the backend stand-in: accounts and notes over https, top sites,
 * engines, the update check, the file cache and picture downloads.
 */
public class NetLayerTest extends AppTest {

    /**
     * Context for the workers, stores and preferences used below.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A main-looper handler keeping a copy of the last message it got. */
    static class Catcher extends Handler {
        /**
         * Written on the main looper and read by the polling in await, hence volatile.
         */
        volatile Message got;

        Catcher() {
            super(Looper.getMainLooper());
        }

        public void handleMessage(Message m) {
            // The looper recycles a Message once handleMessage returns, so a copy is kept instead
            // of the original.
            got = Message.obtain(m);
        }

        /**
         * Returns the first message seen; a later one replaces it in got.
         */
        Message await() throws Exception {
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return got != null;
                }
            });
            return got;
        }
    }

    /**
     * A fresh worker and catcher per call keep replies from different actions apart. The
     * credentials travel in the message's data bundle.
     */
    private Message auth(UserAction action, String mail, String password) throws Exception {
        Catcher c = new Catcher();
        AuthWorker worker = new AuthWorker("auth", app, action);
        worker.setCallback(c);
        Message msg = new Message();
        msg.getData().putString("mail", mail);
        msg.getData().putString("password", password);
        worker.enqueue(msg);
        return c.await();
    }

    /**
     * The worker puts the server's reply in the data bundle as JSON text under "result".
     */
    private static JSONObject result(Message m) throws Exception {
        return new JSONObject(m.getData().getString("result"));
    }

    /**
     * A refused reply must fail the success check, and that check is expected to have shown the
     * toast with the given tip.
     */
    private void assertRefused(JSONObject response, int tip) {
        assertFalse(ResponseChecker.isSuccessResponse(response, app));
        assertEquals(app.getString(tip), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void accountsOverHttpsThroughAuthWorker() throws Exception {
        String mail = "net" + System.nanoTime() + "@example.com";
        Message m = auth(UserAction.CHECK, mail, null);
        // The reply's what tells the actions apart: 4 for a check, 3 for register and 2 for login.
        assertEquals(4, m.what);
        assertEquals("0", result(m).getJSONObject("data").getString("isexist"));
        m = auth(UserAction.REGISTER, mail, "pass 1");
        assertEquals(3, m.what);
        JSONObject reg = result(m).getJSONObject("data");
        // Registering returns a non-empty token and an all-digit order id.
        assertTrue(reg.getString("token").length() > 0 && reg.getString("orderId").matches("\\d+"));
        assertEquals("1", result(auth(UserAction.CHECK, mail, null)).getJSONObject("data").getString("isexist"));
        m = auth(UserAction.LOGIN, mail, "pass 1");
        assertEquals(2, m.what);
        assertTrue(ResponseChecker.isSuccessResponse(result(m), app));
        assertEquals(reg.getString("u"), result(m).getJSONObject("data").getString("u"));

        // A wrong password, a blank mail and registering a taken mail each fail with their own
        // tip.
        assertRefused(result(auth(UserAction.LOGIN, mail, "pass")), R.string.user_info_error_tip);
        assertRefused(result(auth(UserAction.CHECK, " ", null)), R.string.request_err_tip);
        assertRefused(result(auth(UserAction.REGISTER, mail, "x")), R.string.permission_not_allowed_tip);
    }

    @Test
    public void replyThatIsNotJsonGivesNoResponse() {
        // That page is not JSON, so post leaves the response null instead of throwing.
        JsonPostClient client = new JsonPostClient("http://www.browser.example/help.html");
        client.post();
        assertNull(client.getResponse());
    }

    /**
     * Submits synchronously, requires the server's "S200" code and returns the data part.
     */
    private static JSONObject send(ActionRequest r) {
        r.submit();
        assertEquals("S200", r.getResponse().optString("msg"));
        return r.getResponse().optJSONObject("data");
    }

    private JSONObject save(String u, String token, String text) {
        ActionRequest r = new ActionRequest(app, Action.SAVE);
        r.save(u, token, text, "", "text", "");
        return send(r);
    }

    private JSONObject list(String u, String token, String since) {
        ActionRequest r = new ActionRequest(app, Action.GET_LIST);
        r.fetchSince(u, token, since);
        return send(r);
    }

    @Test
    public void notesOverHttpsAndUnreadCount() throws Exception {
        JSONObject user = result(auth(UserAction.REGISTER, "n" + System.nanoTime() + "@example.com", "pw"))
                .getJSONObject("data");
        String u = user.getString("u"), token = user.getString("token");
        // Non-ASCII text checks that content comes back through base64 unchanged.
        String a = save(u, token, "Tomato 笔记 a").getString("itemId");
        String b = save(u, token, "note b").getString("itemId");
        JSONObject page = list(u, token, "0");
        JSONArray items = page.getJSONArray("items");
        assertEquals(2, items.length());
        // A listing from "0" returns every note, the first one saved first.
        assertEquals(a, items.getJSONObject(0).getString("itemId"));
        assertEquals("Tomato 笔记 a", Base64Utils.decodeBase64(items.getJSONObject(0).getString("content")));

        ActionRequest r = new ActionRequest(app, Action.DELETE);
        r.delete(u, token, a);
        send(r);
        // Listing from the previous since returns only later changes: the deleted note comes back
        // with status "delete".
        page = list(u, token, page.getString("since"));
        assertEquals(a, page.getJSONArray("items").getJSONObject(0).getString("itemId"));
        assertEquals("delete", page.getJSONArray("items").getJSONObject(0).getString("status"));

        String c = save(u, token, "c").getString("itemId"), d = save(u, token, "d").getString("itemId");
        r = new ActionRequest(app, Action.MULTI_DEL);
        // Several ids go in one comma-separated string, and the reply counts both deletions.
        r.multiDelete(u, token, c + "," + d);
        assertEquals(2, send(r).getInt("deleted"));

        r = new ActionRequest(app, Action.GET_SNAPSHOT);
        r.getSnapshot(u, token, b);
        assertEquals("note b", Base64Utils.decodeBase64(send(r).getString("content")));
        r = new ActionRequest(app, Action.REPORT);
        r.report(u, token, b);
        send(r);

        // unread: live notes after the since the last sync stored
        String since = list(u, token, page.getString("since")).getString("since");
        save(u, token, "e");
        // The user, token and since config give the worker what it needs to ask for this user's
        // count.
        PreferenceHelper.putString(app, "uid", u);
        PreferenceHelper.putString(app, "token", token);
        CounterItem config = new CounterItem();
        config.setLabel(u);
        config.setValue(since);
        SinceConfigDao.getInstance(app).saveSinceConfig(config, u);
        // Reset so that the final assertion shows the worker set it.
        AppState.count = 0;
        Catcher catcher = new Catcher();
        UnreadWorker worker = new UnreadWorker("unread", app);
        worker.setHandler(catcher);
        worker.sendMessage(new Message());
        // The worker's reply carries the parsed JSON as the message's obj.
        JSONObject reply = (JSONObject) catcher.await().obj;
        assertEquals(1, reply.getJSONObject("data").getInt("count"));
        assertEquals(1, PreferenceHelper.getInt(app, "unread_count"));
        assertEquals(1, AppState.count);
    }

    /**
     * The count and country go to the worker in the message's data bundle.
     */
    private Message syncSites(int count) throws Exception {
        Catcher c = new Catcher();
        SiteSyncWorker worker = new SiteSyncWorker("sites", app, SyncScope.GLOBAL);
        worker.setListener(c);
        Message msg = new Message();
        msg.getData().putInt("count", count);
        msg.getData().putString("country", "global");
        worker.sendMessage(msg);
        return c.await();
    }

    @Test
    public void topSitesStoredOnlyAboveTwelve() throws Exception {
        // the start-up sync (GlobalContext) writes the flag first
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.getSharedPreferences("tomato_config", 0).contains("isNeedUpdateUrls");
            }
        });
        GlobalNationDatabase db = GlobalNationDatabase.getInstance(app);
        db.clearUrls();
        // With 12 requested the server sends 12 sites, yet none are stored and result is false.
        Message m = syncSites(12);
        assertFalse(m.getData().getBoolean("result"));
        assertEquals(12, new JSONObject(m.getData().getString("data")).getJSONArray("sites").length());
        assertEquals(0, db.getTopUrls(1, 500).size());

        m = syncSites(500);
        assertTrue(m.getData().getBoolean("result"));
        assertEquals("sites", m.getData().getString("name"));
        // With 500 requested the server sends 16 sites, all stored, and the update flag is set.
        assertEquals(16, db.getTopUrls(1, 500).size());
        assertTrue(PreferenceHelper.getBoolean(app, "isNeedUpdateUrls"));
        // a sync that gets no sites stores none and says so; the flag stays
        assertFalse(syncSites(0).getData().getBoolean("result"));
        assertTrue(PreferenceHelper.getBoolean(app, "isNeedUpdateUrls"));
    }

    @Test
    public void enginesStoredWithDefaultEngine() throws Exception {
        // after the start-up sync has set its default, a sync for another country replaces it
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return PreferenceHelper.getString(app, "GeneralSearchFavUrl").length() > 0;
            }
        });
        Message msg = new Message();
        msg.getData().putInt("count", 12);
        msg.getData().putString("country", "cn");
        // Syncs engines for "cn", replacing the default engine the start-up sync set.
        new CountrySyncWorker("engines", app).sendMessage(msg);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // the default engine's logo is the last of its prefs to be written
                return "www.browser.example/static/engine/baidu.com.png".equals(
                        PreferenceHelper.getString(app, "GeneralSearchFavUrl"));
            }
        });
        assertEquals("百度", PreferenceHelper.getString(app, "search_engine"));
        assertEquals("cn", PreferenceHelper.getString(app, "country"));
        assertEquals("http://www.baidu.com/s?wd=%s", PreferenceHelper.getString(app, "GeneralSearchUrl"));
        // Three engines were stored under the area "cn".
        assertEquals(3, SearchEngineDao.getInstance(app).getEnginesByArea("cn").size());
    }

    private JSONObject[] checkUpdate() throws Exception {
        // got keeps the data the listener received; done[0] marks the callback ran and done[1]
        // holds the updatable flag.
        final JSONObject[] got = new JSONObject[1];
        final boolean[] done = new boolean[2];
        new UpdateTask(app).checkUpdate(new UpdateCheckListener() {
            public void onUpdateChecked(boolean updatable, JSONObject data) {
                got[0] = data;
                done[1] = updatable;
                done[0] = true;
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return done[0];
            }
        });
        // An update is reported exactly when data comes with it.
        assertEquals(got[0] != null, done[1]);
        return got;
    }

    @Test
    public void updateCheckSeesNewerVersionOnly() throws Exception {
        // With the server's default latest version there is nothing newer, so no data comes back.
        assertNull(checkUpdate()[0]);
        // Raising the server's latest version to 9.9 makes an update visible; it is cleared in
        // finally so other tests see the default again.
        System.setProperty("stubserver.latestVersion", "9.9");
        try {
            JSONObject data = checkUpdate()[0];
            assertEquals("9.9", data.getString("version"));
            assertTrue(data.getString("url").endsWith("tomato-9.9.apk"));
            assertTrue(data.getString("desc").length() > 0);
        } finally {
            System.clearProperty("stubserver.latestVersion");
        }
    }

    private File cached(String url) throws Exception {
        // Cached files live under cacheDir/http, named "cache_" plus the URL-encoded URL.
        return new File(app.getCacheDir(), "http/cache_" + URLEncoder.encode(url, "UTF-8"));
    }

    @Test
    public void downloaderCachesFilesAndSkipsFailures() throws Exception {
        String url = "http://www.browser.example/static/logo/netlayer.com.png";
        File f = Downloader.downloadSync(app, url);
        assertEquals(cached(url), f);
        assertTrue(f.length() > 0);
        // Overwriting the cached file shows that the next downloadSync returns the existing file
        // and does not fetch again.
        FileWriter w = new FileWriter(f);
        w.write("kept");
        w.close();
        assertEquals("kept", new String(Files.readAllBytes(Downloader.downloadSync(app, url).toPath())));
        String missing = "http://www.browser.example/static/none.png";
        // A missing resource gives null and leaves no cache file behind.
        assertNull(Downloader.downloadSync(app, missing));
        assertFalse(cached(missing).exists());

        // got[0] holds the last file length (-1 for no file) and got[1] the number of callbacks.
        final long[] got = {-1, 0};
        FileCallback callback = new FileCallback() {
            public void onResult(File file) {
                got[0] = file == null ? -1 : file.length();
                got[1]++;
            }
        };
        // a failed download calls back with no file
        assertNull(Downloader.downloadAsync(app, missing, callback));
        waitFor(calls(got, 1));
        assertEquals(-1, got[0]);
        String url2 = "http://www.browser.example/static/engine/netlayer.png";
        // An uncached URL returns null at once and delivers the file through the callback.
        assertNull(Downloader.downloadAsync(app, url2, callback));
        waitFor(calls(got, 2));
        // the file is whole when the callback gets it
        assertEquals(cached(url2).length(), got[0]);
        assertTrue(got[0] > 0);
        // A cached URL is returned directly with no callback, as the count of 3 below shows.
        assertEquals(cached(url2), Downloader.downloadAsync(app, url2, callback));

        // a cache folder that cannot be made: no file and no crash
        final File notDir = f;
        // The cache "folder" is a plain file, so the http folder under it cannot be made.
        Context noCache = new ContextWrapper(app) {
            public File getCacheDir() {
                return notDir;
            }
        };
        assertNull(Downloader.downloadSync(noCache, url2));
        assertNull(Downloader.downloadAsync(noCache, url2, callback));
        // Only the async call on the bad folder called back (the third call), and it gave no file.
        assertEquals(3, got[1]);
        assertEquals(-1, got[0]);

        // a connection that drops partway leaves no file
        final ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread() {
            public void run() {
                try {
                    Socket s = cut.accept();
                    BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    // Reads request lines up to the blank line that ends the headers.
                    while (request.readLine().length() > 0) {
                    }
                    // Promises a chunk of 5 bytes, sends them, then closes without the closing
                    // chunk, so the body ends early.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhalf-".getBytes());
                    s.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        String url3 = "http://127.0.0.1:" + cut.getLocalPort() + "/cut.png";
        assertNull(Downloader.downloadSync(app, url3));
        cut.close();
        // The cut transfer left no partial file in the cache.
        assertFalse(cached(url3).exists());
    }

    /**
     * Condition for waitFor: true once the callback has run n times.
     */
    private static Callable<Boolean> calls(final long[] got, final long n) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return got[1] == n;
            }
        };
    }

    @Test
    public void pictureFilesLoadWithProgress() throws Exception {
        final int[] seen = new int[4]; // calls, done, total, completed
        TaskListener listener = new TaskListener() {
            public void onProgress(int done, int total) {
                seen[0]++;
                seen[1] = done;
                seen[2] = total;
            }

            public void onComplete() {
                seen[3]++;
            }
        };
        String url = "http://www.browser.example/static/file/photo.jpg";
        String path = ImageCacheDir.getCachePath(url, ImageKind.picture_large);
        // The whole 300 KB file is written. Progress came more than once, ending with done equal
        // to total, and completion came once.
        assertTrue(TaskRegistry.loadFile(url, listener, path, ImageKind.picture_large));
        assertEquals(300 * 1024, new File(path).length());
        assertTrue(seen[0] > 1);
        assertEquals(300 * 1024, seen[1]);
        assertEquals(300 * 1024, seen[2]);
        assertEquals(1, seen[3]);
        // present: no second download
        assertTrue(TaskRegistry.loadFile(url, listener, path, ImageKind.picture_large));
        assertEquals(1, seen[3]);

        String missing = "http://www.browser.example/static/none.jpg";
        String missingPath = ImageCacheDir.getCachePath(missing, ImageKind.picture_large);
        // A missing picture fails, leaves no file and never reports completion.
        assertFalse(TaskRegistry.loadFile(missing, listener, missingPath, ImageKind.picture_large));
        assertFalse(new File(missingPath).exists());
        assertEquals(1, seen[3]);
    }

    @Test
    public void serialTasksRunInTheOrderGiven() throws Exception {
        // first holds back the first task; done waits for the three numbered tasks.
        final CountDownLatch first = new CountDownLatch(1);
        final CountDownLatch done = new CountDownLatch(3);
        final StringBuffer order = new StringBuffer();
        SerialExecutor serial = new SerialExecutor();
        // The first task blocks for up to 10 seconds, so the three after it are queued behind it.
        serial.execute(new Runnable() {
            public void run() {
                try {
                    first.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
            }
        });
        for (int i = 1; i <= 3; i++) {
            final int n = i;
            serial.execute(new Runnable() {
                public void run() {
                    order.append(n);
                    done.countDown();
                }
            });
        }
        // Releasing the first task lets the queue drain.
        first.countDown();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // The digits appear in submission order, so tasks ran one at a time, in the order given.
        assertEquals("123", order.toString());
    }
}
