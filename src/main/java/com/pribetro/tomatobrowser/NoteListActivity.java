/*
 * Activity that lists the user's notes in a pull-to-refresh list and opens them for viewing,
 * creating and multi-deleting. Each request is a NoteSyncWorker that is given a message and
 * reports back to taskResultHandler. A result there copies the shared AppState.items into notes,
 * may chain a server list fetch, then stops the refresh indicators and shows or hides the
 * load-more footer. Row slide gestures arrive through onSlide, which sets selectionMode and
 * selectedItemView; these then decide whether a row click opens the detail screen. A receiver for
 * the add-note broadcast is registered in onCreate and unregistered in onDestroy, and the sync
 * service is started on every resume and stop.
 */
package com.pribetro.tomatobrowser;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.pribetro.tomatobrowser.database.NoteStore;
import com.pribetro.tomatobrowser.model.item.NoteItemBase;
import com.pribetro.tomatobrowser.model.item.NoteType;
import com.pribetro.tomatobrowser.net.Action;
import com.pribetro.tomatobrowser.net.ImageLoader;
import com.pribetro.tomatobrowser.net.ResponseChecker;
import com.pribetro.tomatobrowser.preferences.PreferenceHelper;
import com.pribetro.tomatobrowser.sync.NoteSyncWorker;
import com.pribetro.tomatobrowser.util.AppState;
import com.pribetro.tomatobrowser.util.BitmapCache;
import com.pribetro.tomatobrowser.util.BrowserUtils;
import com.pribetro.tomatobrowser.util.DialogUtils;
import com.pribetro.tomatobrowser.util.ImageKind;
import com.pribetro.tomatobrowser.widget.ImageItemView;
import com.pribetro.tomatobrowser.widget.ListViewCompat;
import com.pribetro.tomatobrowser.widget.LoadListener;
import com.pribetro.tomatobrowser.widget.OnSlideListener;
import com.pribetro.tomatobrowser.widget.SlideView;
import com.pribetro.tomatobrowser.widget.WeiboDetailImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteListActivity extends BrowserBaseActivity implements
		ActionBar.OnNavigationListener, LoadListener, OnSlideListener {
	/**
	 * Set only in onSlide: 2 while a row is slid open, otherwise the slide status reported; the
	 * values 1 and 2 make row clicks do nothing.
	 */
	int selectionMode;
	/**
	 * Static one-shot flag armed in onSlide; the next row click clears it instead of opening a
	 * note.
	 */
	public static boolean suppressItemClick = false;
	ListViewCompat listView;
	Animation refreshAnimation;
	SlideView selectedItemView;
	public Dialog editDialog;

	NoteReceiver noteReceiver;
	TextView userNameView;
	TextView addEditView;
	private TextView searchView;
	EditText editText;
	private BitmapCache bitmapCache;
	private Handler uiHandler;
	
	/**
	 * Holds the most recently started worker; each new request overwrites it.
	 */
	NoteSyncWorker currentTask;
	/**
	 * Static page counter, reset to 1 by every full refresh and advanced by onLoadMore.
	 */
	public static int currentPage = 1;
	public static int pageSize = 20;
	boolean isRefreshing;
	HashMap cacheMap = new HashMap();
	int lastPosition = -1;
	HashMap pendingMap = new HashMap();
	HashMap selectedNotes = new HashMap();
	NoteListAdapter noteAdapter;
	private String[] imageUrls = new String[] { "http://www.baidu.com/img/logo.gif",
			"http://avatar.example/6/A/5/1_sampleuser.jpg" };
	View titleBar;
	boolean menuShown;
	String[] sampleTexts = new String[] {
			"this is a test",
			"this is a test",
			"this is a test",
			"this is a test",
			"this is a test",
			"this is a test",
			"this is a test",
			"this is a test",
			"this is a test",
			"this is a test",
			"this is a test",
			"this is a test",
			"this is a test" };
	/**
	 * Rows of the adapter; replaced as a whole by AppState.items. List positions are one ahead of
	 * its indexes, so position 1 maps to notes.get(0).
	 */
	ArrayList<NoteItemBase> notes = new ArrayList<NoteItemBase>();
	/**
	 * Size of notes after the previous result, compared with the new size to decide whether the
	 * load-more footer stays visible.
	 */
	int previousCount = -1;
	/**
	 * Becomes 1 in onCreate and 2 on the first onStart; only later starts play the slide-in
	 * transition.
	 */
	int resumeCount = 0;
	TextView titleTextView;
	View refreshButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		GlobalContext context = GlobalContext.getInstance();
		// Registers this activity as the current one before any view work.
		context.setCurrentActivity(this);

		screenWidth = BrowserUtils.getScreenWidth();
		screenHeight = BrowserUtils.getScreenHeight();

		// Window features must be requested before super.onCreate and setContentView add content,
		// or Android throws.
		requestWindowFeature((long) Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_note_main);
		overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
		// The transition was just applied above, so the first onStart must not apply it again.
		resumeCount = 1;
		previousCount = 0;
	
		uiHandler = new Handler();
		titleBar = this.findViewById(R.id.title);
		// Needs titleBar, because it reads the title views from it. It also starts the first load
		// through refreshList, which needs taskResultHandler; that handler exists already because
		// field initializers run before onCreate.
		initNoteViews();
		currentPage = 1;
		pageSize = 20;
		isRefreshing = false;
		menuShown = false;
		// Unregistered in onDestroy; registering again without that would leak the receiver.
		noteReceiver = new NoteReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.pribetro.tomatobrowser.ADD_NEW_NOTE");
		this.registerReceiver(noteReceiver, filter);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Trace: onCreate sets 1, so the first onStart only bumps the count to 2. Every later
		// start, such as returning from the detail screen, plays the slide animation.
		if (resumeCount > 1) {
			this.overridePendingTransition(R.anim.anim_slide_in_right,
					R.anim.anim_slide_out_left);
		} else if (resumeCount == 1) {
			resumeCount = resumeCount + 1;
		}
		
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(noteReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Ids 100 to 102 are search, reload from page 1, and logout. Home and every other id close
		// the activity, and the menu event is always reported as handled.
		if (item.getItemId() == 100) {
			Intent intent = new Intent(this, SearchShowList.class);
			startActivity(intent);
		} else if (item.getItemId() == 101) {
			currentPage = 1;
			pageSize = 20;
			refreshList();
		} else if (item.getItemId() == 102){
			logout();
		}else if (item.getItemId() == android.R.id.home) {
			finish();
		} else {
			
			finish();
		}
		
		return true;
	}

	public void onRefreshClick(View view) {
		currentPage = 1;
		pageSize = 20;
		refreshList();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {


		return true;
	}

	public void onSearchClick(View view) {
		Intent intent = new Intent(this, SearchShowList.class);
		startActivity(intent);

	}

	private void initNoteViews() {
		refreshAnimation = AnimationUtils.loadAnimation(this,
				R.anim.refresh_anim);
		// Must be set before refreshList runs below, because refreshList writes the "updating"
		// text into it.
		titleTextView = (TextView)titleBar.findViewById(R.id.note_search);
		titleTextView.setSelected(true);
		// Called before listView and noteAdapter are assigned further down. refreshList itself
		// touches only the refresh button, the title and a new worker.
		refreshList();
		
		addEditView = (TextView)findViewById(R.id.note_add_edit);
		addEditView.setEnabled(true);
		addEditView.setClickable(true);
		addEditView.clearFocus();

		listView = (ListViewCompat) findViewById(R.id.note_listview);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);

		bitmapCache = new BitmapCache();
		searchView = (TextView) findViewById(R.id.note_search);
		userNameView = (TextView)titleBar.findViewById(R.id.note_user_name);
		userNameView.setEnabled(true);
		userNameView.setClickable(true);
		userNameView.setOnClickListener(clickListener);
		bindListeners();
	}

	final void refreshList() {
		// The refresh button is looked up once and cached. A layout without it just skips the
		// animation.
		if (refreshButton == null) {
			refreshButton = this.findViewById(R.id.note_refresh);
		}
		if (refreshButton != null) {
			// Clearing and then starting again restarts the spin from the beginning even if it was
			// still running.
			refreshButton.setAnimation(refreshAnimation);
			refreshButton.clearAnimation();
			refreshButton.startAnimation(refreshAnimation);
		}

		// Type 0 gives the "updating now" text; the timed "updated" text is set once a result
		// arrives.
		titleTextView.setText(formatUpdateTime(0));
		// First step of every load: the local list request. Its reply comes back on
		// taskResultHandler, which may chain the server fetch.
		currentTask = new NoteSyncWorker("get_list_local",
				this, "", Action.GET_LIST_LOCAL);
		currentTask.setHandler(taskResultHandler);
		Message message = new Message();
		currentTask.sendMessage(message);
	}

	private void bindListeners() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position,
					long id) {
				// ignore clicks while the list is being swiped
				if (ListViewCompat.scrollDirection == 1
						|| ListViewCompat.scrollDirection == 2) {
					return;
				}
				// A click that lands right after a row slid open is swallowed once, and the flag
				// is reset.
				if (suppressItemClick) {
					suppressItemClick = false;
				} else {
					// While a different row is slid open (status 2), clicks on other rows are
					// ignored.
					if (selectedItemView != null && selectedItemView != view
							&& selectedItemView.getStatus() == 2) {
						return;
					}
					if (selectionMode == 2 || selectionMode ==1) {
						return;
					}
					
					FlurryAgent.logEvent("ACTION_NOTE_REVIEW");
					Intent intent = new Intent(NoteListActivity.this,
							NoteDetailActivity.class);
					// Example: position 3 needs notes.size() >= 3 and opens notes.get(2). Position
					// 0 and rows past the end do nothing.
					if ((position - 1) >= 0 && notes != null
							&& notes.size() >= (position) && notes.get(position - 1) != null) {
						intent.putExtra("note", notes
								.get(position - 1));
						
						// Request code 200 is used for every detail launch; onActivityResult below
						// only passes the result to super.
						startActivityForResult(intent, 200);
					}
				}
			}
		});

		noteAdapter = new NoteListAdapter(this);
		listView.setAdapter(noteAdapter);

		searchView.setOnClickListener(clickListener);

		addEditView.setOnClickListener(clickListener);
	}

	public void onFlagViewClick(View view) {
		// menuShown tracks the left menu so the same tap opens or dismisses it. The user-name case
		// in clickListener toggles it the same way.
		if(!menuShown)
		{
			menuShown = true;
			this.showLeftMenu(userNameView);
		}
		else
		{
			menuShown = false;
			leftMenu.dismiss();
		}
			
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void noteBtnClose$Click(View view) {
		finish();
	}

	public void btnNoteSave$Click(View view) {
		// An empty field sends nothing. The bundle keys content, url and type are what the SAVE
		// worker receives.
		if (!TextUtils.isEmpty(addEditView.getText())) {
			String content = addEditView.getText()
					.toString();
			currentTask = new NoteSyncWorker("add",
					this, "", Action.SAVE);
			currentTask.setHandler(taskResultHandler);
			Message message = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("content", content);
			bundle.putString("url", "");
			bundle.putString("type", "text");
			message.setData(bundle);
			currentTask.sendMessage(message);
			// Turns on the indeterminate progress shown while the save runs; the list handlers
			// turn it off again.
			setSupportProgress(Window.PROGRESS_END);
			setSupportProgressBarIndeterminateVisibility(true);
		}

	}

	@Override
	protected void onStop() {
		// 启动同步服务
		startService(new Intent(NoteListActivity.this,
				SyncTomatoService.class));
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	final void showImages(NoteItemBase item, GridLayout layout,
			WeiboDetailImageView imgview, boolean isList) {
		// Null or blank content leaves the layout untouched.
		if (item.getContent() == null)
			return;
		if (item.getContent().trim().length() < 1) {
			return;
		}
		try {
			// Made visible before parsing, so it stays visible even when the JSON fails or holds
			// no entries.
			layout.setVisibility(View.VISIBLE);
			layout.setClickable(false);
			// Content must be a JSON array of objects carrying "url". Any other text throws
			// JSONException, which is caught below.
			JSONArray imgs = new JSONArray(item.getContent());
			if (imgs == null || imgs.length() < 1)
				return;
			// The bound is 1 for both values of isList, so only child 0 is filled, from entry 0.
			for (int i = 0; i < (isList ? 1 : 1); i++) {
				ImageItemView imgItem = (ImageItemView) layout.getChildAt(i);
				if (imgItem != null) {
					imgItem.setVisibility(View.VISIBLE);
					 ImageLoader.getInstance().displayImage(imgItem,
					 imgs.getJSONObject(i).getString("url"),
					 ImageKind.picture_bmiddle, screenWidth);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * msg.arg1 carries a list position with the same one-off mapping as a row click. Nothing opens
	 * while a row is slid open (mode 2).
	 */
	Handler itemClickHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			if(selectionMode ==2)
			{
				return;
			}
			
			int position = msg.arg1;
			Intent intent = new Intent(NoteListActivity.this,
					NoteDetailActivity.class);
			if ((position - 1) >= 0 && notes != null && notes.size() >= position && notes.get(position-1) != null) {
				intent.putExtra("note", notes.get(position - 1));
				startActivityForResult(intent, 200);
			}
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.note_user_name:
				if (!menuShown) {
					menuShown = true;
					showLeftMenu(userNameView);
					break;
				}
				menuShown = false;
				leftMenu.dismiss();
				break;
			case R.id.note_search: {
				FlurryAgent.logEvent("ACTION_NOTE_SEARCH");
				Intent intent = new Intent(NoteListActivity.this, SearchShowList.class);
				startActivity(intent);
				break;
			}
			case R.id.note_add_edit: {
				FlurryAgent.logEvent("ACTION_NOTE_CREATE");
				// A new note starts with an empty title and the self-edit type, and goes to the
				// same detail screen as existing notes.
				NoteItemBase note = new NoteItemBase();
				Intent intent = new Intent(NoteListActivity.this, NoteDetailActivity.class);
				note.setTitle("");
				note.setNoteType(NoteType.SELF_EDIT);
				intent.putExtra("note", note);
				startActivityForResult(intent, 200);
				break;
			}
			case R.id.input_uri_cancel:
				inputDialog.dismiss();
				break;
			case R.id.buttonSave:
				// The dialog text is copied to the add field and the dialog closed first. The save
				// runs only for non-empty text, and the input is cleared after the request is
				// sent.
				addEditView.setText(editText.getText());
				editDialog.dismiss();
				if (!TextUtils.isEmpty(editText.getText())) {
					String content = editText.getText().toString();
					currentTask = new NoteSyncWorker("add",
							NoteListActivity.this, "", Action.SAVE);
					currentTask.setHandler(taskResultHandler);
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("content", content);
					bundle.putString("url", "");
					bundle.putString("type", "text");
					message.setData(bundle);
					currentTask.sendMessage(message);
					editText.setText("");
				}
				break;
			default:
				break;
			}
		}
	};
	
	Handler operationHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int operate = msg.what;
			// what 1 shows the keyboard for urlInput and what 2 does nothing. what 101, or any
			// other what whose arg1 is -101, runs the multi-delete below.
			if (operate != 2) {
				if (operate != 1) {
					if(operate==101)
					{
						if(selectedNotes!=null && !selectedNotes.isEmpty())
						{
							String todel = "";
							Iterator iterator = selectedNotes.values().iterator();
							while(iterator.hasNext())
							{
								NoteItemBase item = (NoteItemBase)iterator.next();
								 // Titles must be numeric strings, or Long.valueOf throws. Notes
								 // whose number exceeds Integer.MAX_VALUE are dropped from the
								 // selection and not sent.
								 if(Long.valueOf(item.getTitle()) > Integer.MAX_VALUE)
								 {
									 iterator.remove();
									 noteAdapter.notifyDataSetChanged();
								 }
								 else
								 {
									 // Example: titles "12" and "34" build "12,34,", and the
									 // trailing comma is cut off below.
									 todel = todel+item.getTitle()+",";
								 }
								
							}
							if(todel.trim().length() >0)
							{
								todel = todel.substring(0, todel.length()-1);
								setSupportProgress(Window.PROGRESS_END);
								setSupportProgressBarIndeterminateVisibility(true);
								// 多选删除
								currentTask = new NoteSyncWorker(
										"delete_multi", NoteListActivity.this,
										"", Action.MULTI_DEL);
								currentTask.setHandler(taskResultHandler);
								Message message = new Message();
								Bundle bundle = new Bundle();
								bundle.putString("itid", todel);
								message.setData(bundle);
								currentTask.sendMessage(message);
								// The selection is emptied as soon as the delete request has been
								// sent.
								selectedNotes.clear();
								String ar[] = todel.split(",");
								for(String str : ar)
								{
									if(selectedNotes.containsKey(Integer.valueOf(str)))
									{
										selectedNotes.remove(Integer.valueOf(str));
									}
									
								}
							}
						}
					}else{
						// Same delete sequence as the what == 101 branch, reached through arg1 ==
						// -101.
						if (msg.arg1 == -101) {
							if(selectedNotes!=null && !selectedNotes.isEmpty())
							{
								String todel = "";
								Iterator iterator = selectedNotes.values().iterator();
								while(iterator.hasNext())
								{
									NoteItemBase item = (NoteItemBase)iterator.next();
									 if(Long.valueOf(item.getTitle()) > Integer.MAX_VALUE)
									 {
										 iterator.remove();
										 noteAdapter.notifyDataSetChanged();
									 }
									 else
									 {
										 todel = todel+item.getTitle()+",";
									 }
									
								}
								if(todel.trim().length() >0)
								{
									todel = todel.substring(0, todel.length()-1);
									setSupportProgress(Window.PROGRESS_END);
									setSupportProgressBarIndeterminateVisibility(true);
									// 多选删除
									currentTask = new NoteSyncWorker(
											"delete_multi", NoteListActivity.this,
											"", Action.MULTI_DEL);
									currentTask.setHandler(taskResultHandler);
									Message message = new Message();
									Bundle bundle = new Bundle();
									bundle.putString("itid", todel);
									message.setData(bundle);
									currentTask.sendMessage(message);
									selectedNotes.clear();
									String ar[] = todel.split(",");
									for(String str : ar)
									{
										if(selectedNotes.containsKey(Integer.valueOf(str)))
										{
											selectedNotes.remove(Integer.valueOf(str));
										}
										
									}
								}
							}
						}
					}
				} else {
					DialogUtils.showSoftInput(NoteListActivity.this,
							NoteListActivity.this.urlInput);
				}
			}
		}
	};
	
	Handler itemActionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try{
				// Looks up the note by the key in arg1; a missing key does nothing.
				NoteItemBase item = (NoteItemBase)selectedNotes.get(msg.arg1);
				if(item!=null)
				{
					// 777 sets view type 2 and 999 sets view type 1. Any other code saves the note
					// unchanged.
					if(msg.what == 777)
					{
						item.setViewType(2);
					}
					else if(msg.what == 999)
					{
						item.setViewType(1);
					}
					persistNote(item);
				}
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	
	void persistNote(NoteItemBase note) {
		NoteStore store = NoteStore.getInstance(this);
		String uid = PreferenceHelper.getString(this, "uid");
		// The note is stored under the saved uid, or under "0" when no uid is saved or it is
		// blank.
		if(uid==null || uid.trim().length() < 1)
		{
			store.updateNote(note, "0");
		}
		else{
			store.updateNote(note, uid);
		}
	}

	Handler taskResultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			// List-phase replies do not read "result". Trace: 12 shows AppState.items only; 11
			// only starts the server fetch; 16 does both.
			if(msg.what == 11 || msg.what == 12 || msg.what ==16)
			{
				// 消息列表
				if(msg.what != 11)
				{
					notes = AppState.items;
					noteAdapter.notifyDataSetChanged();
					// The shared list is cleared after being taken, so a later reply cannot show
					// it again.
					AppState.items = null;
				}
				if (msg.what == 11 || msg.what == 16) {
					// 从服务端获取数据
					currentTask = new NoteSyncWorker("getList",
							NoteListActivity.this, "", Action.GET_LIST);
					currentTask.setHandler(taskResultHandler);
					Message message = new Message();
					currentTask.sendMessage(message);
				}
				
			}
				
			else
			{
				// All other replies need a "result" JSON whose "code" string parses to an integer.
				// The body must also pass ResponseChecker before any branch acts.
				if (bundle.containsKey("result")) {
					try {
						JSONObject bodyJson = new JSONObject(
								bundle.getString("result"));
						int code = Integer.valueOf(bodyJson.getString("code"));
						if (code == 200) {
							if (ResponseChecker.isSuccessResponse(bodyJson,
									NoteListActivity.this)) {
								// A successful what 15 reply starts a fresh server list fetch.
								if (msg.what == 15) {
									currentTask = new NoteSyncWorker(
											"getList", NoteListActivity.this, "",
											Action.GET_LIST);
									currentTask.setHandler(taskResultHandler);
									Message message = new Message();
									currentTask.sendMessage(message);
								} else if (msg.what == 11 || msg.what == 12 || msg.what ==16) {
									// 消息列表
									if(AppState.items!=null && AppState.items.size()>0)
									{
										notes = AppState.items;
										noteAdapter.notifyDataSetChanged();
										setSupportProgressBarIndeterminateVisibility(false);
										AppState.items = null;
										if (msg.what == 11 || msg.what == 16) {
											// 从服务端获取数据
											currentTask = new NoteSyncWorker("getList",
													NoteListActivity.this, "", Action.GET_LIST);
											currentTask.setHandler(taskResultHandler);
											Message message = new Message();
											currentTask.sendMessage(message);
										}
									}
									
								} else if (msg.what == 10) {
									// 更新状态
									// an update may also empty the list (its last note deleted)
									if(msg.getData().containsKey("updated") && msg.getData().getBoolean("updated") && AppState.items!=null)
									{
										notes = AppState.items;
										noteAdapter.notifyDataSetChanged();
										setSupportProgressBarIndeterminateVisibility(false);
									}
								}
								
							}

						} else {
							// For a non-200 code only replies 2 and 3 show the server-error toast;
							// the rest are silent.
							if (msg.what == 3) {
								Toast.makeText(
										NoteListActivity.this,
										getString(
												R.string.ser_err_tip),
										Toast.LENGTH_SHORT).show();
							} else if (msg.what == 2) {
								Toast.makeText(
										NoteListActivity.this,
										getString(
												R.string.ser_err_tip),
										Toast.LENGTH_SHORT).show();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}
			

			// Runs after every reply, whichever branch ran, so pull-to-refresh and load-more never
			// stay spinning.
			finishRefresh();
			// Three seconds later the spin stops and the title changes from "updating now" to the
			// "HH:mm updated" text.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (previousCount < 0) {
						if (notes !=null && notes.size() >= 0) {
							if (refreshAnimation != null) {
								refreshAnimation.cancel();
							}
							if (refreshButton != null) {
								refreshButton.clearAnimation();
							}
							titleTextView.setText(formatUpdateTime(1));
						}
					} else {
						if (refreshAnimation != null) {
							refreshAnimation.cancel();
						}
						if (refreshButton != null) {
							refreshButton.clearAnimation();
						}
						titleTextView.setText(formatUpdateTime(1));
					}
				}
			}, 3000);

			// An unchanged size means the last load brought nothing new. Example: previousCount 20
			// and 20 notes give footer state 3 and hide the footer; 40 notes show it.
			if (notes !=null && (previousCount == notes.size())) {
				listView.setFooterState(3);
				listView.setFooterVisibility(View.GONE);
			} else {
				listView.setFooterVisibility(View.VISIBLE);
			}
			previousCount = notes.size();
		}

		
	};
	
	Handler statusResetHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Needs selectedItemView to be set, that is, onSlide must have opened a row first.
			selectedItemView.setStatus(0);
		}
	};

	private String formatUpdateTime(int type) {
		String dateStr = "";
		// Type 1 gives the current time plus the update_str text, for example "14:05 " followed by
		// it. Any other type gives the update_now text.
		if (type == 1) {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			Date curDate = new Date();
			String str = sdf.format(curDate);
			dateStr = str
					+ " "
					+ this.getResources()
							.getString(
									R.string.update_str);
		} else {
			dateStr = this
					.getResources()
					.getString(
							R.string.update_now);
		}

		return dateStr;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Opening the list counts as reading, so the unread counter is zeroed both in preferences
		// and in AppState.
		PreferenceHelper.putInt(this, "unread_count", 0);
		AppState.count = 0;
		startService(new Intent(NoteListActivity.this,
				SyncTomatoService.class));
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Item 0 opens search and 1 logs out; other items do nothing but are still reported as
		// handled.
		if((itemId) == 0){
			Intent intent = new Intent(this, SearchShowList.class);
			startActivity(intent);
		}
		else if (itemId == 1){
			logout();
		}
		return true;
	}

	@Override
	public void onSlide(View view, int slideStatus) {
		// Only one row stays open: sliding another row closes the previous one and resets its
		// status.
		if (selectedItemView != null && selectedItemView != view) {
			selectedItemView.close();
			selectedItemView.setStatus(0);
		}
		if (slideStatus == 2) {
			// Any other earlier row was just reset to 0, so opening a new row always arms
			// suppressItemClick. Reopening the same row arms it only if its status was 0.
			if (selectedItemView != null
					&& selectedItemView.getStatus() == 0) {
				suppressItemClick = true;
			}
			selectedItemView = (SlideView) view;
			selectionMode = 2;
			selectedItemView.setStatus(2);
		} else {
			// Any status other than 2, including closing, becomes the selection mode as reported.
			selectionMode = slideStatus;
		}
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh waits two seconds, then reloads from page 1.
		uiHandler.postDelayed(new Runnable() {
		public void run() {
			currentPage = 1;
			pageSize = 20;
			refreshList();
			FlurryAgent.logEvent("ACTION_NOTE_REFRESH");
		}
	}, 2000);

	}

	@Override
	public void onLoadMore() {
			// Advances the page and then calls the same refreshList used for a full reload.
			currentPage++;
			pageSize = 20;
			refreshList();
	}
	
	final void finishRefresh() {
		listView.stopRefresh();
		listView.stopLoadMore();
		// Stamps the list header with the same "HH:mm updated" text as the title.
		listView.setRefreshTime(formatUpdateTime(1));
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Recomputed after rotation because showImages passes screenWidth to the image loader.
		screenWidth = BrowserUtils.getScreenWidth();
		screenHeight = BrowserUtils.getScreenHeight();
	}

}
