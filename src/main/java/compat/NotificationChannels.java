/*
 * The latest-item notification channel, built in the steps that LatestItemNotifier calls on API 26
 * and later.
 */
package compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public final class NotificationChannels {
    public static final String LATEST_CHANNEL_ID = "brasarix_latest";

    public static Notification.Builder newBuilder(Context context) {
        return new Notification.Builder(context, LATEST_CHANNEL_ID);
    }

    /** Nothing to prepare on the manager from API 26; kept as the first step of the call order. */
    public static void prepareManager(NotificationManager manager) {
    }

    /** No other channels depend on this one; kept as a step of the call order. */
    public static void prepareChannels() {
    }

    public static NotificationChannel newChannel() {
        return new NotificationChannel(LATEST_CHANNEL_ID, "Latest items", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void applyChannelSettings(NotificationChannel channel) {
        channel.setDescription("The newest item from your other devices");
    }

    public static void applyChannelOptions(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void applyChannelExtras(NotificationChannel channel) {
        channel.enableVibration(false);
    }
}
