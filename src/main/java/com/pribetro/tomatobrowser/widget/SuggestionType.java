/*
 * Labels a suggestion's source: suggested site, visited URL history or search history.
 */
package com.pribetro.tomatobrowser.widget;

public enum SuggestionType{
	/**
	 * 网址搜索提示
	 */
	SUGGESTED,
	/**
	 * 历史访问Url搜索提示
	 */
	HISTORY_URL,
	/**
	 * 搜索历史提示
	 */
	SEARCH_HISTORY;
}
