package com.norvotia.fastform.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TableRow;

/**
 * A table row that takes the touches of its cells, so a row's touch listener sees the whole
 * gesture. The x of each ACTION_DOWN is kept in Utils.actionDownXValue for flings whose first
 * event does not arrive.
 */
public class InterceptTableRow extends TableRow {

	public InterceptTableRow(Context context) {
		super(context);
	}

	public InterceptTableRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			Utils.actionDownXValue = ev.getX();
		}
		return true;
	}
}
