package io.brasarix.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The app's jobs, run through MainActivity and its receivers with the daemon stand-in up. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest extends DaemonTestBase {
    /**
     * Looks up the notification posted under this id with no tag, or null when none is showing;
     * the ids used below are an offset plus a request id.
     */
    Notification posted(int id) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    String clipText() {
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Null means there is no primary clip at all; a first item with no text comes back as the
        // string "null", because String.valueOf is given a null reference.
        return cm.hasPrimaryClip() ? String.valueOf(cm.getPrimaryClip().getItemAt(0).getText()) : null;
    }

    /** Launch, page load, service start, clipboard sync, file offer with Accept, transfer progress. */
    @Test
    public void launchedAppSyncsWithTheDaemon() throws Exception {
        // setup() drives the activity through create, start and resume, so the full launch path
        // runs before any check.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).setClassName(app, MainActivity.class.getName())).setup();
        MainActivity activity = controller.get();
        waitFor("page loaded", () -> activity.webView != null
                && "http://127.0.0.1:15282/".equals(shadowOf(activity.webView).getLastLoadedUrl()));
        waitFor("service started", () -> {
            // peekNextStartedService reads the next started-service intent without removing it, so
            // waitFor can repeat this check.
            Intent started = shadowOf(app).peekNextStartedService();
            return started != null && started.getComponent().getClassName().equals(DaemonService.class.getName());
        });
        assertNotNull("transfers channel", ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannels());

        // pushText makes the text the daemon's next pending item; the app is expected to fetch it
        // and put it on the clipboard.
        daemon.pushText("copied on the desktop", "desktop");
        waitFor("peer text on the clipboard", () -> "copied on the desktop".equals(clipText()));

        // The offer's notification id is 1000 plus the request id and its transfer's is 200000
        // plus it, so request id 3 gives 1003 and 200003.
        long id = daemon.offerFile("report.pdf", 2048);
        waitFor("offer notification", () -> posted(1000 + (int) id) != null);
        posted(1000 + (int) id).actions[0].actionIntent.send();
        waitFor("accept reached the daemon", () -> daemon.transfers().length() == 1);
        waitFor("transfer progress notification", () -> posted(200000 + (int) id) != null);

        // The activity is expected to have released its WebView by the time stop returns.
        controller.pause().stop();
        assertEquals(null, activity.webView);
    }

    /** Text, image and a pair of files shared to the app each reach the daemon. */
    @Test
    public void sharesReachTheDaemon() throws Exception {
        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared words");
        // create() alone is enough for a share intent; receivedText on the daemon holds the last
        // text posted to it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, text).create().get();
        waitFor("shared text", () -> "shared words".equals(daemon.receivedText));

        File image = new File(app.getCacheDir(), "photo.png");
        Files.write(image.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        // Later shares go through onNewIntent on the same activity. The file holds only a few
        // header bytes in the cache directory and is passed as a file: URI.
        activity.onNewIntent(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image)));
        waitFor("shared image", () -> received().endsWith("image.png"));

        ArrayList<Uri> files = new ArrayList<>();
        for (String name : new String[] {"a.txt", "b.txt"}) {
            File file = new File(app.getCacheDir(), name);
            Files.write(file.toPath(), name.getBytes());
            files.add(Uri.fromFile(file));
        }
        // Both files go in one ACTION_SEND_MULTIPLE as an EXTRA_STREAM list, and each is expected
        // to be stored under its own name.
        activity.onNewIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, files));
        waitFor("both shared files", () -> received().contains("a.txt") && received().contains("b.txt"));
    }

    String received() {
        return String.join(",", new File(app.getFilesDir(), "daemon").list());
    }

    /** A latest-item notification's action takes the item on the daemon. */
    @Test
    public void latestItemActionTakesTheItem() throws Exception {
        daemon.pushText("latest words", "desktop");
        // Reading the pending endpoint takes the pending text away but leaves the latest slot in
        // place, so later polls still see this item with acts [item].
        String body = ClipboardBridge.INSTANCE.getJson(ClipboardBridge.DAEMON + "/api/clipboard/android/pending", app);
        JSONObject latest = ClipboardBridge.INSTANCE.latestObject(body, "latest");
        // appForeground is a static flag shared by every test, so each test sets it before
        // posting.
        LatestItemNotifier.appForeground = false;
        assertNotNull(LatestItemNotifier.postLatestItem(app, "latest", latest, null));
        Notification notice = posted(LatestItemPolicy.notificationIdFor("latest"));
        notice.actions[0].actionIntent.send();
        waitFor("item taken", () -> {
            // Each poll also consumes whatever text is pending; only the latest item's taken flag
            // is checked.
            String again = ClipboardBridge.INSTANCE.getJson(ClipboardBridge.DAEMON + "/api/clipboard/android/pending", app);
            JSONObject item = ClipboardBridge.INSTANCE.latestObject(again, "latest");
            return item != null && item.optBoolean("taken");
        });
    }

    /** A taken image item clears the image notification, whichever slot reported it. */
    @Test
    public void takenImageItemIsDismissed() throws Exception {
        LatestItemNotifier.appForeground = false;
        JSONObject image = new JSONObject().put("seq", 4).put("kind", "image").put("size", 10).put("from", "pc");
        String key = LatestItemNotifier.postLatestItem(app, "latest", image, null);
        // The notice is found under the latest_image id even though the item came in the latest
        // slot, since its kind is image.
        assertNotNull(posted(LatestItemPolicy.notificationIdFor("latest_image")));
        // image.put changes and returns the same object, so this call carries the same seq with
        // taken set plus the key from the first post; the test expects the image notice to be
        // cancelled.
        LatestItemNotifier.postLatestItem(app, "latest", image.put("taken", true), key);
        assertNull(posted(LatestItemPolicy.notificationIdFor("latest_image")));
    }

    /** Page script's postMessage reaches Rust.ipc. */
    @Test
    public void ipcPostMessageReachesRust() {
        ShadowLog.clear();
        new Ipc(new RustWebView(app, 3), new RustWebViewClient(7L)).postMessage("{\"cmd\":\"ping\"}");
        assertTrue(ShadowLog.getLogsForTag("BrasarixRust").get(0).msg.contains("ping"));
    }
}
