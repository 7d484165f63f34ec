/*
 * Turns an accept or decline notification action into an API endpoint and runs the request on a
 * new thread. That thread gets the endpoint, the request id, the application context and the
 * original intent.
 */
package io.brasarix.desktop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Handles offer-notification actions: accept or decline the file offer
 * with the given request id.
 */
public final class FileActionReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // A missing extra reads as -1, and any negative id is rejected before the action is looked
        // at.
        long requestId = intent.getLongExtra("request_id", -1);
        if (requestId < 0) {
            Log.w("BrasarixMobile", "file action without a request id");
            return;
        }

        String endpoint;
        // A null action is mapped to "" because a switch on a null String throws. The empty string
        // then reaches the default branch.
        switch (intent.getAction() != null ? intent.getAction() : "") {
            case "io.brasarix.desktop.ACCEPT_FILE":
                endpoint = "/api/file/accept";
                break;
            case "io.brasarix.desktop.DECLINE_FILE":
                endpoint = "/api/file/decline";
                break;
            default:
                Log.w("BrasarixMobile", "unknown file action: " + intent.getAction());
                return;
        }

        // The application context is passed on because the thread can outlive this onReceive call.
        Context appContext = context.getApplicationContext();
        new Thread(new FileActionRunnable(endpoint, requestId, appContext, intent)).start();
    }
}
