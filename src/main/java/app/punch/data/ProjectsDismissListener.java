/*
 * Closes the dialog when any button is clicked. The constructor argument is ignored.
 */
package app.punch.data;

import android.content.DialogInterface;

import sp.app.myWorkClock.ProjectsManagementActivity;

public class ProjectsDismissListener implements DialogInterface.OnClickListener {
    public ProjectsDismissListener(ProjectsManagementActivity projectsManagementActivity) {

    }

    public void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
    }
}
