/*
 * Stand-in for JazzyListView, which no registry serves: a ListView whose scroll animations are
 * left out.
 */
package com.twotoasters.jazzylistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class JazzyListView extends ListView {
	public JazzyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
