/*
 * Dialog button listener that saves a true "dontshowagain" flag through the given editor, then
 * dismisses the dialog.
 */
package app.util;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;

public final class DontShowAgainListener implements View.OnClickListener {
	public final SharedPreferences.Editor editor;
	public final Dialog dialog;
	
	public DontShowAgainListener(SharedPreferences.Editor editor, Dialog dialog) {
		this.editor = editor;
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View v) {
		// With a null editor the click only dismisses the dialog.
		if (editor != null) {
			editor.putBoolean("dontshowagain", true);
			editor.commit();
		}
		dialog.dismiss();
	}
}
