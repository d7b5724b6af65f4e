/*
 * Base activity that builds the shared menus and the URL input dialog, and keeps account state for
 * its subclasses. onCreate creates the download controller and the favorites DAO, then calls the
 * initViews hook, so overrides can already use both. showMenu and showLeftMenu build their popups
 * once and reuse them. showInputDialog builds a new dialog on every call and sends typed or picked
 * text to the given StringCallback. The menu click handlers dismiss those popups. logout stores a
 * "0" record through SinceConfigDao, which findLatestTimestamp reads back, and then clears the
 * login preferences and finishes.
 */
package com.pribetro.tomatobrowser;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.flurry.android.FlurryAgent;
import com.pribetro.tomatobrowser.callback.StringCallback;
import com.pribetro.tomatobrowser.database.FavoriteDao;
import com.pribetro.tomatobrowser.database.SinceConfigDao;
import com.pribetro.tomatobrowser.download.DownloadController;
import com.pribetro.tomatobrowser.model.item.CounterItem;
import com.pribetro.tomatobrowser.model.item.NoteDraft;
import com.pribetro.tomatobrowser.preferences.PreferenceHelper;
import com.pribetro.tomatobrowser.provider.HistoryProvider;
import com.pribetro.tomatobrowser.util.BrowserUtils;
import com.pribetro.tomatobrowser.util.DialogUtils;
import com.pribetro.tomatobrowser.widget.SuggestionAdapter;
import com.pribetro.tomatobrowser.widget.SuggestionType;
import com.pribetro.tomatobrowser.widget.TomatoAutoCompleteTextView;

import java.util.ArrayList;

public class BrowserBaseActivity extends SherlockActivity {
    public static ArrayList cachedItems = null;
    public FavoriteDao dataManager;
    public TomatoAutoCompleteTextView urlInput;
    Button logoutButton;
    public Dialog menuDialog;
    public Dialog inputDialog;
    /**
     * Screen size in pixels. These fields are static, so all instances and subclasses share one
     * value; it sizes the left menu, the input dialog and NoteListAdapter rows.
     */
    public static int screenWidth;
    public static int screenHeight;
    public Button cancelButton;
    SuggestionAdapter searchSuggestAdapter;

    public PopupWindow leftMenu;
    public  TextView historyCountView;
    public  Button downloadManagerButton;

    public StringCallback urlListener;
    public DownloadController downloadTaskManager;
    /**
     * Each dismissal inverts menuToggled, which starts false.
     */
    public PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {

        @Override
        public void onDismiss() {
            menuToggled = !menuToggled;
        }
    };

    boolean menuToggled = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns on detection of network calls on the thread running onCreate, which is the UI
        // thread.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectNetwork().build());
        // Created before initViews and before any menu is shown, since showMenu reads its active
        // count.
        downloadTaskManager = new DownloadController(this.getContentResolver(), getPackageName());
        dataManager = FavoriteDao.getInstance(this);
        initViews();

        if (getSupportActionBar() != null) {

            getSupportActionBar().setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.titlebarbg));
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Empty hook, called from onCreate once the DAO and download controller exist; subclasses
     * override it to build their views.
     */
    public void initViews() {
    }

    /**
     * Builds the menu dialog on the first call only; later calls reuse it and refresh just the two
     * labels and the window position. A history count of 0 shows the plain label; otherwise the
     * count is formatted in, so 3 gives menu_history_counts with 3. The download label follows the
     * same rule with the controller's active count. The window sits at the top right, pushed down
     * by 36 dp converted to pixels.
     */
    public void showMenu(int historyCount, View anchor) {
        if (menuDialog == null) {
            menuDialog = new Dialog(this, R.style.dialogTheme);
            View menuView = getLayoutInflater().inflate(R.layout.home_page_menu, null);
            historyCountView=(TextView)menuView.findViewById(R.id.menu_history);

            downloadManagerButton=(Button)menuView.findViewById(R.id.menu_download_manager);
            menuDialog.setContentView(menuView);
            menuDialog.setCanceledOnTouchOutside(true);

        }
        if(historyCount==0) {
            historyCountView.setText(R.string.menu_history);
        }else{
            String historyText = getString(R.string.menu_history_counts,historyCount);
            historyCountView.setText(historyText);
        }

        int  downloadingTaskCount=downloadTaskManager.getActiveCount();
        if(downloadingTaskCount!=0){
            String downloadText=  getString(R.string.menu_download_manager_counts,downloadingTaskCount);
            downloadManagerButton.setText(downloadText);
        }else{
            downloadManagerButton.setText(R.string.menu_download_manager);
        }

        WindowManager.LayoutParams params = menuDialog.getWindow().getAttributes();
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.y = BrowserUtils.dpToPx(36.0);
        menuDialog.getWindow().setAttributes(params);
        menuDialog.show();
    }

    /**
     * Creates the popup once. It is a quarter of the screen width plus 30 px wide (1080 px gives
     * 270 + 30 = 300) and 54 dp high. It is shown under anchor, raised 15 px, and outside touches
     * dismiss it.
     */
    public void showLeftMenu(View anchor){
        if (leftMenu == null) {
            leftMenu = new PopupWindow(this);
            leftMenu.setWidth(screenWidth / 4 +30);
            leftMenu.setHeight(DialogUtils.dpToPx(this,54));
            View menuView = getLayoutInflater().inflate(R.layout.left_menu_page, null);
            logoutButton = (Button) menuView.findViewById(R.id.menu_logout_update);
            logoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logout();
                }
            });
            leftMenu.setContentView(menuView);
            leftMenu.setOutsideTouchable(true);
            leftMenu.setBackgroundDrawable(getResources().getDrawable(R.drawable.home_menu_bg));
        }
        leftMenu.showAsDropDown(anchor, 0, -15);
    }
    /**
     * Builds a fresh dialog on each call, replacing the inputDialog, urlInput and suggestion
     * adapter fields. Text reaches callback in two ways: the Enter key sends the typed text, and
     * picking a suggestion sends either its hint (for search-history entries) or its label. The
     * dialog fills screenWidth by screenHeight. 1500 ms after it shows, handler receives an empty
     * message with what set to 1.
     */
    public void showInputDialog(View.OnClickListener cancelListener,
                                final StringCallback callback, final Handler handler) {
        inputDialog = new Dialog(this, R.style.dialogTheme);

        LinearLayout inputLayout = (LinearLayout) getLayoutInflater().inflate(
                R.layout.home_input_uri, null);
        urlInput = (TomatoAutoCompleteTextView) inputLayout
                .findViewById(R.id.input_url_text);
        urlInput.getAutoCompleteTextView().requestFocus();
        inputDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        cancelButton = (Button) inputLayout
                .findViewById(R.id.input_uri_cancel);

        cancelButton.setOnClickListener(cancelListener);
        searchSuggestAdapter = new SuggestionAdapter(BrowserBaseActivity.this,5);
        // set adapter
        urlInput.setAdapter(searchSuggestAdapter);
        urlInput.getAutoCompleteTextView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter is consumed here. Back closes the dialog but returns false, so the key
                // still reaches other handlers.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    callback.onResult(urlInput.getText().toString());
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (inputDialog != null && inputDialog.isShowing()) {
                        inputDialog.dismiss();
                    }
                }
                return false;
            }

        });
        urlInput.getAutoCompleteTextView().setInputType(EditorInfo.TYPE_TEXT_VARIATION_URI);
        urlInput.getAutoCompleteTextView().requestFocus();
        urlInput.getAutoCompleteTextView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Suggestions come from the adapter as NoteDraft items, and the text that is sent
                // is also written back into the field.
                NoteDraft draft = (NoteDraft)searchSuggestAdapter.getItem(i);
                if(draft.getPanel()== SuggestionType.SEARCH_HISTORY) {
                    callback.onResult(draft.getHint());
                    urlInput.getAutoCompleteTextView().setText(draft.getHint());
                }else{
                    callback.onResult(draft.getLabel());
                    urlInput.getAutoCompleteTextView().setText(draft.getLabel());
                }

            }
        });
        urlInput.getAutoCompleteTextView().setDropDownBackgroundDrawable(null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth,screenHeight);
        inputDialog.addContentView(inputLayout,params);

        inputDialog.show();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(1);
            }
        },1500);
    }

    /**
     * Closes the menu first if it exists, then clears history through HistoryProvider and logs the
     * event.
     */
    public void menuClearHistoryClick(View v) {
        if (menuDialog != null) {
            menuDialog.dismiss();
        }
        HistoryProvider.clearHistory(getContentResolver(), true, false);
        FlurryAgent.logEvent("ACTION_MENU_CLEARALL");
    }

    public void menuNightClick(View v) {
    }

    /**
     * Expects showMenu to have built menuDialog, since it is dismissed here without a null check;
     * the history screen is started with request code 1.
     */
    public void menuHistoryClick(View v) {
        FlurryAgent.logEvent("ACTION_MENU_HISTORY");
        startActivityForResult(new Intent(this, HistoryListActivity.class), 1);
        menuDialog.dismiss();
    }

    public void menuDownloadManagerClick(View v){
        this.startActivity(new Intent(this, DownloadActivity.class));
        menuDialog.dismiss();
    }
    public void menuCheckUpdateClick(View v) {
    }

    public void menuShareClick(View v) {

        FlurryAgent.logEvent("ACTION_MENU_SHARE");
    }

    /**
     * Used from the left menu, so leftMenu must already exist; logout has already called finish
     * before the popup is dismissed.
     */
    public void menuLogoutClick(View v){
        logout();
        leftMenu.dismiss();
    }


    public void menuSettingClick(View v) {
        startActivity(new Intent(this, SettingActvity.class));
        if(menuDialog!=null){
            menuDialog.dismiss();
        }
    }

    public void menuContactClick(View v) {
        startActivity(new Intent(this, FeedBackActivity.class));
        if(menuDialog!=null){
            menuDialog.dismiss();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Back closes an open input dialog but still passes the event to super, so the activity's
     * default Back handling also runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if(inputDialog!=null&&inputDialog.isShowing()){
                    inputDialog.dismiss();
                }
            break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Order matters: saveUserRecord reads uid from preferences, so the "0" record must be written
     * before uid is cleared, or it would be keyed to the empty uid.
     */
    protected void logout(){
        saveUserRecord("0");
        PreferenceHelper.putString(this, "uid", "");
        PreferenceHelper.putString(this, "token", "");
        PreferenceHelper.putBoolean(this,"isLogin",false);
        Toast.makeText(this, R.string.logout_success,
                Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Returns 0 for a null account or when no record is stored. Otherwise it parses the value of
     * the first stored CounterItem, so the "0" written at logout gives 0. A non-numeric value
     * makes Long.valueOf throw NumberFormatException.
     */
    public long findLatestTimestamp(String account) {
        if(account==null){
            return 0;
        }


        ArrayList<CounterItem> configs = SinceConfigDao.getInstance(this).loadSinceConfigs(account);
        if (configs != null && configs.size() > 0) {
            CounterItem config = configs.get(0);
            return Long.valueOf(config.getValue());
        }

        return 0;
    }

    /**
     * Saves timeline as the value of a CounterItem whose label and storage key are both the
     * current uid preference.
     */
    public void saveUserRecord(String timeline){
        SinceConfigDao dao = SinceConfigDao.getInstance(this);
        CounterItem counterItem = new CounterItem();
        counterItem.setValue(timeline);
        counterItem.setLabel(PreferenceHelper.getString(this,"uid"));
        dao.saveSinceConfig(counterItem, PreferenceHelper.getString(this, "uid"));
    }
}
