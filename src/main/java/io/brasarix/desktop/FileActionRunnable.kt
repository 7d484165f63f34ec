/*
 * Carries out a tapped Accept or Decline: it posts the request id as JSON to the local endpoint at
 * path and logs the HTTP code. It then clears that request's notification and its entry in
 * PendingFileNotifier.activeRequestIds.
 */
package io.brasarix.desktop

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.util.Log

class FileActionRunnable(
    val path: String,
    val requestId: Long,
    val context: Context,
    val intent: Intent,
) : Runnable {
    override fun run() {
        val code = ClipboardBridge.postJson(
            "${ClipboardBridge.DAEMON}$path",
            """{"request_id":$requestId}""",
            context,
        )
        Log.i("BrasarixMobile", "file action ${intent.action} for $requestId -> HTTP $code")
        // Cancel only the tapped request's notification; failures are ignored.
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Repeats PendingFileNotifier's private id formula, 1000 plus the non-negative
            // remainder mod 100000, and must stay identical to reach the same notification.
            nm.cancel(((requestId % 100_000L + 100_000L) % 100_000L).toInt() + 1000)
        } catch (_: Throwable) {
        }
        // Runs whatever HTTP code came back, and even if cancel threw.
        PendingFileNotifier.activeRequestIds.remove(requestId)
    }
}
