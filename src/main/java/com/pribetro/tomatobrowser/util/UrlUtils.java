package com.pribetro.tomatobrowser.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import com.pribetro.tomatobrowser.SearchEngines;
import com.pribetro.tomatobrowser.preferences.PreferenceHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Tells URLs from search words and builds the URL to open for either.
 */
public class UrlUtils {

	/**
	 * Text with a scheme, or a host-like word without spaces such as "example.com/a", is a URL.
	 */
	public static boolean looksLikeUrl(String text) {
		String s = text.trim();
		if (s.length() == 0 || s.contains(" ")) {
			return false;
		}
		if (s.contains("://") || s.startsWith("about:")) {
			return true;
		}
		return Patterns.WEB_URL.matcher(s).matches();
	}

	public static String addHttpScheme(String url) {
		String s = url.trim();
		if (s.contains("://") || s.startsWith("about:")) {
			return s;
		}
		return "http://" + s;
	}

	/**
	 * Fills the query into the search URL that the engine sync stored, Baidu's when none is
	 * stored. A template without %s gets the query appended.
	 */
	public static String buildSearchUrl(Context context, String query) {
		String template = PreferenceHelper.getString(context, "GeneralSearchUrl");
		if (TextUtils.isEmpty(template)) {
			template = SearchEngines.baiduUrl;
		}
		String encoded;
		try {
			encoded = URLEncoder.encode(query.trim(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			encoded = query.trim();
		}
		if (template.contains("%s")) {
			return template.replace("%s", encoded);
		}
		return template + encoded;
	}

	/**
	 * The host of a URL with or without scheme, without user info or port; "" when there is none.
	 */
	public static String extractHost(String url) {
		if (url == null) {
			return "";
		}
		String s = url.trim();
		int start = s.indexOf("://");
		if (start >= 0) {
			s = s.substring(start + 3);
		}
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '/' || c == '?' || c == '#') {
				s = s.substring(0, i);
				break;
			}
		}
		s = s.substring(s.lastIndexOf('@') + 1);
		int port = s.indexOf(':');
		return port >= 0 ? s.substring(0, port) : s;
	}
}
