/*
 * Closes the held activity when a dialog using this listener is cancelled, for example by the back
 * button.
 */
package app.license;

import android.app.Activity;
import android.content.DialogInterface;

public final class FinishOnCancelListener implements DialogInterface.OnCancelListener {

    public final Activity activity;

    public FinishOnCancelListener(final Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        activity.finish();
    }
}
