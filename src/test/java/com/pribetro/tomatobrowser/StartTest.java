/*
 * Robolectric tests of the app's start paths. They cover the splash leading to the guide on a
 * first launch and to the browser home later, the guide's pages storing a country and start sites,
 * the guide opened from settings, and the background syncs of sites and search engines. Each test
 * builds its own activities, reading the intent an activity started from its shadow and building
 * the next activity with it. The helpers read guide pages through GuiderActivity's pageViews and
 * currentPage.
 */
package com.pribetro.tomatobrowser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.pribetro.tomatobrowser.database.FavoriteDao;
import com.pribetro.tomatobrowser.database.LocaleNationDatabase;
import com.pribetro.tomatobrowser.database.SearchEngineDao;
import com.pribetro.tomatobrowser.model.item.ContentInfo;
import com.pribetro.tomatobrowser.model.item.ItemCover;
import com.pribetro.tomatobrowser.model.item.LocalNoteItem;
import com.pribetro.tomatobrowser.model.item.SortableItem;
import com.pribetro.tomatobrowser.preferences.PreferenceHelper;
import com.pribetro.tomatobrowser.provider.HistoryProvider;
import com.pribetro.tomatobrowser.widget.EngineListAdapter;
import com.pribetro.tomatobrowser.widget.ItemType;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

public class StartTest extends AppTest {

    /**
     * Builds the splash, lets 1100 ms of looper time pass, checks that it finished and returns the
     * intent it started, whose target depends on the firstLoad preference.
     */
    static Intent afterSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    static AdapterView list(GuiderActivity g, int page, int id) {
        // The id is looked up inside the given page only, because several pages use the same list
        // id.
        return (AdapterView) ((View) g.pageViews.get(page)).findViewById(id);
    }

    static void tap(AdapterView list, int position) {
        // Passes no row view and uses the position as the id, so this works only with item
        // listeners that need neither.
        list.performItemClick(null, position, position);
    }

    static String title(GuiderActivity g) {
        // The title shown on the page that is current now.
        return ((TextView) ((View) g.pageViews.get(g.currentPage)).findViewById(R.id.title_name)).getText().toString();
    }

    @Test
    public void firstLaunchShowsSplashThenGuide() {
        // A fresh install has no firstLoad flag, so the splash leads to the guide.
        assertEquals(GuiderActivity.class.getName(), afterSplash().getComponent().getClassName());
    }

    @Test
    public void guidePicksCountryAndSitesThenOpensBrowser() {
        GuiderActivity g = Robolectric.buildActivity(GuiderActivity.class).setup().get();
        Button next = (Button) g.findViewById(R.id.nextbtn);
        // The first page's button accepts; after that it turns into a next button on the first
        // guide page.
        assertEquals(g.getString(R.string.accept_contact_next), next.getText().toString());
        next.performClick();
        assertEquals(g.getString(R.string.btn_title_next), next.getText().toString());
        assertEquals(g.getString(R.string.page_title_1), title(g));
        // Tapping a region moves straight to page 2 without the next button, and the title stays
        // the same.
        tap(list(g, 1, R.id.guider_list), 1); // Europe
        assertEquals(2, g.currentPage);
        assertEquals(g.getString(R.string.page_title_1), title(g));
        AdapterView countries = list(g, 2, R.id.guider_list);
        // The adapter's item at position 3 is the country tapped next.
        assertEquals("United Kingdom", ((SortableItem) countries.getAdapter().getItem(3)).getDescription());
        tap(countries, 3);
        // Picking a country stores its code and starts LoadingService.
        assertEquals("gb", PreferenceHelper.getString(g, "country"));
        String services = "";
        // Every start is kept, so the joined class names reveal whether LoadingService was started
        // at any point.
        for (Intent i : shadowOf(g.getApplication()).getAllStartedServices()) {
            services += i.getComponent().getClassName() + " ";
        }
        assertTrue(services, services.contains(LoadingService.class.getName()));
        next.performClick();
        assertEquals(g.getString(R.string.page_title_2), title(g));
        // six start sites are picked already: a seventh is refused, one off lets another on
        AdapterView sites = list(g, 3, R.id.guider_grid);
        tap(sites, 7);
        assertEquals(g.getString(R.string.urltip2), ShadowToast.getTextOfLatestToast());
        tap(sites, 0);
        // Position 0 is turned off first, so position 7 fits and the count stays at six.
        tap(sites, 7);
        next.performClick();
        assertEquals(g.getString(R.string.btn_title_done), next.getText().toString());
        assertEquals(g.getString(R.string.page_title_3), title(g));
        // firstLoad is already set on the last page, before the final tap.
        assertTrue(PreferenceHelper.getBoolean(g, "firstLoad"));
        next.performClick();
        // The done tap finishes the guide and asks MainActivity to refresh its grid through the
        // action extra.
        assertTrue(g.isFinishing());
        Intent main = shadowOf(g).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("updateGrid", main.getStringExtra("action"));
        // The stored favourites match the swap made above: six of them, the two checked URLs in
        // and the dropped site out.
        ArrayList favourites = FavoriteDao.getInstance(g).queryFavorites(ItemType.FAVORITE, 9);
        assertEquals(6, favourites.size());
        String urls = "";
        for (Object f : favourites) {
            urls += ((ItemCover) f).getPath() + " ";
        }
        assertTrue(urls, urls.contains("http://bbc.co.uk") && urls.contains("http://theguardian.com") && !urls.contains("google.co.uk"));
        FavoriteDao.getInstance(g).deleteFavoritesByType(ItemType.FAVORITE); // the store outlives this test
    }

    @Test
    public void guideFromSettingsReturnsThere() {
        SettingActvity settings = Robolectric.buildActivity(SettingActvity.class).setup().get();
        // The settings entry starts the guide with its own intent, and five taps of the button run
        // through every page.
        settings.findViewById(R.id.set_repeat_enter_guider).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        GuiderActivity g = Robolectric.buildActivity(GuiderActivity.class, intent).setup().get();
        for (int i = 0; i < 5; i++) {
            g.findViewById(R.id.nextbtn).performClick();
        }
        assertTrue(g.isFinishing());
        // Started from settings, the guide ends without opening the browser, so the user falls
        // back to settings.
        assertNull(shadowOf(g).getNextStartedActivity());
    }

    @Test
    public void secondLaunchOpensBrowserHome() {
        // A set firstLoad flag and one visit in history make the splash open the browser home with
        // one recently viewed entry.
        PreferenceHelper.putBoolean(RuntimeEnvironment.getApplication(), "firstLoad", true);
        HistoryProvider.addVisit(RuntimeEnvironment.getApplication().getContentResolver(), "http://a.example/", "A");
        Intent intent = afterSplash();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, a.pullScrollView.getVisibility());
        // Nine entries in the most-viewed grid, one recent entry from the visit above, and a
        // single home tab.
        assertEquals(9, ((AdapterView) a.findViewById(R.id.gv_MostedView)).getAdapter().getCount());
        assertEquals(1, ((AdapterView) a.findViewById(R.id.layout_recentlyView)).getAdapter().getCount());
        assertEquals(1, a.tabGroup.getChildCount());
        assertEquals(a.getString(R.string.home_tab), ((TextView) a.tabGroup.getChildAt(0)).getText().toString());
    }

    @Test
    public void firstRunSyncsSitesAndEngines() throws Exception {
        final GlobalContext app = GlobalContext.getInstance();
        // the app's start runs the syncs; nothing has handled their replies yet
        GuiderActivity.siteItems = new ArrayList<LocalNoteItem>();
        // each DAO call closes the store a sync thread may be writing: wait on the prefs the syncs
        // write after their last store call, then read the stores once
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return GuiderActivity.siteItems.size() == 12 && PreferenceHelper.getString(app, "GeneralSearchUrl").length() > 0;
            }
        });
        // Three engines for "us" are stored, and the general search URL has been set from the
        // sync.
        assertEquals(3, SearchEngineDao.getInstance(app).getEnginesByArea("us").size());
        assertEquals("http://www.google.com/search?ie=UTF-8&q=%s", PreferenceHelper.getString(app, "GeneralSearchUrl"));
        // one engine picked after another: only the last stays on
        PreferenceHelper.putString(app, "country", "us");
        EngineListAdapter engines = new EngineListAdapter(app);
        // Selecting 1 and then 2 must leave only 2 enabled: the joined titles of the enabled
        // engines have to equal that one title, so a second enabled engine would make the string
        // longer.
        engines.selectItem(1);
        engines.selectItem(2);
        String on = "";
        for (Object e : SearchEngineDao.getInstance(app).getEnginesByArea("us")) {
            on += ((ContentInfo) e).getEnabled() ? ((ContentInfo) e).getTitle() : "";
        }
        assertEquals(((ContentInfo) engines.getItem(2)).getTitle(), on);
        // the browser's first start stores the country's top sites
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return PreferenceHelper.getBoolean(app, "isNeedUpdateUrls");
            }
        });
        assertEquals(13, LocaleNationDatabase.getInstance(app).getTopUrls(1, 500).size());
    }
}
