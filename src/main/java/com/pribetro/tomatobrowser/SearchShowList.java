/*
 * Search screen for notes. An autocomplete box takes a query, and the results appear in a list
 * that opens NoteDetailActivity for the tapped entry. Pressing Enter or tapping a suggestion
 * passes the text to searchHelper, a SearchStringCallback. search() starts a NoteSyncWorker with
 * the SEARCH action and searchHandler as its handler. searchHandler ignores the message itself: it
 * takes the result list from the static AppState.items, clears that field and refreshes the
 * adapter.
 */
package com.pribetro.tomatobrowser;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v7.widget.GridLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.pribetro.tomatobrowser.callback.StringCallback;
import com.pribetro.tomatobrowser.model.item.NoteDraft;
import com.pribetro.tomatobrowser.model.item.NoteItemBase;
import com.pribetro.tomatobrowser.net.Action;
import com.pribetro.tomatobrowser.net.ImageLoader;
import com.pribetro.tomatobrowser.sync.NoteSyncWorker;
import com.pribetro.tomatobrowser.util.AppState;
import com.pribetro.tomatobrowser.util.BrowserUtils;
import com.pribetro.tomatobrowser.util.DialogUtils;
import com.pribetro.tomatobrowser.util.ImageKind;
import com.pribetro.tomatobrowser.widget.ImageItemView;
import com.pribetro.tomatobrowser.widget.SuggestionAdapter;
import com.pribetro.tomatobrowser.widget.SuggestionType;
import com.pribetro.tomatobrowser.widget.TomatoAutoCompleteTextView;
import com.pribetro.tomatobrowser.widget.WeiboDetailImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchShowList extends BrowserBaseActivity {
    public StringCallback searchHelper;
    public TomatoAutoCompleteTextView inputUrlText;
    public Button cancelSearchButton;
    NoteSyncWorker searchTask;
    SuggestionAdapter suggestionAdapter;
    InputMethodManager inputMethodManager;
    SearchResultAdapter noteAdapter;
    /**
     * Starts as an empty list and is replaced after each search by the list taken from
     * AppState.items; the item click listener checks it for null before use.
     */
    ArrayList results = new ArrayList();
    private ListView noteListView;

    protected void onCreate(Bundle savedInstanceState) {
        // The progress feature must be requested before the content view is set.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        // The spinner starts hidden; search shows it and searchHandler hides it again.
        setSupportProgressBarIndeterminate(true);
        setSupportProgressBarIndeterminateVisibility(false);
        getSupportActionBar().hide();
        setContentView(R.layout.search_show);

        inputMethodManager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
        // screenWidth is the width later passed to the image loader in loadImages.
        screenWidth = BrowserUtils.getScreenWidth();
        screenHeight = BrowserUtils.getScreenHeight();
        initSearchViews();
    }

    private void initSearchViews() {
        inputUrlText = ((TomatoAutoCompleteTextView) findViewById(R.id.input_url_text));
        inputUrlText.setTitleHeight(getSupportActionBar().getHeight());
        inputUrlText.setShowDownView(false);
        inputUrlText.getAutoCompleteTextView().requestFocus();

        noteListView = (ListView) findViewById(R.id.note_listview);
        noteAdapter = new SearchResultAdapter(this);
        noteListView.setAdapter(noteAdapter);
        noteAdapter.notifyDataSetChanged();

        cancelSearchButton = (Button) findViewById(R.id.input_uri_cancel);
        cancelSearchButton.setOnClickListener(this.cancelClickListener);

        suggestionAdapter = new SuggestionAdapter(this, 5);
        searchHelper = new SearchStringCallback(this);
        inputUrlText.setAdapter(suggestionAdapter);
        inputUrlText.getAutoCompleteTextView().setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Enter released: search for the typed text
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                    handled = true;
                    // Enter is consumed only on key release, so the key press itself still reaches
                    // the text view.
                    searchHelper.onResult(SearchShowList.this.inputUrlText.getText().toString());
                }
                return handled;
            }
        });
        inputUrlText.getAutoCompleteTextView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                NoteDraft suggestion = (NoteDraft) SearchShowList.this.suggestionAdapter.getItem(position);
                // Search-history suggestions search by their hint and all others by their label;
                // the same text is written back into the box.
                if (suggestion.getPanel() == SuggestionType.SEARCH_HISTORY) {
                    SearchShowList.this.searchHelper.onResult(suggestion.getHint());
                    inputUrlText.getAutoCompleteTextView().setText(suggestion.getHint());
                } else {
                    SearchShowList.this.searchHelper.onResult(suggestion.getLabel());
                    inputUrlText.getAutoCompleteTextView().setText(suggestion.getLabel());
                }
            }
        });

        noteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Shows the tapped position as a short toast before opening the note.
                Toast.makeText(getApplicationContext(), "" + position,
                        Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(SearchShowList.this,
                        NoteDetailActivity.class);
                // If results is null or too short, the detail screen still opens but with no note
                // extra.
                if (results != null && results.size() > position
                        && results.get(position) != null) {
                    intent.putExtra("note", (Parcelable) results
                            .get(position));
                }
                startActivityForResult(intent, 100);
            }
        });
    }

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Only the cancel button's id is handled; the keyboard is hidden before finishing so
            // it does not stay open over the previous screen.
            switch (v.getId()) {
                case R.id.input_uri_cancel:
                    DialogUtils.hideKeyboard(SearchShowList.this, SearchShowList.this.inputUrlText);
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * A null or empty query does nothing; a whitespace-only query is not rejected. The query goes
     * to the worker's constructor, so the message sent carries no data.
     */
    final void search(String content) {
        if (content != null && content.length() > 0) {
            setSupportProgress(Window.PROGRESS_END);
            setSupportProgressBarIndeterminateVisibility(true);
            searchTask = new NoteSyncWorker("search", this, content,
                    Action.SEARCH);
            searchTask.setHandler(searchHandler);
            Message msg = new Message();
            searchTask.sendMessage(msg);
        }
    }

    /**
     * AppState.items is set to null right after being taken, so a later reply cannot show the same
     * list again. Hiding the spinner last marks the search as finished.
     */
    Handler searchHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            results = AppState.items;
            noteAdapter.notifyDataSetChanged();
            AppState.items = null;
            setSupportProgressBarIndeterminateVisibility(false);
        }
    };

    @SuppressWarnings("deprecation")
    final void loadImages(NoteItemBase item, GridLayout imageLayout,
                          WeiboDetailImageView normalView, boolean isSmall) {
        if (item.getContent() != null && item.getContent().trim().length() > 0) {
            try {
                imageLayout.setVisibility(View.VISIBLE);
                imageLayout.setClickable(false);
                // The content is expected to be a JSON array of objects, each with a url field.
                JSONArray array = new JSONArray(item.getContent());
                if (array != null && array.length() > 0) {
                    for (int i = 0; i < 1; i++) {
                        ImageItemView imageView = (ImageItemView) imageLayout
                                .getChildAt(i);
                        // A grid with no child at that index is skipped; no view is created for
                        // it.
                        if (imageView != null) {
                            imageView.setVisibility(View.VISIBLE);
                            // Each image is requested at the picture_bmiddle kind, with
                            // screenWidth passed as the width.
                            ImageLoader.getInstance().displayImage(imageView,
                                    array.getJSONObject(i).getString("url"),
                                    ImageKind.picture_bmiddle, screenWidth);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
