/*
 * Handles each message on the worker's looper by doing the one request the owner's action names,
 * then answers the owner's UI handler. Login state is read from the "uid" and "token" preferences
 * for every message. Server requests go through ActionRequest; local ones read or write NoteStore
 * and the shared AppState.items list.
 */
package com.pribetro.tomatobrowser.sync;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pribetro.tomatobrowser.database.NoteStore;
import com.pribetro.tomatobrowser.database.SinceConfigDao;
import com.pribetro.tomatobrowser.model.item.CounterItem;
import com.pribetro.tomatobrowser.model.item.NoteItemBase;
import com.pribetro.tomatobrowser.net.Action;
import com.pribetro.tomatobrowser.net.ActionRequest;
import com.pribetro.tomatobrowser.preferences.PreferenceHelper;
import com.pribetro.tomatobrowser.util.AppState;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Runs one note request of its worker on the worker's thread and answers the UI handler. The
 * reply's what tells the request (2 save, 3 update, 5 delete, 6 snapshot, 7 report, 8 search,
 * 9 local save, 10 server list, 15 multi-delete; 11, 12, 16 for the local list), and its "result"
 * holds the server's reply when there was one.
 */
class NoteHandler extends Handler {
    /**
     * Broadcast after a server save, update or delete that succeeded, and after every local save,
     * so listeners can reload notes.
     */
    static final String ADD_NEW_NOTE = "com.pribetro.tomatobrowser.ADD_NEW_NOTE";

    final NoteSyncWorker owner;

    NoteHandler(NoteSyncWorker worker, Looper looper) {
        super(looper);
        this.owner = worker;
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle data = msg.getData();
        // Both values must be non-blank to count as logged in; otherwise searches and local saves
        // use the owner id "0" and the local list answers 12.
        String uid = PreferenceHelper.getString(owner.context, "uid");
        String token = PreferenceHelper.getString(owner.context, "token");
        boolean loggedIn = uid != null && uid.trim().length() > 0 && token != null && token.trim().length() > 0;
        // With no uiHandler a bare Message is filled and then dropped, never sent.
        Message reply = owner.uiHandler == null ? new Message() : owner.uiHandler.obtainMessage();
        ActionRequest request = null;
        // The case comes from the owner's action, not from msg.what, so every message to one
        // worker repeats the same kind of request with its own bundle.
        switch (owner.action) {
            case GET_LIST_LOCAL:
                AppState.items = localNotes();
                // Logged out gives 12 even with notes; logged in gives 11 for an empty list and 16
                // otherwise.
                reply.what = !loggedIn ? 12 : AppState.items.isEmpty() ? 11 : 16;
                break;
            case GET_LIST:
                request = new ActionRequest(owner.context, Action.GET_LIST);
                request.fetchSince(uid, token, since(owner.context, uid));
                request.submit();
                boolean updated = false;
                // The server's notes are merged only on success; updated is true only when
                // data.items is a non-empty array, e.g. three items give true, an empty array
                // false.
                if (isSuccess(request.getResponse())) {
                    JSONObject items = request.getResponse().optJSONObject("data");
                    updated = items != null && items.optJSONArray("items") != null
                            && items.optJSONArray("items").length() > 0;
                    owner.syncNotes(request.getResponse());
                }
                // A list already in AppState is kept; the local notes are loaded only when none
                // has been loaded yet.
                if (AppState.items == null) {
                    AppState.items = localNotes();
                }
                reply.what = 10;
                reply.getData().putBoolean("updated", updated);
                break;
            case MULTI_DEL:
                request = new ActionRequest(owner.context, Action.MULTI_DEL);
                request.multiDelete(uid, token, data.getString("itid"));
                request.submit();
                reply.what = 15;
                break;
            case SAVE:
            case UPDATE:
                request = new ActionRequest(owner.context, owner.action);
                if (owner.action == Action.SAVE) {
                    request.save(uid, token, data.getString("content"), data.getString("url"),
                            data.getString("type"), data.getString("itid"));
                } else {
                    request.update(uid, token, data.getString("content"), data.getString("url"),
                            data.getString("type"), data.getString("itid"));
                }
                request.submit();
                if (isSuccess(request.getResponse())) {
                    // Failed saves still answer 2 or 3, with the server's reply under result when
                    // there is one.
                    owner.context.sendBroadcast(new Intent(ADD_NEW_NOTE));
                }
                reply.what = owner.action == Action.SAVE ? 2 : 3;
                break;
            case DELETE:
                request = new ActionRequest(owner.context, Action.DELETE);
                request.delete(uid, token, data.getString("itid"));
                request.submit();
                if (isSuccess(request.getResponse())) {
                    owner.context.sendBroadcast(new Intent(ADD_NEW_NOTE));
                }
                reply.what = 5;
                break;
            case GET_SNAPSHOT:
                request = new ActionRequest(owner.context, Action.GET_SNAPSHOT);
                request.getSnapshot(uid, token, data.getString("itid"));
                request.submit();
                reply.what = 6;
                break;
            case REPORT:
                request = new ActionRequest(owner.context, Action.REPORT);
                request.report(uid, token, data.getString("itid"));
                request.submit();
                reply.what = 7;
                break;
            case SEARCH:
                AppState.items = NoteStore.getInstance(owner.context).searchActionOneNotesByContent(
                        owner.searchText, loggedIn ? uid : "0");
                reply.what = 8;
                break;
            case SAVE_SELF_EDIT_NOTE:
                NoteItemBase note = data.getParcelable("note");
                // Both times are set to the same moment, overwriting whatever the note carried.
                long now = System.currentTimeMillis();
                note.setCreatedTime(now);
                note.setUpdatedTime(now);
                // Kept in NoteStore only; no server request is made.
                NoteStore.getInstance(owner.context).addNote(note, loggedIn ? uid : "0");
                owner.context.sendBroadcast(new Intent(ADD_NEW_NOTE));
                reply.what = 9;
                break;
            default:
                break;
        }
        // Only server requests that got a reply add result; the local cases leave it out.
        if (request != null && request.getResponse() != null) {
            reply.getData().putString("result", request.getResponse().toString());
        }
        if (owner.uiHandler != null) {
            owner.uiHandler.sendMessage(reply);
        }
    }

    /**
     * Never null: an empty list is returned when the query gives null.
     */
    private ArrayList localNotes() {
        ArrayList notes = owner.queryNotes();
        return notes == null ? new ArrayList() : notes;
    }

    /**
     * The since value of the last list sync of this user, "0" before the first.
     */
    static String since(Context context, String uid) {
        // Only the first loaded config counts, and it must be a CounterItem.
        ArrayList configs = SinceConfigDao.getInstance(context).loadSinceConfigs(uid);
        if (configs != null && configs.size() > 0) {
            return ((CounterItem) configs.get(0)).getValue();
        }
        return "0";
    }

    /**
     * optString gives "" for a missing key, so a reply without code or msg fails; both "200" and
     * "S200" are required.
     */
    private boolean isSuccess(JSONObject response) {
        return response != null && "200".equals(response.optString("code"))
                && "S200".equals(response.optString("msg"));
    }
}
