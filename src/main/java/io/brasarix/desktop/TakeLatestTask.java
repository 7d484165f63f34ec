/*
 * Posts a take_latest request for one slot to the local clipboard bridge endpoint and logs the
 * HTTP status and a summary of the reply, finishing the broadcast's PendingResult when done. The
 * receiver passed to the constructor is not stored.
 */
package io.brasarix.desktop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.util.Log;

import kotlin.Pair;

import text.StringUtils;

public final class TakeLatestTask implements Runnable {
    public final String takeSlot;
    public final boolean takeAsPath;
    public final Context context;
    public final BroadcastReceiver.PendingResult pendingResult;

    public TakeLatestTask(String takeSlot, boolean takeAsPath, Context context, MediaActionReceiver mediaActionReceiver, BroadcastReceiver.PendingResult pendingResult) {
        this.takeSlot = takeSlot;
        this.takeAsPath = takeAsPath;
        this.context = context;
        this.pendingResult = pendingResult;
    }

    @Override
    public final void run() {
        try {
            String slot = this.takeSlot;
            // escape the slot so it cannot break out of the JSON string
            String escapedSlot = slot.replace("\\", "\\\\").replace("\"", "\\\"");
            // takeAsPath adds take_as set to path; only_if_newer is false in both bodies.
            String requestBody = this.takeAsPath ? StringUtils.concat("{\"slot\":\"", escapedSlot, "\",\"only_if_newer\":false,\"take_as\":\"path\"}") : StringUtils.concat("{\"slot\":\"", escapedSlot, "\",\"only_if_newer\":false}");
            Pair<Integer, String> response = ClipboardBridge.INSTANCE.postJsonForBody(ClipboardBridge.DAEMON + "/api/clipboard/bridge/take_latest", requestBody, this.context);
            Log.i("BrasarixMobile", "take " + slot + " -> HTTP " + response.getFirst().intValue() + ", " + MediaActionReceiver.summarizeData(response.getSecond()));
        } catch (Exception e) {
            Log.w("BrasarixMobile", "take " + this.takeSlot + " failed: " + e.getMessage());
        } finally {
            // finish runs however run exits, so the PendingResult is released even after a failed
            // request.
            this.pendingResult.finish();
        }
    }
}
