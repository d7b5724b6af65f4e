/*
 * Runs a tabbed browser screen in which each tab is one inflated window holding a pull-to-refresh
 * home page (recent history and a favorites grid) and a pull-to-refresh WebView. Windows are kept
 * in windowViews, and the bottom RadioGroup holds one button per window, tagged with its index.
 * Checking a button sets currentWindowIndex, and restoreWindow then rebinds shared fields such as
 * webView, pullWebView and pullScrollView to that window. Most methods tell page mode from home
 * mode by which of pullWebView and pullScrollView is visible. Side flows save pages as notes,
 * confirm downloads, show badges and check for, fetch and install updates.
 */
package com.pribetro.tomatobrowser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebIconDatabase;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.flurry.android.FlurryAgent;
import com.pribetro.tomatobrowser.callback.FileCallback;
import com.pribetro.tomatobrowser.data.DataHelper;
import com.pribetro.tomatobrowser.database.GlobalNationDatabase;
import com.pribetro.tomatobrowser.database.LocaleNationDatabase;
import com.pribetro.tomatobrowser.model.item.ItemCover;
import com.pribetro.tomatobrowser.download.DownloadNames;
import com.pribetro.tomatobrowser.net.Action;
import com.pribetro.tomatobrowser.page.PageHelper;
import com.pribetro.tomatobrowser.preferences.PreferenceHelper;
import com.pribetro.tomatobrowser.provider.HistoryProvider;
import com.pribetro.tomatobrowser.sync.NoteSyncWorker;
import com.pribetro.tomatobrowser.sync.SiteSyncWorker;
import com.pribetro.tomatobrowser.sync.SyncScope;
import com.pribetro.tomatobrowser.sync.UnreadWorker;
import com.pribetro.tomatobrowser.update.UpdateCallback;
import com.pribetro.tomatobrowser.update.UpdateCheckListener;
import com.pribetro.tomatobrowser.update.UpdateClient;
import com.pribetro.tomatobrowser.update.UpdateTask;
import com.pribetro.tomatobrowser.util.Base64Utils;
import com.pribetro.tomatobrowser.util.BrowserUtils;
import com.pribetro.tomatobrowser.util.Downloader;
import com.pribetro.tomatobrowser.util.ImageCacheDir;
import com.pribetro.tomatobrowser.util.Logger;
import com.pribetro.tomatobrowser.util.NetworkUtils;
import com.pribetro.tomatobrowser.util.UrlUtils;
import com.pribetro.tomatobrowser.view.BadgeView;
import com.pribetro.tomatobrowser.view.ObservableWebViewWithHeader;
import com.pribetro.tomatobrowser.view.RootLayout;
import com.pribetro.tomatobrowser.widget.ItemType;
import com.pribetro.tomatobrowser.widget.ListViewWithCatch;
import com.pribetro.tomatobrowser.widget.PullToRefreshScrollView;
import com.pribetro.tomatobrowser.widget.PullToRefreshWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BrowserBaseActivity
		implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, UpdateCheckListener {

    /**
     * Tag passed to every Logger call in this class.
     */
    String logTag = "MainActivity";

    private DataHelper dataHelper = null;
    /**
     * WebView of the current tab only; initHomeView, createWebPage and restoreWindow reassign it,
     * so never cache it across a tab switch.
     */
    ObservableWebViewWithHeader webView;
    EditText urlEditText;
    ProgressBar pageProgress;
    /**
     * URL shown in urlEditText and used for saving, sharing and tab titles; showHomePage sets it
     * to an empty string rather than null.
     */
    String currentUrl;
    protected static String lastUrl;

    private BadgeView menuBadge;
    private BadgeView logoBadge;
    /**
     * Reset to false by removeWindow after a window has been taken out.
     */
    protected static boolean tabClosing = false;

    /**
     * currentWindowIndex indexes both windowViews and tabGroup's children, so the two must stay
     * the same length and order; tabCount supplies the tag of the next tab button.
     */
    int lastWindowIndex = -1;
    int currentWindowIndex = 0;
    int tabCount = 0;
    /**
     * One homeView per tab, in tab-button order: initHomeView appends and removeWindow removes the
     * current one.
     */
    ArrayList windowViews = new ArrayList();

    /**
     * Height-to-width ratio of one grid cell; with a 720 px screen, thirdWidth is 240 and
     * thirdHeight is 240 × 0.5 = 120.
     */
    protected double gestureScale = 0.5;
    protected int thirdWidth;
    protected int thirdHeight;
    /**
     * Same centred cell shrunk to 75 %, e.g. 180 × 90 px for the 240 × 120 cell above.
     */
    protected FrameLayout.LayoutParams smallLayoutParams;
    protected FrameLayout.LayoutParams layoutParams;

    /**
     * Both static flags are reset each time refreshRecentList runs.
     */
    protected static int selectedHistoryIndex = -1;
    protected static boolean historyDirty = false;

    protected static boolean homeShown = false;
    public static int windowCount = 0;
    private ActionBar actionBar;
    ImageButton logoButton;
    ImageButton menuButton;
    private ImageButton clearRecentButton;
    private ListViewWithCatch recentListView;
    private GridView mostVisitedGrid;
    List recentHistory = new ArrayList();
    /**
     * Filled by initViews with the top URLs from the nation or global database.
     */
    ArrayList topUrls;
    /**
     * At most 9 favorites from dataManager; the grid listeners index it by position and ignore
     * cells past its end.
     */
    List favoriteList = new ArrayList();
    ImageButton newTabButton;
    Button closeTabButton;
    TextView titleView;
    HomeGridAdapter mostVisitedAdapter;
    RecentListAdapter recentAdapter = null;

    UpdateTask updateChecker;
    UpdateClient updateClient;
    /**
     * True only after menuCheckUpdateClick, so the "already newest" toast in updateHandler appears
     * for manual checks only.
     */
    boolean manualCheckUpdate = false;
    View pendingView;
    NoteSyncWorker saveTask;
    /**
     * Absolute path of the folder UpdateClient downloads into, computed once in onCreate by
     * getUpgradeDir.
     */
    String upgradeDir;
    /**
     * Default package address, replaced by the "url" value of the update JSON in showUpgradeDialog
     * before any download starts.
     */
    String apkUrl = "http://bs.baidu.com/appstore/apk_0D991094E5CE38957811C1FA3726B748.apk";
    /**
     * When not null, saveCurrentPage hands this content to savePage.
     */
    String pendingSaveContent;

    /**
     * Set to 1 in onCreate; onStart turns it into 2, and only later starts play the slide-back
     * transition.
     */
    int startCount = 0;

    Toast toast;
    /**
     * Holds the view passed to onShowCustomView; the back key and onHideCustomView empty it again.
     */
    FrameLayout fullscreenContainer; //视频全屏
    WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Root view of the current tab; also the view the open and save animations run on.
     */
    View homeView;
    /**
     * Shown by createWebPage and hidden again by showHomePage.
     */
    TextView whiteBgView;
    ProgressBar progressBar;

    FrameLayout gestureView;
    private ImageView gestureIndicator;
    private TextView gestureText;
    private ImageView webErrorImage;
    private ImageButton backButton, forwardButton;
    private LinearLayout bottomControlBar;
    private LinearLayout bottomTabBar;
    private FrameLayout webContainer;
    private FrameLayout homePageContainer;
    ImageButton saveButton;
    RadioGroup tabGroup;
    AlertDialog downloadDialog;
    private PageHelper webPageHelper;
    private PageHelper homePageHelper;
    PullToRefreshWebView pullWebView;
    PullToRefreshScrollView pullScrollView;
    private View pageTitleLayout;
    private ImageView pageCreateView;
    private ImageView pageRefreshView;
    private ImageView pageExitView;
    AlertDialog exitDialog;
    AlertDialog noticeDialog;

    /**
     * Re-enables the save button that savePage disabled; any message from the save worker does
     * this, whatever its content.
     */
    Handler saveHandler = new Handler() {
        public void handleMessage(Message msg) {
            saveButton.setEnabled(true);
        }
    };

    /**
     * A long press on a favorite opens AddToHomeActivity with its path and id; empty cells return
     * false so the press is not consumed.
     */
    private AdapterView.OnItemLongClickListener gridLongClickListener = new AdapterView.OnItemLongClickListener() {
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (position >= favoriteList.size()) {
                return false;
            }
            // edit mode of the shortcut, answered with 0x115 like the add button
            ItemCover cover = (ItemCover) favoriteList.get(position);
            Intent intent = new Intent(MainActivity.this, AddToHomeActivity.class);
            intent.putExtra("url", cover.getPath());
            intent.putExtra("id", cover.getSourceId());
            startActivityForResult(intent, 0x115);
            return true;
        }
    };

    /**
     * A tap on a favorite loads its path; cells beyond favoriteList do nothing.
     */
    private AdapterView.OnItemClickListener gridClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position < favoriteList.size()) {
                openUrlOrSearch(((ItemCover) favoriteList.get(position)).getPath());
            }
        }
    };

    /**
     * One listener for the title bar, bottom bar, home page buttons and recent-list rows,
     * dispatched on the view id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.UrlText:
                    // The dialog gets this same listener, so its input_uri_cancel button comes
                    // back into this switch.
                    MainActivity.this.showInputDialog(MainActivity.this.clickListener,
                            MainActivity.this.urlListener, MainActivity.this.uiHandler);
                    break;
                case R.id.btm_new_tab:
                    // initHomeView must run first: it appends the new window to windowViews, and
                    // addTab's setChecked then makes restoreWindow look up that index.
                    MainActivity.this.initHomeView(false);
                    MainActivity.this.addTab();
                    break;
                case R.id.bottom_btn_save:
                    if (!TextUtils.isEmpty(currentUrl) && webView != null) {
                        MainActivity.this.saveCurrentPage();
                    }
                    break;
                case R.id.bottom_btn_back:
                    MainActivity.this.goBack();
                    break;
                case R.id.bottom_btn_forward:
                    MainActivity.this.navigateForward();
                    break;
                case R.id.btn_recently_clear:
                    MainActivity.this.menuClearHistoryClick(view);
                    break;
                case R.id.btn_menu:
                    // The menu is given the number of stored history entries.
                    MainActivity.this.showMenu(HistoryProvider.queryAllHistory(getContentResolver()).size(), view);
                    break;
                case R.id.btn_noteLogo:
                    startActivity(new Intent(MainActivity.this, NoteListActivity.class));
                    break;
                case R.id.btm_closeTabBtn:
                    MainActivity.this.closeTab();
                    break;
                case R.id.input_uri_cancel:
                    MainActivity.this.inputDialog.dismiss();
                    break;
                default:
                    // a row of the recent list carries its URL
                    if (view.getTag(R.string.url) != null) {
                        MainActivity.this.openUrlOrSearch((String) view.getTag(R.string.url));
                    }
                    break;
            }
        }
    };

    /**
     * Empty handler used to post runnables to the main thread; it is also handed to
     * showInputDialog.
     */
    Handler uiHandler = new Handler() {
    };

    /**
     * Shared by every tab's WebView, so any tab's loading progress drives the one progress bar in
     * the title bar.
     */
    public WebChromeClient chromeClient = new WebChromeClient() {
        public void onProgressChanged(WebView view, int newProgress) {
            if (pageProgress != null) {
                pageProgress.setProgress(newProgress);
            }
        }

        // Covers the screen with the page's full-screen view and hides homeView; the callback is
        // kept so onHideCustomView can notify the WebView.
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            customViewCallback = callback;
            fullscreenContainer.addView(view);
            fullscreenContainer.setVisibility(View.VISIBLE);
            homeView.setVisibility(View.GONE);
        }

        // Also called from dispatchKeyEvent on back; nulling the callback keeps a second call from
        // notifying the WebView again.
        public void onHideCustomView() {
            fullscreenContainer.removeAllViews();
            fullscreenContainer.setVisibility(View.GONE);
            homeView.setVisibility(View.VISIBLE);
            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
                customViewCallback = null;
            }
        }
    };

    public WebViewClient viewClient = new WebViewClient() {
        // Runs for every tab's WebView: the visit is recorded and the page's HTML is sent to the
        // "get_source" interface, but only the current tab updates the URL bar, title and buttons.
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            HistoryProvider.addVisit(getContentResolver(), url, view.getTitle());
            // the page source is kept for saving the page
            view.loadUrl("javascript:window.get_source.getSource('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
            // Needed because viewClient is shared; without it a background tab finishing would
            // overwrite currentUrl and the URL bar.
            if (view == webView) {
                currentUrl = url;
                urlEditText.setText(url);
                updateTabTitle();
                updateNavButtons(true);
            }
        }
    };

    /**
     * Returning false leaves the long press to the WebView's default handling.
     */
    private View.OnLongClickListener webLongClickListener = new View.OnLongClickListener() {
        public boolean onLongClick(View view) {
            return false;
        }
    };

    private DownloadListener downloadListener = new DownloadListener() {
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                long contentLength) {
            MainActivity.this.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength);
        }
    };

    /**
     * No-op listener; initHomeView passes it with withListener false, so createSlideAnimation does
     * not attach it there.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        public void onAnimationEnd(Animation animation) {
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    };

    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // over the tapped tab, where dispatchTouchEvent looks for it
            closeTabButton.setX(view.getLeft());
            closeTabButton.setVisibility(View.VISIBLE);
        }
    };

    /**
     * RadioGroup unchecks the other buttons, so only the newly checked one acts; its tag is its
     * index into windowViews.
     */
    private CompoundButton.OnCheckedChangeListener tabCheckListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            if (isChecked) {
                currentWindowIndex = ((Integer) button.getTag()).intValue();
                restoreWindow();
            }
        }
    };

    /**
     * isCancelled follows isFinishing, so a finishing activity cancels the update download.
     */
    public UpdateCallback updateCallback = new UpdateCallback() {
        public boolean isCancelled() {
            return isFinishing();
        }

        // On success the message is used as the path of the downloaded package file.
        public void onResult(boolean isSuccess, final String message) {
            if (isSuccess) {
                // the downloaded apk is handed to the package installer
                uiHandler.post(new Runnable() {
                    public void run() {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(new File(message)), "application/vnd.android.package-archive");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
            }
        }

        public void onProgress(int progress) {
        }

        // Clearing updateClient lets the next upgrade dialog start a fresh client.
        public void onDone() {
            updateClient = null;
        }
    };

    /**
     * A data URL equal to one fixed address opens the settings screen and returns before the
     * action is handled; any other URL is loaded 100 ms later through loadUrlDelayed.
     */
    protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String url = intent.getDataString();
		String action = intent.getStringExtra("action");

		if (!TextUtils.isEmpty(url)) {
			if (url.equals("http://browser.example")) {
				Intent settingsIntent = new Intent(MainActivity.this,
						SettingActvity.class);
				startActivity(settingsIntent);
				return;
			} else {
				currentUrl = url;
				loadUrlDelayed(url);
			}
		}

		handleAction(action);
	}

	/**
	 * The two checks are independent and null-safe, because equals is called on the literals;
	 * "updateGrid" loads a fixed help page and reloads the favorites.
	 */
	private void handleAction(String action) {
		if ("savePage".equals(action)) {
			saveCurrentPage();
		}
		if ("updateGrid".equals(action)) {
			currentUrl = "http://www.browser.example/help.html";
			updateTabTitle();
			webView.loadUrl(currentUrl);
			loadFavorites();
			if (mostVisitedAdapter != null)
				mostVisitedAdapter.notifyDataSetChanged();
		}
	}

    /**
     * Order matters: initTitleBar finds the views that computeLayoutSizes and bindTitleClicks use,
     * and initHomeView creates the webView that handleAction and loadUrl need.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        startCount=1;
        // A non-null bundle means the activity is being recreated, so the slide-in transition is
        // played.
        if (savedInstanceState != null) {
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        }

        GlobalContext.getInstance().setCurrentActivity(this);
        upgradeDir = getUpgradeDir(getApplicationContext());
        // Stored in static fields that the tab, grid and gesture layouts read later.
        MainActivity.screenWidth = BrowserUtils.getScreenWidth();
        MainActivity.screenHeight = BrowserUtils.getScreenHeight();

        FlurryAgent.setCaptureUncaughtExceptions(true);

        // Opens the WebView favicon database under the app cache directory.
        WebIconDatabase.getInstance().open(getCacheDir().getAbsolutePath() + "/icons/");


        initTitleBar();
        computeLayoutSizes();
        bindTitleClicks();

        initHomeView(true);


        String action = getIntent().getStringExtra("action");
        handleAction(action);
        String url = getIntent().getDataString();
        if (!TextUtils.isEmpty(url)) {
            currentUrl = url;
            webView.loadUrl(url);
            updateTabTitle();

        }
        // The first tab button is checked here, which runs restoreWindow for window 0 built just
        // above.
        addTab();

        // Rewrites the general search URL in the default preferences on every launch.
        saveSearchUrl();

        // While "isNeedUpdateUrls" is not set, a sync worker asks for 500 site entries for the
        // stored country.
        if (!PreferenceHelper.getBoolean(this, "isNeedUpdateUrls")) {
            SiteSyncWorker task = null;
            Message msg = new Message();
            Bundle b = new Bundle();
            // For example "de" gives a NATION sync sent with "de", while a missing, blank or
            // "global" country gives a GLOBAL sync sent with "global".
            if (PreferenceHelper.getString(this, "country") != null && PreferenceHelper.getString(this, "country").trim().length() > 0 && !PreferenceHelper.getString(this, "country").equals("global")) {
                task = new SiteSyncWorker("searchurl", this, SyncScope.NATION);
                b.putString("country", PreferenceHelper.getString(this, "country"));

            } else {
                task = new SiteSyncWorker("searchurl", this, SyncScope.GLOBAL);
                b.putString("country", "global");

            }
            b.putInt("count", 500);
            msg.setData(b);
            task.sendMessage(msg);
        }

        // Everything below needs a network; the unread count is fetched only when the "since"
        // preference is non-blank, and its result arrives on unreadHandler.
        if (NetworkUtils.isNetworkAvailable(MainActivity.this)) {
            if (PreferenceHelper.getString(this, "since") == null || PreferenceHelper.getString(this, "since").trim().length() <= 0) {

            } else {

                UnreadWorker worker = new UnreadWorker("unread", this);
                Message msg = new Message();
                Bundle b = new Bundle();
                worker.setHandler(unreadHandler);
                msg.setData(b);
                worker.sendMessage(msg);

            }

            // Automatic check: the flag is false so that a "newest version" result stays silent.
            manualCheckUpdate = false;
            updateChecker = new UpdateTask(this);
            updateChecker.checkUpdate(this);

            if (menuDialog != null) {
                menuDialog.dismiss();
            }

        }

    }

    /**
     * Manual update check from the menu; without a network nothing happens, not even the toast.
     */
    @Override
    public void menuCheckUpdateClick(View v) {
        if (NetworkUtils.isNetworkAvailable(MainActivity.this)) {
            updateChecker = new UpdateTask(this);
            updateChecker.checkUpdate(MainActivity.this);

            if (menuDialog != null) {
                menuDialog.dismiss();
            }
            Toast.makeText(MainActivity.this, R.string.check_update, Toast.LENGTH_SHORT).show();
            // Makes case 0 of updateHandler show the "newest version" toast.
            manualCheckUpdate = true;
        }
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shows the active download count on the menu button, creating the badge the first time and
     * hiding it when the count is zero.
     */
    final void refreshMenuBadge() {
        int count = this.downloadTaskManager.getActiveCount();
        if (count != 0) {
            if (this.menuBadge == null) {
                this.menuBadge = new BadgeView(this, this.menuButton);
            }

            this.menuBadge.setTextSize(this.getResources().getDimension(R.dimen.main_badge_size));
            this.menuBadge.setGravity(Gravity.CENTER);
            this.menuBadge.setBackgroundResource(R.drawable.badge);
            this.menuBadge.setText(String.valueOf(count));
            this.menuBadge.show();
        } else if (this.menuBadge != null) {
            this.menuBadge.hide();
        }

    }

    /**
     * Styling is applied only when the badge is first created; a count of zero or less hides it.
     */
    private void setLogoBadgeCount(int c) {
        if (c > 0) {
            if (this.logoBadge == null) {
                this.logoBadge = new BadgeView(this, this.logoButton);

                this.logoBadge.setBackgroundResource(R.drawable.badge);
                this.logoBadge.setTextSize(this.getResources().getDimension(R.dimen.main_badge_size));
                this.logoBadge.setGravity(Gravity.CENTER);
            }
            this.logoBadge.setText("" + c);
            this.logoBadge.show();
        } else if (this.logoBadge != null) {
            this.logoBadge.hide();
        }
    }

    /**
     * Reads "unread_count" from preferences; called from onResume and unreadHandler, and creates
     * and styles the logo badge the first time the count is positive.
     */
    final void refreshUnreadBadge() {

        int count = PreferenceHelper.getInt(this, "unread_count");
        Logger.debug(logTag, "------" + count);
        if (count <= 0) {
            if (this.logoBadge != null) {
                this.logoBadge.hide();
            }
        } else if (this.logoBadge == null) {
            this.logoBadge = new BadgeView(this, this.logoButton);
            this.logoBadge.setText("" + PreferenceHelper.getInt(this, "unread_count"));
            this.logoBadge.setBackgroundResource(R.drawable.badge);
            this.logoBadge.setTextSize(this.getResources().getDimension(R.dimen.main_badge_size));
            this.logoBadge.setGravity(Gravity.CENTER);
            this.logoBadge.show();
        } else {
            this.logoBadge.setText("" + count);
            this.logoBadge.show();
        }
    }

    /**
     * The message is only logged; the badge shows whatever "unread_count" holds in preferences at
     * that moment.
     */
    Handler unreadHandler = new Handler() {
        public void handleMessage(Message msg) {
            String result = msg.obj == null ? null : msg.obj.toString();
            Logger.debug(logTag, "------" + msg.what + "----unread result----" + result);
            refreshUnreadBadge();
        }
    };

    /**
     * Badges are refreshed each time the screen comes back, since downloads and unread counts may
     * have changed meanwhile.
     */
    protected void onResume() {
        super.onResume();
        this.refreshMenuBadge();
        this.refreshUnreadBadge();
    }

    /**
     * After onCreate sets startCount to 1, the first start only raises it to 2; later starts, e.g.
     * on return from another screen, play the slide-back transition.
     */
    public void onStart() {
        super.onStart();
        if(startCount > 1) {
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
        } else if(startCount==1){
            startCount++;
        }
    	
        // The analytics session started here is ended in onStop.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    protected void onStop() {
        super.onStop();

        FlurryAgent.onEndSession(this);
        
    }

    /**
     * Puts the page_title layout into the ActionBar as a custom view (logo, menu, URL field,
     * progress bar) and finds the bottom-bar and overlay views. Back, forward and save start
     * disabled. The new-tab button is one fifth of the screen wide, e.g. 144 px on a 720 px
     * screen, so screenWidth must be set first.
     */
    private void initTitleBar() {
        this.actionBar = this.getSupportActionBar();
        View v = this.getLayoutInflater().inflate(R.layout.page_title, null);
        this.logoButton = (ImageButton) v.findViewById(R.id.btn_noteLogo);
        this.menuButton = (ImageButton) v.findViewById(R.id.btn_menu);
        this.urlEditText = (EditText) v.findViewById(R.id.UrlText);
        pageProgress=(ProgressBar)v.findViewById(R.id.WebViewProgress);
        this.actionBar.setCustomView(v);
        this.actionBar.setDisplayShowCustomEnabled(true);
        this.actionBar.setDisplayShowHomeEnabled(false);
        this.actionBar.setDisplayUseLogoEnabled(false);
        this.actionBar.setDisplayShowTitleEnabled(false);
        this.webErrorImage = (ImageView) this.findViewById(R.id.web_error_iv);
        this.fullscreenContainer = (FrameLayout) this
                .findViewById(R.id.fullscreen_custom_content);
        this.bottomTabBar = (LinearLayout) this.findViewById(R.id.btm_tab);
        this.tabGroup = (RadioGroup) this.findViewById(R.id.btm_tab_group);

        this.newTabButton = (ImageButton) this.findViewById(R.id.btm_new_tab);
        this.closeTabButton = (Button) this.findViewById(R.id.btm_closeTabBtn);
        this.gestureView = (FrameLayout) this
                .findViewById(R.id.big_gesture_view);
        this.gestureIndicator = (ImageView) this
                .findViewById(R.id.big_gesture_indicator);
        this.gestureText = (TextView) this
                .findViewById(R.id.big_gesture_txt);
        this.whiteBgView = (TextView) this.findViewById(R.id.whiteBgLayout);
        this.webContainer = (FrameLayout)this.findViewById(R.id.webLayout);
        this.backButton = (ImageButton)this.findViewById(R.id.bottom_btn_back);
        this.forwardButton = (ImageButton)this.findViewById(R.id.bottom_btn_forward);
        this.saveButton = (ImageButton)this.findViewById(R.id.bottom_btn_save);
        this.bottomControlBar = (LinearLayout)this.findViewById(R.id.bottom_control_bar);        
        backButton.setEnabled(false);
        forwardButton.setEnabled(false);
        saveButton.setEnabled(false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth/5,
				   LinearLayout.LayoutParams.FILL_PARENT);
        this.newTabButton.setLayoutParams(params);

        this.updateGestureView(false);
    }

    /**
     * Written with commit, so the value is on disk when this returns.
     */
    private void saveSearchUrl() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("GeneralSearchUrl", SearchEngines.baiduUrl);
        editor.commit();
    }

    /**
     * Back, forward, save and clear-recent belong to each window and are bound in initHomeView and
     * restoreWindow instead.
     */
    private void bindTitleClicks() {
        this.logoButton.setOnClickListener(clickListener);
        this.menuButton.setOnClickListener(this.clickListener);
        this.urlEditText.setOnClickListener(this.clickListener);
        this.newTabButton.setOnClickListener(this.clickListener);
        this.closeTabButton.setOnClickListener(this.clickListener);
    }

    /**
     * With a 1080 px wide screen: thirdWidth 360, thirdHeight 180, small params 270 × 135, both
     * centred.
     */
    private void computeLayoutSizes() {
        if (this.pageProgress != null) {
            this.pageProgress.setMax(100);
        }

        this.thirdWidth = MainActivity.screenWidth / 3;
        this.thirdHeight = (int) (this.thirdWidth * this.gestureScale);
        this.smallLayoutParams = new FrameLayout.LayoutParams((int) (this.thirdWidth * 0.75D),
                (int) (this.thirdHeight * 0.75D));
        this.smallLayoutParams.gravity = Gravity.CENTER;
        this.layoutParams = new FrameLayout.LayoutParams(this.thirdWidth,
                this.thirdHeight);
        this.layoutParams.gravity = Gravity.CENTER;
    }

    /**
     * Null or empty text is ignored. Text that looks like a URL gets a scheme, anything else
     * becomes a search URL; unless the target is "about:start", it is loaded and the tab switches
     * to page mode.
     */
    void openUrlOrSearch(String text) {
        if (text != null && text.length() > 0) {
            String target;
            if (UrlUtils.looksLikeUrl(text)) {
                target = UrlUtils.addHttpScheme(text);
            } else {
                target = UrlUtils.buildSearchUrl(this, text);
            }

            if (!target.equals("about:start")) {
                this.currentUrl = target;
                this.webView.loadUrl(target);
                this.webView.requestFocus();
                if(this.pullWebView.getVisibility()!=View.VISIBLE){
                    this.pullWebView.setVisibility(View.VISIBLE);
                    this.pullScrollView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Applied to each new WebView; all tabs share the same chrome client, view client and download
     * listener. The drawing cache is what saveCurrentPage later reads.
     */
    private void configureWebView(WebView target) {
        target.setWebChromeClient(this.chromeClient);
        target.setWebViewClient(this.viewClient);
        target.setDownloadListener(this.downloadListener);
        target.setOnLongClickListener(this.webLongClickListener);
        target.setDrawingCacheEnabled(true);
        // below API 17 a page's script reaches every public method of the object
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Exposes the object used by the script in onPageFinished under the name "get_source".
            target.addJavascriptInterface(new ActivityHolder(this), "get_source");
        }
        WebSettings settings = target.getSettings();
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setJavaScriptEnabled(true);
        settings.setPluginsEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setUseDoubleTree(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setLoadWithOverviewMode(true);
    }

    /**
     * Disables save until saveHandler hears back, then sends the content, the current URL (empty
     * if null) and type "url" to an "add" worker with Action.SAVE.
     */
    public void savePage(String content) {
        this.saveButton.setEnabled(false);
        this.saveTask = new NoteSyncWorker("add", this, "", Action.SAVE);
        this.saveTask.setHandler(this.saveHandler);
        Message msg = new Message();
        Bundle bundle = new Bundle();

        bundle.putString("content", content);        

        if (MainActivity.this.currentUrl != null) {
            bundle.putString("url", MainActivity.this.currentUrl);
        } else {
            bundle.putString("url", "");
        }

        bundle.putString("type", "url");
        msg.setData(bundle);
        this.saveTask.sendMessage(msg);
    }

    /**
     * True only when the "isLogin" preference is true.
     */
    final boolean isLoggedIn() {
        boolean loggedIn = false;
        if (PreferenceHelper.getBoolean(this, "isLogin")) {
            loggedIn = true;
        }

        return loggedIn;
    }

    /**
     * In home mode with a URL still in the WebView, forward just shows that page again through
     * updateTabTitle without calling goForward; in page mode it steps forward through history.
     */
    public void navigateForward() {
        if (!TextUtils.isEmpty(webView.getUrl())) {
            MainActivity.this.currentUrl = webView.getUrl();
            MainActivity.this.urlEditText.setText(currentUrl);
            if(webView!=null && pullWebView.getVisibility()!=View.VISIBLE){
                MainActivity.this.updateTabTitle();
                updateNavButtons(false);
            } else if (webView != null && webView.canGoForward()) {
                webView.stopLoading();
                webView.goForward();
                MainActivity.this.currentUrl = webView.getUrl();
                MainActivity.this.updateTabTitle();
                updateNavButtons(false);
            }
        }
    }

    /**
     * Steps back through WebView history, or switches to the home page when there is none, while
     * the WebView keeps its URL so navigateForward can return to it. The action bar is always
     * shown again.
     */
    public void goBack() {
        if (webView != null) {
            webView.stopLoading();

            if(webView.canGoBack()){
                webView.goBack();
                currentUrl = webView.getUrl();
                urlEditText.setText(currentUrl);
                webPageHelper.setRefreshEnabled(true);
            } else {
                showHomePage();
            }

            showActionBar(false);
            updateNavButtons(false);
        }
    }

    /**
     * Switches the current tab to home mode, reloads the recent list and labels its button with
     * the home text.
     */
    final void showHomePage() {
        MainActivity.this.currentUrl = "";
        MainActivity.this.urlEditText.setText(this.currentUrl);
        this.pullScrollView.setVisibility(View.VISIBLE);
        this.pullWebView.setVisibility(View.GONE);
        this.whiteBgView.setVisibility(View.GONE);
        loadHistory();
        this.refreshRecentList();
        RadioButton btn = (RadioButton) tabGroup.getChildAt(this.currentWindowIndex);
        if(btn!=null){
            btn.setText(R.string.home_tab);
        }
    }

    /**
     * Also switches to page mode. The tab label is the page title, or, when that is empty, the
     * host with its first four characters dropped if it starts with "www" and is longer than four;
     * otherwise the whole currentUrl, also used when the host is null.
     */
    final void updateTabTitle() {
        this.pullWebView.setVisibility(View.VISIBLE);
        this.pullScrollView.setVisibility(View.GONE);
        RadioButton btn = (RadioButton) tabGroup.getChildAt(this.currentWindowIndex);
        if(btn!=null){
            String myTitle = this.webView.getTitle();
            if(TextUtils.isEmpty(myTitle)) {
                Uri uri = Uri.parse(currentUrl);
                String name = uri.getHost();
                if (!TextUtils.isEmpty(name) && name.startsWith("www") && name.length()>4) {
                    name = name.substring(4);
                } else {
                    name = currentUrl;
                }
                btn.setEllipsize(TextUtils.TruncateAt.END);
                btn.setText(name);
            } else {
                btn.setEllipsize(TextUtils.TruncateAt.END);
                btn.setText(myTitle);
            }

        }
    }

    /**
     * Logged in: pending content is saved, save is disabled and the WebView snapshot drives the
     * save animation. Not logged in: the login screen opens and "fromSave" is stored.
     */
    public void saveCurrentPage() {
        if (this.isLoggedIn()) {
            if (this.pendingSaveContent != null) {
                this.savePage(this.pendingSaveContent);
            }

            saveButton.setEnabled(false);
            webView.refreshDrawableState();
            Bitmap bm = webView.getDrawingCache();
            if (bm != null) {
                this.showSaveAnimation(bm);
            }
        } else {
            Intent intent = new Intent (MainActivity.this,LogStepOneActivity.class);
            startActivity(intent); 
            PreferenceHelper.putBoolean(this, "fromSave", true);
        }

    }

    /**
     * Removes every child of webContainer but the last (three children give two removals; none are
     * removed when empty), then shrinks homeView toward its top-left over 600 ms and clears the
     * animation at the end.
     */
    private void showSaveAnimation(Bitmap bm){

        this.homeView.clearAnimation();
        int childCount = this.webContainer.getChildCount();
        int n = childCount - 1;
        for (int i = 0; i < n; i++) {
            this.webContainer.removeViewAt(0);
        }
        
        AnimationSet set = this.createSlideAnimation(1.0F, 0.0F, 1.0F, 0.0F, 600, 1.0F, 0.0F, 1.0F, 0.0F, true, 0.0F, new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                MainActivity.this.homeView.clearAnimation();
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
        this.homeView.startAnimation(set);
    }

    /**
     * Needs external storage available, otherwise only a toast is shown. The dialog shows the
     * resolved name and formatted size, and the download is queued only when the user confirms.
     */
    final void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long size) {
        if (ImageCacheDir.isAvailable()) {
            Logger.error(this.logTag, "download url:" + url);
            Logger.error(this.logTag, "download contentDisposition:" + contentDisposition);
            AlertDialog.Builder build = new AlertDialog.Builder(this);
            build.setTitle(R.string.system_tips);
            final String fName = DownloadNames.resolveFileName(url, contentDisposition);
            String fSize = BrowserUtils.formatFileSize(size);
            StringBuffer msg = new StringBuffer();
            msg.append(this.getString(R.string.file_name)).append(fName).append("\n\n");
            msg.append(this.getString(R.string.file_size)).append(fSize).append("\n");
            build.setMessage(msg.toString());
            build.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    downloadTaskManager.enqueue(url, fName, mimetype, userAgent, size);
                    dialog.dismiss();
                }
            });
            build.setNegativeButton(R.string.cancel, null);
            build.show();
        } else {
            Toast.makeText(this, R.string.download_sdcard_not_exit,
                    Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * The limit argument caps the favorites at 9.
     */
    private void loadFavorites() {
        this.favoriteList = this.dataManager.queryFavorites(ItemType.FAVORITE, 9);
    }

    /**
     * The grid width is the screen minus 21.5 dp and its height is three cells, e.g. 3 × 120 = 360
     * px; a new adapter is set on every call.
     */
    private void layoutMostVisited() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                MainActivity.screenWidth - BrowserUtils.dpToPx(21.5), this.thirdHeight * 3);
        params.leftMargin = BrowserUtils.dpToPx(10);
        params.rightMargin = BrowserUtils.dpToPx(10);
        params.topMargin = BrowserUtils.dpToPx(10);
        this.mostVisitedGrid.setLayoutParams(params);
        this.mostVisitedAdapter = new HomeGridAdapter(this);
        this.mostVisitedGrid.setAdapter(this.mostVisitedAdapter);
        this.mostVisitedGrid.setHorizontalSpacing(1);
        this.mostVisitedGrid.setVerticalSpacing(1);
        this.mostVisitedGrid.setPadding(1, 1, 1, 1);
    }

    /**
     * The old list is cleared, then the field is replaced by up to 30 entries from the history
     * provider.
     */
    final void loadHistory() {
        this.recentHistory.clear();
        this.recentHistory = HistoryProvider.queryHistory(getContentResolver(), null, 30);
    }

    /**
     * Creates the adapter the first time history is non-empty and otherwise notifies it, then
     * sizes the list with setListViewHeight.
     */
    final void refreshRecentList() {
        selectedHistoryIndex = -1;
        historyDirty = false;

       if (!this.recentHistory.isEmpty()) {
           if (this.recentListView.getAdapter() == null) {
                this.recentAdapter = new RecentListAdapter(this);
                this.recentListView.setAdapter(this.recentAdapter);
            } else {
                this.recentAdapter.notifyDataSetChanged();
            }
        } else if (this.recentAdapter != null) {
            this.recentAdapter.notifyDataSetChanged();
        }
        BrowserUtils.setListViewHeight(recentListView,100);
    }

    /**
     * The reload is posted to the queue, so it runs after the current click handling has finished.
     */
    @Override
    public void menuClearHistoryClick(View target) {
        super.menuClearHistoryClick(target);
        Toast.makeText(this, R.string.history_delete_tips, Toast.LENGTH_SHORT).show();
        uiHandler.post(new Runnable() {

            @Override
            public void run() {
                loadHistory();
                refreshRecentList();
            }

        });
    }

    /**
     * After a rotation the screen sizes, cell sizes and grid are recomputed, pull-to-refresh is
     * toggled by mode, and tab buttons get a fifth of the new width. In portrait an open input
     * dialog is reopened and, in page mode, prefilled with the current URL selected.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        MainActivity.screenWidth = BrowserUtils.getScreenWidth();
        MainActivity.screenHeight = BrowserUtils.getScreenHeight();
        this.updateGestureView(false);
        this.computeLayoutSizes();
        this.layoutMostVisited();

        if (this.pullScrollView.getVisibility() == View.VISIBLE) {
            this.homePageHelper.setRefreshEnabled(false);
        }

        if (this.pullWebView.getVisibility() == View.VISIBLE) {
            this.webPageHelper.setRefreshEnabled(true);
        }

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) { //横屏
            if (this.tabGroup != null) {
                for (int i = 0; i < this.tabGroup.getChildCount(); i++) {
                    ((RadioButton) tabGroup.getChildAt(i)).setWidth(screenWidth / 5);
                }

            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (this.inputDialog != null && this.inputDialog.isShowing()) {
                this.inputDialog.dismiss();
                this.showInputDialog(clickListener,
                        this.urlListener, this.uiHandler);
                if (this.pullWebView.getVisibility() != View.VISIBLE){
                    // In home mode this return also skips the tab-width loop and the log below.
                    return;
                }

                this.urlInput.getAutoCompleteTextView().setText(currentUrl);
                if (!TextUtils.isEmpty(currentUrl)) {
                    this.urlInput.getAutoCompleteTextView().setSelection(0, currentUrl.length());
                }
            }

            if (this.tabGroup != null) {
                for (int i = 0; i < this.tabGroup.getChildCount(); i++) {
                    ((RadioButton) tabGroup.getChildAt(i)).setWidth(screenWidth / 5);
                }
            }
        }

        Logger.debug(logTag, "------onConfigurationChanged------ orientaion:"
                + newConfig.orientation + "| width: " + screenWidth);
    }

    /**
     * Only the press of back is handled here, in this order: leave full-screen video, go back in
     * page mode, close the menu, close the input dialog, otherwise default handling. The release
     * and every other key go to the superclass.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = true;
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (this.fullscreenContainer != null && this.fullscreenContainer.getVisibility() == View.VISIBLE) {
                this.homeView.setVisibility(View.VISIBLE);
                this.fullscreenContainer.setVisibility(View.GONE);
                this.chromeClient.onHideCustomView();
            } else if (this.pullWebView.getVisibility() == View.VISIBLE) {
                this.goBack();
            } else if (this.menuDialog != null && this.menuDialog.isShowing()) {
                this.menuDialog.dismiss();
            } else if (this.inputDialog != null && this.inputDialog.isShowing()) {
                this.inputDialog.dismiss();
            } else {
                handled = super.dispatchKeyEvent(event);
            }
        } else {
            handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }

    /**
     * Runs 100 ms later; an empty URL opens a new tab only while the new-tab button is visible.
     */
    public void loadUrlDelayed(final String url) {
        this.uiHandler.postDelayed(new Runnable() {
            public void run() {
                if (TextUtils.isEmpty(url)) {
                    // the new-page gesture, like btm_new_tab while that shows (at most 5 tabs)
                    if (newTabButton.getVisibility() == View.VISIBLE) {
                        MainActivity.this.initHomeView(false);
                        MainActivity.this.addTab();
                    }
                } else {
                    MainActivity.this.openUrlOrSearch(url);
                }
            }
        }, 100L);
    }

    /**
     * Posts the close only when currentWindowIndex points at an existing window; the close then
     * runs 100 ms later.
     */
    public void closeTabAfterGesture(final float offset) {
        if (currentWindowIndex > -1 && currentWindowIndex < windowViews.size()) {
            this.uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // the close-page gesture
                    closeTab();
                }
            }, 100L);
        }
    }

    /**
     * Clears the container and drops the current window from the list, then steps the index back
     * unless it is 0. With three windows and index 2 the index becomes 1; at index 0 the next
     * window moves into slot 0.
     */
    final void removeWindow() {
        if (webContainer.getChildCount() > 0) {
            webContainer.removeAllViews();
        }
        if (currentWindowIndex < windowViews.size()) { //移除windowviews中的view
            View v = (View) windowViews.get(currentWindowIndex);
            windowViews.remove(v);
        }

        if (windowViews.size() != 0 && currentWindowIndex != 0) //如果大于1个窗口，并且当前窗口不是第1个
            currentWindowIndex--;

        tabClosing = false;
        Logger.debug(this.logTag, " removeWindow --windowIndex==" + currentWindowIndex +
                "+mutiWindowsViewList.size()==" + windowViews.size() + "-- tabSize==" + tabGroup.getChildCount());
    }

    /**
     * 273 clears the recent list on screen; 277, equal to 0x115 as requested by the grid long
     * press, reloads favorites and the grid, then fetches the icon for the returned URL and id.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 273) {
            this.recentHistory.clear();
            if (this.recentAdapter != null) {
                this.recentAdapter.notifyDataSetChanged();
            }
        } else if (resultCode == 277) {
            this.loadFavorites();
            this.layoutMostVisited();
            if (data != null) {
                String url = data.getStringExtra("url");
                long id = data.getLongExtra("id", -1);
                this.saveFavorite(url, id);
            }
        }
    }

    /**
     * The icon address uses the host encoded by Base64Utils. Both the file returned at once (when
     * it exists) and the one given to the callback lead to the same favorite update; callback work
     * is posted through webView to the main thread. Exceptions are printed and skipped, so the
     * favorite keeps no icon.
     */
    public void saveFavorite(final String url, final long id) {

        String host = UrlUtils.extractHost(url);
        try {
            String iconUrl = "http://www.browser.example/static/nlogo/" + Base64Utils.encodeBase64(host).trim() + ".png";
            Logger.debug(iconUrl);
            File img = Downloader.downloadAsync(this, iconUrl, new FileCallback() {
                public void onResult(File f) {
                    final String savePath = f != null ? f.getPath() : null;
                    if (savePath != null) {
                        webView.post(new Runnable() {
                            public void run() {
                                dataManager.updateFavorite(id, url, "", savePath);
                                MainActivity.this.favoriteList = MainActivity.this.dataManager.queryFavorites(ItemType.FAVORITE, 9);
                                MainActivity.this.mostVisitedAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            });
            if (img != null && img.exists()) {
                this.dataManager.updateFavorite(id, url, "", img.getPath());
                this.favoriteList = this.dataManager.queryFavorites(ItemType.FAVORITE, 9);
                this.mostVisitedAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Replaces the child at index 2 of homePageContainer with a fresh web page root, configured
     * like the first one and shown visibly.
     */
    final void createWebPage(){
        whiteBgView.setVisibility(View.VISIBLE);
        pullWebView.destroyDrawingCache();
        homePageContainer.removeViewAt(2);
        webPageHelper = null;
        this.webPageHelper = new PageHelper();
        this.webPageHelper.setHeaderLayout(R.layout.view_head);
        this.webPageHelper.setContentLayout(R.layout.act_webview_page);
        RootLayout webRoot = (RootLayout) this.webPageHelper.createRoot(this);
        this.pullWebView = (PullToRefreshWebView) webRoot.getPageView();
        this.webPageHelper.attach(this, this.actionBar);
        this.webView = (ObservableWebViewWithHeader) this.pullWebView.getRefreshableView();
        this.pullWebView.setVisibility(View.VISIBLE);
        this.configureWebView(webView);
        homePageContainer.addView(webRoot);
    }

    /**
     * Builds a new window: home and web roots inside homePageContainer with the web view hidden,
     * the per-window views and listeners, and the favorites and history data. The container then
     * shows only this window, appended to windowViews.
     */
    final void initHomeView(boolean skipAnimation) {
        this.homeView = this.getLayoutInflater().inflate(R.layout.act_home_page, null);
        this.homeView.setDrawingCacheEnabled(true);
        this.homePageContainer = (FrameLayout) this.homeView.findViewById(R.id.home_pageview);

        homePageHelper = new PageHelper();
        this.homePageHelper.attach(this, this.actionBar);
        this.homePageHelper.setHeaderLayout(R.layout.view_head);
        this.homePageHelper.setContentLayout(R.layout.act_home_page_scrollview);
        RootLayout homeRoot = (RootLayout) this.homePageHelper.createRoot(this);
        this.pullScrollView = (PullToRefreshScrollView) homeRoot.getPageView();

        this.webPageHelper = new PageHelper();
        this.webPageHelper.setHeaderLayout(R.layout.view_head);
        this.webPageHelper.setContentLayout(R.layout.act_webview_page);
        RootLayout webRoot = (RootLayout) this.webPageHelper.createRoot(this);
        this.pullWebView = (PullToRefreshWebView) webRoot.getPageView();
        this.webPageHelper.attach(this, this.actionBar);
        this.webView = (ObservableWebViewWithHeader) this.pullWebView.getRefreshableView();
        this.pullWebView.setVisibility(View.GONE);

        this.homePageContainer.addView(homeRoot);
        this.homePageContainer.addView(webRoot);
        this.pageTitleLayout = this.homeView.findViewById(R.id.page_title_layout);
        this.pageCreateView = (ImageView) this.homeView.findViewById(R.id.page_title_create_view);
        this.pageRefreshView = (ImageView) this.homeView.findViewById(R.id.page_title_refresh_view);
        this.pageExitView = (ImageView) this.homeView.findViewById(R.id.page_title_exit_view);

        this.clearRecentButton = (ImageButton) this.homeView.findViewById(R.id.btn_recently_clear);
        this.recentListView = (ListViewWithCatch) this.homeView.findViewById(R.id.layout_recentlyView);
        this.mostVisitedGrid = (GridView) this.homeView.findViewById(R.id.gv_MostedView);
        this.backButton.setEnabled(false);
        this.forwardButton.setEnabled(false);
        this.saveButton.setEnabled(false);

        // Each window gets its own callback for the URL input dialog.
        this.urlListener = new UrlInputCallback(this);
        this.urlEditText.setText(this.webView.getUrl());
        this.configureWebView(this.webView);
        if (!skipAnimation) {
            // the new page grows out of the position of the last tab in the bottom bar
            float fromXDelta = (screenWidth/5) * tabGroup.getChildCount() + 40;
            float fromYDelta = screenHeight/2;
            Logger.debug(this.logTag,screenWidth+"|"+screenHeight+"|"+fromXDelta+"|"+fromYDelta);
            AnimationSet set = this.createSlideAnimation(0.0F, 1.0F, 0.0F, 1.0F, 400, fromXDelta, 0.0F, fromYDelta, 0.0F, false, 0.5F, this.animationListener);
            this.homeView.clearAnimation();
            this.homeView.startAnimation(set);
        }

        this.webContainer.removeAllViews();
        this.webContainer.addView(this.homeView);
        this.windowViews.add(this.homeView);
        this.mostVisitedGrid.setOnItemClickListener(this.gridClickListener);
        this.mostVisitedGrid.setOnItemLongClickListener(this.gridLongClickListener);
        this.backButton.setOnClickListener(this.clickListener);
        this.forwardButton.setOnClickListener(this.clickListener);
        this.saveButton.setOnClickListener(this.clickListener);
        this.clearRecentButton.setOnClickListener(this.clickListener);
        this.loadFavorites();
        this.layoutMostVisited();
        this.loadHistory();
        this.refreshRecentList();
    }

    /**
     * Adds and checks a button for the window just appended by initHomeView. The new-tab button
     * hides once windowViews holds more than four windows, i.e. five. The id is one past the last
     * button's id, and the tag is tabCount, which equals the new window's index.
     */
    final void addTab() {
        if (windowViews.size() > 4) {
            newTabButton.setVisibility(View.GONE);
        } else {
            newTabButton.setVisibility(View.VISIBLE);
        }
        int tabId = this.tabCount;
        if (tabGroup.getChildCount() > 0) {
            int lastId = tabGroup.getChildAt(tabGroup.getChildCount() - 1).getId();
            tabId = lastId + 1;
        }

        RadioButton tab = (RadioButton) this
                .getLayoutInflater().inflate(R.layout.btm_tab_item, null);
        tab.setWidth(screenWidth / 5);
       tab.setHeight(BrowserUtils.dpToPx(27));

        tab.setText(R.string.home_tab);
        tab.setId(tabId);
        tab.setTag(Integer.valueOf(this.tabCount));
        tab.setOnCheckedChangeListener(this.tabCheckListener);
        tab.setOnClickListener(this.tabClickListener);
        tabGroup.addView(tab);
        // Checking fires tabCheckListener before tabCount is raised, so restoreWindow shows the
        // new window.
        tab.setChecked(true);
        this.tabCount++;
    }

    /**
     * Removes the current tab, its window and its button; the last tab only goes back home.
     */
    final void closeTab() {
        // Renumbering the remaining tags to 0…n-1 and setting tabCount to their count keeps tags
        // equal to windowViews indexes. Closing tab 1 of 3 leaves index 0 checked, showing the tab
        // before it.
        closeTabButton.setVisibility(View.INVISIBLE);
        if (windowViews.size() <= 1) {
            showHomePage();
            return;
        }
        tabGroup.removeViewAt(currentWindowIndex);
        removeWindow();
        for (int i = 0; i < tabGroup.getChildCount(); i++) {
            tabGroup.getChildAt(i).setTag(Integer.valueOf(i));
        }
        tabCount = tabGroup.getChildCount();
        newTabButton.setVisibility(View.VISIBLE);
        ((RadioButton) tabGroup.getChildAt(currentWindowIndex)).setChecked(true);
    }

    /**
     * Deselects all three gesture icons in the page title.
     */
    public void clearGestureSelection() {
        this.pageCreateView.setSelected(false);
        this.pageRefreshView.setSelected(false);
        this.pageExitView.setSelected(false);
    }

    /**
     * Fades the gesture view out only when asked and it is visible, otherwise hides it at once; it
     * then sits a quarter of the screen down minus 50 px, e.g. 270 px on a 1280 px screen.
     */
    public void updateGestureView(boolean isHide) {
        if (isHide && this.gestureView.getVisibility() == View.VISIBLE) {
            this.fadeOutGesture();
        } else {
            this.gestureView.setVisibility(View.GONE);
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = MainActivity.screenHeight / 4 - 50;
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        this.gestureView.setLayoutParams(params);
    }

    /**
     * Home mode disables save and back, and enables forward only when the WebView still holds a
     * URL to return to. Page mode sets save from the argument, enables back and enables forward
     * only when history allows it.
     */
    public void updateNavButtons(boolean save) {

        if (this.pullWebView.getVisibility() != View.VISIBLE) {
            saveButton.setEnabled(false);
        } else {
            saveButton.setEnabled(save);
        }

        if (this.pullWebView.getVisibility() != View.VISIBLE) {
            backButton.setEnabled(false);
        } else {
            backButton.setEnabled(true);
        }

        if (webView != null && this.pullWebView.getVisibility() != View.VISIBLE) {
            if (TextUtils.isEmpty(webView.getUrl())){
                forwardButton.setEnabled(false);
            } else {
                forwardButton.setEnabled(true);
            }
        } else if (webView != null && webView.canGoForward()) {
            forwardButton.setEnabled(true);
        } else {
            this.forwardButton.setEnabled(false);
        }
    }

    /**
     * Codes 0, 1 and 2 show the new-tab, refresh and close hints; any other code shows the view
     * with its current image and text.
     */
    public void showGestureHint(int gesture) {
        this.gestureView.setVisibility(View.VISIBLE);
        if (gesture == 0) {
            this.pageCreateView.setSelected(true);
            this.gestureIndicator.setImageResource(R.drawable.pict_gesture_newtab);
            this.gestureText.setText(R.string.page_create);
        } else if (gesture == 1) {
            this.pageRefreshView.setSelected(true);
            this.gestureIndicator.setImageResource(R.drawable.pict_gesture_refresh);
            this.gestureText.setText(R.string.page_refresh);
        } else if (gesture == 2) {
            this.pageExitView.setSelected(true);
            this.gestureIndicator.setImageResource(R.drawable.pict_gesture_tabclose);
            this.gestureText.setText(R.string.page_close);
        }
    }

    /**
     * Never shown on the home page, since there is nothing to go back to there.
     */
    public void showPrevGesture(boolean show) {
        if (this.pullScrollView.getVisibility() == View.VISIBLE) {
            this.gestureView.setVisibility(View.GONE);
        } else if (show) {
            this.gestureView.setVisibility(View.VISIBLE);
            this.gestureIndicator.setImageResource(R.drawable.pict_gesture_prevtab);
            this.gestureText.setText(R.string.page_back);
        } else {
            this.gestureView.setVisibility(View.GONE);
        }
    }

    /**
     * Follows the same rules as the forward button; in page mode with no forward history the
     * visibility is left as it was.
     */
    public void showNextGesture(boolean show) {
        if (TextUtils.isEmpty(this.webView.getUrl())) {
            this.gestureView.setVisibility(View.GONE);
        } else if (webView != null && this.pullWebView.getVisibility() != View.VISIBLE) {
            if (show) {
                this.gestureView.setVisibility(View.VISIBLE);
                this.gestureIndicator.setImageResource(R.drawable.pict_gesture_nexttab);
                this.gestureText.setText(R.string.page_forward);
            } else {
                this.gestureView.setVisibility(View.GONE);
            }
        } else if (webView != null && webView.canGoForward()) {
            if (show) {
                this.gestureView.setVisibility(View.VISIBLE);
                this.gestureIndicator.setImageResource(R.drawable.pict_gesture_nexttab);
                this.gestureText.setText(R.string.page_forward);
            } else {
                this.gestureView.setVisibility(View.GONE);
            }
        }
    }

    public void setTitleVisibility(int visibility) {
        this.pageTitleLayout.setVisibility(visibility);
    }

    /**
     * Only hides: a VISIBLE request is ignored, so only the show methods above display the view.
     */
    public void setGestureVisibility(int visibility) {
        if (visibility != View.VISIBLE) {
            this.gestureView.setVisibility(visibility);
        }
    }

    /**
     * GONE is set when the fade ends, so the view stays on screen while it fades.
     */
    private void fadeOutGesture() {
        this.gestureView.clearAnimation();
        Animation fadeOut = AnimationUtils.loadAnimation(this,
                R.anim.anim_gesture_fadeout);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                MainActivity.this.gestureView.setVisibility(View.GONE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
        this.gestureView.startAnimation(fadeOut);
    }

    /**
     * Acts on the current window's web page helper.
     */
    public void setToolbarHidden(boolean hidden) {
        this.webPageHelper.setToolbarHidden(hidden);
    }

    /**
     * The page is told only when the bar was showing and notifyPage is true; the bottom tab bar is
     * hidden with a short animation.
     */
    public void hideActionBar(boolean notifyPage) {
        if (this.actionBar.isShowing()) {
            this.actionBar.hide();
            if (notifyPage) {
                this.webPageHelper.onActionBarHidden();
            }
        }
        if (this.bottomTabBar.getVisibility() != View.GONE) {
            Animation goneAnimation = AnimationUtils.loadAnimation(this,
                    R.anim.anim_gone);
            this.bottomTabBar.startAnimation(goneAnimation);
            this.bottomTabBar.setVisibility(View.GONE);
        }
    }

    /**
     * The bottom bar is made visible before its animation starts so the animation can be seen.
     */
    public void showActionBar(boolean animate) {
        if (!this.actionBar.isShowing()) {
            this.actionBar.show();
            if (animate) {
                this.webPageHelper.onActionBarShown(true);
            }
        }

        if (this.bottomTabBar.getVisibility() != View.VISIBLE) {
            this.bottomTabBar.setVisibility(View.VISIBLE);
            Animation showAnimation = AnimationUtils.loadAnimation(this,
                    R.anim.anim_visibility);
            this.bottomTabBar.startAnimation(showAnimation);
        }
    }

    /**
     * Scales around the left edge (pivot X is 0) and pivotY of the view height, and translates by
     * absolute pixel offsets; the set does not share an interpolator, and the listener goes on the
     * scale only when withListener is true.
     */
    final AnimationSet createSlideAnimation(float fromX, float toX,
                                            float fromY, float toY, int duration, float fromXDelta, float toXDelta,
                                            float fromYDelta, float toYDelta, boolean withListener, float pivotY,
                                            Animation.AnimationListener listener) {
        ScaleAnimation scale = new ScaleAnimation(fromX, toX, fromY, toY,
                Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, pivotY);
        scale.setDuration(duration);
        if (withListener) {
            scale.setAnimationListener(listener);
        }

        TranslateAnimation trans = new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta);
        trans.setDuration(duration);
        AnimationSet set = new AnimationSet(false);
        set.addAnimation(scale);
        set.addAnimation(trans);
        return set;
    }

    /**
     * Ignores out-of-range indexes. Otherwise it rebinds every shared field to the stored window,
     * reading children 1 and 2 of homePageContainer as the home and web roots, reloads history and
     * shows the window with the URL bar taken from its WebView.
     */
    final void restoreWindow() {
        Logger.debug(this.logTag, " setState --windowIndex==" + this.currentWindowIndex
                + "--mutiWindowsViewList.size()==" + this.windowViews.size());
        if (this.currentWindowIndex > -1 && this.currentWindowIndex < this.windowViews.size()) {
            this.webContainer.removeAllViews();
            this.homeView = (View) this.windowViews.get(this.currentWindowIndex);
            this.homePageContainer = (FrameLayout) this.homeView.findViewById(R.id.home_pageview);
            RootLayout homeRoot = (RootLayout) this.homePageContainer.getChildAt(1);
            RootLayout webRoot = (RootLayout) this.homePageContainer.getChildAt(2);
            this.pullScrollView = (PullToRefreshScrollView) homeRoot.getPageView();
            this.pullWebView = (PullToRefreshWebView) webRoot.getPageView();
            this.webView = (ObservableWebViewWithHeader) this.pullWebView.getRefreshableView();

            this.pageTitleLayout = this.homeView.findViewById(R.id.page_title_layout);
            this.pageCreateView = (ImageView) this.homeView.findViewById(R.id.page_title_create_view);
            this.pageRefreshView = (ImageView) this.homeView.findViewById(R.id.page_title_refresh_view);
            this.pageExitView = (ImageView) this.homeView.findViewById(R.id.page_title_exit_view);

            this.clearRecentButton = (ImageButton) this.homeView.findViewById(R.id.btn_recently_clear);
            this.recentListView = (ListViewWithCatch) this.homeView.findViewById(R.id.layout_recentlyView);
            this.mostVisitedGrid = (GridView) this.homeView.findViewById(R.id.gv_MostedView);
            this.mostVisitedGrid.setOnItemClickListener(this.gridClickListener);
            this.mostVisitedGrid.setOnItemLongClickListener(this.gridLongClickListener);
            this.backButton.setOnClickListener(this.clickListener);
            this.forwardButton.setOnClickListener(this.clickListener);
            this.saveButton.setOnClickListener(this.clickListener);
            this.clearRecentButton.setOnClickListener(this.clickListener);
            this.loadHistory();
            this.refreshRecentList();
            this.updateNavButtons(true);
            this.webContainer.addView(this.homeView);
            this.webContainer.setVisibility(View.VISIBLE);
            MainActivity.this.currentUrl = webView.getUrl();
            MainActivity.this.urlEditText.setText(webView.getUrl());
        }
    }

    /**
     * Shares a fixed text about the app through the system chooser and closes the menu.
     */
    private void shareApp() {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share_title));
        intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.share_title) + "\n" +getString(R.string.share_url) +"\n "+getString(R.string.share_from));
        startActivity(Intent.createChooser(intent, getString(R.string.share_chooser_title)));
        if (this.menuDialog != null) {
            this.menuDialog.dismiss();
        }
    }

    /**
     * A page with a title is shared as title plus URL; the home page, or a page with no title,
     * shares the app text instead.
     */
    @Override
    public void menuShareClick(View view) {
        if (this.pullScrollView.getVisibility() == View.VISIBLE) { //当首页的时候 分享app
            shareApp();
        } else if (currentUrl != null && webView != null && webView.getTitle() != null) {
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, webView.getTitle());
            intent.putExtra(android.content.Intent.EXTRA_TEXT, webView.getTitle() + "\n" + currentUrl + "\n " + getString(R.string.share_from));
            startActivity(Intent.createChooser(intent, getString(R.string.share_chooser_title)));
            if (this.menuDialog != null) {
                this.menuDialog.dismiss();
            }
        } else {
            shareApp();
        }
    }

    /**
     * Runs only while "isNeedUpdateUrls" is set, choosing the database by the same country rule as
     * onCreate.
     */
    @Override
    public void initViews() {
        if (PreferenceHelper.getBoolean(this, "isNeedUpdateUrls")) {
            if (PreferenceHelper.getString(this, "country") != null && PreferenceHelper.getString(this, "country").trim().length() > 0 && !PreferenceHelper.getString(this, "country").equals("global")) {
                this.topUrls = LocaleNationDatabase.getInstance(this).getTopUrls(1, 500);
            } else {
                this.topUrls = GlobalNationDatabase.getInstance(this).getTopUrls(1, 500);
            }
        }
    }
    
    @Override
    public void onCompletion(MediaPlayer player) {        
    }

    /**
     * Returning false marks the error as not handled, so the player then calls onCompletion.
     */
    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        return false;
    }

    /**
     * arg1 of 1 carries the update JSON and opens the upgrade dialog; 0 shows the "newest version"
     * toast for manual checks only. A missing JSON field ends up in the catch here.
     */
    Handler updateHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case 0:
				if (MainActivity.this.manualCheckUpdate) {
					Toast.makeText(MainActivity.this, R.string.current_newest_version, Toast.LENGTH_SHORT).show();
				}
				break;
			case 1:
				JSONObject obj = (JSONObject) msg.obj;
				try {
					showUpgradeDialog(obj.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;

			}
			
		}
    	
    };
    /**
     * The result is sent as a message so the dialog and toast are shown on the handler's thread,
     * the main thread where the field was created.
     */
    @Override
	public void onUpdateChecked(boolean success, JSONObject data) {
		if (success) {
            Message msg = new Message();
            msg.obj = data;
            msg.arg1 = 1;
            updateHandler.sendMessage(msg);
         
		} else {
			Message msg = new Message();
            msg.obj = data;
            msg.arg1 = 0;
            updateHandler.sendMessage(msg);
		}
		
	}

    /**
     * Reads "desc", "url" and "version", and getString throws when one is missing. The dialog is
     * built from the application context with a system-alert window type; its positive button
     * starts an UpdateClient that downloads into upgradeDir and reports to updateCallback.
     */
    private void showUpgradeDialog(String msg) throws JSONException{
        if(msg != null) {
            JSONObject obj = new JSONObject(msg);
            StringBuffer sb = new StringBuffer();
            sb.append(obj.getString("desc"));
            apkUrl = obj.getString("url");
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    getApplicationContext());
            builder.setCustomTitle(LayoutInflater.from(this).inflate(
                    R.layout.download_dlg_title, null));
            View noticeView = LayoutInflater.from(this).inflate(
                    R.layout.notice_view, null);
            TextView tv = (TextView) noticeView.findViewById(R.id.content);
            tv.setText(sb.toString());
            tv = (TextView) noticeView.findViewById(R.id.version_content);
            tv.setText(obj.getString("version"));
            Button positiveButton = (Button) noticeView.findViewById(R.id.positive);
            positiveButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    MainActivity.this.noticeDialog.dismiss();
                    updateClient = new UpdateClient(apkUrl, upgradeDir, updateCallback);
                    updateClient.start();
                }
            });

            Button negativeButton = (Button) noticeView.findViewById(R.id.negtive);
            negativeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    MainActivity.this.noticeDialog.dismiss();
                }
            });

            builder.setView(noticeView);
            noticeDialog = builder.create();

            noticeDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            noticeDialog.show();
        }

    }

    /**
     * Uses the app's external files folder while storage is mounted, else internal storage, and
     * creates an "upgrade" folder there if missing.
     */
    private String getUpgradeDir(Context context) {
        File baseDir = null;
        String DOWN_DIR = "upgrade";
        File upgradeDir = null;

        if (Environment.getExternalStorageState().equalsIgnoreCase(
                Environment.MEDIA_MOUNTED)) {
            baseDir = context.getExternalFilesDir(null);
        } else {
            baseDir = context.getFilesDir();
        }

        upgradeDir = new File(baseDir, DOWN_DIR);
        if (!upgradeDir.exists()) {
            upgradeDir.mkdirs();
        }

        return upgradeDir.getAbsolutePath();
    }

    /**
     * The close button of the current tab is taken to span x to x + width horizontally and the
     * bottom button-height of the screen; at 720 px and index 2, x is 288. A press outside it
     * while it shows hides it and is not passed on.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            int x = screenWidth / 5 * currentWindowIndex;
            float w = closeTabButton.getWidth();
            float h = closeTabButton.getHeight();

            float resultX = ev.getX();
            float resultY = ev.getY();
            // a touch outside the close button of the current tab hides that button
            if (resultX < x || resultX > x + w || resultY < screenHeight-h) {
                if (closeTabButton.getVisibility() == View.VISIBLE) {
                    closeTabButton.setVisibility(View.INVISIBLE);
                    return false;
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
