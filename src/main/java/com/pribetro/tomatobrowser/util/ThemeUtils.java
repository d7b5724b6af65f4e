package com.pribetro.tomatobrowser.util;

import android.util.TypedValue;

import com.pribetro.tomatobrowser.GlobalContext;

/**
 * Reads values of the application theme.
 */
public class ThemeUtils {

	/**
	 * The colour the theme gives the attribute, or 0 when it gives none.
	 */
	public static int resolveThemeColor(int attr) {
		TypedValue value = new TypedValue();
		if (GlobalContext.getInstance().getTheme().resolveAttribute(attr, value, true)) {
			return value.data;
		}
		return 0;
	}
}
