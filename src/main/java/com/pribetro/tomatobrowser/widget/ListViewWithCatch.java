/*
 * A ListView whose layout pass catches and discards any Exception from ListView.layoutChildren, so
 * such a failure ends that pass without propagating.
 */
package com.pribetro.tomatobrowser.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ListViewWithCatch extends ListView {
  public ListViewWithCatch(Context context, AttributeSet attrs) {
	  super(context, attrs);
  }

  public ListViewWithCatch(Context context) {
      super(context);
  }

  @Override
  protected void layoutChildren() {
      try {
          super.layoutChildren();
      } catch (Exception e) {
      }
  }
  
}
