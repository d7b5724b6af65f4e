package com.pribetro.tomatobrowser.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pribetro.tomatobrowser.GlobalContext;
import com.pribetro.tomatobrowser.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Screen sizes, unit conversions and the text formats the lists show.
 */
public class BrowserUtils {

	public static int getScreenWidth() {
		return GlobalContext.getInstance().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight() {
		return GlobalContext.getInstance().getDisplayMetrics().heightPixels;
	}

	public static int dpToPx(double dp) {
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5);
	}

	/**
	 * For example 1536 bytes give "1.50KB".
	 */
	public static String formatFileSize(float size) {
		String[] units = {"B", "KB", "MB", "GB"};
		int unit = 0;
		while (size >= 1024 && unit < units.length - 1) {
			size /= 1024;
			unit++;
		}
		return unit == 0 ? (int) size + units[0] : String.format(Locale.US, "%.2f%s", size, units[unit]);
	}

	/**
	 * Makes the list as tall as its rows, dividers and extraPx together.
	 */
	public static void setListViewHeight(ListView listView, int extraPx) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int height = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			item.measure(0, 0);
			height += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = height + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0) + extraPx;
		listView.setLayoutParams(params);
	}

	/**
	 * The day of a time, such as "2014-05-06 Tuesday"; equal for two times of the same day.
	 */
	public static String formatWeekdayDate(long time) {
		return new SimpleDateFormat("yyyy-MM-dd EEEE", Locale.getDefault()).format(new Date(time));
	}

	public static String formatDateTime(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(time));
	}

	/**
	 * How long before now a time was, such as "5 minutes ago".
	 */
	public static String formatRelativeTime(Context context, long now, long time) {
		return DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS).toString();
	}

	/**
	 * A span of milliseconds as "HH:mm:ss".
	 */
	public static String formatDuration(long millis, Context context) {
		long seconds = millis / 1000;
		return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	/**
	 * The text with the characters from start to end coloured.
	 */
	public static CharSequence highlightText(int start, int end, String text) {
		SpannableString span = new SpannableString(text);
		span.setSpan(new ForegroundColorSpan(Color.rgb(0xE5, 0x39, 0x35)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return span;
	}

	/**
	 * The bundled icon of a search engine by its name, or -1 when there is none.
	 */
	public static int searchEngineIcon(String name) {
		if (name != null && name.toLowerCase(Locale.US).contains("google")) {
			return R.drawable.google;
		}
		return -1;
	}
}
