/*
 * Lists the ways a download can fail: download, read or cancellation.
 */
package com.pribetro.tomatobrowser.util;

/**
 * 下载失败的几个状态
 * **/
public enum DownloadError {
	downloadFailed, readFailed, taskCanceled
}
