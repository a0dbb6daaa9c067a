/*
 * A TimePicker set up the same way as CustomDatePicker through AndroidVersion.setupPicker. Between
 * Honeycomb and Ice Cream Sandwich MR1 it stops its parent from intercepting a gesture once it is
 * pressed, and elsewhere it uses the default behavior.
 */
package sp.app.utils;

import common.ui.compat.AndroidVersion;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.TimePicker;

public class CustomTimePicker extends TimePicker {
	
	public CustomTimePicker(Context context) {
		super(context);
		initPicker();
	}
	
	public CustomTimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPicker();
	}
	
	public CustomTimePicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPicker();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		if ((AndroidVersion.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) && 
			(AndroidVersion.getSdkVersion() <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)) {

			// ACTION_MASK drops the pointer index bits, so only the action type is compared.
			if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
		        ViewParent parent = getParent();
		        if (parent != null) {
		            parent.requestDisallowInterceptTouchEvent(true);
		        }
		    }
			
			// Never intercepts in this SDK range, so the inner controls get every event of the
			// gesture.
			return false;
		}
		
		else {
			return super.onInterceptTouchEvent(ev);
		}
    }
	
	public final void initPicker() {
		AndroidVersion.setupPicker(getContext(), this, TimePicker.class);
	}

}
