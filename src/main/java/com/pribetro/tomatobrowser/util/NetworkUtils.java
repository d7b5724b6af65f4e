/*
 * Collects static network and configuration helpers: checks for the INTERNET permission and an
 * active network, turns off HTTP keep-alive on old SDKs, tests email addresses against a regular
 * expression and loads a properties file from the app's assets. Each check returns false for a
 * null Context.
 */
package com.pribetro.tomatobrowser.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 网络操作工具类
 */
public class NetworkUtils {

    /**
     * 判断手机是否有网络连接权限
     * @param context
     * @return
     */
    public static Boolean hasInternetPermission(Context context){
        if(context == null){
            return false;
        } else if(context.checkPermission("android.permission.INTERNET", Binder.getCallingPid(), Binder.getCallingUid()) != PackageManager.PERMISSION_GRANTED){
            return false;
        } else{
            return true;
        }

    }

    /**
     * 判断网络是否有效
     * @param context
     * @return
     */
    public static Boolean isNetworkAvailable(Context context){
        if(context == null){
            return false;
        } else{
            // An exception from the lookup is logged and treated as no network.
            ConnectivityManager connectionManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = null;

            try{
                networkInfo = connectionManager.getActiveNetworkInfo();
            }catch(Exception ex){
                ex.printStackTrace();
            }

            // True only when an active network exists and reports itself available. A failed
            // lookup leaves networkInfo null and gives false.
            return networkInfo != null && networkInfo.isAvailable() ? true : false;
        }
    }

    /**
     * 当前sdk版本是否过老
     * @param
     * @return
     */
    public static boolean isOldSdk(){
        // ECLAIR is API level 5, so levels 5 and below count as old.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR;
    }

    /**
     *  禁止永连接
     */
    public static void disableKeepAlive(){
        if(NetworkUtils.isOldSdk()){
            // This is a process-wide system property, so it affects every later HttpURLConnection,
            // not only the caller's.
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * 判断邮件地址是否有效
     * @param emailAddress
     * @return
     */
    public static boolean isValidEmail(String emailAddress){
        Pattern pattern = Pattern.compile("\\w+@(\\w+.)+[a-z]{2,3}");
        Matcher matcher = pattern.matcher(emailAddress);
        return matcher.matches();
    }

    /**
     * 加载配置文件
     * @param context
     * @param filePath
     * @return
     */
    public static Properties loadProperties(Context context, String filePath){
       Properties properties = new Properties();
       InputStream in = null;
       // Any failure, such as a missing asset, is printed and the Properties object is returned
       // empty or partly loaded. The stream is closed in finally, and an error while closing is
       // ignored.
       try{
           in = context.getAssets().open(filePath);
           properties.load(in);
       }catch(Exception e){
           e.printStackTrace();
       }finally{
           try{
               if(in != null) in.close();
           }catch(IOException e){
           }
       }

       return properties;
    }
}
