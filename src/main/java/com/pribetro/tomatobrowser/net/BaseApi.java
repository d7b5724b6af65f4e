/*
 * Base for the JSON POST endpoint wrappers. A subclass constructor passes a URL from buildUrl to
 * createConnection, which opens a JsonPostClient on the shared protected connection. Parameters
 * are then put on that connection, execute posts it, and getResponse reads the reply.
 */
package com.pribetro.tomatobrowser.net;

import android.content.Context;
import android.net.ConnectivityManager;

import org.json.JSONObject;

public abstract class BaseApi {

  private static String baseUrl = "www.service-host.example/";

  protected static String buildUrl(Context context, String scheme) {
    if ("http://".equals(scheme) || "https://".equals(scheme)) {
      return scheme + baseUrl; 
    }
    throw new IllegalArgumentException();
  }

  protected JsonPostClient connection;

  private Context context;

  public BaseApi(Context context) {
    this.context = context;
  }

  public void createConnection(String url) {
    ConnectivityManager cm = (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    cm.getActiveNetworkInfo();
    connection = new JsonPostClient(url);
  }

  /**
   * If createConnection was never called, this posts nothing.
   */
  protected void execute() {
    if (null != connection) {
      connection.post();
    }
  }

  public JSONObject getResponse() {
    return connection.getResponse();
  };
}
