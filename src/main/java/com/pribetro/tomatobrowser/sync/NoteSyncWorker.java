/*
 * Applies a server note-sync reply to the local NoteStore and keeps the stored since marker in
 * step. A HandlerThread started in the constructor backs a NoteHandler that receives whatever
 * sendMessage queues. syncNotes deletes items whose status is "delete" and inserts or updates the
 * rest, under the "uid" preference or, when that is blank, under DEFAULT_NOTE_UID. After the batch
 * it reloads the current list page into AppState.items, and only then saves since, so a failed
 * batch leaves the old marker in place.
 */
package com.pribetro.tomatobrowser.sync;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.pribetro.tomatobrowser.NoteListActivity;
import com.pribetro.tomatobrowser.database.NoteStore;
import com.pribetro.tomatobrowser.database.SinceConfigDao;
import com.pribetro.tomatobrowser.model.item.CounterItem;
import com.pribetro.tomatobrowser.model.item.NoteItemBase;
import com.pribetro.tomatobrowser.model.item.NoteType;
import com.pribetro.tomatobrowser.net.Action;
import com.pribetro.tomatobrowser.preferences.PreferenceHelper;
import com.pribetro.tomatobrowser.util.AppState;
import com.pribetro.tomatobrowser.util.Base64Utils;
import com.pribetro.tomatobrowser.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 同步便签到本地数据库
 * 
 * 
 */
public class NoteSyncWorker
{
    // 未登录时使用的用户ID
    private static final String DEFAULT_NOTE_UID = "0";

    private HandlerThread thread = null;
    private NoteHandler handler = null;
    /**
     * Set through setHandler; stays null until that call.
     */
    Handler uiHandler = null;
    Context context;
    String searchText;
    Action action;

    /**
     * 同步便签到数据库
     * 
     * @param name
     */
    public NoteSyncWorker(String name, Context ctx, String searchText, Action action)
    {
        // The thread is started before getLooper is called so NoteHandler gets a live looper.
        // action is assigned before the handler is built, while context and searchText are
        // assigned only after it.
        thread = new HandlerThread(name);
        thread.start();
        this.action = action;
        handler = new NoteHandler(this, thread.getLooper());
        this.context = ctx;
        this.searchText = searchText;
    }

    public void setHandler(Handler uiHandler)
    {
        this.uiHandler = uiHandler;
    }

    /**
     * Queues msg on the worker thread, where NoteHandler handles messages one at a time in arrival
     * order.
     */
    public void sendMessage(Message msg)
    {
        handler.sendMessage(msg);
    }

    /**
     * The since value is keyed by the "uid" preference read at save time.
     */
    private void saveSince(String since)
    {
        // 保存since配置
        SinceConfigDao sinceDao = SinceConfigDao.getInstance(context);
        // The record stores since as its value and the "uid" preference as its label, whatever
        // that preference holds, even blank. The note writes below instead switch to
        // DEFAULT_NOTE_UID in that case.
        CounterItem config = new CounterItem();
        config.setValue(since);
        config.setLabel(PreferenceHelper.getString(context, "uid"));

        sinceDao.saveSinceConfig(config, PreferenceHelper.getString(context, "uid"));
        // MainActivity checks unread notes once a sync has stored a since value.
        PreferenceHelper.putString(context, "since", since);
    }

    /**
     * 同步数据库便签到数据库
     * 
     * @param data
     */
    void syncNotes(JSONObject data)
    {

        // null data does nothing. since is read first and in its own try, so a missing since does
        // not block the items; it is saved only after the items, and not when an item failed, so
        // that batch is fetched again.
        if (data != null)
        {
            // Logs the since stored by the previous sync before this reply can replace it.
            Logger.debug("Since", "Since1:" + PreferenceHelper.getString(context, "since"));

            // since stays null when the reply has no "data" object or no "since" key, and then
            // nothing is saved at the end.
            String since = null;
            // stored turns false only when reading or parsing entries throws. A store call that
            // fails inside its own try is printed, and the loop goes on with stored still true.
            boolean stored = true;
            try
            {
                since = data.getJSONObject("data").getString("since");
            }
            catch (JSONException e1)
            {
                e1.printStackTrace();
            }

            try
            {
                // If "data" or "items" is absent, getJSONObject or getJSONArray throws, and the
                // outer catch takes it with stored still true. So a reply holding since but no
                // items still saves since, and an empty items array is skipped the same way.
                if (data.getJSONObject("data") != null
                        && data.getJSONObject("data").getJSONArray("items") != null
                        && data.getJSONObject("data").getJSONArray("items").length() > 0)
                {
                    try
                    {
                        JSONArray array = data.getJSONObject("data").getJSONArray("items");

                        NoteItemBase item = new NoteItemBase();
                        NoteStore store = NoteStore.getInstance(context);
                        int len = array.length();
                        for (int i = 0; i < len; i++)
                        {

                            JSONObject entry = array.getJSONObject(i);
                            if (entry != null)
                            {

                                // getString throws JSONException for an absent key. An entry
                                // without "status" (or, below, without content, ctime, now, utime
                                // or type) therefore ends the whole batch through the catch after
                                // the loop, which marks it not stored and skips the page reload.
                                if (entry.getString("status").equals("delete"))
                                {
                                    // A failed delete is printed and the loop moves on without
                                    // marking the batch failed.
                                    try
                                    {

                                        store.deleteNote(entry.getString("itemId"));// 根据itemId即标题删除记录
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                                else
                                {
                                    // 非删除状态时，同步到本地
                                    item = new NoteItemBase();
                                    // A new NoteItemBase is made for each entry, so no field
                                    // carries over from the previous one. The Base64 content is
                                    // decoded into the author field.
                                    if (entry.getString("content") != null)
                                    {
                                        item.setAuthor(Base64Utils.decodeBase64(entry
                                                .getString("content")));
                                    }
                                    else
                                    {
                                        item.setAuthor("");
                                    }

                                    item.setViewType(1);// 类别 始终为1

                                    if (entry.getString("ctime") != null)
                                    {
                                        // ctime must be numeric text: "12345" becomes 12345L,
                                        // while "abc" throws NumberFormatException. The catch-all
                                        // after the loop takes that exception and sets stored to
                                        // false.
                                        item.setCreatedTime(Long.valueOf(entry.getString("ctime")));
                                    }
                                    else
                                    {
                                        item.setCreatedTime(Long.valueOf(-1));
                                    }

                                    // The "now" value is kept as the source field and "utime" as
                                    // the tags field, both as raw strings.
                                    if (entry.getString("now") != null)
                                    {
                                        item.setSource(entry.getString("now"));
                                    }
                                    else
                                    {
                                        item.setSource("");
                                    }

                                    if (entry.getString("utime") != null)
                                    {
                                        item.setTags(entry.getString("utime"));
                                    }
                                    else
                                    {
                                        item.setTags("");
                                    }

                                    // Only the exact string "text" maps to NoteType value 1; every
                                    // other type string maps to value 2.
                                    if (entry.getString("type") != null)
                                    {
                                        if (entry.getString("type").equals("text"))
                                        {
                                            item.setType(NoteType.fromValue(1));// 文本
                                        }
                                        else
                                        {
                                            item.setType(NoteType.fromValue(2));
                                        }
                                    }

                                    // The optional keys title, gurl, surl, images, videos and
                                    // itemId are checked with has() first, so a missing one
                                    // becomes an empty string instead of ending the batch. title
                                    // goes to thumbnailUrl, gurl to footer (the url used for
                                    // matching below) and surl to draft.
                                    if (entry.has("title") && entry.getString("title") != null)
                                    {
                                        item.setThumbnailUrl(entry.getString("title"));
                                    }
                                    else
                                    {
                                        item.setThumbnailUrl("");
                                    }

                                    if (entry.has("gurl") && entry.getString("gurl") != null)
                                    {
                                        item.setFooter(entry.getString("gurl"));
                                    }
                                    else
                                    {
                                        item.setFooter("");
                                    }

                                    if (entry.has("surl") && entry.getString("surl") != null)
                                    {
                                        item.setDraft(entry.getString("surl"));
                                    }
                                    else
                                    {
                                        item.setDraft("");
                                    }

                                    // When present, images must be an array and videos an object.
                                    // They are stored as JSON text in content and location, and a
                                    // value of another type throws and ends the batch.
                                    if (entry.has("images") && entry.getJSONArray("images") != null)
                                    {
                                        item.setContent(entry.getJSONArray("images").toString());
                                    }
                                    else
                                    {
                                        item.setContent("");
                                    }

                                    if (entry.has("videos") && entry.getJSONObject("videos") != null)
                                    {
                                        item.setLocation(entry.getJSONObject("videos").toString());
                                    }
                                    else
                                    {
                                        item.setLocation("");
                                    }

                                    // itemId becomes the title, the key that searchNotesByContent
                                    // is given below.
                                    if (entry.has("itemId") && entry.getString("itemId") != null)
                                    {
                                        item.setTitle(entry.getString("itemId"));
                                    }
                                    else
                                    {
                                        item.setTitle("");
                                    }

                                    try
                                    {

                                        // For a note not yet in the store, older notes with the
                                        // same footer url for the current owner are removed first,
                                        // so the new version replaces them. For a note already
                                        // there, the existing record's view type is carried over
                                        // before updating.
                                        if (!store.existsNote(item))
                                        {
                                            // 不存在相同内容记录
                                            String uid = PreferenceHelper.getString(context, "uid");
                                            // A non-blank uid means a logged-in user; otherwise
                                            // the same steps run under DEFAULT_NOTE_UID.
                                            if (uid != null && uid.trim().length() > 0)
                                            {
                                                // 已登录情况，搜索同一url的记录，进行删除处理
                                                ArrayList<NoteItemBase> sameNotes = store
                                                        .findNotesByUrl(
                                                                item.getFooter(),
                                                                uid);
                                                // FETCHED notes are deleted by url and other types
                                                // by decoded content. These delete calls take no
                                                // uid, although the lookup that triggers them is
                                                // limited to the owner.
                                                if (sameNotes != null
                                                        && sameNotes.size() > 0)
                                                {
                                                    // 存在相同url的记录，删除旧内容
                                                    if (item.getType() == NoteType.FETCHED)
                                                    {
                                                        // 剪藏
                                                        store.deleteNotesByUrl(item.getFooter());
                                                    }
                                                    else
                                                    {
                                                        // 普通便签
                                                        store.deleteNotesByContent(item
                                                                .getAuthor());
                                                    }

                                                    // updateNote runs whether or not old notes were
                                                    // found, so both branches end in the same write.
                                                    store.updateNote(item, uid);
                                                }
                                                else
                                                {
                                                    store.updateNote(item, uid);
                                                }
                                            }
                                            else
                                            {
                                                // 未登录情况，按游客ID处理
                                                // 再搜索同一url的记录，进行删除处理
                                                ArrayList<NoteItemBase> sameNotes = store
                                                        .findNotesByUrl(item.getFooter(),
                                                                DEFAULT_NOTE_UID);
                                                // Same replacement as the logged-in branch, with "0"
                                                // for both the lookup and the write.
                                                if (sameNotes != null
                                                        && sameNotes.size() > 0)
                                                {
                                                    // 存在相同url的记录，删除旧内容
                                                    if (item.getType() == NoteType.FETCHED)
                                                    {
                                                        // 剪藏
                                                        store.deleteNotesByUrl(item.getFooter());
                                                    }
                                                    else
                                                    {
                                                        // 普通便签
                                                        store.deleteNotesByContent(item
                                                                .getAuthor());
                                                    }
                                                    store.updateNote(item, DEFAULT_NOTE_UID);
                                                }
                                                else
                                                {
                                                    store.updateNote(item, DEFAULT_NOTE_UID);
                                                }

                                            }
                                        }
                                        else
                                        {
                                            // 便签已经存在，更新之
                                            String uid = PreferenceHelper.getString(context, "uid");
                                            if (uid != null && uid.trim().length() > 0)
                                            {
                                                // 已登录情况,更新到用户目录下
                                                ArrayList<NoteItemBase> sameNotes = store
                                                        .searchNotesByContent(
                                                                item.getTitle(),
                                                                uid);

                                                // Copying viewType from the first match keeps its
                                                // read state instead of the 1 set during parsing.
                                                // With no match, the item is written with 1.
                                                if (sameNotes != null
                                                        && sameNotes.size() > 0)
                                                {
                                                    // 更新相同记录的查看状态，避免重复
                                                    item.setViewType(sameNotes.get(0)
                                                            .getViewType());
                                                    store.updateNote(item, uid);
                                                }
                                                else
                                                {
                                                    store.updateNote(item, uid);
                                                }
                                            }
                                            else
                                            {
                                                // 未登录情况，按游客ID操作
                                                ArrayList<NoteItemBase> sameNotes = store
                                                        .searchNotesByContent(item.getTitle(),
                                                                DEFAULT_NOTE_UID);

                                                if (sameNotes != null
                                                        && sameNotes.size() > 0)
                                                {
                                                    // 更新相同记录的查看状态，避免重复
                                                    item.setViewType(sameNotes.get(0)
                                                            .getViewType());
                                                    store.updateNote(item, DEFAULT_NOTE_UID);
                                                }
                                                else
                                                {
                                                    store.updateNote(item, DEFAULT_NOTE_UID);
                                                }
                                            }
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        // A store error for one note is printed and the loop
                                        // continues. stored stays true, so since is still saved.
                                        e.printStackTrace();
                                    }

                                }

                            }
                        }

                        // The cached page is reloaded only after the whole loop finishes, so it
                        // reflects this batch's writes.
                        AppState.items = queryNotes();
                    }
                    catch (JSONException e)
                    {
                        // Entries written before a parse failure stay in the store while since
                        // stays unsaved, so the next sync may apply them again.
                        stored = false;
                        e.printStackTrace();
                    }
                    catch (Exception e)
                    {
                        stored = false;
                        e.printStackTrace();
                    }

                }
            }
            catch (JSONException e1)
            {
                e1.printStackTrace();
            }

            // Example: a reply with since and three valid items saves since. The same reply with a
            // non-numeric ctime in the second item writes only the first item and saves nothing.
            if (since != null && stored)
            {
                saveSince(since);
            }
        }
    }

    /**
     * Loads the page chosen by the static NoteListActivity.currentPage and pageSize, for the
     * logged-in uid or for DEFAULT_NOTE_UID when the uid is blank. The empty list made first is
     * replaced by the store's result in both branches.
     */
    final ArrayList<NoteItemBase> queryNotes()
    {
        Logger.debug("test", "start:" + NoteListActivity.currentPage + "step:" + NoteListActivity.pageSize);
        NoteStore store = NoteStore.getInstance(context);
        ArrayList<NoteItemBase> data = new ArrayList<NoteItemBase>();
        String uid = PreferenceHelper.getString(context, "uid");
        if (uid != null && uid.trim().length() > 0)
        {
            data = store.loadNotePage(NoteListActivity.currentPage, NoteListActivity.pageSize,
                    uid);
        }
        else
        {
            data = store.loadNotePage(NoteListActivity.currentPage, NoteListActivity.pageSize,
                    DEFAULT_NOTE_UID);
        }

        return data;
    }

}
