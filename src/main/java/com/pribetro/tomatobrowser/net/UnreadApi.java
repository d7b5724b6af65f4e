/*
 * Client for the unread endpoint over https. setUnreadParams puts u, token and since on the
 * connection, and fetch then posts them.
 */
package com.pribetro.tomatobrowser.net;

import android.content.Context;

  public class UnreadApi extends BaseApi {
    public UnreadApi(Context context) {
      super(context);
      createConnection(buildUrl(context, "https://") + "v1/u/unread.do");
    }

    public void setUnreadParams(String uid, String token,
        String since) {
      connection.put("u", uid);
      connection.put("token", token);
      connection.put("since", since);
    }

    public void fetch() {
      execute();
    }
  }
