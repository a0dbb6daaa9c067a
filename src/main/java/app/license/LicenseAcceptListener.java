/*
 * Records that the license was accepted by storing true under "pref_license_accepted" when any
 * dialog button is clicked; apply() saves it asynchronously.
 */
package app.license;

import android.content.DialogInterface;
import android.content.SharedPreferences;

public final class LicenseAcceptListener implements DialogInterface.OnClickListener {
    public final SharedPreferences preferences;

    public LicenseAcceptListener(final SharedPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        preferences.edit().putBoolean("pref_license_accepted", true).apply();
    }
}
