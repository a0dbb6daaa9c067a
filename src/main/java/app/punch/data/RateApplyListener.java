/*
 * On a dialog button press, parses the rate field once, opens the database, rewrites each project
 * that passes the enabled check, closes the database and dismisses the dialog.
 */
package app.punch.data;

import android.content.DialogInterface;
import android.widget.EditText;

import common.ui.compat.AndroidVersion;
import sp.app.myWorkClock.ProjectsManagementActivity;

/**
 * Reads one rate from the edit text and writes it to every enabled project; disabled projects keep
 * their own rate.
 */
public class RateApplyListener implements DialogInterface.OnClickListener {
    public final ProjectsManagementActivity activity;
    public final EditText editText;

    public RateApplyListener(ProjectsManagementActivity projectsManagementActivity, EditText rateEditText) {
        this.activity = projectsManagementActivity;
        this.editText = rateEditText;
    }

    public void onClick(DialogInterface dialog, int whichButton) {
        double rate = AndroidVersion.readDouble(editText);
        // A new database helper is opened on each click and closed in the finally block below.
        PunchDatabase database = new PunchDatabase(activity);
        try {
            for (Project project : database.getAllProjects()) {
                if (!project.enabled) {
                    continue;
                }
                project.setRate(rate);
                // Each project is written back separately, so an exception partway through leaves
                // the earlier projects already updated.
                database.updateProject(project);
            }
        } finally {
            // Closes the database even when an update throws. In that case the dismiss below does
            // not run.
            database.database.close();
        }
        dialog.dismiss();
    }
}
