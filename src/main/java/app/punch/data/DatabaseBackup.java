/*
 * Copies the app's database file into a backup folder on external storage and returns the full
 * path of the copy, or null when no copy was made. It also provides timestamp formatting and
 * timestamped backup file names.
 */
package app.punch.data;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.util.FileUtils;
import sp.app.myWorkClock.R;

public class DatabaseBackup {

    /**
     * showToast false is the quiet mode: it returns null without copying when any file in the
     * backup folder was modified within the last day. A failure toast is still shown in either
     * mode.
     */
    public static String backupDatabase(Context context, boolean showToast) {
        try {
            String externalStorageState = Environment.getExternalStorageState();
            if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
                Toast.makeText(context, context.getString(R.string.backup_failed), Toast.LENGTH_LONG).show();
                return null;
            }
            File backupDir = new File(Environment.getExternalStorageDirectory(), "My Work Clock/Backup/DB/");
            if (!showToast) {
                // Skip if a backup was already made within the last day
                Date oneDayAgo = new Date();
                // 24*60*60*1000 is 86,400,000 ms, which fits in an int before it is subtracted
                // from the long.
                oneDayAgo.setTime(oneDayAgo.getTime() - (24 * 60 * 60 * 1000));
                File[] recentFiles = FileUtils.listFilesModifiedSince(backupDir, oneDayAgo);
                if (recentFiles != null && recentFiles.length > 0) {
                    return null;
                }
            }
            // Pruning runs before the new file is written.
            FileUtils.pruneFiles(backupDir, 30);
            // This path is relative to external storage. The return value prefixes it with the
            // storage directory to form an absolute path.
            String exportFileName = "My Work Clock/Backup/DB/" + backupFileName();
            final boolean exportSuccess = FileUtils.exportDatabase("sp.app.myWorkClock", "PunchClock.db", exportFileName);
            if (!exportSuccess && context != null) {
                Toast.makeText(context, context.getString(R.string.backup_failed), Toast.LENGTH_LONG).show();
                return null;
            }
            if (exportSuccess && context != null && showToast) {
                Toast.makeText(context, context.getString(R.string.backup_done), Toast.LENGTH_LONG).show();
            }
            return Environment.getExternalStorageDirectory() + "/" + exportFileName;

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, context.getString(R.string.backup_failed), Toast.LENGTH_LONG).show();
        }
        return null;
    }

    public static String formatTimestamp(Date time) {
        final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Calendar cal = Calendar.getInstance();
        cal.setTime(time);
        // Dates in year 1900 or earlier map to a fixed placeholder instead of being formatted.
        if (cal.get(Calendar.YEAR) <= 1900) {
            return "0000-01-01 00:00:00";
        }
        return df.format(time);
    }

    public static String backupFileName() {
        // The name has second resolution, so two backups made in the same second produce the same
        // name.
        SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss", Locale.getDefault());
        return "PunchClock_" + df.format(new Date()) + ".db";
    }

    /**
     * The pattern matches backupFileName and only the prefix differs, so the two kinds of file can
     * be told apart.
     */
    public static String emailBackupFileName() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss", Locale.getDefault());
        return "PunchClock_Email_" + df.format(new Date()) + ".db";
    }
}
