/*
 * Mirrors transfer rows from a JSON body into progress notifications, one per transfer id, in the
 * 200000..299999 id range, apart from the pending-file range 1000..100999. refresh parses the rows
 * and asks TransferProgressPolicy.buildPlan what to show or cancel, giving it copies of two sets:
 * ids whose last notification was ongoing and ids already shown as finished. Each shown model
 * either stays in the active set or moves to the finished set. Cancelled ids leave only the active
 * set and stay in the finished set. Failures are logged and swallowed.
 */
package io.brasarix.desktop

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.util.Log
import org.json.JSONObject

/**
 * Ongoing progress notifications for active transfers. Building the plan from the transfer rows
 * lives in [TransferProgressPolicy]; this object only parses and posts.
 */
object TransferProgressNotifier {

    /**
     * Holds ids whose last posted notification was ongoing; a non-ongoing show moves the id to
     * finishedTransferIds.
     */
    val activeTransferIds = LinkedHashSet<Long>()
    // Terminal transfers already shown in their finished state.
    val finishedTransferIds = LinkedHashSet<Long>()

    /** Creates the transfers channel that newTransfersBuilder posts to. */
    fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationHelper.createTransfersChannel()
        NotificationHelper.setChannelDescription(channel)
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
    }

    fun refresh(context: Context, bodyJson: String?) {
        try {
            val plan = TransferProgressPolicy.buildPlan(
                parseTransfers(bodyJson), activeTransferIds.toSet(), finishedTransferIds.toSet(),
            )
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Show entries are handled before cancels, so an id in both lists ends up cancelled
            // and out of the active set.
            for (t in plan.show) {
                // The id depends only on the transfer id, so each refresh updates the same
                // notification in place; for example, transfer 250000 gives 50000 + 200000 =
                // 250000.
                nm.notify(notificationId(t.id), buildProgressNotification(context, t))
                if (t.ongoing) activeTransferIds.add(t.id) else {
                    activeTransferIds.remove(t.id)
                    finishedTransferIds.add(t.id)
                    Log.i("BrasarixMobile", "transfer ${t.id} finished: ${t.title}")
                }
            }
            for (id in plan.cancel) {
                nm.cancel(notificationId(id))
                activeTransferIds.remove(id)
            }
        } catch (t: Throwable) {
            Log.w("BrasarixMobile", "transfer notification refresh failed: ${t.message}")
        }
    }

    /**
     * Missing data or non-object entries are skipped. String fields default to an empty string and
     * numbers to 0, while error_message stays null when absent or JSON null.
     */
    fun parseTransfers(bodyJson: String?): List<TransferProgressPolicy.Row> {
        if (bodyJson.isNullOrBlank()) return emptyList()
        val data = JSONObject(bodyJson).optJSONArray("data") ?: return emptyList()
        val out = ArrayList<TransferProgressPolicy.Row>()
        for (i in 0 until data.length()) {
            val o = data.optJSONObject(i) ?: continue
            out.add(
                TransferProgressPolicy.Row(
                    o.optLong("id", -1L),
                    jsonStringOrEmpty(o, "direction"),
                    jsonStringOrEmpty(o, "peer_name"),
                    jsonStringOrEmpty(o, "content_type"),
                    o.optLong("total_bytes", 0L),
                    o.optLong("transferred_bytes", 0L),
                    jsonStringOrEmpty(o, "status"),
                    o.optLong("speed_bytes_per_sec", 0L),
                    if (o.isNull("error_message")) null else o.optString("error_message"),
                ),
            )
        }
        // Drop rows without a usable id (id 0 stays valid).
        return out.filter { it.id >= 0 }
    }

    // Absent or explicit-JSON-null key -> "".
    fun jsonStringOrEmpty(o: JSONObject, key: String): String =
        if (o.isNull(key)) "" else o.optString(key, "")

    /**
     * setOnlyAlertOnce keeps repeated refreshes of the same id from alerting again. The icon is
     * picked from the title text: titles starting with Sending or Sent get the upload icon, and
     * any other title gets the download icon.
     */
    fun buildProgressNotification(context: Context, t: TransferProgressPolicy.Model): Notification {
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.newTransfersBuilder(context)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context)
        }
        b.setContentTitle(t.title)
            .setContentText(t.text)
            .setSmallIcon(
                if (t.title.startsWith("Sending") || t.title.startsWith("Sent")) {
                    android.R.drawable.stat_sys_upload
                } else {
                    android.R.drawable.stat_sys_download
                },
            )
            .setOnlyAlertOnce(true)
            .setOngoing(t.ongoing)
        // A non-null percent gives a determinate 0..100 bar. Without one, the notification is made
        // dismissible on tap and passed to NotificationHelper.setAutoTimeout.
        val pct = t.percent
        if (pct != null) b.setProgress(100, pct, false) else NotificationHelper.setAutoTimeout(b.setAutoCancel(true))
        return b.build()
    }

    // Non-negative remainder keeps ids in the 200000..299999 range.
    private fun notificationId(transferId: Long): Int =
        ((transferId % 100_000L + 100_000L) % 100_000L).toInt() + 200_000
}
