/*
 * Base listener whose progress and completion hooks do nothing unless overridden.
 */
package com.pribetro.tomatobrowser.util;

/**
 * 提供给下载文件，下载进度监听或者完成监听
 */
public class TaskListener {

	public void onProgress(int addedCount, int totalMax){

	}
    
	public void onComplete(){
		
	}

}
