/*
 * Manages a file cache directory in which each key, usually a URL, maps to a file named "cache_"
 * plus the URL-encoded key. open creates the directory and returns an instance only when the
 * directory is writable and has more free space than maxSize. contains looks in an in-memory index
 * first and then on disk, and adds any file it finds to the index. The static helpers pick the
 * cache directory, build paths, copy streams and measure free space.
 */
package com.pribetro.tomatobrowser.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DiskCache {

    private final int maxEntries = 64;
    /**
     * Measured in bytes; the constructor replaces this default with the value passed to open.
     */
    private long maxSize = 5*1024*1024;
    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
    private int quality = 70;

    private static final FilenameFilter cacheFilter = new CacheFileFilter();
    private int entryCount = 0; // 文件数量
    /**
     * A running sum of file lengths in bytes, added to by put.
     */
    private int totalSize = 0; // 缓存文件总的大小

    private final File directory;
    /**
     * Maps each key to its absolute file path. Access order keeps the most recently used keys
     * last, and the synchronized wrapper guards each call on its own.
     */
    private final Map entries = Collections.synchronizedMap(new LinkedHashMap(32, 0.75F, true));


    /**
     * Private, so instances come only from open, after its directory and space checks.
     */
    private DiskCache(File directory, long maxSize){
        this.directory = directory;
        this.maxSize = maxSize;
    }

    /**
     * Callers must handle null, returned when the directory could not be created, cannot be
     * written or has no more than maxSize bytes free.
     */
    public static DiskCache open(Context context, File cacheDir, long maxSize){
        if(!cacheDir.exists()){
            cacheDir.mkdirs();
        }

        // 检测cacheDir是否还有足够的空闲空间
        if (cacheDir.isDirectory() && cacheDir.canWrite() && availableBytes(cacheDir) > maxSize) {
            return new DiskCache(cacheDir, maxSize);
        }


        return null;
    }


    /**
     * 将key:value写入本地临时map中
     * @param key
     * @param file
     */
    private void put(String key, String file){

        // contains calls this only for keys not yet in the map, so each file length is added to
        // totalSize once.
        entries.put(key, file);

        entryCount = entries.size();

        totalSize += new File(file).length();
    }

    /**
     * 构建缓存文件的路径
     *
     * @param diskCacheFile
     * @return
     */
    public static String buildPath(File diskCacheFile, String url) {
        String path = null;
        try {
            // Every '*' is removed, then the key is URL-encoded as UTF-8, so "a b/c" becomes
            // "cache_a+b%2Fc". UTF-8 is always supported, so in practice this never returns null.
            path = diskCacheFile.getAbsolutePath() + File.separator + "cache_" + URLEncoder.encode(url.replace("*", ""), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return path;
    }


    public String pathFor(String key){
        return buildPath(directory, key);
    }


    /**
     * 复制流
     * @param src
     * @param dst
     */
    public static void copyStream(InputStream src, OutputStream dst) throws IOException {
        // Each pass copies exactly the n bytes read, at most 1024, and the method returns when
        // read reports end of stream with -1.
        byte[] buffer = new byte[1024];
        int offset = 0;
        while (true) {
            // A read or write error goes to the caller. Neither stream is closed here; the caller
            // owns both.
            int n = src.read(buffer, offset, buffer.length);
            if (n != -1) {
                dst.write(buffer, 0, n);
            } else {
                return;
            }
        }
    }

    /**
     * 生成自定义的缓存目录
     * @param context
     * @param path
     * @return
     */
    public static File getDiskCacheFile(Context context, String path) {
        // Uses external storage when it is mounted and the app's internal cache directory
        // otherwise, then appends path as a subdirectory.
        String cachePath = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? resolveCacheDir(context).getPath()
                : context.getCacheDir().getPath();

        return new File(cachePath + File.separator + path);
    }

    /**
     * 创建存放缓存文件夹
     * @param context
     * @return
     */
    public static File resolveCacheDir(Context context) {
        File file;
        // API level 8 and later uses the platform's external cache directory. Older levels build a
        // package-specific path under the external storage root.
        if (isFroyoOrLater()) {
          file =  context.getExternalCacheDir();
        } else {
            String cachePath = "/rena/data/" + context.getPackageName() + "/cache/";
            file = new File(Environment.getExternalStorageDirectory().getPath() + cachePath);
        }

        return file;
    }


    /**
     * 是否已经缓存指定下载图片
     * @param key
     * @return
     */
    public boolean contains(String key){
        // A key already in the index counts as cached without checking the disk. Only keys not yet
        // indexed are looked up on disk.
        boolean contains = true;
        // 查询文件目录中是否有
        if(!entries.containsKey(key)){
            // 构建临时文件路径
            String file = buildPath(directory, key);
            if(new File(file).exists()){
                // 写入到key:value 中，做索引
                put(key, file);
            }else{
                contains = false;
            }
        }
        return contains;
    }


    /**
     * SDK版本是否不低于8
     * @return
     */
    public static boolean isFroyoOrLater(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    /**
     * 获取指定文件所在位置的空闲空间
     * @param file
     * @return
     */
    public static long availableBytes(File file){
        StatFs stat = new StatFs(file.getPath());
        // The block size is cast to long before multiplying, so 4096 bytes times 1,000,000 blocks
        // gives 4,096,000,000 instead of overflowing an int.
        return ((long) stat.getBlockSize()) * stat.getAvailableBlocks();
    }









}
