/*
 * Static search settings: a user-agent string, an empty default query, and URL templates for
 * several public search services. Each template has one %s where the query is inserted, e.g. with
 * String.format.
 */
package com.pribetro.tomatobrowser;

public class SearchEngines {
	public static String defaultQuery = "";
	public static String userAgent = "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebkit/534.7 (KHTML, like Gecko) Chrome/7.0.517.44 Safari/534.7 ";
	public static String wikipediaUrl = "http://en.wikipedia.org/w/index.php?search=%s&go=Go";	
	public static String baiduUrl = "http://www.baidu.com/s?wd=%s";
	public static String sogouUrl = "http://www.sogou.com/web?query=%s";	
	public static String yahooUrl = "http://search.cn.yahoo.com/search?p=%s";
	public static String alexaUrl = "http://www.alexa.com/search?q==%s";

	//Google
	public static String googleUrl = "http://www.google.com/search?ie=UTF-8&sourceid=navclient&gfns=1&q=%s";
}
