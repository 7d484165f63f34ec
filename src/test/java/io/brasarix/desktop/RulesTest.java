/*
 * Checks the pure rules behind sharing, clipboard files, latest-item and transfer notifications
 * and the device name. It calls the policy classes directly with fixed inputs, and no daemon or
 * activity is involved. Robolectric supplies the Android classes, and ReflectionHelpers lets
 * device() overwrite Build.MANUFACTURER and Build.MODEL. Each assertion pins one worked case, so
 * changing an expected value here means changing the rule it covers.
 */
package io.brasarix.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The rules that sharing, notifications and the device name rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * A fresh directory for each test, deleted afterwards, serves as the home folder for
     * saveDeviceName.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void imageMimeIsTheMostConcreteOfProviderIntentAndExtension() {
        // The second argument wins when it is concrete, after trimming, lowercasing and dropping
        // parameters. When it is a wildcard, a concrete first argument beats the extension. The
        // extension decides last and is read case-insensitively after the query and fragment are
        // cut off. If nothing is concrete the result is null.
        assertEquals("image/png", SharePolicy.concreteImageMime("image/jpeg", " Image/PNG; q=1", "a.jpg"));
        assertEquals("image/jpeg", SharePolicy.concreteImageMime("image/jpeg", "image/*", "a.png"));
        assertEquals("image/webp", SharePolicy.concreteImageMime("image/*", null, "content://x/a.WEBP?x=1#y"));
        assertNull(SharePolicy.concreteImageMime("image/*", "", "a.txt"));
        assertNull(SharePolicy.normalizeMime(" ; "));
    }

    @Test
    public void multipleShareDropsBlankUrisAndSplitsImagesFromFiles() {
        assertTrue(SharePolicy.classifyMultiple("android.intent.action.SEND", "image/png", List.of("a.png")).isEmpty());
        List<SharePolicy.Share> images = SharePolicy.classifyMultiple("android.intent.action.SEND_MULTIPLE", "image/*",
                Arrays.asList("file:///a.gif", " ", "file:///b"));
        assertEquals(2, images.size());
        assertEquals("image/gif", ((SharePolicy.Share.Image) images.get(0)).mime);
        assertEquals("image/*", ((SharePolicy.Share.Image) images.get(1)).mime);
        SharePolicy.Share file = SharePolicy.classifyMultiple("android.intent.action.SEND_MULTIPLE", null, List.of("file:///c.png")).get(0);
        assertEquals("application/octet-stream", ((SharePolicy.Share.File) file).mime);
    }

    @Test
    public void clipFileOffersItsTypeThenPlainText() {
        assertEquals(List.of("image/png", "text/plain"), ClipFilePolicy.buildSpec(" image/png ", "p").mimeTypes);
        assertEquals(List.of("text/plain"), ClipFilePolicy.buildSpec("text/plain", "p").mimeTypes);
        assertEquals(List.of("application/octet-stream", "text/plain"), ClipFilePolicy.buildSpec("*/*", "p").mimeTypes);
        assertEquals(List.of("application/octet-stream", "text/plain"), ClipFilePolicy.buildSpec("png", "p").mimeTypes);
    }

    @Test
    public void latestItemNoticeFollowsKindAndOfferedActions() throws Exception {
        // Duplicate entries collapse, so three acts give a set of two.
        Set actions = LatestItemPolicy.parseActions(new JSONObject("{\"acts\":[\"item\",\"path\",\"item\"]}"));
        assertEquals(2, actions.size());
        // 2097152 bytes is exactly 2 × 1048576 and shows as 2.0 MB with one decimal. A blank
        // sender becomes unknown, and the last argument is returned as the big text.
        LatestItemPolicy.Notice image = LatestItemPolicy.buildNotice("image", 2097152, " ", "/d/p.png", "latest_image", actions, "/d");
        assertEquals("Image (2.0 MB) from unknown", image.text);
        assertEquals("Copy image", image.actionLabel);
        assertEquals("/d", image.bigText);
        LatestItemPolicy.Notice file = LatestItemPolicy.buildNotice("file", 3072, "pc", "/d/r.pdf", "latest",
                LatestItemPolicy.parseActions(new JSONObject()), "/d");
        assertEquals("File r.pdf (3 KB) from pc", file.text);
        assertNull(file.actionLabel);
        assertNull(file.bigText);
        // Sizes below 1024 stay in bytes. latest_image has its own notification id, while a name
        // such as other gets 300000. The key reads 5|taken once the item is taken and 5||
        // otherwise, so taking an item changes its key.
        assertEquals("1023 B", LatestItemPolicy.formatSize(1023));
        assertEquals(300001, LatestItemPolicy.notificationIdFor("latest_image"));
        assertEquals(300000, LatestItemPolicy.notificationIdFor("other"));
        assertEquals("5|taken", LatestItemPolicy.notificationKey(5, file, true));
        assertEquals("5||", LatestItemPolicy.notificationKey(5, file, false));
    }

    @Test
    public void latestItemSurfaceIsPostedOnlyWhenNewAndUnseen() {
        // An unchanged key gives NONE, and a changed key with the third and fourth arguments both
        // true gives CANCEL. With no previous key and the fourth argument false the item is
        // posted. With that argument true, a text item gives NONE while an image is still posted.
        assertEquals(LatestItemPolicy.Step.NONE, LatestItemNotifier.planSurface("k", "k", true, false, "text"));
        assertEquals(LatestItemPolicy.Step.CANCEL, LatestItemNotifier.planSurface("k", "j", true, true, "text"));
        assertEquals(LatestItemPolicy.Step.NONE, LatestItemNotifier.planSurface("k", null, false, true, "text"));
        assertEquals(LatestItemPolicy.Step.POST, LatestItemNotifier.planSurface("k", null, false, true, "image"));
        assertEquals(LatestItemPolicy.Step.POST, LatestItemNotifier.planSurface("k", null, false, false, "text"));
    }

    @Test
    public void pendingOffersShowNewOnesAndCancelGoneOnes() {
        PendingNotificationPolicy.Pending a = new PendingNotificationPolicy.Pending(1, "a", 1);
        PendingNotificationPolicy.Pending b = new PendingNotificationPolicy.Pending(2, "b", 2);
        // Offer 1 is already shown and 2 is new, so only b is shown; 9 is shown but no longer
        // pending, so it is cancelled.
        PendingNotificationPolicy.Plan plan = PendingNotificationPolicy.buildPlan(List.of(a, b), Set.of(1L, 9L));
        assertEquals(List.of(b), plan.getShow());
        assertEquals(List.of(9L), plan.getCancel());
    }

    static TransferProgressPolicy.Row row(long id, String direction, String status, long total, long done, long speed) {
        // Fixes the peer as pc and the kind as image, so rows differ only in id, direction, status
        // and byte counts.
        return new TransferProgressPolicy.Row(id, direction, "pc", "image", total, done, status, speed, null);
    }

    @Test
    public void transfersShowProgressAndKeepFinishedOnlyWhileShown() {
        // Row 1 has 5000 done against a total of 3000. Its text puts done first, uses 1000-based
        // sizes with one decimal, and its percent is capped at 100. Among the finished rows, 2 is
        // in the first set but not the second, so it stays shown and is not ongoing. Row 3 is in
        // both sets and is dropped, and row 4 was never shown. Id 7 is shown but has no row, so it
        // is cancelled.
        TransferProgressPolicy.Plan plan = TransferProgressPolicy.buildPlan(List.of(
                row(1, "sending", "in_progress", 3000, 5000, 1500),
                row(2, "receiving", "complete", 10, 10, 0),
                row(3, "receiving", "complete", 10, 10, 0),
                row(4, "receiving", "complete", 10, 10, 0)), Set.of(2L, 3L, 7L), Set.of(3L));
        TransferProgressPolicy.Model sending = plan.show.get(0);
        assertEquals("Sending image to pc", sending.title);
        assertEquals("5.0 KB of 3.0 KB · 1.5 KB/s", sending.text);
        assertEquals(Integer.valueOf(100), sending.percent);
        assertEquals(2, plan.show.size());
        assertEquals(2L, plan.show.get(1).id);
        assertFalse(plan.show.get(1).ongoing);
        assertEquals(List.of(7L), plan.cancel);
        // Gigabytes get two decimals, so 3200000000 shows as 3.20 GB, and a negative count stays
        // in bytes.
        assertEquals("3.20 GB", TransferProgressPolicy.formatBytes(3200000000L));
        assertEquals("-5 B", TransferProgressPolicy.formatBytes(-5));
    }

    static void device(String manufacturer, String model) {
        // The values set here last until the next call, so the save checks below see the last pair
        // given.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
        ReflectionHelpers.setStaticField(Build.class, "MODEL", model);
    }

    @Test
    public void deviceNameJoinsBrandAndModelOnce() throws Exception {
        // A lowercase brand is capitalised and put before the model, and a model that already
        // starts with the brand is not prefixed again. google with Pixel 9 yields the model alone,
        // and a blank brand with an empty model falls back to Android.
        device("samsung", "SM-S938B");
        assertEquals("Samsung SM-S938B", DeviceName.deviceName());
        device("Google", "Google Pixel 8");
        assertEquals("Google Pixel 8", DeviceName.deviceName());
        device("google", "Pixel 9");
        assertEquals("Pixel 9", DeviceName.deviceName());
        device(" ", "");
        assertEquals("Android", DeviceName.deviceName());

        File home = folder.getRoot();
        // The last pair set, blank and empty, is what gets saved, which is why node_name holds
        // Android. saveDeviceName reports whether it wrote: it keeps an existing name such as mine
        // but replaces a whitespace-only one.
        assertTrue(DeviceName.saveDeviceName(home));
        File node = new File(home, ".config/brasarix/node_name");
        assertEquals("Android", new String(Files.readAllBytes(node.toPath())));
        Files.write(node.toPath(), "mine".getBytes());
        assertFalse(DeviceName.saveDeviceName(home));
        Files.write(node.toPath(), " \n".getBytes());
        assertTrue(DeviceName.saveDeviceName(home));
        // With no parts the user agent is Tauri; each part given is appended after a slash.
        assertEquals("Tauri", Logger.Companion.userAgent());
        assertEquals("Tauri/a/b", Logger.Companion.userAgent("a", "b"));
    }
}
