/*
 * A DatePicker that runs AndroidVersion.setupPicker when built. On SDK levels Honeycomb through
 * Ice Cream Sandwich MR1 it asks its parent not to intercept the touch gesture that starts with a
 * press, and on other levels it keeps the default interception.
 */
package sp.app.utils;

import common.ui.compat.AndroidVersion;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.DatePicker;

public class CustomDatePicker extends DatePicker {

	public CustomDatePicker(Context context) {
		super(context);
		initPicker();
	}
	
	public CustomDatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPicker();
	}
	
	public CustomDatePicker(Context context, AttributeSet attrs, int defStyleAttrs) {
		super(context, attrs, defStyleAttrs);
		initPicker();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		if (AndroidVersion.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB
				&& AndroidVersion.getSdkVersion() <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {

	        int action = ev.getAction() & MotionEvent.ACTION_MASK;

	        if (action == MotionEvent.ACTION_DOWN) {
	            ViewParent parent = getParent();
	            if (parent != null) {
	                parent.requestDisallowInterceptTouchEvent(true);
	            }
	        }

	        // False leaves every event to the picker's own children. The request made at
	        // ACTION_DOWN holds for the rest of that gesture.
	        return false;
		}
		
		else {
			return super.onInterceptTouchEvent(ev);
		}
    }
	
	public final void initPicker() {
		AndroidVersion.setupPicker(getContext(), this, DatePicker.class);
	}
}
