/*
 * Accepts only the copy-media-path action, with a take_slot of "latest" or "latest_image", and an
 * optional take_as_path flag that defaults to false. TakeLatestTask then runs on a new thread and
 * is given the broadcast's PendingResult. summarizeData turns a response body into a short
 * reason/kind/name line.
 */
package io.brasarix.desktop;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONObject;

public final class MediaActionReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!Intrinsics.areEqual(intent.getAction(), "io.brasarix.desktop.COPY_MEDIA_PATH")) {
            Log.w("BrasarixMobile", "unknown media action: " + intent.getAction());
            return;
        }

        String takeSlot = intent.getStringExtra("take_slot");
        if (
            !Intrinsics.areEqual(takeSlot, "latest")
                && !Intrinsics.areEqual(takeSlot, "latest_image")
        ) {
            Log.w("BrasarixMobile", "take action without a known slot: " + takeSlot);
            return;
        }

        boolean asPath = intent.getBooleanExtra("take_as_path", false);
        Context appContext = context.getApplicationContext();
        // goAsync has to be called inside onReceive; its PendingResult goes to the task so the
        // broadcast can be finished after this method returns.
        PendingResult pendingResult = goAsync();
        new Thread(new TakeLatestTask(takeSlot, asPath, appContext, this, pendingResult)).start();
    }

    public static String summarizeData(String body) {
        try {
            JSONObject content = new JSONObject(body).optJSONObject("data");
            if (content == null) {
                // A body with no "data" object takes the same fallback as a body that fails to
                // parse.
                return StringsKt.take(body, 200);
            }
            // Missing keys read as empty strings, for example "reason= kind=image name=a.png".
            return "reason=" + content.optString("reason") + " kind=" + content.optString("kind") + " name=" + content.optString("name");
        } catch (Exception e) {
            return StringsKt.take(body, 200);
        }
    }
}
