/*
 * Runs a search-engine sync for one country on a worker looper. Each message's Bundle supplies
 * "count" and "country", and the handler fetches through SiteSearchApi. When the reply's "code"
 * parses to 200 and its "data" array is non-empty, it replaces the stored engines, records the
 * country and picks the default engine. No reply is sent to the caller, and parse failures are
 * only printed.
 */
package com.pribetro.tomatobrowser.sync;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pribetro.tomatobrowser.database.SearchEngineDao;
import com.pribetro.tomatobrowser.net.SiteSearchApi;
import com.pribetro.tomatobrowser.preferences.PreferenceHelper;
import com.pribetro.tomatobrowser.util.Downloader;
import com.pribetro.tomatobrowser.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 线程处理
 */
class CountrySyncHandler extends Handler {
	/**
	 * Worker that created this handler; its context is read when a message is handled, not at
	 * construction.
	 */
	final CountrySyncWorker owner;

	CountrySyncHandler(CountrySyncWorker worker, Looper looper) {
		super(looper);
		this.owner = worker;
	}

	public void handleMessage(Message msg) {
		super.handleMessage(msg);

		Bundle bundle = msg.getData();

		SiteSearchApi api = new SiteSearchApi(owner.context);
		api.setCountryFilter(bundle.getInt("count"), bundle.getString("country"));
		api.fetch();
		JSONObject data = api.getResponse();
		try {
			if (data != null && data.getJSONArray("data") != null) {
				try {
					// The code arrives as a string, so "200" becomes 200. Non-numeric text throws
					// NumberFormatException, which is caught below, and nothing is written.
					int code = Integer.valueOf(data.getString("code"));
					if (code == 200) {
						JSONArray array = data.getJSONArray("data");
						int len = array.length();
						if (array != null && len > 0) {
							SearchEngineDao dao = SearchEngineDao.getInstance(owner.context);
							// The engines are cleared before the insert, so the table holds only
							// this country's list.
							dao.clearEngines();
							dao.insertEngines(array, len, bundle.getString("country"));
							Logger.debug("test", array.toString());
							PreferenceHelper.putString(owner.context, "country", bundle.getString("country"));

							for (int i = 0; i < len; i++) {
								Downloader.downloadSync(owner.context, "http://" + array.getJSONObject(i).getString("siteLogo"));
								if (array.getJSONObject(i).getInt("order") == 1) {
									// 保存默认搜索引擎
									PreferenceHelper.putString(owner.context, "search_engine", array.getJSONObject(i)
											.getString("siteName"));
									PreferenceHelper
											.putString(owner.context, "GeneralSearchUrl", array.getJSONObject(i)
													.getString("searchUrl"));
									PreferenceHelper.putString(owner.context, "GeneralSearchFavUrl",
											array.getJSONObject(i).getString("siteLogo"));
								}
							}

						}
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
