package com.pribetro.tomatobrowser.net;

import android.content.Context;

public class SiteSearchApi extends BaseApi {
  public SiteSearchApi(Context context) {
    super(context);
    // Depends on baseUrl ending in "/" to join this path.
    createConnection(buildUrl(context, "http://") + "sitesearchengine.do");
  }

  public void fetch() {
    execute();
  }

  /**
   * gid is sent as "count" and group as "country". Call this before fetch.
   */
  public void setCountryFilter(int gid, String group) {
    connection.put("count", gid);
    connection.put("country", group);
  }

 
}
