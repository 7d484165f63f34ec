/*
 * Holds two static wrappers. One saves a coordinator layout's styleable attribute data with a
 * fixed default-style attribute and default-style resource 0. The other starts a service in the
 * foreground with notification id 1 and the data-sync service type.
 */
package ui.transition;

import android.app.Notification;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import io.brasarix.desktop.DaemonService;

public abstract class CoordinatorUtils {
    public static void saveStyleableAttributes(CoordinatorLayout coordinatorLayout, Context context, int[] iArr, AttributeSet attributeSet, TypedArray typedArray) {
        coordinatorLayout.saveAttributeDataForStyleable(context, iArr, attributeSet, typedArray, 2130903345, 0);
    }

    public static void startForegroundNotification(DaemonService daemonService, Notification notification) {
        daemonService.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
}
