/*
 * Reads the "msg" field of a server reply. "S200" returns true. "F500", "F104" and every other
 * value show a short toast chosen for that value and return false. A null reply or context returns
 * false without a toast.
 */
package com.pribetro.tomatobrowser.net;

import android.content.Context;
import android.widget.Toast;

import com.pribetro.tomatobrowser.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseChecker {

  public static boolean isSuccessResponse(JSONObject resObj, Context context) {
    boolean result = false;
    if (null != resObj && null != context) {
      // A reply without "msg" throws JSONException here, which is printed and leads to false.
      try {
        // 成功
        if (resObj.getString("msg").equals("S200")) {
          result = true;
        }
        // 服务器或连接错误
        else if (resObj.getString("msg").equals("F500")) {
          Toast.makeText(context, context.getText(R.string.request_err_tip),
              Toast.LENGTH_SHORT).show();
        }
        // 用户信息错误
        else if (resObj.getString("msg").equals("F104")) {
          Toast.makeText(context,
              context.getString(R.string.user_info_error_tip),
              Toast.LENGTH_SHORT).show();
        }
        // 无权限
        else {
          Toast.makeText(context,
              context.getString(R.string.permission_not_allowed_tip),
              Toast.LENGTH_SHORT).show();
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return result;
  }
}
