/*
 * Account request over https whose endpoint is fixed by the UserAction passed to the constructor:
 * login, registration or user check. setCredentials or setUsername fills the body, and fetch posts
 * it.
 */
package com.pribetro.tomatobrowser.net;

import android.content.Context;

public class UserApi extends BaseApi {

  UserAction action;
  
  public UserApi(Context context, UserAction action) {
    super(context);
    this.action = action;
    switch (action) {
      case LOGIN:
        createConnection(buildUrl(context, "https://") + "v1/login.do");
        break;
      case REGISTER:
        createConnection(buildUrl(context, "https://") + "v1/reg.do");
        break;
     
      case CHECK:
        createConnection(buildUrl(context, "https://") + "v1/checkuser.do");
        break;
    }
  }
  
  /**
   * Both fields go on the connection the constructor opened, so this must follow construction and
   * come before fetch.
   */
  public void setCredentials(String account, String password) {
    connection.put("username", account);
    connection.put("userpass", password);
  }
  
  public void setUsername(String account) {
    connection.put("username", account);
  }

  public void fetch() {
    execute();
  }
}
