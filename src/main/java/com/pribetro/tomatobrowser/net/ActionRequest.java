package com.pribetro.tomatobrowser.net;

import android.content.Context;

import com.pribetro.tomatobrowser.util.Base64Utils;

/**
 * wrapper for send user request
 *
 */
public class ActionRequest extends BaseApi {

    /**
     * @param actionType action request type
     */
    public ActionRequest(Context context, Action actionType) {

        super(context);
        switch (actionType) {

        case SAVE:
            // Paths have no leading slash, so the string from buildUrl must end with "/".
            createConnection(buildUrl(context, "https://") + "v1/u/save.do");
            break;

        case GET_LIST:
            createConnection(buildUrl(context, "https://") + "v1/u/list.do");
            break;

        case GET_SNAPSHOT:
            createConnection(buildUrl(context, "https://") + "v1/u/getsnapshot.do");
            break;

        case DELETE:
            createConnection(buildUrl(context, "https://") + "v1/u/del.do");
            break;

        // UPDATE posts to the same endpoint as SAVE, and update() sends the same fields as save().
        case UPDATE:
            createConnection(buildUrl(context, "https://") + "v1/u/save.do");
            break;

        case MULTI_DEL:
            createConnection(buildUrl(context, "https://") + "v1/u/muldel.do");
            break;

        case REPORT:
            createConnection(buildUrl(context, "https://") + "v1/report.do");
            break;

        // SEARCH, GET_LIST_LOCAL and SAVE_SELF_EDIT_NOTE end here, so createConnection is never
        // called for them.
        default:
            break;
        }

    }

    /*
     * parameters for fetching user notes since the given item
     */
    public void fetchSince(String u, String token, String since) {
        // The parameter methods only add fields; nothing is sent until submit().
        connection.put("u", u);
        connection.put("token", token);
        connection.put("since", since);
    }

    /*
     * parameters for deleting a single item
     */
    public void delete(String u, String token, String id) {
        connection.put("u", u);
        connection.put("token", token);
        connection.put("itid", id);
    }

    /*
     * parameters for getting a note snapshot
     */
    public void getSnapshot(String u, String token, String id) {
        connection.put("u", u);
        connection.put("token", token);
        connection.put("itid", id);
    }

    /*
     * parameters for deleting several items at one time
     */
    public void multiDelete(String u, String token, String ids) {
        // Several ids go in the single "itids" field, unlike "itid" in delete.
        connection.put("u", u);
        connection.put("token", token);
        connection.put("itids", ids);
    }

    /*
     * save user note to server
     * @param content sent Base64 encoded
     */
    public void save(String u, String token, String content, String url, String type, String itid) {
        connection.put("u", u);
        connection.put("token", token);

        try {
            // If encoding throws, "content" is left out, but the remaining fields are still added.
            connection.put("content", Base64Utils.encodeBase64(content));
        } catch (Exception e) {
            e.printStackTrace();
        }

        connection.put("type", type);
        connection.put("url", url);
        connection.put("itid", itid);
    }

    /*
     * update user note to server
     * @param content sent Base64 encoded
     */
    public void update(String u, String token, String content, String url, String type, String itid) {
        connection.put("u", u);
        connection.put("token", token);

        try {
            connection.put("content", Base64Utils.encodeBase64(content));
        } catch (Exception e) {
            e.printStackTrace();
        }

        connection.put("type", type);
        connection.put("url", url);
        connection.put("itid", itid);
    }

    /*
     * parameters for reporting a note
     */
    public void report(String u, String token, String itid) {
        connection.put("u", u);
        connection.put("token", token);
        connection.put("itid", itid);

    }

    /*
     * make the query
     */
    public void submit() {
        execute();
    }
}
