package app.util;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public class OreoChannelCreator implements NotificationChannelHelper.ChannelCreator {

    @Override
    @TargetApi(26)
    public void createChannel(Context context, String id, CharSequence name) {
        // CHANNEL_CREATOR picks this class on API 26 and above, where NotificationChannel is
        // available.
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses default importance.
        NotificationChannel mChannel =
                new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
        mNotificationManager.createNotificationChannel(mChannel);
    }

}
