/*
 * Client for the top sites endpoint over plain http. The constructor opens the connection,
 * setCountryFilter adds count and country, and fetch posts them.
 */
package com.pribetro.tomatobrowser.net;

import android.content.Context;

public class TopSiteApi extends BaseApi {
  public TopSiteApi(Context context) {
    super(context);
    createConnection(buildUrl(context, "http://") + "v1/topsite.do");
  }

  public void fetch() {
    execute();
  }

  /**
   * Call this before fetch.
   */
  public void setCountryFilter(int count, String country) {
    connection.put("count", count);
    connection.put("country", country);
  }

 
}
