/*
 * Runs a five-page first-run guide in a ViewPager whose pages are inflated once in onCreate and
 * kept in pageViews. loadNations reads the bundled nations CSV, seeds the nation database when it
 * has no rows for the first continent, and collects one entry per continent. Picking a continent
 * loads its nations from the database and jumps to the country page. Picking a country stores it,
 * starts LoadingService and rebuilds the site grid. The next button pages forward until the last
 * page, where finishGuide turns the selected sites into favorite shortcuts.
 */
package com.pribetro.tomatobrowser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;

import com.pribetro.tomatobrowser.database.FavoriteDao;
import com.pribetro.tomatobrowser.database.TomatoNationDatabase;
import com.pribetro.tomatobrowser.model.item.ExtendedNoteItem;
import com.pribetro.tomatobrowser.model.item.ItemCover;
import com.pribetro.tomatobrowser.model.item.LocalNoteItem;
import com.pribetro.tomatobrowser.model.item.SortableItem;
import com.pribetro.tomatobrowser.preferences.PreferenceHelper;
import com.pribetro.tomatobrowser.util.CsvReader;
import com.pribetro.tomatobrowser.util.UrlUtils;
import com.pribetro.tomatobrowser.widget.ItemType;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 新手引导
 * 
 * First-run guide in five pages: welcome, continent, country, start sites (at most six) and done.
 * Finishing keeps the chosen sites as home shortcuts.
 */
public class GuiderActivity extends Activity {

	/** Start sites sent by the server for the guide; empty until they arrive. */
	public static ArrayList<LocalNoteItem> siteItems = new ArrayList<LocalNoteItem>();

	/**
	 * The next button reads this to pick the following page, or to finish on the last one. It
	 * starts at 0, the welcome page, and nothing in this class writes to it.
	 */
	int currentPage = 0;
	/**
	 * Page views in display order: welcome, continent, country, sites, done. The pager serves them
	 * by index, so the jump to page 2 and the last-page check depend on this order.
	 */
	List pageViews = new ArrayList();
	/**
	 * Replaced on each continent pick. selectCountry takes the label of the item at the tapped
	 * position.
	 */
	List countryList = new ArrayList();
	/**
	 * -1 means no country chosen. It is reset whenever a new continent's nations are loaded.
	 */
	int selectedPosition = -1;

	private ViewPager pager;
	private CountryListAdapter countryAdapter;
	private CountryAdapter siteAdapter;
	private GridView siteGrid;
	/**
	 * Holds the first nation row of each continent, in file order. Its count (first CSV column) is
	 * the continent key passed to getNationsByContinent, and its url (second column) is the text
	 * shown in the continent list.
	 */
	private ArrayList<SortableItem> continents = new ArrayList<SortableItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.guider);
		// Must run before the continent list is built, because it fills continents.
		loadNations();

		pageViews.add(getLayoutInflater().inflate(R.layout.guider_page_welcome, null));
		View continentPage = getLayoutInflater().inflate(R.layout.guider_page_list, null);
		View countryPage = getLayoutInflater().inflate(R.layout.guider_page_list, null);
		View sitePage = getLayoutInflater().inflate(R.layout.guider_page_sites, null);
		pageViews.add(continentPage);
		pageViews.add(countryPage);
		pageViews.add(sitePage);
		pageViews.add(getLayoutInflater().inflate(R.layout.guider_page_done, null));

		ArrayList<String> names = new ArrayList<String>();
		for (SortableItem continent : continents) {
			names.add(continent.getUrl());
		}
		ListView continentList = (ListView) continentPage.findViewById(R.id.guider_list);
		continentList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		continentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// List positions follow the continents order, so position picks the continent
				// whose key queries the database.
				countryList = TomatoNationDatabase.getInstance(GuiderActivity.this)
						.getNationsByContinent(continents.get(position).getCount());
				selectedPosition = -1;
				countryAdapter.notifyDataSetChanged();
				pager.setCurrentItem(2);
			}
		});

		countryAdapter = new CountryListAdapter(this);
		ListView countryListView = (ListView) countryPage.findViewById(R.id.guider_list);
		countryListView.setAdapter(countryAdapter);
		countryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectCountry(position);
			}
		});

		siteGrid = (GridView) sitePage.findViewById(R.id.guider_grid);
		siteGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				siteAdapter.toggleItem(position);
			}
		});
		// Fills the grid for the country stored under country_pre before the user picks one. It
		// has to stay after siteGrid is looked up.
		showSites(PreferenceHelper.getString(this, "country_pre"));

		pager = (ViewPager) findViewById(R.id.guider_pager);
		// The pages are built up front and only attached and detached here. isViewFromObject works
		// because instantiateItem returns the view itself as the page key.
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pageViews.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView((View) pageViews.get(position));
				return pageViews.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		pager.setOnPageChangeListener(new GuiderPageListener(this));

		Button nextButton = (Button) findViewById(R.id.nextbtn);
		nextButton.setText(R.string.accept_contact_next);
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// On the last page (index 4 of five), the button finishes the guide instead of
				// paging.
				if (currentPage < pageViews.size() - 1) {
					pager.setCurrentItem(currentPage + 1);
				} else {
					finishGuide();
				}
			}
		});
	}

	/**
	 * Reads the nations file; the nations are stored once, the continents kept for the first list.
	 */
	private void loadNations() {
		ArrayList<SortableItem> nations = new ArrayList<SortableItem>();
		try {
			// Columns read below: continent key, continent name, sort order, label, description,
			// and a drawable name resolved to a resource id (0 when no such drawable exists).
			CsvReader reader = new CsvReader(new InputStreamReader(getAssets().open("nations.csv"), "UTF-8"), ',', '"', 1);
			String[] row;
			while ((row = reader.readNext()) != null) {
				SortableItem nation = new SortableItem();
				nation.setCount(Integer.parseInt(row[0]));
				nation.setUrl(row[1]);
				nation.setSortOrder(Integer.parseInt(row[2]));
				nation.setLabel(row[3]);
				nation.setDescription(row[4]);
				nation.setPosition(getResources().getIdentifier(row[5], "drawable", getPackageName()));
				nations.add(nation);
				// A new continent starts whenever the key differs from the previous row's, so each
				// continent's nations must sit together in the file. For example, keys 1,1,2,1
				// would give three entries: 1, 2 and 1 again.
				if (continents.isEmpty() || continents.get(continents.size() - 1).getCount() != nation.getCount()) {
					continents.add(nation);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		TomatoNationDatabase db = TomatoNationDatabase.getInstance(this);
		// Rows are stored only when the first continent has no nations in the database yet, so the
		// file is saved once rather than on every launch. An empty or unreadable file leaves the
		// database untouched.
		if (!continents.isEmpty() && db.getNationsByContinent(continents.get(0).getCount()).isEmpty()) {
			db.saveNations(nations, nations.size());
		}
	}

	/**
	 * The chosen country becomes the "country" preference, and its top sites are synced.
	 */
	final void selectCountry(int position) {
		selectedPosition = position;
		countryAdapter.notifyDataSetChanged();
		String country = ((SortableItem) countryList.get(position)).getLabel();
		PreferenceHelper.putString(this, "country", country);
		// The preference is written first, so it is already in place when the service starts.
		startService(new Intent(this, LoadingService.class));
		if (!country.equals(PreferenceHelper.getString(this, "country_pre"))) {
			// the server's guide sites belong to the phone's own country
			siteItems = new ArrayList<LocalNoteItem>();
		}
		showSites(country);
	}

	private void showSites(String country) {
		// Each cell is a third of the screen width and half as tall; a 1080-pixel-wide screen
		// gives 360 by 180 cells.
		int width = getResources().getDisplayMetrics().widthPixels / 3;
		int height = width / 2;
		// A new adapter is built for each country and replaces the old one. finishGuide reads the
		// selection only from the current adapter.
		siteAdapter = new CountryAdapter(new FrameLayout.LayoutParams(width, height), siteItems, this, width, height, country);
		siteGrid.setAdapter(siteAdapter);
	}

	/**
	 * The chosen sites replace the home shortcuts; the guide then opens the browser, or returns to
	 * the settings it was started from.
	 */
	final void finishGuide() {
		FavoriteDao dao = FavoriteDao.getInstance(this);
		// Existing favorite shortcuts are deleted first, so the chosen sites replace them rather
		// than add to them. With nothing selected, no favorites remain.
		dao.deleteFavoritesByType(ItemType.FAVORITE);
		for (Object site : siteAdapter.getSelectedItems()) {
			String url = ((ExtendedNoteItem) site).getUrl();
			ItemCover cover = new ItemCover();
			// The URL's host serves as the shortcut name.
			cover.setName(UrlUtils.extractHost(url));
			cover.setPath(url);
			dao.insertFavorite(cover, ItemType.FAVORITE);
		}
		// When opened from settings, the guide just closes and returns there. Otherwise it first
		// starts MainActivity with the updateGrid action.
		if (!"setting".equals(getIntent().getStringExtra("source"))) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("action", "updateGrid");
			startActivity(intent);
		}
		finish();
	}
}
