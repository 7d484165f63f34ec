/*
 * Static helpers that build the transfers notification channel and Notification.Builder instances
 * tied to channel ids, plus a canvas clip-out call. newTransfersBuilder uses the same
 * brasarix_transfers id as createTransfersChannel, while newIncomingBuilder targets a different id
 * that no helper here creates.
 */
package io.brasarix.desktop;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;

public abstract class NotificationHelper {
    public static NotificationChannel createTransfersChannel() {
        return new NotificationChannel("brasarix_transfers", "Transfers", NotificationManager.IMPORTANCE_LOW);
    }

    public static void setChannelDescription(NotificationChannel notificationChannel) {
        notificationChannel.setDescription("Progress of files and images moving between your devices");
    }

    public static Notification.Builder newTransfersBuilder(Context context) {
        return new Notification.Builder(context, "brasarix_transfers");
    }

    public static void setAutoTimeout(Notification.Builder builder) {
        // Notifications built with this builder are removed after 15 seconds.
        builder.setTimeoutAfter(15000L);
    }

    public static Notification.Builder newIncomingBuilder(Context context) {
        return new Notification.Builder(context, "brasarix_incoming_files");
    }

    public static void clipOut(Canvas canvas, RectF rectF) {
        canvas.clipOutRect(rectF);
    }
}
