/*
 * Caches bitmaps in two tiers: an access-ordered map that keeps the ten most recently used values,
 * and a static map of soft references shared by all instances, which takes each entry evicted from
 * the first tier. clearAll empties both tiers, and cleanupTask runs clearAll when it is posted to
 * a handler.
 */
package com.pribetro.tomatobrowser.util;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 *
 *  图片被经常使用，我们可以使用缓存策略。并且限制缓存的数量。当数量达到
 *  最大值，或者不使用的时候，就可以清空缓存
 *
 */
public class BitmapCache {

    /*
    * 从强引用缓存中移出的位图以软引用的形式保存在这里
    * */
    static final ConcurrentHashMap softCache =
            new ConcurrentHashMap(5);

    /**
     * Starts as CORRECT; the shown code never reads or changes it.
     */
    private LoadState loadState = LoadState.CORRECT;

    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    /*
    * 初始化LinkedHashMap
    *  最多存放最近使用的10个位图
    * */
    private final HashMap lruCache =
            new LinkedHashMap(5, 0.75F, true) {

                // The third constructor argument, true, orders the map by access, so the eldest
                // entry is the one used least recently, not the one inserted first.
                @Override
                protected boolean removeEldestEntry(Map.Entry eldest) {
                    // The check runs after each put, so the eleventh entry pushes the eldest out
                    // and the map settles back at ten. The evicted value moves to softCache under
                    // the same key, where the collector may reclaim it.
                    if (size() > 10) {//超过10个时移出最老的一个
                        softCache.put(eldest.getKey(),
                                new SoftReference(eldest.getValue()));
                        return true;

                    } else {
                        return false;
                    }
                }
            };



    private final Handler mainHandler = new Handler();

    /**
     * 清空所有缓存数据，以达到释放内存的目的
     */
    private final Runnable cleanupTask = new Runnable() {
        @Override
        public void run() {
            clearAll();
        }
    };


    /**
     * Both tiers are emptied. softCache is static, so this also drops soft references that other
     * BitmapCache instances added.
     */
    public void clearAll() {
        lruCache.clear();
        softCache.clear();
    }
}
