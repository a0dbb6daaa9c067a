package app.punch.data;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import java.util.Date;

import sp.app.myWorkClock.PunchClockActivity;
import sp.app.myWorkClock.R;

/** Lunch-break button: ends the open punch where the break began and opens a new one now. */
public class LunchBreakButtonListener implements View.OnClickListener {
    public final PunchClockActivity activity;

    public LunchBreakButtonListener(PunchClockActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {

        String[] lunchBreakValues = activity.getResources().getStringArray(R.array.lunchBreakValues);
        // Spinner positions index this same array, and every entry must parse as whole minutes.
        String lunchString = lunchBreakValues[activity.lunchBreakSpinner.getSelectedItemPosition()];
        int minutes = Integer.parseInt(lunchString);
        Date now = new Date();

        long millisSinceStart = now.getTime() - activity.currentRecord.start.getTime();

        // The break must fit inside the open entry. Example: started 12:00 with a 30-minute break;
        // pressing at 12:20 is rejected, because the break would start before the entry did.
        if (millisSinceStart <= minutes * 60 * 1000) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(v.getContext());
            alertDialog.setMessage(activity.getString(R.string.press_lunch_break_only_on_return_from_break));
            alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
            return;
        }

        // Back-dated by the break length. At 13:00 with 30 minutes, the open punch is closed at
        // 12:30, then the same Date object is moved back to 13:00 to open the next one.
        now.setTime(now.getTime() - minutes * 60 * 1000);

        PunchClockActivity.punchAndRefresh(activity, now, false);
        now.setTime(now.getTime() + minutes * 60 * 1000);
        PunchClockActivity.punchAtFor(activity, now, false);
    }
}
