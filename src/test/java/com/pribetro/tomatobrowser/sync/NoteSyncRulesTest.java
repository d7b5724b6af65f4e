/*
 * Checks three note-sync behaviours under Robolectric: NoteSyncWorker.syncNotes merging server
 * deltas into AppState.items and storing the since value, DrawableTouchListener hit-testing taps
 * on a TextView's left drawable, and the reply codes the worker sends to a Handler for local and
 * server actions. The helpers live and delta build JSON in the shape of a list reply, and ids
 * flattens the merged list so one string comparison checks both its contents and its order.
 */
package com.pribetro.tomatobrowser.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.widget.TextView;

import com.pribetro.tomatobrowser.AppTest;
import com.pribetro.tomatobrowser.NoteListActivity;
import com.pribetro.tomatobrowser.database.SinceConfigDao;
import com.pribetro.tomatobrowser.model.item.CounterItem;
import com.pribetro.tomatobrowser.model.item.NoteItemBase;
import com.pribetro.tomatobrowser.model.item.NoteType;
import com.pribetro.tomatobrowser.net.Action;
import com.pribetro.tomatobrowser.preferences.PreferenceHelper;
import com.pribetro.tomatobrowser.util.AppState;
import com.pribetro.tomatobrowser.util.Base64Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/** The rules the notes jobs rest on: merging a server delta, and the workers' reply codes. */
public class NoteSyncRulesTest extends AppTest {

    Context c = RuntimeEnvironment.getApplication();
    // ids and URLs of this run only: the notes database outlives a test
    long id = 2000000000L + System.nanoTime() % 100000000L;
    /**
     * Both url items below share this address, so the second one has to replace the first rather
     * than be added next to it.
     */
    String url = "http://www.browser.example/clip" + id + ".html";

    /**
     * Builds one live item as a list reply carries it; utime sets the order of the merged list
     * (newest first), and ctime is a parseable "1" so that a test can break a single entry by
     * overwriting it.
     */
    static JSONObject live(long id, String type, String text, String gurl, long utime) throws Exception {
        return new JSONObject().put("itemId", id).put("status", "live").put("type", type)
                .put("content", Base64Utils.encodeBase64(text)).put("ctime", "1").put("utime", "" + utime)
                .put("now", "0").put("title", text).put("gurl", gurl).put("images", new JSONArray())
                .put("videos", new JSONObject());
    }

    /**
     * Wraps the items in the success envelope (code 200, msg S200); since is the value the worker
     * is expected to store only if the whole batch merges.
     */
    static JSONObject delta(String since, JSONObject... items) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject i : items) {
            a.put(i);
        }
        return new JSONObject().put("code", "200").put("msg", "S200")
                .put("data", new JSONObject().put("since", since).put("items", a));
    }

    /**
     * The first test expects each pair to read itemId=title, so for these synced notes getTitle
     * yields the item id and getAuthor the title text.
     */
    static String ids(ArrayList<NoteItemBase> notes) {
        String s = "";
        for (NoteItemBase n : notes) {
            s += n.getTitle() + "=" + n.getAuthor() + ";";
        }
        return s;
    }

    @Test
    public void aDeltaAddsUpdatesAndDeletesNotesAndReplacesClipsOfTheSameUrl() throws Exception {
        // The uid decides which user the since is stored under, as the later checks through
        // SinceConfigDao and NoteHandler.since with "u" + id show.
        PreferenceHelper.putString(c, "uid", "u" + id);
        NoteListActivity.currentPage = 1;
        NoteSyncWorker w = new NoteSyncWorker("t", c, "", Action.GET_LIST);
        w.syncNotes(delta("1000000000003", live(id, "text", "one", "", 1000000000001L),
                live(id + 1, "text", "two", "", 1000000000002L), live(id + 2, "url", "clip", url, 1000000000003L)));
        assertEquals((id + 2) + "=clip;" + (id + 1) + "=two;" + id + "=one;", ids(AppState.items));
        assertEquals(NoteType.FETCHED, ((NoteItemBase) AppState.items.get(0)).getType());
        assertEquals(NoteType.SELF_EDIT, ((NoteItemBase) AppState.items.get(1)).getType());

        // A tombstone needs only itemId and status; it removes id, while id + 3 replaces the clip
        // id + 2 because both have the same url, which leaves two notes.
        JSONObject tombstone = new JSONObject().put("itemId", id).put("status", "delete");
        w.syncNotes(delta("1000000000006", tombstone, live(id + 1, "text", "two again", "", 1000000000005L),
                live(id + 3, "url", "clip again", url, 1000000000006L)));
        assertEquals((id + 3) + "=clip again;" + (id + 1) + "=two again;", ids(AppState.items));
        // The since is kept both in preferences and per user in SinceConfigDao, and both must move
        // to this batch's value.
        assertEquals("1000000000006", PreferenceHelper.getString(c, "since"));
        assertEquals("1000000000006",
                ((CounterItem) SinceConfigDao.getInstance(c).loadSinceConfigs("u" + id).get(0)).getValue());

        // an entry that fails to parse keeps the since, so the next sync fetches the batch again
        w.syncNotes(delta("1000000000009", live(id + 4, "text", "four", "", 1000000000008L).put("ctime", "soon")));
        assertEquals("1000000000006", NoteHandler.since(c, "u" + id));
    }

    @Test
    public void aTapCountsOnTheLeftDrawableInTheViewsOwnFrame() {
        TextView v = new TextView(c);
        ColorDrawable d = new ColorDrawable();
        d.setBounds(0, 0, 30, 30);
        v.setCompoundDrawables(d, null, null, null);
        v.setPadding(20, 0, 0, 0);
        // The view sits at left 100, but the expected results show that event x is taken in the
        // view's own frame. The drawable therefore spans x 20 to 50 (padding 20 plus bounds width
        // 30), whatever the offset.
        v.layout(100, 0, 300, 50);
        DrawableTouchListener l = new DrawableTouchListener(v) {
            public boolean onDrawableClick(MotionEvent event) {
                return true;
            }
        };
        // the drawable's right part, then the padding left of it
        assertTrue(l.onTouch(v, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 45, 25, 0)));
        assertFalse(l.onTouch(v, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 25, 0)));
    }

    @Test
    public void repliesTellTheRequestAndTheLocalListIsNeverNull() throws Exception {
        final ArrayList<Message> replies = new ArrayList<Message>();
        final Handler h = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                Message m = new Message();
                // The looper recycles a message once handleMessage returns, so a copy is kept for
                // the test to read.
                m.copyFrom(msg);
                replies.add(m);
            }
        };
        // Each row pairs an action with the reply.what expected for it. The null row switches user
        // and token, so the first GET_LIST_LOCAL runs with whatever user is already stored and the
        // second with one that has no notes; every later action reaches the server with a token it
        // rejects.
        Object[][] cases = { { Action.GET_LIST_LOCAL, 12 }, { null, null }, { Action.GET_LIST_LOCAL, 11 },
                { Action.SEARCH, 8 }, { Action.MULTI_DEL, 15 }, { Action.SAVE, 2 } };
        for (Object[] x : cases) {
            if (x[0] == null) {
                // a user who has no notes here and a token the stand-in does not know
                PreferenceHelper.putString(c, "uid", "u" + id);
                PreferenceHelper.putString(c, "token", "t" + id);
                continue;
            }
            // Cleared so that a local reply's assertNotNull proves the worker set a list itself.
            AppState.items = null;
            NoteSyncWorker w = new NoteSyncWorker("t", c, "nothing like this", (Action) x[0]);
            w.setHandler(h);
            Message msg = new Message();
            msg.setData(new Bundle());
            msg.getData().putString("itid", "" + id);
            msg.getData().putString("content", "text");
            w.sendMessage(msg);
            // sendMessage hands the work off, so the test polls until the handler has recorded a
            // reply.
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return replies.size() > 0;
                }
            });
            Message reply = replies.remove(0);
            assertEquals(x[1], reply.what);
            // A reply that holds a result came from a server call, and with the rejected token its
            // msg must be F104.
            if (reply.getData().containsKey("result")) {
                assertEquals("F104", new JSONObject(reply.getData().getString("result")).getString("msg"));
            } else {
                assertNotNull(AppState.items);
            }
        }
        // only a save the server took makes the list reload
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() > 0);
    }
}
