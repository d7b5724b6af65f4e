package com.pribetro.tomatobrowser.net;

import android.content.Context;

  public class UnreadApi extends BaseApi {
    public UnreadApi(Context context) {
      super(context);
      createConnection(buildUrl(context, "https://") + "v1/u/unread.do");
    }

    /**
     * Sent as u, token and since. Must be called before fetch posts the request.
     */
    public void setUnreadParams(String username, String userpass,
        String lastId) {
      connection.put("u", username);
      connection.put("token", userpass);
      connection.put("since", lastId);
    }

    public void fetch() {
      execute();
    }
  }
