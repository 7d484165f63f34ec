package io.brasarix.desktop;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import daemon.BridgeDaemon;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** The daemon stand-in up on the test application's files dir, and waiting on the main looper. */
public abstract class DaemonTestBase {
    Application app;
    BridgeDaemon daemon;

    @Before
    public void startDaemon() throws Exception {
        app = RuntimeEnvironment.getApplication();
        daemon = BridgeDaemon.start(app.getFilesDir().getPath());
    }

    @After
    public void stopDaemon() {
        BridgeDaemon.stop();
    }

    /**
     * The condition is checked up to 151 times. Each round idles the main looper for 100 ms so
     * posted and delayed runnables run, then sleeps 100 ms of real time so other threads can
     * progress. That gives about 15 s of each before the assertion fails with the message in what.
     */
    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        boolean ok = done.getAsBoolean();
        for (int i = 0; i < 150 && !ok; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            ok = done.getAsBoolean();
        }
        assertTrue(what, ok);
    }
}
