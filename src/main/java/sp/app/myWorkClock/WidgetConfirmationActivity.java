/*
 * Shows a confirmation dialog for a widget punch: in onCreate it reads the open punch from the
 * database to decide between punching in and punching out and, when multiple jobs are on, looks up
 * the job name to append to the message. The positive button clocks in or out at the moment of the
 * click, based on the punch read at creation. Both buttons dismiss the dialog and finish the
 * activity.
 */
package sp.app.myWorkClock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import app.punch.data.Project;
import app.punch.data.PunchDatabase;
import app.punch.data.TimeEntry;

import java.util.Date;

public class WidgetConfirmationActivity extends Activity {

	/**
	 * The open punch is held as a field so the positive button uses the state read in onCreate
	 * rather than reading it again.
	 */
	public TimeEntry currentPunch;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean showJobName = prefs.getBoolean(getString(R.string.pref_multiple_jobs_key), false);

        PunchDatabase database = new PunchDatabase(this);
        Project project = null;

        // The finally block closes the database even if a lookup throws, before the dialog is
        // built.
        try {
            currentPunch = database.getOpenPunch();
            if (showJobName) {
                // With a punch open, its own job is named; otherwise the job that a new punch
                // would use is resolved.
                int jobId = currentPunch != null ? currentPunch.jobId: TimeEntry.resolveDefaultJob(this, database);
                project = database.getProject(jobId);
            }
        } finally {
            database.database.close();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.confirmation);
		
		int okBtn;
		if (currentPunch == null) {
            StringBuilder sb = new StringBuilder();

            sb.append(getString(R.string.are_you_sure_you_want_to_punch_in));
            if (project != null) {
                // The message becomes "<question> (<job label>: <project name>)" and is added only
                // when a project was found.
                sb.append(String.format(" (%s: %s)", getString(R.string.job), project.name));
            }

			builder.setMessage(sb.toString());
			okBtn = R.string.punch_in;
		} else {
            StringBuilder sb = new StringBuilder();

            sb.append(getString(R.string.are_you_sure_you_want_to_punch_out));
            if (project != null) {
                sb.append(String.format(" (%s: %s)", getString(R.string.job), project.name));
            }

			builder.setMessage(sb.toString());
			okBtn = R.string.punch_out;
		}
		
		
		// Cancel finishes the activity as well as closing the dialog, so nothing is left showing
		// behind it.
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
				
			}
		});
		
		builder.setPositiveButton(okBtn, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
						
				// A null punch at creation means the user is confirming a punch-in; any open punch
				// means a punch-out.
				if (currentPunch == null) {
					TimeEntry.clockIn(WidgetConfirmationActivity.this, new Date(), true);
				} else {
					TimeEntry.clockOut(WidgetConfirmationActivity.this, new Date(), true);
				}			
				dialog.dismiss();
				finish();
				
			}
		});
		builder.show();
	}
}
