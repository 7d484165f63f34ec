/*
 * Hosts the app's WebView, which loads a page served on the loopback address, and passes shared
 * content to ClipboardBridge. onCreate sets up the window, the notification channels and the
 * daemon, then handles the launching intent. onNewIntent handles later shares the same way. Each
 * resume rebuilds the WebView if onStop tore it down, through StartupTask, which links it to
 * AttachWebViewClient and TryLoadRunnable through shared Ref cells, and may ask for the
 * notification permission. After
 * page loads the WebView client calls the companion's injectSafeTop to pass the status-bar inset
 * to the page.
 */
package io.brasarix.desktop

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.system.Os
import android.util.Log
import android.view.WindowManager
import android.webkit.WebView
import androidx.activity.enableEdgeToEdge
import androidx.core.view.WindowInsetsCompat

class MainActivity : TauriActivity() {
    /**
     * Set only by StartupTask's attach (kind 1), posted from onResume, and cleared in onStop; it is
     * null in between, so every use goes through a safe call.
     */
    @JvmField
    var webView: WebView? = null

    // The WebView is created and mounted as the content view on the first resume
    // after creation or stop, and destroyed again in onStop.
    private var webViewAttached = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window setup runs before super.onCreate; the background colour is chosen from the
        // night-mode bits of the current configuration.
        enableEdgeToEdge()
        // Match the window background to the system theme until the page paints.
        window.setBackgroundDrawable(
            ColorDrawable(
                if ((resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                    0xFF0A0A0A.toInt()
                } else {
                    Color.WHITE
                }
            )
        )
        // Give native code a HOME inside the app's private files directory.
        try {
            // The third argument overwrites any existing HOME; a failure is swallowed and start-up
            // continues.
            Os.setenv("HOME", filesDir.absolutePath, true)
        } catch (e: Exception) {
        }
        // Both channels are set up before the daemon is started below and before the launching
        // intent is handled.
        PendingFileNotifier.ensureChannel(this)
        TransferProgressNotifier.ensureChannel(this)
        // Cutout mode can only be set from API 28: API 30 and later use ALWAYS, 28 and 29 use
        // SHORT_EDGES, and the changed attributes are assigned back so the window applies them.
        if (Build.VERSION.SDK_INT >= 28) {
            val attributes = window.attributes
            attributes.layoutInDisplayCutoutMode = if (Build.VERSION.SDK_INT >= 30) {
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
            } else {
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
            window.attributes = attributes
        }

        super.onCreate(savedInstanceState)

        Log.i("BrasarixMobile", "onCreate done")

        // Write the node name for the web UI.
        try {
            // Logs only when saveDeviceName returns true; an exception is logged and does not stop
            // start-up.
            if (saveDeviceName(filesDir)) {
                Log.i("BrasarixMobile", "node name written: ${deviceName()}")
            }
        } catch (e: Exception) {
            Log.w("BrasarixMobile", "could not write node name: ${e.message}")
        }

        DaemonService.startDaemon(this)

        // Cold start: a share intent may launch this Activity directly.
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this share instead of the intent that
        // launched the Activity.
        setIntent(intent)
        // Warm start: Activity is already running
        handleIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        // Paired with appForeground = true near the end of onResume.
        appForeground = false
    }

    override fun onResume() {
        super.onResume()
        webView?.postInvalidate()
        // Let the page know it is in the foreground again.
        webView?.evaluateJavascript("window.resume && window.resume()", null)
        ClipboardBridge.start(this)
        if (!webViewAttached) {
            webViewAttached = true
            // Posting with a zero delay runs the attach after onResume returns; the flag is set
            // first, so a second resume before the post runs does not queue another WebView.
            Handler(Looper.getMainLooper()).postDelayed(StartupTask(this, 1), 0L)
        }

        // Ask for the notification permission at most once, and only after a first
        // foreground visit or when a pending file is waiting.
        val prefs = getSharedPreferences("brasarix_prompts", MODE_PRIVATE)
        // Below API 33 notifications need no runtime permission, so they count as granted.
        val notificationsGranted = !(Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
        val askedNotifications = prefs.getBoolean("asked_notifications", false)
        val seenForeground = prefs.getBoolean("seen_foreground", false)
        // seen_foreground is read before it is written. On the very first resume with no pending
        // file, nothing is asked. The next resume reads true and asks, if the permission is still
        // missing and has never been requested.
        val shouldAsk = Build.VERSION.SDK_INT >= 33 && !notificationsGranted && !askedNotifications &&
            (PendingFileNotifier.hasPending || seenForeground)
        prefs.edit().putBoolean("seen_foreground", true).apply()
        if (shouldAsk) {
            try {
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001)
                // Marked only after requestPermissions returns without throwing, so a failed
                // request is tried again on a later resume.
                prefs.edit().putBoolean("asked_notifications", true).apply()
            } catch (e: Throwable) {
                Log.w("BrasarixMobile", "notification permission request failed: ${e.message}")
            }
        }

        appForeground = true
        // Clear notifications that are no longer needed while the app is visible.
        try {
            // Both IDs are cancelled on every resume; any error from the notification service is
            // ignored.
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.cancel(300000)
            manager.cancel(300001)
        } catch (e: Throwable) {
        }
        DaemonService.registerForegroundObserver(this)
        // Start the daemon once per process, on a background thread.
        if (!DaemonService.daemonStarted) {
            // The flag is set on the main thread before the thread is spawned, so a later resume
            // sees it even while runDaemon is still starting.
            DaemonService.daemonStarted = true
            Thread { DaemonService.runDaemon(this) }.start()
        }
    }

    override fun onStop() {
        super.onStop()
        // The WebView is destroyed, not kept. The next onResume builds a new one with fresh Ref
        // cells, so loading starts over with the retry count at zero.
        if (webViewAttached) {
            webView?.stopLoading()
            webView?.destroy()
            webView = null
            webViewAttached = false
            Log.i("BrasarixMobile", "WebView detached on stop")
        }
    }

    /**
     * Turns a send intent into ClipboardBridge calls; a null intent is only logged.
     */
    fun handleIntent(intent: Intent?) {
        Log.i("BrasarixMobile", "handleSendIntent: action=${intent?.action} type=${intent?.type} extras=${intent?.extras?.keySet()?.joinToString()}")
        if (intent == null) return
        if (intent.action == Intent.ACTION_SEND_MULTIPLE) {
            val uris: List<Uri> = (if (Build.VERSION.SDK_INT >= 33) {
                intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
            }) ?: emptyList()
            // classifyMultiple receives the URIs as strings; a missing EXTRA_STREAM list becomes
            // an empty list.
            val shares = SharePolicy.classifyMultiple(intent.action, intent.type, uris.map { it.toString() })
            Log.i("BrasarixMobile", "share received: ${shares.size} item(s) of ${uris.size}")
            shares.forEachIndexed { index, share ->
                val uri = uris.getOrNull(index) ?: return@forEachIndexed
                when (share) {
                    is SharePolicy.Share.Image -> ClipboardBridge.ingestSharedImage(this, uri, share.mime)
                    is SharePolicy.Share.File -> ClipboardBridge.ingestSharedFile(this, uri)
                    else -> Unit
                }
            }
            return
        }
        val uri: Uri? = if (Build.VERSION.SDK_INT >= 33) {
            intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(Intent.EXTRA_STREAM)
        }
        // Text comes from EXTRA_TEXT as a CharSequence, then as a String, then from the first
        // ClipData item; an empty ClipData gives null.
        val text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()
            ?: intent.getStringExtra(Intent.EXTRA_TEXT)
            ?: intent.clipData?.let { clipData ->
                if (clipData.itemCount <= 0) return@let null
                val item = clipData.getItemAt(0) ?: return@let null
                item.text?.toString()
                    ?: if (uri == null && item.uri == null) {
                        item.coerceToText(this)?.toString()
                    } else {
                        null
                    }
            }
        val action = intent.action
        val type = intent.type
        val streamUri = uri?.toString()
        val share: SharePolicy.Share = if (action == Intent.ACTION_SEND) {
            val mime = SharePolicy.normalizeMime(type)
            when {
                mime == null -> SharePolicy.Share.Ignore.instance
                mime.startsWith("text/") ->
                    if (text != null && text.isNotBlank()) SharePolicy.Share.Text(text) else SharePolicy.Share.Ignore.instance
                mime.startsWith("image/") ->
                    if (streamUri != null && streamUri.isNotBlank()) SharePolicy.Share.Image(streamUri, mime) else SharePolicy.Share.Ignore.instance
                // Example: application/pdf with a stream becomes File; application/pdf with only
                // text ends as Ignore.
                streamUri != null && streamUri.isNotBlank() -> SharePolicy.Share.File(streamUri, mime)
                mime == "*/*" && text != null && text.isNotBlank() -> SharePolicy.Share.Text(text)
                else -> SharePolicy.Share.Ignore.instance
            }
        } else {
            SharePolicy.Share.Ignore.instance
        }
        when (share) {
            is SharePolicy.Share.Text -> {
                Log.i("BrasarixMobile", "share received: ${share.text.length} chars")
                ClipboardBridge.ingestSharedText(this, share.text)
            }
            is SharePolicy.Share.Image -> {
                Log.i("BrasarixMobile", "share received: image ${share.mime}")
                // The parsed Uri object is passed on, not the string held in the share.
                uri?.let { ClipboardBridge.ingestSharedImage(this, it, share.mime) }
            }
            is SharePolicy.Share.File -> {
                Log.i("BrasarixMobile", "share received: file ${share.mime}")
                uri?.let { ClipboardBridge.ingestSharedFile(this, it) }
            }
            is SharePolicy.Share.Ignore -> Unit
        }
    }

    companion object {
        // Called through StartupTask kind 2 once BackgroundTask has started the page load.
        @JvmStatic
        fun onWebViewReady(activity: MainActivity) {
            Log.i("BrasarixMobile", "WebView ready")
            injectSafeTop(activity)
        }

        // Expose the status-bar height to the page as the CSS variable --safe-top.
        fun injectSafeTop(activity: MainActivity) {
            // Returns quietly when no WebView is attached, for example after onStop.
            val wv = activity.webView ?: return
            try {
                // Android -> CSS px: divide by display density.
                val v = activity.window.decorView
                // Example: a 72 px status-bar inset at density 2.75 gives 26.18, which toInt
                // truncates to 26, so the page gets --safe-top: 26px.
                val topPx = WindowInsetsCompat.toWindowInsetsCompat(v.rootWindowInsets, v)
                    .getInsets(WindowInsetsCompat.Type.statusBars()).top /
                    activity.resources.displayMetrics.density
                val top = topPx.toInt()
                // A zero inset leaves any value set earlier on the page unchanged.
                if (top <= 0) return
                wv.evaluateJavascript("document.documentElement.style.setProperty('--safe-top','${top}px')", null)
                Log.i("BrasarixMobile", "safe-top injected: ${top}csspx")
            } catch (e: Throwable) {
                Log.w("BrasarixMobile", "safe-top inject failed: ${e.message}")
            }
        }
    }
}
