/*
 * Foreground service that keeps the app's sync with the daemon running, and the start-up state
 * that StartupTask and MainActivity share: the sync-state poller, the first start and the daemon
 * run.
 */
package io.brasarix.desktop

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean
import ui.transition.CoordinatorUtils

class DaemonService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = NotificationHelper.newTransfersBuilder(this)
            .setContentTitle("Brasarix")
            .setContentText("Syncing with your devices")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOngoing(true)
            .build()
        CoordinatorUtils.startForegroundNotification(this, notification)
        running = true
        Log.i("BrasarixMobile", "DaemonService running in the foreground")
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        super.onDestroy()
    }

    companion object {
        @JvmField @Volatile var pollingActive = false
        @JvmField @Volatile var pollerRunning = false
        @JvmField @Volatile var lastSyncEnabled = false
        @JvmField val startPending = AtomicBoolean(false)
        @JvmField @Volatile var running = false
        @JvmField @Volatile var daemonStarted = false

        /** Whether the daemon has sync on; null when it does not answer or the answer lacks it. */
        fun querySyncEnabled(context: Context): Boolean? = try {
            ClipboardBridge.getJson("${ClipboardBridge.DAEMON}/api/sync/status", context)
                ?.let { JSONObject(it).optJSONObject("data") }
                ?.takeIf { it.has("enabled") }?.getBoolean("enabled")
        } catch (e: Exception) {
            null
        }

        /** Starts the service in the foreground when the last known sync state is on. */
        fun start(context: Context) {
            if (!lastSyncEnabled) {
                Log.i("BrasarixMobile", "DaemonService not started: daemon sync paused")
                return
            }
            val intent = Intent(context, DaemonService::class.java)
            Log.i("BrasarixMobile", "DaemonService starting: daemon sync on")
            if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent) else context.startService(intent)
        }

        /** Runs the first start (StartupTask's default kind) on a thread, once at a time. */
        fun startDaemon(activity: MainActivity) {
            if (!startPending.compareAndSet(false, true)) return
            Thread(StartupTask(activity.applicationContext, -1)).start()
        }

        /** Starts the native daemon once per process. */
        fun runDaemon(activity: MainActivity) {
            synchronized(AndroidDaemonBootstrap.lock) {
                if (AndroidDaemonBootstrap.running) return
                AndroidDaemonBootstrap.running = true
            }
            try {
                Rust.startDaemon(activity.filesDir.absolutePath)
            } catch (t: Throwable) {
                AndroidDaemonBootstrap.running = false
                Log.w("BrasarixMobile", "daemon start failed: ${t.message}")
            }
        }

        private val foregroundObserver = object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) = startPoller(owner as MainActivity)
            override fun onStop(owner: LifecycleOwner) {
                pollingActive = false
            }
        }

        /** Keeps the sync-state poller (StartupTask kind 0) running while the app is in the foreground. */
        fun registerForegroundObserver(activity: MainActivity) {
            activity.lifecycle.addObserver(foregroundObserver)
            startPoller(activity)
        }

        private fun startPoller(activity: MainActivity) {
            pollingActive = true
            if (pollerRunning) return
            pollerRunning = true
            Thread(StartupTask(activity, 0)).start()
        }
    }
}
