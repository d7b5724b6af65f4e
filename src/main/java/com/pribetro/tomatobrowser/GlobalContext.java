/*
 * Application object for the process: it publishes itself as a static singleton, sizes an LRU
 * bitmap cache, starts DownloadService and sets up push messaging and search-site syncing. Other
 * code reaches it through getInstance to read display metrics and the image cache. While the
 * "firstLoad" preference is false, the device country is saved as "country_pre" and requests are
 * sent to two sync workers. Search-site replies come back to messageHandler, which rebuilds
 * GuiderActivity.siteItems.
 */
package com.pribetro.tomatobrowser;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.view.Display;

import com.parse.Parse;
import com.parse.ParseInstallation;
import com.parse.PushService;
import com.pribetro.tomatobrowser.download.DownloadService;
import com.pribetro.tomatobrowser.model.item.LocalNoteItem;
import com.pribetro.tomatobrowser.preferences.PreferenceHelper;
import com.pribetro.tomatobrowser.sync.CountrySyncWorker;
import com.pribetro.tomatobrowser.sync.SiteSyncWorker;
import com.pribetro.tomatobrowser.sync.SyncScope;
import com.pribetro.tomatobrowser.util.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GlobalContext extends Application {
	/**
	 * Set in onCreate; getInstance returns null before that.
	 */
	private static GlobalContext instance = null;
	private Activity currentActivity = null;
	private Activity previousActivity = null;
	private DisplayMetrics displayMetrics = null;
	private LruCache imageCache = null;
	public boolean isReady = false;
	private LinkedHashMap map = new LinkedHashMap(); 
	private Handler handler= new Handler();
	public boolean isLoading = false;
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// 允许在主线程中访问网络
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		initImageCache();
		startDownloadService();
		// 数据同步服务初始化
		initServices();
	}

	public static GlobalContext getInstance() {
		return instance;
	}

	public DisplayMetrics getDisplayMetrics() {
		DisplayMetrics metrics;
		// Metrics are cached only when read from a live activity. The 480x800 fallback is rebuilt
		// on each call and never stored, so a later call made while an activity is set still gets
		// real values.
		if (this.displayMetrics != null) {
			metrics = this.displayMetrics;
		} else if (getCurrentActivity() != null) {
			Display display = getCurrentActivity().getWindowManager()
					.getDefaultDisplay();
			metrics = new DisplayMetrics();
			display.getMetrics(metrics);
			this.displayMetrics = metrics;
		} else {
			metrics = new DisplayMetrics();
			metrics.widthPixels = 480;
			metrics.heightPixels = 800;
		}
		return metrics;
	}

	/**
	 * Synchronized so that two threads finding the cache null do not each build one.
	 */
	public synchronized LruCache getImageCache() {
		if (imageCache == null) {
			initImageCache();
		}
		return imageCache;
	}

	public Activity getCurrentActivity() {
		return currentActivity;
	}

	public void setCurrentActivity(Activity a) {
		currentActivity = a;
	}

	private void initImageCache() {
		int memClass = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE))
				.getMemoryClass();
		// Budget in bytes: a fifth of the per-app memory class, but never below 8 MiB. A memClass
		// of 64 gives 13421772 bytes; a memClass of 32 gives 6710886, so the 8388608 floor
		// applies.
		int cacheSize = Math.max(1024 * 1024 * 8, 1024 * 1024 * memClass / 5);
		imageCache = new LruCache(
				cacheSize) {
			@Override
			protected int sizeOf(Object key, Object bitmap) {
				return bitmapSize((String) key, (Bitmap) bitmap);
			}

			protected int bitmapSize(String key, Bitmap bitmap) {
				// Entries are weighed in bytes (row bytes times height) to match the byte budget;
				// keys must be Strings and values Bitmaps, or the casts fail.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	private void startDownloadService() {
		Intent intent = new Intent();
		intent.setClass(this, DownloadService.class);
		startService(intent);
	}
	/**
	 * 数据同步服务初始化
	 */
	public void initServices(){
		// 关闭打印  
		Logger.setEnabled(false);
	    Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");
		
		// Specify an Activity to handle all pushes by default.
		PushService.setDefaultPushCallback(getApplicationContext(), MainActivity.class);
		ParseInstallation.getCurrentInstallation().saveInBackground();

		boolean isFirstLoad = PreferenceHelper.getBoolean(getApplicationContext(),"firstLoad");
		
		// Everything below runs only while the firstLoad preference reads false.
		if (!isFirstLoad) {
			
			// 根据国家代码来得到相应的搜索列表的 url
			Locale locale = this.getResources().getConfiguration().locale;
			String countryString = locale.getCountry();
			// Stored lower-cased using the default locale; if the locale has no country, an empty
			// string is stored, and the later checks treat that as global.
			PreferenceHelper.putString(GlobalContext.getInstance(),
					"country_pre",countryString.toLowerCase(Locale.getDefault()));

			requestSearchUrls();
			// 判断是不是需要更新url
			if(!PreferenceHelper.getBoolean(this,"isNeedUpdateUrls")){
				CountrySyncWorker wrk = new CountrySyncWorker("searchEngines",this);
				// 请求数据
				Message message = new Message();
				Bundle data = new Bundle();
				// Both inner branches put the same saved value, so the request asks for
				// country_pre when it is non-blank and "global" otherwise, with a count of 12.
				if(PreferenceHelper.getString(this,"country_pre")!=null && PreferenceHelper.getString(this,"country_pre").trim().length()>0){
					if(!PreferenceHelper.getString(this,"country_pre").equals("global"))
						data.putString("country", PreferenceHelper.getString(this,"country_pre"));
					else data.putString("country", "global");
				}else{
					data.putString("country", "global");
				}
				data.putInt("count", 12);
				message.setData(data);
				wrk.sendMessage(message);
			}
		}
	}
	/**
	 *  请求搜索 url 数据
	 */
	private void requestSearchUrls(){
	    Message msg = new Message();
		Bundle data = new Bundle();
		SiteSyncWorker wrk = null;
		// A non-blank country other than "global" selects SyncScope.NATION with that country; a
		// blank, missing or "global" value selects SyncScope.GLOBAL with "global". Replies go to
		// messageHandler.
		if(PreferenceHelper.getString(this,"country_pre")!=null&&PreferenceHelper.getString(this,"country_pre").trim().length()>0){
			if(!PreferenceHelper.getString(this,"country_pre").equals("global")){
				wrk = new SiteSyncWorker("searchurl",this, SyncScope.NATION);
				data.putString("country", PreferenceHelper.getString(this,"country_pre"));
			}else{
				wrk = new SiteSyncWorker("searchurl",this, SyncScope.GLOBAL);
				data.putString("country", "global");
			}
		}else{
			wrk = new SiteSyncWorker("searchurl",this, SyncScope.GLOBAL);
			data.putString("country", "global");
		}
	    wrk.setListener(messageHandler);
	    data.putInt("count", 12);
	    msg.setData(data);
	    wrk.sendMessage(msg);
	}
	//同步搜索 url 数据完毕
	public Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Parses a reply only when its "result" flag is false, which Bundle.getBoolean also
			// returns when the key is absent, and only when a "data" string is present.
			if (msg != null && msg.getData() != null
					&& !msg.getData().getBoolean("result")) {
				if (msg.getData().getString("data") != null) {
					try {
						JSONObject json = new JSONObject(msg.getData()
								.getString("data"));
						JSONArray array = json.getJSONArray("sites");
						int len = array.length();
						// The static list is replaced before the loop, so a JSON error partway
						// through leaves it holding the sites parsed so far. Each entry gets type
						// 1 and is checked only when "ischeck" is the string "1".
						GuiderActivity.siteItems = new ArrayList<LocalNoteItem>();
						LocalNoteItem it = null;
						for (int i = 0; i < len; i++) {
							it = new LocalNoteItem();
							json = array.getJSONObject(i);
							it.setDomain(json.getString("domain"));
							it.setSuffix(json.getString("suffix"));
							it.setTopOrder(json.getInt("topOrder"));
							it.setType(1);
							it.setLink(json.getString("link"));
							it.setCountry(json.getString("country"));
							it.setLogoUrl(json.getString("logoUrl"));
							if (json.has("ischeck")
									&& json.getString("ischeck").equals("1")) {
								it.setChecked(true);
							} else {
								it.setChecked(false);
							}
							GuiderActivity.siteItems.add(it);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return;
				}
			}
		}
	};
}
