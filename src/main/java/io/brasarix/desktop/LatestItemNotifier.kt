/*
 * Turns a latest-item JSON payload into a system notification. postLatestItem parses the payload
 * and asks LatestItemPolicy for a notice and a key. planSurface then compares that key with the
 * one from the previous call and chooses to do nothing, cancel or post. Posting goes through
 * buildNotification, which adds up to two actions made by createMediaAction. The caller must keep
 * the returned key and pass it back as prevKey on the next call. appForeground is read on each
 * call and, while true, limits posts to image items.
 */
@file:JvmName("LatestItemNotifier")

package io.brasarix.desktop

import compat.NotificationChannels
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import org.json.JSONObject

/**
 * Posts an interactive Android notification for the newest item on
 * the brasarix server, with actions that hand the item to
 * [MediaActionReceiver].
 */
internal fun planSurface(
    key: String,
    prevKey: String?,
    taken: Boolean,
    appForeground: Boolean,
    kind: String,
): LatestItemPolicy.Step = when {
    // Order matters. An unchanged key wins over everything, so a repeated taken item is not
    // cancelled again. A taken item is cancelled whatever the foreground state. For a new key in
    // the foreground, kind "text" gives NONE and "image" gives POST.
    key == prevKey -> LatestItemPolicy.Step.NONE
    taken -> LatestItemPolicy.Step.CANCEL
    !appForeground || kind == "image" -> LatestItemPolicy.Step.POST
    else -> LatestItemPolicy.Step.NONE
}

// Last notice state
@Volatile
@JvmField
var lastNoticeKey: String? = null
@Volatile
@JvmField
var lastNoticeText: String? = null

// Foreground state. When TRUE the user is looking at the in-page UI,
// so only image items get a system notification. When FALSE the
// system notification is the only way the user learns a new item
// arrived.
@Volatile
@JvmField
var appForeground: Boolean = false

/**
 * Build the system-notification UI for [notice].
 */
fun buildNotification(
    ctx: Context,
    notice: LatestItemPolicy.Notice,
    imagePath: String?,
): Notification {
    val launchIntent = Intent(ctx, MainActivity::class.java).apply {
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
    }
    // The id derived from takeSlot is the content intent's request code and the base for both
    // action request codes.
    val id = LatestItemPolicy.notificationIdFor(notice.takeSlot)
    // FLAG_UPDATE_CURRENT reuses any existing PendingIntent with this request code and updates it.
    // FLAG_IMMUTABLE is required on recent Android versions.
    val contentPending = PendingIntent.getActivity(
        ctx, id, launchIntent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    // From API 26 the builder comes from NotificationChannels; older versions use the deprecated
    // constructor without a channel.
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationChannels.newBuilder(ctx)
    } else {
        @Suppress("DEPRECATION")
        Notification.Builder(ctx)
    }
    builder
        .setSmallIcon(android.R.drawable.ic_menu_gallery)
        .setContentTitle(notice.title)
        .setContentText(notice.text)
        .setContentIntent(contentPending)
        .setAutoCancel(true)

    // The decode runs in two passes. The first reads only the dimensions. The sample size then
    // doubles while half the sampled size stays at least 512 wide and 256 tall. For a 4000x3000
    // image the sample goes 1 to 2 to 4 and stops because 4000/8 is 500, so the image decodes at
    // about 1000x750. Any exception gives null and no picture.
    val bitmap = if (imagePath != null) {
        runCatching {
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(imagePath, opts)
            var sample = 1
            while (opts.outWidth / (sample * 2) >= 512 && opts.outHeight / (sample * 2) >= 256) {
                sample *= 2
            }
            BitmapFactory.Options().apply { inSampleSize = sample }
                .let { BitmapFactory.decodeFile(imagePath, it) }
        }.getOrNull()
    } else {
        null
    }
    // With a bitmap, the picture summary prefers bigText over text. Without one, bigText alone
    // gets the expandable text style; otherwise only the title and text show.
    if (bitmap != null) {
        builder.setLargeIcon(bitmap)
        builder.setStyle(
            Notification.BigPictureStyle()
                .bigPicture(bitmap)
                .setSummaryText(notice.bigText ?: notice.text)
        )
    } else if (notice.bigText != null) {
        builder.setStyle(Notification.BigTextStyle().bigText(notice.bigText))
    }

    val takeSlot = notice.takeSlot
    // Each present label adds one action; the two actions differ only in takeAsPath.
    notice.actionLabel?.let { label ->
        builder.addAction(createMediaAction(ctx, takeSlot, label, takeAsPath = false, notificationId = id))
    }
    notice.secondaryLabel?.let { label ->
        builder.addAction(createMediaAction(ctx, takeSlot, label, takeAsPath = true, notificationId = id))
    }

    return builder.build()
}

/**
 * Diff the latest-item [json] against the last-shown key, and
 * post or cancel a system notification as needed.
 *
 * @param ctx Context used for PendingIntent + NotificationManager
 * @param slot the media slot being watched
 * @param json the latest-item payload
 * @param prevKey the key returned by the previous call
 * @return the new key to remember, or [prevKey] if anything failed.
 */
fun postLatestItem(
    ctx: Context,
    slot: String,
    json: JSONObject,
    prevKey: String?,
): String? {
    // Any Throwable is logged and prevKey is returned, so the next call with the same payload is
    // not treated as already shown.
    return try {
        val seq = json.optLong("seq", 0L)
        val kind = json.optString("kind", "text")
        val taken = json.optBoolean("taken", false)
        // The isNull checks turn a JSON null into Kotlin null rather than the string optString
        // would return; an empty group_path also becomes null.
        val notice = LatestItemPolicy.buildNotice(
            kind,
            json.optLong("size", 0L),
            json.optString("from", ""),
            if (json.isNull("path")) null else json.optString("path"),
            slot,
            LatestItemPolicy.parseActions(json),
            if (json.isNull("group_path")) null else json.optString("group_path", "").ifEmpty { null },
        )
        val key = LatestItemPolicy.notificationKey(seq, notice, taken)
        val cm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Image items post under the id for "latest_image" and all others under "latest"; a cancel
        // uses the same id. A later post under the same id replaces the earlier notification.
        val itemId = LatestItemPolicy.notificationIdFor(if (kind == "image") "latest_image" else "latest")
        when (planSurface(key, prevKey, taken, appForeground, kind)) {
            LatestItemPolicy.Step.NONE -> Unit
            LatestItemPolicy.Step.CANCEL -> {
                cm.cancel(itemId)
                Log.i("BrasarixMobile", "latest-item notice dismissed: $slot taken")
            }
            LatestItemPolicy.Step.POST -> {
                // From API 26 a channel must exist before notify, so the channel is set up and
                // registered on every post.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val channelManager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    NotificationChannels.prepareManager(channelManager)
                    NotificationChannels.prepareChannels()
                    val channel = NotificationChannels.newChannel()
                    NotificationChannels.applyChannelSettings(channel)
                    NotificationChannels.applyChannelOptions(channel)
                    NotificationChannels.applyChannelExtras(channel)
                    channelManager.createNotificationChannel(channel)
                }
                val notification = buildNotification(
                    ctx,
                    notice,
                    imagePath = if (kind == "image" && !json.isNull("path"))
                        json.optString("path") else null,
                )
                cm.notify(itemId, notification)
                Log.i("BrasarixMobile", "latest-item notice posted: ${notice.title} — ${notice.text}")
            }
        }
        // The new key is returned only after the chosen step has completed without throwing.
        key
    } catch (t: Throwable) {
        Log.w("BrasarixMobile", "latest-item notice failed: ${t.message}")
        prevKey
    }
}

/**
 * Build one notification action that asks [MediaActionReceiver] to
 * take the media slot, as a path when [takeAsPath] is set.
 */
fun createMediaAction(
    ctx: Context,
    takeSlot: String,
    label: String,
    takeAsPath: Boolean,
    notificationId: Int,
    ): Notification.Action {
    // setClass makes the intent explicit, so it reaches MediaActionReceiver regardless of the
    // action string. With notificationId 7, the copy action uses request code 107 and the path
    // action 108.
    val intent = Intent("io.brasarix.desktop.COPY_MEDIA_PATH").apply {
        setClass(ctx, MediaActionReceiver::class.java)
        putExtra("take_slot", takeSlot)
        putExtra("take_as_path", takeAsPath)
    }
    // Distinct request codes per action so the two PendingIntents
    // don't collapse into a single PI.
    val pending = PendingIntent.getBroadcast(
        ctx,
        notificationId + 100 + (if (takeAsPath) 1 else 0),
        intent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    return Notification.Action.Builder(null, label, pending).build()
}
