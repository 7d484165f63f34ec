/*
 * Connects the device clipboard to a local daemon over HTTP on the loopback address. A background
 * thread, started once by start, polls the daemon every second and parses the pending JSON. It
 * then updates the latest-item, pending-file and transfer notifications and queues clipboard
 * writes or share choosers through applyLater, so they run one at a time in the order they were
 * queued. In the other direction, the ingestShared methods read content shared into the app, check
 * its size and post it to the daemon, retrying with backoff for up to 90 seconds. Every request
 * carries a secret read from a private file, cached until a 401 answer clears it.
 */
package io.brasarix.desktop

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

/**
 * Process-wide state: the started flag, the last applied text, the cached secret and the apply
 * executor are shared by every caller in the process.
 */
object ClipboardBridge {

    /**
     * Base for every daemon request, including those from callers of getJson and postJson. The
     * script built by fetchPatchJs matches this same prefix as a literal, so changing one means
     * changing the other.
     */
    const val DAEMON = "http://127.0.0.1:15282"

    private const val TAG = "BrasarixMobile"
    /**
     * Pause after each poll cycle, so a cycle takes one second plus its three GETs, each bounded
     * by 2 s connect and 2 s read timeouts.
     */
    private const val POLL_MS = 1000L
    /**
     * Compared in allowSharedBytes with the size the provider reports, not with the bytes actually
     * read.
     */
    private const val MAX_SHARED_IMAGE_BYTES = 25_000_000L
    private const val MAX_SHARED_FILE_BYTES = 100_000_000L
    /**
     * An attempt starts only while less than this much time has passed since retryDaemonDelivery
     * began; a sleep can still end beyond it.
     */
    private const val RETRY_WINDOW_MS = 90_000L
    /**
     * Number of buckets kept besides the current one. For example, with the current bucket and
     * five others present, the current one and the four newest others stay and one is deleted.
     */
    private const val KEPT_CACHE_BUCKETS = 4

    /**
     * Set before the ClipboardManager lookup, so a later start call returns at once even when the
     * first call found no manager and never began polling.
     */
    @Volatile private var started = false
    /**
     * Text last set by applyDaemonText. File and image applies reset it to "", so the same text
     * arriving after them is applied again.
     */
    private val lastApplied = AtomicReference("")
    /** Keys returned by postLatestItem for the two latest-item slots, passed back on each poll. */
    @Volatile private var lastLatest: String? = null
    @Volatile private var lastLatestImage: String? = null
    /**
     * A single worker runs clipboard writes and share choosers in submission order, off the
     * polling and upload threads.
     */
    private val clipApplier = Executors.newSingleThreadExecutor(ClipboardThreadFactory())

    /**
     * Only the application context is kept, so the polling thread never holds on to an Activity.
     */
    fun start(context: Context) {
        if (started) return
        started = true
        val appContext = context.applicationContext
        val cm = appContext.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        if (cm == null) {
            Log.w(TAG, "ClipboardBridge: no ClipboardManager")
            return
        }

        // The polling loop ends only if this thread is interrupted while it sleeps.
        val t = Thread { startPolling(appContext, cm) }
        t.isDaemon = true
        t.start()
        Log.i(TAG, "ClipboardBridge started")
    }

    /**
     * In each cycle, fetch the pending body, notify on latest items, queue a share, then queue
     * exactly one of file, image or text, and finally refresh the two other notifiers. Any
     * exception ends the cycle early and is logged, and the loop sleeps as usual.
     */
    private fun startPolling(context: Context, cm: ClipboardManager) {
        while (true) {
            try {
                // Null means a non-200 answer; connection failures throw and are caught below.
                val json = get("$DAEMON/api/clipboard/android/pending", context)
                if (json != null && json.contains("\"image\"")) {
                    Log.i(TAG, "poll: image pending: $json")
                }
                // Priority is file, then image, then text. For example, a body carrying both
                // data.file.path and data.image.path applies only the file. File and image items
                // have no duplicate check, so they are applied again on each poll whose body still
                // carries them.
                json?.let { blob ->
                    val imagePath = extractJsonString(blob, "path")
                    val imageMime = extractJsonString(blob, "mime")
                    val latestText = latestObject(blob, "latest")
                    val latestImage = latestObject(blob, "latest_image")
                    // The value the notifier returns is stored as its last-seen state and passed
                    // back in on the next poll.
                    latestText?.let {
                        lastLatest = postLatestItem(context, "latest", it, lastLatest)
                    }
                    latestImage?.let {
                        lastLatestImage = postLatestItem(context, "latest_image", it, lastLatestImage)
                    }
                    // A share is handled independently of the clipboard item. Because it is queued
                    // first, the single worker starts the chooser before applying that item.
                    val share = pendingShare(blob)
                    val filePending = pendingFile(blob)
                    share?.let { applyLater("share") { startShareChooser(context, it) } }
                    when {
                        filePending != null ->
                            applyLater("file") { applyDaemonFile(cm, context, filePending) }
                        imagePath != null && imageMime != null ->
                            applyLater("image") { applyDaemonImage(cm, context, imagePath, imageMime) }
                        else -> {
                            // Text is read only when neither a file nor a complete image is
                            // pending. Empty text is skipped, and repeats are dropped in
                            // applyDaemonText.
                            val text = extractJsonString(blob, "text")
                            if (!text.isNullOrEmpty()) applyLater("text") { applyDaemonText(cm, context, text) }
                        }
                    }
                }
                // The same poll also refreshes the pending-file and transfer notifications.
                PendingFileNotifier.refresh(context, get("$DAEMON/api/file/pending", context))
                // These run inside the same try, so a request that throws earlier in the cycle
                // skips them until the next poll; a non-200 answer passes null instead.
                TransferProgressNotifier.refresh(context, get("$DAEMON/api/transfers", context))
            } catch (e: Exception) {
                Log.w(TAG, "ClipboardBridge poll: ${e.message}")
            }
            // Interrupting the thread during this sleep is the only way the loop stops.
            try {
                Thread.sleep(POLL_MS)
            } catch (e: InterruptedException) {
                return
            }
        }
    }

    /** Runs [r] on the single clip-apply thread; failures are logged. */
    fun applyLater(what: String, r: () -> Unit) {
        clipApplier.execute {
            try {
                r()
            } catch (t: Throwable) {
                Log.w(TAG, "ClipboardBridge: apply $what failed", t)
            }
        }
    }

    /**
     * The worker is named for logs and marked as a daemon thread.
     */
    @JvmStatic
    fun createClipApplyThread(action: Runnable): Thread = Thread(action, "brasarix-clip-apply").apply { isDaemon = true }

    // --- Outgoing: shared text, files and images ------------------------------

    /** Puts shared text on the local clipboard and delivers it to the daemon
     *  on a background thread, retrying while the daemon is unreachable. */
    fun ingestSharedText(context: Context, text: String) {
        // The local clipboard write goes through the apply worker, while delivery gets its own
        // thread because retries can sleep for up to 90 seconds.
        if (text.isEmpty()) return
        val appContext = context.applicationContext
        val cm = appContext.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        if (cm != null) {
            applyLater("shared text", ClipboardTask(text, appContext)::run)
        }
        Thread {
            // The origin field marks the text as coming from a share.
            val body = JSONObject().put("origin", "share").put("text", text).toString()
            retryDaemonDelivery("shared text", "${text.length} chars") {
                post("$DAEMON/api/clipboard/android", body, appContext)
            }
        }.start()
    }

    /** Sends a shared file's bytes to the daemon on a background thread,
     *  retrying while the daemon is unreachable. */
    fun ingestSharedFile(context: Context, uri: Uri) {
        // Returns at once; the caller learns nothing about whether delivery succeeded.
        val appContext = context.applicationContext
        // Reading the provider's stream happens off the calling thread.
        Thread { ingestSharedFileNow(appContext, uri) }.start()
    }

    /** Sends a shared image's bytes to the daemon with a concrete image MIME;
     *  without one it is sent through [ingestSharedFile] instead. */
    fun ingestSharedImage(context: Context, uri: Uri, mime: String) {
        val appContext = context.applicationContext
        val requestedMime = mime
        Thread {
            // This may query the content provider, which is why it runs on the new thread.
            val concreteMime = concreteImageMimeOf(appContext, uri, requestedMime)
            if (concreteMime == null) {
                Log.w(TAG, "shared image MIME '$requestedMime' is not concrete; sending URI as a file instead")
                // The fallback starts yet another thread through ingestSharedFile, and this one
                // ends.
                ingestSharedFile(appContext, uri)
                return@Thread
            }
            // The size is checked before the whole stream is read into memory; a share of unknown
            // size is read in full.
            if (!allowSharedBytes(appContext, uri,
                    isImage = true, label = "shared image")
            ) return@Thread
            val bytes = try {
                // A null stream or an empty result is dropped below without a log line.
                appContext.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            } catch (e: Exception) {
                Log.w(TAG, "shared image read failed: ${e.message}"); return@Thread
            }
            if (bytes == null) return@Thread
            if (bytes.isEmpty()) return@Thread
            // The query parameter tags the upload as a share, matching the origin field used for
            // shared text.
            postBytesRetrying("$DAEMON/api/clipboard/android/image?origin=share",
                bytes, concreteMime, appContext, "shared image")
        }.start()
    }

    /**
     * Runs on a background thread: size check, display name, full read, then upload with retries.
     * A null stream, a read error or zero bytes sends nothing.
     */
    private fun ingestSharedFileNow(context: Context, uri: Uri) {
        if (!allowSharedBytes(context, uri, isImage = false, label = "shared file")) return

        // The name is never empty, because displayNameOf falls back to the URI's last segment or
        // "shared_file".
        val name = displayNameOf(context, uri)
        val bytes = try {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } catch (e: Exception) {
            Log.w(TAG, "shared file read failed: ${e.message}")
            return
        } ?: return
        if (bytes.isEmpty()) return

        // Form encoding turns spaces into plus signs, e.g. "my photo.png" becomes "my+photo.png".
        val encodedName = java.net.URLEncoder.encode(name, "UTF-8")
        postBytesRetrying(
            url = "$DAEMON/api/clipboard/bridge/file?name=$encodedName",
            data = bytes,
            contentType = "application/octet-stream",
            context = context,
            label = "shared file $name"
        )
    }

    /** Refuses shares over the size limit (25 MB for images, 100 MB for
     *  files) with a toast. Shares of unknown size are allowed. */
    private fun allowSharedBytes(context: Context, uri: Uri, isImage: Boolean, label: String): Boolean {
        // The limit is inclusive. For example, an image of exactly 25_000_000 bytes passes and one
        // of 25_000_001 is refused.
        val size = sharedSizeOf(context, uri)
        if (size == null) {
            Log.i(TAG, "$label size unknown; allowing share")
            return true
        }
        val limit = if (isImage) MAX_SHARED_IMAGE_BYTES else MAX_SHARED_FILE_BYTES
        if (size <= limit) return true
        Log.w(TAG, "refusing $label: ${TransferProgressPolicy.formatBytes(size)} exceeds Brasarix limit ${TransferProgressPolicy.formatBytes(limit)}")
        // This is called from background threads, and showToast posts the toast to the main
        // looper.
        showToast(context, "Brasarix: $label is too large (${TransferProgressPolicy.formatBytes(size)} > ${TransferProgressPolicy.formatBytes(limit)})")
        return false
    }

    /** The concrete image MIME for a share, or null. The given MIME is tried
     *  alone first, then with the provider's type and the display name, then
     *  with the URI's last path segment. */
    private fun concreteImageMimeOf(context: Context, uri: Uri, requestedMime: String): String? {
        // When the requested MIME alone is enough, the provider is never queried.
        SharePolicy.concreteImageMime(requestedMime, null, null)?.let { return it }
        // Any failure of getType is treated as an unknown type.
        val providerMime = try { context.contentResolver.getType(uri) } catch (e: Exception) { null }
        // When no display name exists, displayNameOf returns the last path segment itself, so the
        // last call repeats this one's input.
        return SharePolicy.concreteImageMime(requestedMime, providerMime, displayNameOf(context, uri))
            ?: SharePolicy.concreteImageMime(requestedMime, providerMime, uri.lastPathSegment)
    }

    /**
     * Queries every column and reads the display name from the first row, treating blank as
     * missing. It never returns an empty string.
     */
    private fun displayNameOf(context: Context, uri: Uri): String {
        try {
            context.contentResolver.query(uri, null, null, null, null)?.use { c ->
                val idx = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                if (idx >= 0 && c.moveToFirst()) {
                    val n = c.getString(idx)
                    if (!n.isNullOrBlank()) return n
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "display name lookup failed: ${e.message}")
        }
        return uri.lastPathSegment?.takeIf { it.isNotBlank() } ?: "shared_file"
    }

    /**
     * Null when the provider gives no row, a null or negative size, or throws. For example, a
     * reported -1 becomes null, so the share is allowed.
     */
    private fun sharedSizeOf(context: Context, uri: Uri): Long? = try {
        context.contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.SIZE), null, null, null)
            ?.use { c ->
                val idx = c.getColumnIndex(android.provider.OpenableColumns.SIZE)
                if (idx >= 0 && c.moveToFirst() && !c.isNull(idx))
                    c.getLong(idx).takeIf { it >= 0 }
                else null
            }
    } catch (e: Exception) { null }

    /** Retries [attempt] with a growing pause (up to 5 s) until it answers
     *  2xx or 90 s have passed. */
    private fun retryDaemonDelivery(label: String, detail: String, attempt: () -> Int): Boolean {
        val startedAt = System.currentTimeMillis()
        var delay = 500L
        while (System.currentTimeMillis() - startedAt < RETRY_WINDOW_MS) {
            try {
                val code = attempt()
                if (code in 200..299) {
                    Log.i(TAG, "$label delivered to daemon ($detail) after ${System.currentTimeMillis() - startedAt}ms")
                    return true
                }
                Log.w(TAG, "$label: daemon answered HTTP $code")
            } catch (e: Exception) {
            }
            Thread.sleep(delay)
            delay = delay * 3 / 2
            if (delay > 5000L) delay = 5000L
        }
        Log.w(TAG, "$label: daemon unreachable after ${RETRY_WINDOW_MS / 1000}s \u2014 the share was LOST")
        return false
    }

    /**
     * The byte count shows up in the success log as the detail.
     */
    private fun postBytesRetrying(url: String, data: ByteArray, contentType: String, context: Context, label: String): Boolean =
        retryDaemonDelivery(label, "${data.size} bytes") { postBytes(url, data, contentType, context) }

    // --- Incoming: pull the daemon's current item -----------------------------

    /** Copies [sourceFile] into a hash-named bucket of the private clip cache
     *  and prunes older buckets. */
    private fun copyIntoClipCache(context: Context, sourceFile: File): File {
        val root = File(context.cacheDir, "clip")
        root.mkdirs()
        // The bucket name comes from the source's path, size and modification time.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("${sourceFile.absolutePath}|${sourceFile.length()}|${sourceFile.lastModified()}".toByteArray(Charsets.UTF_8))
        // Byte formatting with %02x gives two unsigned hex digits, even for negative bytes.
        val key = digest.take(8).joinToString("") { ByteHexFormatter.INSTANCE.invoke(it) as String }
        val bucket = File(root, key)
        bucket.mkdirs()
        val target = File(bucket, sourceFile.name)
        // Overwriting lets a re-applied file replace its earlier copy in the same bucket.
        sourceFile.copyTo(target, overwrite = true)
        // Touching the reused bucket makes it count as recent when later calls prune.
        bucket.setLastModified(System.currentTimeMillis())
        // Besides the current bucket, only the newest few others are kept.
        val entries = root.listFiles()?.map { it.name to it.lastModified() } ?: emptyList()
        val stale = entries
            .filter { it.first != key }
            .sortedWith(DescendingTimestampComparator<Pair<String, Long>>())
            .drop(KEPT_CACHE_BUCKETS)
            .map { it.first }
        for (name in stale) {
            File(root, name).deleteRecursively()
        }
        return target
    }

    /**
     * The daemon's MIME is refined from the name and turned into the clip's MIME list and item
     * text by ClipFilePolicy. Any exception, such as getUriForFile rejecting a path, gives false.
     */
    private fun applyDaemonFile(cm: ClipboardManager, context: Context, pending: PendingFile): Boolean {
        // The clip references a copy in the private clip cache, not the daemon's file.
        return try {
            val name = pending.name
            val sourceFile = File(pending.path)
            // isFile also rejects a directory at that path.
            if (!sourceFile.isFile) {
                Log.w(TAG, "applyDaemonFile: missing ${pending.path}")
                return false
            }
            val cached = copyIntoClipCache(context, sourceFile)
            // The authority has to match a FileProvider declared for this package, or
            // getUriForFile throws and the apply fails.
            val uri = FileProvider.getUriForFile(
                context,
                context.packageName + ".fileprovider",
                cached
            )
            val sharedMime = refinedMime(pending.mime, name)
            val spec = ClipFilePolicy.buildSpec(sharedMime, name)
            val clip = ClipData(
                "brasarix file",
                spec.mimeTypes.toTypedArray(),
                ClipData.Item(spec.itemText, null, null, uri),
            )
            cm.setPrimaryClip(clip)
            // Clearing the text memory means text equal to the one applied before this file is set
            // again.
            lastApplied.set("")
            Log.i(TAG, "ClipboardBridge: applied daemon file $name as $uri (${sourceFile.length()} bytes, mimes=${spec.mimeTypes.joinToString(",")})")
            true
        } catch (e: Exception) {
            Log.w(TAG, "applyDaemonFile failed: ${e.message}")
            false
        }
    }

    /**
     * Unlike applyDaemonFile, the daemon's MIME is used as given, and the item carries only the
     * URI, with no text.
     */
    private fun applyDaemonImage(
        cm: ClipboardManager,
        context: Context,
        path: String,
        mime: String
    ): Boolean {
        return try {
            val f = File(path)
            if (!f.exists()) {
                Log.w(TAG, "applyDaemonImage: missing $path")
                return false
            }
            // Same as applyDaemonFile: the clip points at the cache copy.
            val cached = copyIntoClipCache(context, f)
            val uri = FileProvider.getUriForFile(
                context,
                context.packageName + ".fileprovider",
                cached
            )
            // The daemon's MIME is passed explicitly with the URI item.
            cm.setPrimaryClip(ClipData(
                "brasarix image",
                arrayOf(mime),
                ClipData.Item(uri),
            ))
            lastApplied.set("")
            Log.i(TAG, "ClipboardBridge: applied daemon image as the picture $uri (${f.length()} bytes, $mime)")
            true
        } catch (e: Exception) {
            Log.w(TAG, "applyDaemonImage failed: ${e.message}")
            false
        }
    }

    /**
     * For example, a daemon that keeps returning "abc" each second gets it set once; any file or
     * image apply in between lets it be set again.
     */
    private fun applyDaemonText(cm: ClipboardManager, context: Context, text: String): Boolean {
        // Text already applied last time is not set again.
        if (text == lastApplied.get()) return false
        val clip = ClipData.newPlainText("brasarix", text)
        cm.setPrimaryClip(clip)
        lastApplied.set(text)
        Log.i(TAG, "ClipboardBridge: applied daemon text (${text.length} chars)")
        return true
    }

    /**
     * Copies the shared file into the clip cache and opens a send chooser for it. The new-task
     * flag is needed because the context may not be an Activity, and the read grant lets the
     * chosen app open the URI.
     */
    private fun startShareChooser(context: Context, share: PendingShare): Boolean {
        return try {
            val name = share.name
            val sourceFile = File(share.path)
            if (!sourceFile.isFile) {
                Log.w(TAG, "Share: missing ${share.path}")
                return false
            }
            val cached = copyIntoClipCache(context, sourceFile)
            val uri = FileProvider.getUriForFile(
                context,
                context.packageName + ".fileprovider",
                cached
            )
            // A blank MIME, such as "  ", becomes application/octet-stream.
            val type = share.mime.trim().ifEmpty { "application/octet-stream" }
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = type
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            intent.putExtra(Intent.EXTRA_TITLE, name)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            Log.i(TAG, "Share: chooser started for $name as $uri")
            true
        } catch (e: Exception) {
            Log.w(TAG, "Share: chooser failed for ${share.name}: ${e.message}")
            false
        }
    }

    /** A usable MIME for a daemon file: the given one unless empty or
     *  octet-stream, else one guessed from the name's extension. */
    private fun refinedMime(mime: String?, name: String): String {
        val trimmed = mime?.trim() ?: ""
        if (trimmed.isNotEmpty() && trimmed != "application/octet-stream") return trimmed
        // Only the text after the last dot counts, so "archive.tar.gz" is looked up as "gz".
        val ext = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
        if (ext.isNotEmpty()) {
            val guessed = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
            if (guessed != null && guessed.contains('/')) return guessed
        }
        return "application/octet-stream"
    }

    // --- Daemon JSON ---------------------------------------------------------

    private fun readString(obj: JSONObject, key: String): String {
        // The isNull check keeps a JSON null from coming back from optString as the text "null".
        if (obj.isNull(key)) return ""
        return obj.optString(key, "")
    }

    /** [key] from `data.image`, else from `data`; null when empty or unparsable. */
    fun extractJsonString(body: String, key: String): String? {
        try {
            val data = JSONObject(body).optJSONObject("data") ?: return null
            val fromImage = data.optJSONObject("image")?.let { readString(it, key) } ?: ""
            if (fromImage.isNotEmpty()) return fromImage
            return readString(data, key).ifEmpty { null }
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * The object under data.key, or null when the body does not parse or either level is missing.
     */
    fun latestObject(body: String, key: String): JSONObject? {
        try {
            return JSONObject(body).optJSONObject("data")?.optJSONObject(key)
        } catch (e: Exception) {
        }
        return null
    }

    /**
     * A file is pending only when data.file.path is non-empty. The mime may be "", and the name
     * defaults to the path's last element, e.g. "/a/b/c.txt" gives "c.txt".
     */
    fun pendingFile(body: String): PendingFile? {
        try {
            val file = JSONObject(body).optJSONObject("data")?.optJSONObject("file")
            val path = file?.let { readString(it, "path") } ?: ""
            if (file != null && path.isNotEmpty()) {
                val mime = readString(file, "mime")
                val name = readString(file, "name").ifEmpty { File(path).name }
                return PendingFile(path, mime, name)
            }
        } catch (e: Exception) {
        }
        return null
    }

    /**
     * Same rules as pendingFile, read from data.share.
     */
    fun pendingShare(body: String): PendingShare? {
        try {
            val share = JSONObject(body).optJSONObject("data")?.optJSONObject("share")
            val path = share?.let { readString(it, "path") } ?: ""
            if (share != null && path.isNotEmpty()) {
                val mime = readString(share, "mime")
                val name = readString(share, "name").ifEmpty { File(path).name }
                return PendingShare(path, mime, name)
            }
        } catch (e: Exception) {
        }
        return null
    }

    // --- HTTP helpers --------------------------------------------------------

    private fun get(url: String, context: Context): String? {
        // Timeouts are 2 s, and the secret header is sent only when a secret exists. Connection
        // errors throw to the caller, while any status other than 200 gives null. The body is read
        // as UTF-8.
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        readSecret(context)?.let { conn.setRequestProperty("X-Brasarix-Bridge", it) }
        conn.connectTimeout = 2000
        conn.readTimeout = 2000
        val code = conn.responseCode
        // A 401 clears the cached secret, so the next request reads the file again.
        if (code == 401) invalidateSecret() // drop the cached secret; re-read next call
        if (code != 200) {
            conn.disconnect()
            return null
        }
        val body = conn.inputStream.bufferedReader().readText().also { conn.disconnect() }
        return body
    }

    // Cached after the first read; cleared on 401 so the next request re-reads it.
    @Volatile private var bridgeSecret: String? = null
    private fun invalidateSecret() { bridgeSecret = null }
    /**
     * The file's text is trimmed. A blank or unreadable file gives null and is not cached, so
     * every call tries the file again until it holds a value.
     */
    private fun readSecret(context: Context): String? {
        bridgeSecret?.let { return it }
        return try {
            secretFile(context).readText().trim().ifEmpty { null }?.also { bridgeSecret = it }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Lives under the app's private files directory.
     */
    private fun secretFile(context: Context): File =
        File(context.filesDir, ".config/brasarix/android_bridge_secret")

    /**
     * Timeouts are 5 s. On a 2xx answer, a non-empty data.group_path in the response is queued
     * onto the clipboard, replacing whatever the share put there. Returns the status code.
     */
    private fun postBytes(urlStr: String, data: ByteArray, contentType: String, context: Context): Int {
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", contentType)
        readSecret(context)?.let { conn.setRequestProperty("X-Brasarix-Bridge", it) }
        conn.connectTimeout = 5000
        conn.readTimeout = 5000
        conn.outputStream.use { it.write(data) }
        val code = conn.responseCode
        if (code == 401) invalidateSecret() // drop the cached secret; re-read next call
        if (code in 200..299) {
            // The answer may carry `data.group_path`, which is put on the clipboard.
            val body = try {
                conn.inputStream.bufferedReader().readText()
            } catch (e: Exception) { "" }
            val landed = try {
                // optString gives "" for a missing key, which counts as no path below.
                JSONObject(body).optJSONObject("data")?.optString("group_path")
            } catch (e: Exception) { null }
            if (!landed.isNullOrEmpty()) {
                val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                if (cm != null) {
                    applyLater("shared item's group path") {
                        cm.setPrimaryClip(ClipData.newPlainText("brasarix path", landed))
                        Log.i(TAG, "shared image: clipboard holds the group path $landed")
                    }
                }
            }
        }
        conn.disconnect()
        return code
    }

    /** POSTs JSON and returns the status code with the response (or error) body. */
    private fun postForBody(urlStr: String, jsonBody: String, context: Context): Pair<Int, String> {
        // Timeouts are 3 s. The error stream is read for non-2xx answers; when it is null or
        // reading fails, the body is "".
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        readSecret(context)?.let { conn.setRequestProperty("X-Brasarix-Bridge", it) }
        conn.connectTimeout = 3000
        conn.readTimeout = 3000
        conn.outputStream.use { it.write(jsonBody.toByteArray(Charsets.UTF_8)) }
        val code = conn.responseCode
        if (code == 401) invalidateSecret()
        val body = try {
            (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.readText().orEmpty()
        } catch (e: Exception) { "" }
        conn.disconnect()
        return Pair(code, body)
    }

    /**
     * Keeps only the status code; the body is discarded.
     */
    private fun post(urlStr: String, jsonBody: String, context: Context): Int =
        postForBody(urlStr, jsonBody, context).first

    @JvmStatic
    fun showToast(context: Context, text: String) {
        // Toasts must be shown on the main thread, and callers run on worker threads.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler(Looper.getMainLooper()).post(ClipboardTask(context, text))
            return
        }
        Toast.makeText(context, text, Toast.LENGTH_LONG).show()
    }

    /** Puts [text] on the device clipboard; run on the clip-apply thread through ClipboardTask. */
    @JvmStatic
    fun applyClipText(context: Context, text: String) {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        cm.setPrimaryClip(ClipData.newPlainText("brasarix", text))
    }

    /** GET with the bridge secret; null unless the daemon answers 200. */
    fun getJson(url: String, context: Context): String? = get(url, context)

    /**
     * Returns only the status code from postForBody; connection errors throw to the caller.
     */
    fun postJson(url: String, body: String, context: Context): Int = post(url, body, context)

    /**
     * Gives callers the status code together with the response or error body.
     */
    fun postJsonForBody(url: String, body: String, context: Context): Pair<Int, String> =
        postForBody(url, body, context)

    /** JavaScript that makes a page's fetch() send the bridge secret with
     *  requests to the daemon; empty when no secret is available. */
    fun fetchPatchJs(context: Context): String {
        invalidateSecret()
        val secret = readSecret(context) ?: return ""
        return "(function(){if(window.__brasarixSecretPatched)return 'patched';window.__brasarixSecretPatched=true;const orig=window.fetch;window.fetch=function(input,init){try{var url=typeof input==='string'?input:(input&&input.url)||'';if(url.indexOf('http://127.0.0.1:15282')===0){init=init||{};init.headers=new Headers(init.headers||{});init.headers.set('X-Brasarix-Bridge','" +
            secret + "');return orig(input,init);}}catch(e){}return orig(input,init);};return 'ok';})()"
    }

    /**
     * Built by pendingFile. The mime may be empty, and the name falls back to the path's last
     * element.
     */
    data class PendingFile(val path: String, val mime: String, val name: String)

    /**
     * Built by pendingShare with the same fallbacks. startShareChooser treats a blank mime as
     * octet-stream.
     */
    data class PendingShare(val path: String, val mime: String, val name: String)

}
