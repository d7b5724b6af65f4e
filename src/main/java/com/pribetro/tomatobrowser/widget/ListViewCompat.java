/*
 * Extends ListView with a pull-down header that starts a refresh and a pull-up footer that starts
 * loading more. It also forwards touches to the SlideView held by the touched row's NoteItemBase.
 * onTouchEvent drives the flow: on down it picks the row widget; on move it classifies the gesture
 * through determineScrollDirection and stretches the header or footer; on release it decides
 * whether to call the LoadListener. computeScroll then animates the stretch back with the shared
 * Scroller. The static scrollDirection and isLocked are shared by every instance, and callers end
 * a refresh or load with stopRefresh or stopLoadMore.
 */
package com.pribetro.tomatobrowser.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.pribetro.tomatobrowser.R;
import com.pribetro.tomatobrowser.model.item.NoteItemBase;
import com.pribetro.tomatobrowser.util.Logger;

public class ListViewCompat extends ListView implements AbsListView.OnScrollListener {

  /**
   * Set by determineScrollDirection: 0 until the slop is crossed, 1 for horizontal travel and 2
   * for vertical travel; being static, every instance sees the same value.
   */
  public static int scrollDirection = 0;
  /**
   * While true, moves never stretch the header or footer, a release skips the refresh and load
   * checks, and onTouchEvent consumes every event.
   */
  public static boolean isLocked = false;
  private float touchX;
  private float touchY;
  private AbsListView.OnScrollListener scrollListener;
  private LoadListener listViewListener;
  private SlideView previousItemView;
  private SlideView currentItemView;
  private int totalItemCount;
  private int pendingScrollCount = 0;
  private int pendingFooterScrollCount = 0;
  /**
   * Direction seen on the previous event; a switch between 1 and 2 makes onTouchEvent recompute
   * consumeDone.
   */
  int previousScrollDirection = 0;
  private Rect rect = new Rect();
  /**
   * When true the current row widget stops receiving events until the next down or cancel clears
   * it.
   */
  boolean consumeDone = false;

  /**
   * Raw Y of the previous event, or -1 between gestures so the first event of a new one yields a
   * zero delta.
   */
  private float mLastY = -1;

  private Scroller mScroller;
  
  private XListViewHeader mHeaderView;
  RelativeLayout mHeaderViewContent;
  private TextView mHeaderTimeView;
  /**
   * Header content height, recorded after the first layout; until then it is 0, so any visible
   * header height counts as past the refresh threshold.
   */
  int mHeaderViewHeight;
  private boolean mEnablePullRefresh = true;
  private boolean mPullRefreshing = false;

  private XListViewFooter mFooterView;
  private boolean mEnablePullLoad;
  private boolean mPullLoading;
  private boolean mIsFooterReady = false;

  /**
   * Chooses what computeScroll animates: 0 for header height, anything else for footer bottom
   * margin.
   */
  private int mScrollBack;

  private final static int SCROLL_DURATION = 400;

  private final static int PULL_LOAD_MORE_DELTA = 50;

  /**
   * Drag distance is divided by this, so a 90 px finger move adds 50 px.
   */
  private final static float OFFSET_RATIO = 1.8f;
  private int touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(ViewConfiguration.get(getContext()));

  public ListViewCompat(Context ctx, AttributeSet attrs) {
    super(ctx, attrs);
    init(ctx);
  }

  public ListViewCompat(Context context) {
    super(context);
    init(context);
  }

  public ListViewCompat(Context ctx, AttributeSet attrs, int defStyle) {
    super(ctx, attrs, defStyle);
    init(ctx);
  }
  
  /**
   * Each event first updates the header, footer and direction state, then goes to the current row
   * widget unless consumeDone is set. It reaches ListView's own handling only when the gesture is
   * not horizontal, the list is not locked and neither tracked row's visible rect starts past x 0.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
	  int x=(int) event.getX();
	  int y=(int) event.getY();
	  if (mLastY == -1) {
	    mLastY = event.getRawY();
	  }
	  switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN : 
    	  consumeDone = false;
    	  scrollDirection = 0;
    	  mLastY = event.getRawY();
    	  touchX=x;
    	  touchY=y;
	    	  // The position counts header rows; the item there is cast to NoteItemBase, and the
	    	  // previously touched widget is kept as previousItemView.
	    	  int position = this.pointToPosition(x, y);
	    	    Logger.error("ListViewCompat", "postion="+position);
	    	    if(position!=ListView.INVALID_POSITION)
	    	    {
	    	     NoteItemBase note = (NoteItemBase)getItemAtPosition(position);
	    	     if(note != null) {
	    	    	 previousItemView = currentItemView;
		    	     currentItemView = note.widget;
	    	     }
	    	    }
	    	break;
      case MotionEvent.ACTION_UP :
	  // A direction flip across gestures clears the remembered direction, so the flip check after
	  // the switch does not run on this release.
	  if ((scrollDirection == 1)&&(previousScrollDirection == 2)){
		  previousScrollDirection = 0;
	  }
	  if ((scrollDirection == 2)&&(previousScrollDirection == 1)){
		  previousScrollDirection = 0;
	  }
	  
	  // A locked list breaks here, skipping the release handling and keeping mLastY.
	  if (isLocked) {
		  break;
	  }
	  // not locked: continue with the release handling below
      default :
	  // Reached by an unlocked ACTION_UP and by any action not listed in this switch.
	  mLastY = -1; // reset

	  // At the top, a header pulled taller than its content starts a refresh in state 2; at the
	  // last position the footer margin is checked against PULL_LOAD_MORE_DELTA the same way.
	  // Either way the stretch is then animated back.
	  if (getFirstVisiblePosition() == 0) {
	    // invoke refresh
	    if (mEnablePullRefresh && mHeaderView.getVisibleHeight() > mHeaderViewHeight) {
	      mPullRefreshing = true;
	      mHeaderView.setState(2);
	      if (listViewListener != null) {
	    	  listViewListener.onRefresh();
	      }
	    }
	    resetHeader();
	  } else if (getLastVisiblePosition() == totalItemCount - 1) {
	    // invoke load more.
	    if (mEnablePullLoad && mFooterView.getBottomMargin() > PULL_LOAD_MORE_DELTA) {
	      startLoadMore();
	    }
	    resetFooter();
	  }
	  
    	  break;
      case MotionEvent.ACTION_MOVE :
              determineScrollDirection(x, y);
              // While either tracked row reports status 2, the move is left to the row widget and
              // mLastY is not updated.
              if (previousItemView != null && previousItemView.getStatus() == 2
                      || currentItemView != null && currentItemView.getStatus() == 2){
                  break;
              }
              float deltaY = event.getRawY() - mLastY;
   	  mLastY = event.getRawY();
   	  // Horizontal gestures never stretch anything. The header grows while visible or while the
   	  // finger moves down; the footer margin grows as the finger moves up, with the sign flipped
   	  // so upward drag is positive.
   	  if (scrollDirection != 1){
	      if (!isLocked){
		      if (getFirstVisiblePosition() == 0
			          && (mHeaderView.getVisibleHeight() > 0 || deltaY > 0)) {
		          updateHeaderHeight(deltaY / OFFSET_RATIO);
		          notifyScroll();
		        } else if (getLastVisiblePosition() == totalItemCount - 1
		          && (mFooterView.getBottomMargin() > 0 || deltaY < 0)) {
		          // last item, already pulled up or want to pull up.
		          updateFooterHeight(-deltaY / OFFSET_RATIO);
		      }
	      }
      }
    	  
    	  break;
     case MotionEvent.ACTION_CANCEL : 
    	 scrollDirection = 0;
		  consumeDone = false;
    	 break;
  }
  // On a flip between directions, the row widget keeps getting events only while its visible rect
  // starts more than 10 px in.
  if ((scrollDirection == 1)&&(scrollDirection == 1)
      &&(previousScrollDirection == 2)&&(currentItemView != null)){
          currentItemView.getLocalVisibleRect(rect);
          if (rect.left > 10) consumeDone = false; else consumeDone = true;
      }
      if ((scrollDirection == 2)&&(scrollDirection == 2)
              &&(previousScrollDirection == 1)&&(currentItemView != null)){
          currentItemView.getLocalVisibleRect(rect);
          if (rect.left > 10) consumeDone = false; else consumeDone = true;
      }
	  
    previousScrollDirection = scrollDirection;
    if(consumeDone == false) {
    	if (currentItemView != null) {
	        currentItemView.handleTouchEvent(event);
	    }
    }
    
      // Returning true without calling super keeps ListView's scrolling out of horizontal
      // gestures, locked lists and partly shifted rows.
      if (scrollDirection == 1){
          return true;
      }
      if (isLocked){
          return true;
      }
      if (previousItemView != null){
          previousItemView.getLocalVisibleRect(rect);
          if (rect.left > 0 ) return true;
          Logger.debug("tomato", "left3:"+rect.left);
      }
      if (currentItemView != null){
          currentItemView.getLocalVisibleRect(rect);
          if (rect.left > 0 ) return true;
          Logger.debug("tomato", "left4:"+currentItemView.getLeft());
      }
      return super.onTouchEvent(event);
  }
  
  /**
   * Each axis whose travel from the anchor exceeds touchSlop moves the anchor. Vertical is checked
   * last, so a diagonal move past the slop on both axes ends as 2. With slop 16, moving 20 px
   * across and 5 px down gives 1, and then the current row's status is set to 1.
   */
  private void determineScrollDirection(float x, float y) {
      boolean isXMovement = false;
      boolean isYMovement = false;
      isXMovement = (int)Math.abs(x - touchX) > touchSlop ? true : false;
      isYMovement = (int)Math.abs(y - touchY) > touchSlop ? true : false;
          
      if (isXMovement == true) {
          scrollDirection = 1;
          touchX = x;
          touchY = y;
      }
          
      if (isYMovement == true) {
          scrollDirection = 2;
          touchX = x;
          touchY = y;
      }

      if (scrollDirection == 1){
          if (currentItemView != null){
              currentItemView.status = 1;
          }
      }
}

  /**
   * Updates the direction on every move before dispatch, so it is current by the time onTouchEvent
   * or a child sees the event.
   */
  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
      
  	int x = (int)event.getX();
      int y = (int)event.getY();
          
      switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
          break;
      case MotionEvent.ACTION_MOVE:
          determineScrollDirection(x, y);
          break;
      case MotionEvent.ACTION_CANCEL:
          break;
      case MotionEvent.ACTION_UP:
          break;
      }

      return super.dispatchTouchEvent(event);
  }

  /**
   * Each frame applies the Scroller's current Y to the header height or footer margin and requests
   * another frame until the animation ends.
   */
  @Override
  public void computeScroll() {
    if (mScroller.computeScrollOffset()) {
      if (mScrollBack == 0) {
        mHeaderView.setVisibleHeight(mScroller.getCurrY());
      } else {
        mFooterView.setBottomMargin(mScroller.getCurrY());
      }
      postInvalidate();
      notifyScroll();
    }
    super.computeScroll();
  }

  /**
   * Stores the caller's listener rather than replacing the one init installed through super; the
   * scroll callbacks forward to it.
   */
  @Override
  public void setOnScrollListener(AbsListView.OnScrollListener l) {
    scrollListener = l;
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
    if (scrollListener != null) {
      scrollListener.onScrollStateChanged(view, scrollState);
    }
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    // The count includes header and footer rows and is used for the last-position checks.
    this.totalItemCount = totalItemCount;

    if (scrollListener != null) {
      scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }
  }

  public void setXListViewListener(LoadListener l) {
    listViewListener = l;
  }

  /**
   * Every constructor runs this: the view becomes its own scroll listener, the header becomes the
   * first header row, and the footer is built for setAdapter to add.
   */
  private void init(Context context) {
    mScroller = new Scroller(context, new DecelerateInterpolator());
    super.setOnScrollListener(this);

    mHeaderView = new XListViewHeader(context);
    mHeaderViewContent = (RelativeLayout)mHeaderView.findViewById(R.id.xlistview_header_content);
    mHeaderTimeView = (TextView)mHeaderView.findViewById(R.id.xlistview_header_time);
    addHeaderView(mHeaderView);

    mFooterView = new XListViewFooter(context);

    mHeaderView.getViewTreeObserver().addOnGlobalLayoutListener(
        new ViewTreeObserver.OnGlobalLayoutListener() {
          @SuppressWarnings("deprecation")
	@Override
          public void onGlobalLayout() {
            // The listener removes itself, so later layouts keep this first value.
            mHeaderViewHeight = mHeaderViewContent.getHeight();
            getViewTreeObserver().removeGlobalOnLayoutListener(this);
          }
        });
  }

  @Override
  public void setAdapter(ListAdapter adapter) {
    // The flag keeps later adapters from adding the footer a second time.
    if (mIsFooterReady == false) {
      mIsFooterReady = true;
      addFooterView(mFooterView);
    }
    super.setAdapter(adapter);
  }

  public void setPullRefreshEnable(boolean enable) {
    mEnablePullRefresh = enable;
    if (!mEnablePullRefresh) {
      mHeaderViewContent.setVisibility(View.INVISIBLE);
    } else {
    mHeaderViewContent.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Enabling clears an unfinished load, shows the footer in state 0 and lets a tap start loading.
   */
  public void setPullLoadEnable(boolean enable) {
    mEnablePullLoad = enable;
    if (!mEnablePullLoad) {
      mFooterView.hide();
      mFooterView.setOnClickListener(null);
    } else {
      mPullLoading = false;
      mFooterView.show();
      mFooterView.setState(0);
      mFooterView.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          startLoadMore();
        }
      });
    }
  }

  /**
   * mPullRefreshing is cleared first, so resetHeader animates the header down to 0.
   */
  public void stopRefresh() {
    if (mPullRefreshing == true) {
      mPullRefreshing = false;
      resetHeader();
    }
  }

  /**
   * Returns the footer to state 0 without animating its margin.
   */
  public void stopLoadMore() {
    if (mPullLoading == true) {
      mPullLoading = false;
      mFooterView.setState(0);
    }
  }

  public void setRefreshTime(String time) {
    mHeaderTimeView.setText(time);
  }

  private void notifyScroll() {
    if (scrollListener instanceof ScrollCallback) {
       ((ScrollCallback) scrollListener).attachView(this);
    }
  }

  /**
   * Outside a refresh, state becomes 1 once the height passes the content height, else 0: with
   * content 120, a header at 110 pulled by 20 reaches 130 and state 1.
   */
  private void updateHeaderHeight(float delta) {
    mHeaderView.setVisibleHeight((int) delta + mHeaderView.getVisibleHeight());

    if (mEnablePullRefresh && !mPullRefreshing) { // 未处于刷新状态，更新头部状态
      if (mHeaderView.getVisibleHeight() > mHeaderViewHeight) {
        mHeaderView.setState(1);
      } else {
        mHeaderView.setState(0);
      }
    }
    setSelection(0); // scroll to top each time
  }

  /**
   * Targets 0, or the content height while refreshing with a taller header; refreshing at 300 px
   * with content 120 scrolls by -180. A refresh with the header at or under its content height
   * leaves it in place.
   */
  private void resetHeader() {
    int height = mHeaderView.getVisibleHeight();
    if (height == 0)
      return;

    if (!mPullRefreshing || height > mHeaderViewHeight) {
      int finalHeight = 0;
      if (mPullRefreshing && height > mHeaderViewHeight) {
        finalHeight = mHeaderViewHeight;
      }
      mScrollBack = 0;
      mScroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
      invalidate();
    }
  }

  /**
   * From a margin of 40, a delta of 20 gives 60, above PULL_LOAD_MORE_DELTA, so state 1.
   */
  private void updateFooterHeight(float delta) {
    int height = mFooterView.getBottomMargin() + (int) delta;
    if (mEnablePullLoad && !mPullLoading) {
      if (height > PULL_LOAD_MORE_DELTA) { // height enough to invoke load more.
        mFooterView.setState(1);
      } else {
        mFooterView.setState(0);
      }
    }
    mFooterView.setBottomMargin(height);
  }

  public void setFooterState(int footerState) {
	  if(mFooterView != null) {
          mFooterView.setState(footerState);
      }
 }
 
/**
 * Any value other than View.VISIBLE hides the footer.
 */
public void setFooterVisibility(int visibility) {
	 if(mFooterView != null) {
         if(visibility == View.VISIBLE) {
         	mFooterView.show();
         } else {
         	mFooterView.hide();
         }
     }
}
 
  /**
   * A margin of 0 or less starts no animation.
   */
  private void resetFooter() {
    int bottomMargin = mFooterView.getBottomMargin();
    if (bottomMargin > 0) {
      mScrollBack = 1;
      mScroller.startScroll(0, bottomMargin, 0, -bottomMargin, SCROLL_DURATION);
      invalidate();
    }
  }

  /**
   * Reached by a long enough pull-up release or a tap on the footer; stopLoadMore ends the state.
   */
  final void startLoadMore() {
    mPullLoading = true;
    mFooterView.setState(2);
    if (listViewListener != null) {
    	listViewListener.onLoadMore();
    }
  }

}
