/*
 * Fetches a URL into the shared "http" disk cache and returns the cached file. Both methods open a
 * DiskCache that needs 10 MiB free, resolve the target path from the URL and return a cached file
 * at once. On a miss they check permission and connectivity, then stream the HTTP body into the
 * target file. downloadSync blocks the caller. downloadAsync starts a thread that tries the
 * connection up to three times and reports the result through the callback.
 */
package com.pribetro.tomatobrowser.util;

import android.content.Context;

import com.pribetro.tomatobrowser.callback.FileCallback;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 下载文件可以异步 和 同步形式
 */
public class Downloader {

    /**
     * 从url下载文件
     * @param context
     * @param url
     * @return
     */
    public static File downloadSync(Context context, String url){

        // 1024*1024*10 is 10,485,760 bytes. open returns null unless more than that is free.
        DiskCache diskCache = DiskCache.open(context, DiskCache.getDiskCacheFile(context, "http"), 1024*1024*10);
        if(diskCache == null){
            return null;
        }

        // The path is derived from the URL before the cache check, so a hit and a fresh download
        // use the same file.
        File targetFile = new File(diskCache.pathFor(url));

        // contains also indexes a file already on disk from an earlier run, so that file is
        // returned without a network request.
        if(!diskCache.contains(url)){
            // 判断是否需要关闭永连接
            NetworkUtils.disableKeepAlive();

            // 检查手机通讯权限
            if(!NetworkUtils.hasInternetPermission(context) || !NetworkUtils.isNetworkAvailable(context)){
                return null;
            }

            HttpURLConnection urlConn = null;
            BufferedOutputStream out = null;
            BufferedInputStream in = null;

            try{
                String formattedUrl = url;
                if(!url.startsWith("http://") && !url.startsWith("https://")){
                    formattedUrl = "http://" + url;
                }

                URL downloadUrl = new URL(formattedUrl);
                urlConn = (HttpURLConnection)downloadUrl.openConnection();
                urlConn.setRequestProperty("User-agent", "Mozilla/4.0");

                in = new BufferedInputStream(urlConn.getInputStream(), 8192);

                out = new BufferedOutputStream(new FileOutputStream(targetFile), 8192);

                // A failed read or write also reaches the catches below, which drop the partial file.
                DiskCache.copyStream(in, out);

            } catch(MalformedURLException ex){
                ex.printStackTrace();
                return null;
            } catch(IOException ex){
                ex.printStackTrace();
                targetFile.delete();
                return null;
            }finally{
                if(urlConn != null){
                    urlConn.disconnect();
                }
                if(out != null){
                    try{
                        out.close();
                    }catch(IOException ex){
                        ex.printStackTrace();
                    }
                }
            }
        }else{
            return targetFile;
        }

        // Reached only after a successful copy, since each handler returns null.
        return targetFile;

    }

    /**
     * 异步下载文件，通过回调通知下载结果
     * @param context
     * @param url
     * @param callback
     * @return
     */
    public static File downloadAsync(Context context, String url, FileCallback callback){
        // On this failure and on the permission check below, the callback runs on the caller's
        // thread before null is returned.
        DiskCache diskCache = DiskCache.open(context, DiskCache.getDiskCacheFile(context, "http"), 1024*1024*10);
        if(diskCache == null){
            callback.onResult(null);
            return null;
        }

        final File targetFile = new File(diskCache.pathFor(url));

        if(!diskCache.contains(url)){
            // 判断是否需要关闭永连接
            NetworkUtils.disableKeepAlive();

            // 检查手机通讯权限
            if(!NetworkUtils.hasInternetPermission(context) || !NetworkUtils.isNetworkAvailable(context)){
                callback.onResult(null);
                return null;
            }

            // The anonymous Runnable can capture only a final local, so the URL is copied into
            // one.
            final String path = url;

            // 开启线程下载指定文件
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HttpURLConnection urlConn = null;
                    BufferedOutputStream out = null;
                    BufferedInputStream in = null;

                    try{
                        String formattedUrl = path;
                        if(!path.startsWith("http://") && !path.startsWith("https://")){
                            formattedUrl = "http://" + path;
                        }
                        URL downloadUrl = new URL(formattedUrl);
                        final int retryTimes = 3;
                        // 最多尝试三次，都失败时仍使用最后一次的连接读取
                        for(int i = 0; i < retryTimes; i++){
                            urlConn = (HttpURLConnection)downloadUrl.openConnection();
                            urlConn.setRequestProperty("User-agent", "Mozilla/4.0");

                            // code为200 OK
                            if(urlConn.getResponseCode() == HttpURLConnection.HTTP_OK){
                                break;
                            }else{
                                // 断开后重试
                                urlConn.disconnect();
                            }
                        }

                        in = new BufferedInputStream(urlConn.getInputStream(), 8192);
                        out = new BufferedOutputStream(new FileOutputStream(targetFile), 8192);
                        // onResult is called on this background thread, not the UI thread. A
                        // failure drops the partial file and hands the callback null.
                        DiskCache.copyStream(in, out);
                        // the buffer reaches the file before the callback reads it
                        out.flush();

                        // 成功后，把结果回调回去
                        callback.onResult(targetFile);

                        in.close();
                    }catch(MalformedURLException ex){
                        ex.printStackTrace();
                        callback.onResult(null);
                    } catch(IOException ex){
                        ex.printStackTrace();
                        targetFile.delete();
                        // The partial file is deleted before the callback gets null, so no later
                        // cache check finds it.
                        callback.onResult(null);
                    } finally{
                        if(urlConn != null){
                            urlConn.disconnect();
                        }
                        if(out != null){
                            try{
                                out.close();
                                // 清理垃圾文件
                                System.gc();
                            }catch(IOException ex){
                                ex.printStackTrace();
                            }
                        }
                    }

                }
            }).start();
        }else{
            return targetFile;
        }
        // A started download returns null. Its file, or null on failure, is delivered only through
        // the callback, while a cache hit returns the file directly.
        return null;
    }


}
