/*
 * View click listener that dismisses the dialog it was constructed with; that dialog must be
 * non-null.
 */
package app.util;

import android.app.Dialog;
import android.view.View;

public final class DismissListener implements View.OnClickListener {
	public final Dialog dialog;
	
	public DismissListener(Dialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}
};
