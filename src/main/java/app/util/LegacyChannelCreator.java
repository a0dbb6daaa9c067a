/*
 * Does nothing: NotificationChannelHelper picks this creator below API O, where notification
 * channels don't exist.
 */
package app.util;

import android.content.Context;

public class LegacyChannelCreator implements NotificationChannelHelper.ChannelCreator {

    @Override
    public void createChannel(Context context, String id, CharSequence name) {
        // Noop
    }

}
