/*
 * Turns a JSON list of incoming file requests into one notification per request, each with Accept
 * and Decline actions. refresh parses the body and hands the parsed requests, with a copy of
 * activeRequestIds, to PendingNotificationPolicy.buildPlan. It then posts the plan's show entries
 * and cancels its cancel entries, keeping activeRequestIds in step. FileActionRunnable later
 * cancels the same notification id and removes the id from activeRequestIds, so both must use the
 * same id formula.
 */
package io.brasarix.desktop

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import org.json.JSONObject

/**
 * Actionable notifications for incoming file requests.
 */
object PendingFileNotifier {

    // Request ids that currently have a pending-file notification posted.
    val activeRequestIds = LinkedHashSet<Long>()

    // True while a pending-file notification is posted and not yet answered.
    val hasPending: Boolean get() = activeRequestIds.isNotEmpty()

    /** Creates the incoming-files channel that newIncomingBuilder posts to. */
    fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel("brasarix_incoming_files", "Incoming files", NotificationManager.IMPORTANCE_HIGH))
    }

    // Set once any pending-file notification has been posted.
    @Volatile
    var notificationPosted: Boolean = false

    /**
     * Any failure, including a JSONException from malformed input, is logged and swallowed; posts,
     * cancels and set changes made before the failing step stay in effect.
     */
    fun refresh(context: Context, bodyJson: String?) {
        try {
            val pending = parsePendingFiles(bodyJson)
            // toSet hands the policy a snapshot, so it sees the ids as they were before this
            // round's posts and cancels.
            val plan = PendingNotificationPolicy.buildPlan(pending, activeRequestIds.toSet())
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            for (p in plan.show) {
                nm.notify(notificationId(p.id), buildNotification(context, p))
                activeRequestIds.add(p.id)
                notificationPosted = true
                Log.i("BrasarixMobile", "pending file notification posted for request ${p.id}")
            }
            for (id in plan.cancel) {
                nm.cancel(notificationId(id))
                activeRequestIds.remove(id)
                Log.i("BrasarixMobile", "pending file notification cancelled for request $id")
            }
        } catch (t: Throwable) {
            Log.w("BrasarixMobile", "pending notification refresh failed: ${t.message}")
        }
    }

    /**
     * Null or blank input, a missing data array and non-object entries all give nothing. A missing
     * id becomes -1 and is dropped, and a null or absent file_name becomes an empty string.
     */
    fun parsePendingFiles(bodyJson: String?): List<PendingNotificationPolicy.Pending> {
        if (bodyJson.isNullOrBlank()) return emptyList()
        val data = JSONObject(bodyJson).optJSONArray("data") ?: return emptyList()
        val out = ArrayList<PendingNotificationPolicy.Pending>()
        for (i in 0 until data.length()) {
            val o = data.optJSONObject(i) ?: continue
            out.add(
                PendingNotificationPolicy.Pending(
                    id = o.optLong("id", -1L),
                    fileName = if (o.isNull("file_name")) "" else o.optString("file_name", ""),
                    fileSize = o.optLong("file_size", 0L),
                ),
            )
        }
        // Drop entries without a usable id.
        return out.filter { it.id >= 0 }
    }

    fun buildNotification(context: Context, p: PendingNotificationPolicy.Pending): Notification {
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.newIncomingBuilder(context)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context)
        }
        // An empty or whitespace-only name shows as "a file", followed by the size as formatted by
        // the policy.
        return b.setContentTitle("Incoming file")
            .setContentText("${p.fileName.trim().ifEmpty { "a file" }} · ${LatestItemPolicy.formatSize(p.fileSize)}")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setAutoCancel(true)
            .addAction(createAction(context, "io.brasarix.desktop.ACCEPT_FILE", "Accept", p.id))
            .addAction(createAction(context, "io.brasarix.desktop.DECLINE_FILE", "Decline", p.id))
            .build()
    }

    fun createAction(context: Context, action: String, title: String, requestId: Long): Notification.Action {
        val intent = Intent(action)
            .setClass(context, FileActionReceiver::class.java)
            .putExtra("request_id", requestId)
        // The request code mixes the action's hash with the request id truncated to Int, so Accept
        // and Decline for one request get separate PendingIntents. FLAG_UPDATE_CURRENT rewrites
        // the extras of an existing one that matches.
        val pending = PendingIntent.getBroadcast(
            context,
            action.hashCode() xor requestId.toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Action.Builder(null, title, pending).build()
    }

    // Non-negative remainder keeps ids in the 1000..100999 range.
    private fun notificationId(requestId: Long): Int =
        ((requestId % 100_000L + 100_000L) % 100_000L).toInt() + 1000
}
