/*
 * Saves the chosen lunch-break length, as the string from the lunchBreakValues array, under the
 * lunch-break preference key. The spinner position indexes that array directly, so the spinner's
 * entries must line up with the array.
 */
package app.punch.data;

import android.view.View;
import android.widget.AdapterView;

import sp.app.myWorkClock.PunchClockActivity;
import sp.app.myWorkClock.R;

/** Lunch-break spinner: persists the selected break length value to SharedPreferences. */
public class LunchBreakSelectionListener implements AdapterView.OnItemSelectedListener {
    public final PunchClockActivity activity;

    public LunchBreakSelectionListener(PunchClockActivity activity) {
        this.activity = activity;
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String[] lunchBreakValues = activity.getResources().getStringArray(R.array.lunchBreakValues);
        String lunchString = lunchBreakValues[position];
        // commit writes synchronously on the calling thread before returning.
        activity.preferences.edit().putString(activity.getString(R.string.pref_lunch_break_length_value), lunchString).commit();
    }

    /**
     * With nothing selected, the stored value is left as it was.
     */
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
