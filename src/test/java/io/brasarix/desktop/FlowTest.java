package io.brasarix.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import daemon.BridgeDaemon;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import kotlin.jvm.internal.Ref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Error paths and the loops the jobs rest on: load retry, sync-state poller, refused shares. */
@RunWith(RobolectricTestRunner.class)
public class FlowTest extends DaemonTestBase {
    /**
     * Builds a fake GET request for the daemon's page in which only the main-frame flag varies, so
     * a test can tell frame kinds apart in onReceivedError.
     */
    static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("http://127.0.0.1:15282/"); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void mainFrameErrorsRetryTheLoadUpToThirtyAttempts() {
        WebView view = new WebView(app);
        Robolectric.buildActivity(android.app.Activity.class).setup().get().setContentView(view);
        // The same Ref cells are handed to both TryLoadRunnable and AttachWebViewClient, so the
        // test can read the retry counter and set it directly.
        Ref.IntRef retries = new Ref.IntRef();
        Ref.BooleanRef started = new Ref.BooleanRef();
        TryLoadRunnable tryLoad = new TryLoadRunnable(retries, started, view);
        AttachWebViewClient client = new AttachWebViewClient(started, new Ref.BooleanRef(),
                Robolectric.buildActivity(MainActivity.class).get(), app, retries, tryLoad);
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return -6; }
            public CharSequence getDescription() { return "refused"; }
        };
        tryLoad.run();
        // A subframe error comes first. The four seconds of looper time let any retry that the
        // client posts with a delay run before the counter is read.
        client.onReceivedError(view, request(false), error);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(1, retries.element);
        client.onReceivedError(view, request(true), error);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(2, retries.element);
        // The retry is expected to have loaded the daemon page into the same view.
        assertEquals("http://127.0.0.1:15282/", shadowOf(view).getLastLoadedUrl());
        // Setting the counter to the cap checks that a further main-frame error leaves it at 30
        // instead of retrying again.
        retries.element = 30;
        client.onReceivedError(view, request(true), error);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(30, retries.element);
    }

    @Test
    public void pollerFollowsSyncStateWhileInForegroundOnly() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(DaemonService.pollingActive);
        waitFor("service started", () -> shadowOf(app).getNextStartedService() != null);

        BridgeDaemon.stop();
        assertNull(DaemonService.Companion.querySyncEnabled(app));
        Thread.sleep(1500);
        assertNull("no answer keeps the service", shadowOf(app).getNextStoppedService());
        daemon = BridgeDaemon.start(app.getFilesDir().getPath());

        daemon.syncEnabled = false;
        waitFor("service stopped", () -> shadowOf(app).getNextStoppedService() != null);
        assertFalse(DaemonService.lastSyncEnabled);
        // Stopping the activity must clear pollingActive, as the foreground observer's onStop
        // does. The poller thread is then expected to end and clear pollerRunning.
        controller.pause().stop();
        assertFalse(DaemonService.pollingActive);
        waitFor("poller ended", () -> !DaemonService.pollerRunning);
    }

    /**
     * Answers every query with one row whose OpenableColumns.SIZE is 100,000,001 bytes, a size the
     * test expects the app to refuse. Its other operations do nothing.
     */
    public static class SizedProvider extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.SIZE});
            cursor.addRow(new Object[] {100_000_001L});
            return cursor;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void blankAndOversizedSharesAreNotSent() throws Exception {
        // Captured logs are cleared so the log check below sees only this activity's output.
        ShadowLog.clear();
        // The shared text is only whitespace; create() alone is enough for the activity to handle
        // it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "  ")).create().get();
        assertFalse(ShadowLog.getLogsForTag("BrasarixMobile").stream().anyMatch(l -> l.msg.startsWith("share received")));
        assertFalse(((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).hasPrimaryClip());

        Robolectric.setupContentProvider(SizedProvider.class, "sized");
        activity.onNewIntent(new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://sized/big.pdf")));
        // The refusal is awaited with waitFor because the toast appears only after the looper and
        // other threads have run.
        waitFor("size refusal", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("too large"));
        assertNull(daemon.receivedText);
        assertEquals(0, new File(app.getFilesDir(), "daemon").list().length);
    }
}
