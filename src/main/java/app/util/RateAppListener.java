package app.util;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens this app's store listing and closes the dialog whether or not a store app could handle the
 * link.
 */
public final class RateAppListener implements View.OnClickListener {

	public final Context context;
	public final Dialog dialog;
	
	public RateAppListener(Context context, Dialog dialog) {
		this.context = context;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getApplicationContext().getPackageName()));
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
		}
		dialog.dismiss();
	}

}
