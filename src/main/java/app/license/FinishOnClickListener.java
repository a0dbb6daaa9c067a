/*
 * Closes the held activity when any button of the dialog is clicked; which is ignored, so every
 * button finishes it.
 */
package app.license;

import android.app.Activity;
import android.content.DialogInterface;

public final class FinishOnClickListener implements DialogInterface.OnClickListener {
    public final Activity activity;

    public FinishOnClickListener(final Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        activity.finish();
    }
}
