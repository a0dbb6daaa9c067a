package app.punch.data;

import android.content.DialogInterface;

/** Listener that just dismisses the dialog. */
public final class DismissListener implements DialogInterface.OnClickListener {
    /**
     * The button index is ignored; any click only closes the dialog.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
}
