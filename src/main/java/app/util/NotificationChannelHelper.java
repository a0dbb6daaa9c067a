package app.util;

import android.content.Context;
import android.os.Build;

public class NotificationChannelHelper {

    /*
     * We choose which implementation of ChannelCreator to use based on version check and cache that in a class member.
     */
    public static final ChannelCreator CHANNEL_CREATOR = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? new LegacyChannelCreator() : new OreoChannelCreator();

    public interface ChannelCreator {
        void createChannel(Context context, String id, CharSequence name);
    }
}
