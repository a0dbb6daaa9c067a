/*
 * Decides once, when built, whether data collection starts enabled for one named app, and keeps
 * the answer in an AtomicBoolean that other threads can read and change. The value is taken from
 * the first of these sources that has it: a boolean already stored in this app name's preferences
 * file, then a manifest meta-data entry with the same key, then true.
 */
package app.datacollection;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import app.options.Options;

import java.util.concurrent.atomic.AtomicBoolean;

public class DataCollectionConfig {

  private static final String FIREBASE_DATA_COLLECTION_DEFAULT_ENABLED =
      "firebase_data_collection_default_enabled";
  private static final String PREFS_NAME_PREFIX = "com.google.firebase.common.prefs:";

  public final Context appContext;
  public final SharedPreferences prefs;
  public final AtomicBoolean dataCollectionEnabled;

  public DataCollectionConfig(Context context, String firebaseAppName, Options firebaseOptions) {
    // On API 24 (N) and later, a context that does not already use device-protected storage is
    // swapped for one that does, and that context is the one used for the manifest lookup below.
    appContext =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !context.isDeviceProtectedStorage()
            ? context.createDeviceProtectedStorageContext()
            : context;
    // Each app name gets its own private file: the prefix plus the name, so the name "x" reads
    // "com.google.firebase.common.prefs:x".
    prefs = context.getSharedPreferences(PREFS_NAME_PREFIX + firebaseAppName, Context.MODE_PRIVATE);
    boolean enabled;
    if (prefs.contains(FIREBASE_DATA_COLLECTION_DEFAULT_ENABLED)) {
      enabled = prefs.getBoolean(FIREBASE_DATA_COLLECTION_DEFAULT_ENABLED, true);
    } else {
      // Check the Manifest.
      enabled = true;
      // Enabled stays true if the package manager, the application info or its meta-data is null,
      // if the key is absent, or if the package lookup throws NameNotFoundException.
      try {
        PackageManager packageManager = appContext.getPackageManager();
        if (packageManager != null) {
          ApplicationInfo applicationInfo =
              packageManager.getApplicationInfo(
                  appContext.getPackageName(), PackageManager.GET_META_DATA);
          if (applicationInfo != null
              && applicationInfo.metaData != null
              && applicationInfo.metaData.containsKey(FIREBASE_DATA_COLLECTION_DEFAULT_ENABLED)) {
            enabled =
                applicationInfo.metaData.getBoolean(
                    FIREBASE_DATA_COLLECTION_DEFAULT_ENABLED);
          }
        }
      } catch (PackageManager.NameNotFoundException e) {
        // This shouldn't happen since it's this app's package, but fall back to default if it does.
      }
    }
    dataCollectionEnabled = new AtomicBoolean(enabled);
  }
}
