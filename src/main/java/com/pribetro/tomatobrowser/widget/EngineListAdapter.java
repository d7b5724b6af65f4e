/*
 * Supplies the rows of a list of search engines for the country stored in preferences and tracks
 * which one is selected. The constructor loads the engines through SearchEngineDao and makes sure
 * one of them is enabled. getView binds each ContentInfo row, taking its icon from a bundled
 * resource or from a downloaded file. selectItem moves the enabled flag and calls
 * applySearchEngine, which writes the choice to preferences and the database. selectedPosition is
 * shared by these methods and must still name the former selection while applySearchEngine runs.
 */
package com.pribetro.tomatobrowser.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribetro.tomatobrowser.R;
import com.pribetro.tomatobrowser.database.SearchEngineDao;
import com.pribetro.tomatobrowser.model.item.ContentInfo;
import com.pribetro.tomatobrowser.preferences.PreferenceHelper;
import com.pribetro.tomatobrowser.util.BitmapCache;
import com.pribetro.tomatobrowser.util.BrowserUtils;
import com.pribetro.tomatobrowser.util.Downloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class EngineListAdapter extends BaseAdapter {

    /**
     * IconLoadCallback casts this to Activity, so icon downloads need an Activity here.
     */
    Context context;
    private ArrayList items;
    private final BitmapCache bitmapCache = new BitmapCache();
    private HashMap iconResources;
    /**
     * Index of the enabled engine; it starts at 0 and is changed only by loadEngines and
     * selectItem.
     */
    int selectedPosition = 0;
    private Handler imageHandler = new ImageLoadHandler(this);

    public EngineListAdapter(Context context) {
        this.context = context;
        loadEngines();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when no recycled view is offered; otherwise the holder stored
        // as its tag is reused.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.engine_item, null);
            holder = new ViewHolder(this);
            holder.nameView = (TextView) convertView
                    .findViewById(R.id.name);
            holder.selectedView = (TextView) convertView
                    .findViewById(R.id.selected);
            holder.iconView = (ImageView) convertView
                    .findViewById(R.id.icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ContentInfo record = (ContentInfo) getItem(position);
        holder.nameView.setText(record.getTitle());
//Load icon
        if(BrowserUtils.searchEngineIcon(record.getTitle())!=-1) {
            holder.iconView.setImageResource(BrowserUtils.searchEngineIcon(record.getTitle()));
        }
        else {
            // With no bundled icon for this title, the category value goes to Downloader. A file
            // returned at once is decoded here, and IconLoadCallback sets the icon when its result
            // arrives.
            File file = Downloader.downloadAsync(
                    context,
                    record.getCategory(),
                    new IconLoadCallback(this, holder.iconView));

            if (file != null && file.exists()) {
                try {
                    InputStream in = new FileInputStream(file);
                    // 将得到的stream传给BitmapFactory的decodeStream()方法来解码图像了
                    Bitmap bm = BitmapFactory.decodeStream(in, null, null);
                    //set the icon of the search engine
                    holder.iconView.setImageBitmap(bm);
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Binding the enabled row also stores its index under "position", so scrolling it into
        // view writes preferences.
        if(record.getEnabled()) {
            //set the current selection
            PreferenceHelper.putInt(context, "position", position);
            holder.selectedView.setVisibility(View.VISIBLE);
        }
        else {
            holder.selectedView.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Example: with engine 2 selected and position 4, engine 2 is disabled and engine 4 enabled.
     * applySearchEngine(4) then saves engine 4 and then engine 2, and only after that does
     * selectedPosition become 4. Every other entry is disabled.
     */
    public void selectItem(int position) {
        // A null list or an index past the end leaves the selection unchanged.
        if(items == null || position >= items.size()) {
            return;
        }

        //clear item of the former choice
        int size = items.size();
        for(int i = 0; i< size; i++) {
            if( i == position) {
                //change the former selection to false and set new selection
                ((ContentInfo) items.get(selectedPosition)).setEnabled(false);
                PreferenceHelper.putInt(context, "position", position);
                ((ContentInfo) items.get(i)).setEnabled(true);
                //set the global search engine
                applySearchEngine(position);
                // This is set after applySearchEngine, which needs the old index so that the
                // cleared flag of the former engine is saved.
                selectedPosition = position;
            }
            else {
                //clear all other selections
                ((ContentInfo) items.get(i)).setEnabled(false);
            }
        }
    }

    /**
     * Set search engine in the settings and database
     */
    private void applySearchEngine(int position) {
        // Exceptions are printed and swallowed, so preferences written before a database failure
        // stay written.
        try {
            ContentInfo engine = (ContentInfo) items.get(position);

            //set the default search engine name
            PreferenceHelper.putString(context, "search_engine", engine.getTitle());
            //set general search url
            PreferenceHelper.putString(context, "GeneralSearchUrl", engine.getAuthor());
            //set general search url in the Favorite
            PreferenceHelper.putString(context, "GeneralSearchFavUrl", engine.getCategory());

            SearchEngineDao dao = SearchEngineDao.getInstance(context);
            dao.saveEngine(engine, engine.getSummary(), PreferenceHelper.getString(context, "country"));

            // This also saves the engine at selectedPosition: from selectItem that is the former
            // choice, now disabled, and from loadEngines it is item 0 again.
            dao.saveEngine(((ContentInfo) items.get(selectedPosition)),
                    ((ContentInfo) items.get(selectedPosition)).getSummary(),
                    PreferenceHelper.getString(context, "country"));
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void loadEngines() {
        //load the search engines for the current country
        if(items == null) {
            items = new ArrayList();
        }
        // This replaces the list created above with the DAO result for the stored country.
        items = SearchEngineDao.getInstance(context).getEnginesByArea(PreferenceHelper.getString(context, "country"));
        //load icon
        if(iconResources == null) {
            iconResources = new HashMap();
        }

        boolean findSelected = false;

        for(int i=0; i<items.size(); i++) {
            // Maps each title to its bundled icon, or to R.drawable.google when searchEngineIcon
            // returns -1; a repeated title keeps the last value.
            iconResources.put(((ContentInfo)items.get(i)).getTitle(),
                    BrowserUtils.searchEngineIcon(((ContentInfo) items.get(i)).getTitle()) == -1 ?
                            R.drawable.google : BrowserUtils.searchEngineIcon(((ContentInfo) items.get(i)).getTitle()));
            // When several entries are enabled, the last one sets selectedPosition.
            if(((ContentInfo) items.get(i)).getEnabled()) {
                selectedPosition = i;
                findSelected = true;
            }
        }

        // When no engine is enabled, the first becomes the default; selectedPosition is still 0,
        // so item 0 is saved twice. An empty list selects nothing.
        if(findSelected == false && items.size()>0) {
            ((ContentInfo) items.get(0)).setEnabled(true);
            applySearchEngine(0);
            //set current selected position
            selectedPosition = 0;
        }
    }
}
