/*
 * Callback interface through which a caller receives one string result.
 */
package com.pribetro.tomatobrowser.callback;

public interface StringCallback {
	/**
	 * 字符串类型的回调，传递过过来的是字符串值
	 */
	public void onResult(String strCallJson);
}
