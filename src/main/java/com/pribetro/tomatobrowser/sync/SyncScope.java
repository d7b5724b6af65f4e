package com.pribetro.tomatobrowser.sync;

/***
 * 同步范畴标识
 * 
 */
public enum SyncScope
{
    /**
     * Only GLOBAL is tested by the site handler; NATION and ENGINS both select the locale site
     * database.
     */
    GLOBAL, //全域范畴
    NATION, //本地范畴
    ENGINS, //搜索引擎
}
