/*
 * Registers a notification channel with the given id and name at default importance through the
 * system NotificationManager. NotificationChannelHelper picks this creator only on API O or newer,
 * so these O-only calls never run on older devices.
 */
package app.util;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class OreoChannelCreator implements NotificationChannelHelper.ChannelCreator {

    @Override
    @TargetApi(Build.VERSION_CODES.O)
    public void createChannel(Context context, String id, CharSequence name) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel mChannel =
                new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
        mNotificationManager.createNotificationChannel(mChannel);
    }

}
