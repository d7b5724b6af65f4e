/*
 * Fetches a top-site list on a worker looper and stores it in the global or locale site table,
 * according to the owner's scope. Each message's Bundle gives "count" and "country". When a
 * listener is set, it receives a reply Bundle with "result" and the thread's id and name, plus the
 * raw "data" object as a string on failure, and the site logos are then downloaded.
 */
package com.pribetro.tomatobrowser.sync;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pribetro.tomatobrowser.database.GlobalNationDatabase;
import com.pribetro.tomatobrowser.database.LocaleNationDatabase;
import com.pribetro.tomatobrowser.net.TopSiteApi;
import com.pribetro.tomatobrowser.preferences.PreferenceHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SiteSyncHandler extends Handler {
	final SiteSyncWorker owner;

	SiteSyncHandler(SiteSyncWorker worker, Looper looper) {
		super(looper);
		this.owner = worker;
	}

	public void handleMessage(Message msg) {
		super.handleMessage(msg);

		Bundle bundle = msg.getData();

		TopSiteApi api = new TopSiteApi(owner.context);
		api.setCountryFilter(bundle.getInt("count"), bundle.getString("country"));
		api.fetch();
		JSONObject data = api.getResponse();
		boolean stored = false;
		if (data != null) {
			try {
				if (data.getJSONObject("data") != null) {
					try {
						int code = Integer.valueOf(data.getString("code"));
						if (code == 200) {
							JSONArray array = data.getJSONObject("data").getJSONArray("sites");

							int len = array.length();
							if (array != null && len > 0) {
								// A list is stored only when the requested count or the list
								// itself exceeds 12. Count 8 with 20 sites, or count 20 with any
								// non-empty list, replaces the table and gives result true. Count
								// 8 with 10 sites writes nothing, sets the flag false and gives
								// result false.
								if (bundle.getInt("count") > 12 || array.length() > 12) {
									// Any scope other than GLOBAL, including ENGINS, writes to the
									// locale table.
									if (owner.scope == SyncScope.GLOBAL) {
										GlobalNationDatabase db = GlobalNationDatabase.getInstance(owner.context);
										db.clearUrls();
										db.saveUrls(array, len);
									} else {
										LocaleNationDatabase db = LocaleNationDatabase.getInstance(owner.context);
										db.clearUrls();
										db.saveUrls(array, len);
									}

									// When the fetch fails or returns no sites, the flag keeps
									// its value from an earlier run; the reply below tells this
									// run's outcome.
									PreferenceHelper.putBoolean(owner.context, "isNeedUpdateUrls", true);
									stored = true;

								} else {
									PreferenceHelper.putBoolean(owner.context, "isNeedUpdateUrls", false);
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

		// 发送处理结果
		if (owner.listener != null) {
			Message reply = owner.listener.obtainMessage();
			Bundle replyData = new Bundle();

			String threadId = String.valueOf(Thread.currentThread().getId());
			String threadName = Thread.currentThread().getName();
			// true means new sites were stored in this run. On false, the raw "data" object goes
			// to the listener as a string.
			if (stored) {
				replyData.putBoolean("result", true);
			} else {
				replyData.putBoolean("result", false);
				if (data != null) {
					try {
						if (data.getJSONObject("data") != null) {
							replyData.putString("data", data.getJSONObject("data").toString());
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			replyData.putString("id", threadId);
			replyData.putString("name", threadName);
			reply.setData(replyData);
			owner.listener.sendMessage(reply);

			// Logos are downloaded only when a listener is set and only after the reply is sent.
			// They are fetched whenever "sites" exists, even when result was false.
			if (data != null) {
				try {
					if (data.getJSONObject("data") != null) {
						owner.saveLogos(data.getJSONObject("data").getJSONArray("sites"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}
	}

}
