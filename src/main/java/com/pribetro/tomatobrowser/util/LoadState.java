/*
 * Names the states an image load can be in; CORRECT is the default.
 */
package com.pribetro.tomatobrowser.util;

/**
 * 记录状态下载状态
 *
 * @category util
 *
 */
public enum LoadState {
    NO_ASYNC_TASK,
    NO_DOWNLOADED_DRAWABLE,
    CORRECT;
}
