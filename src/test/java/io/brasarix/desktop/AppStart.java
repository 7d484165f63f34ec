/*
 * The app's start (README): Robolectric, as the Android host, launches the real MainActivity with
 * the launcher intent, or with a share intent when -Dshare.text=..., or -Dshare.files=a,b is
 * given, and runs its main looper for -Drun.seconds (20 by default) while the app's log goes to
 * the terminal. Once the daemon stand-in is up, -Dpeer.text=... is pushed to it as a peer's copied
 * text and -Dpeer.file=name is offered as a peer's file. Run it with: mvn -B test -Dtest=AppStart
 */
package io.brasarix.desktop;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String text = System.getProperty("share.text");
        String files = System.getProperty("share.files");
        if (text != null) {
            intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        } else if (files != null) {
            ArrayList<Uri> uris = new ArrayList<>();
            for (String path : files.split(",")) {
                uris.add(Uri.fromFile(new File(path).getAbsoluteFile()));
            }
            String type = Files.probeContentType(new File(files.split(",")[0]).toPath());
            intent = uris.size() == 1
                    ? new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uris.get(0))
                    : new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setClassName("io.brasarix.desktop", MainActivity.class.getName());
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        long end = System.currentTimeMillis() + 1000L * Long.getLong("run.seconds", 20);
        boolean peerDone = false;
        while (System.currentTimeMillis() < end) {
            if (!peerDone && daemon.BridgeDaemon.get() != null) {
                peerDone = true;
                if (System.getProperty("peer.text") != null) {
                    daemon.BridgeDaemon.get().pushText(System.getProperty("peer.text"), "desktop");
                }
                if (System.getProperty("peer.file") != null) {
                    daemon.BridgeDaemon.get().offerFile(System.getProperty("peer.file"), 2048);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null) {
                Robolectric.buildService(DaemonService.class, service).create().startCommand(0, 1);
            }
            Thread.sleep(100);
        }
    }
}
