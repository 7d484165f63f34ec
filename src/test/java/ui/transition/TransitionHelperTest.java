/*
 * Checks that TransitionHelper.beginDelayedTransition ignores a detached view and records a
 * laid-out root only once, even when called twice. After a child is added and the main looper runs
 * for a second, it expects a Fade logged for the child, the child's alpha back at 1, and both the
 * pending list and the root's running list empty.
 */
package ui.transition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TransitionHelperTest {
    @Test
    public void delayedTransitionAnimatesAnAddedChildOnce() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The store sits behind a WeakReference; holding it keeps a GC from swapping in a fresh one.
        java.util.Map running = TransitionHelper.getRunningTransitions();
        FrameLayout detached = new FrameLayout(activity);
        TransitionHelper.beginDelayedTransition(detached, null);
        // A view that is not yet attached adds no pending entry.
        assertTrue(TransitionHelper.pendingViews.isEmpty());

        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        // Running the looper lets the content view attach and lay out before the transition
        // begins.
        shadowOf(Looper.getMainLooper()).idle();
        TransitionHelper.beginDelayedTransition(root, null);
        TransitionHelper.beginDelayedTransition(root, null);
        // The second call for the same root adds nothing, so only one entry is pending.
        assertEquals(1, TransitionHelper.pendingViews.size());
        View child = new View(activity);
        root.addView(child);
        // Moving the looper clock forward a second lets the transition start, animate the child
        // and finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ShadowLog.getLogsForTag("Transition").stream().anyMatch(l -> l.msg.equals("Fade animates " + child)));
        assertEquals(1f, child.getTransitionAlpha(), 0f);
        assertTrue(TransitionHelper.pendingViews.isEmpty());
        assertTrue(((java.util.List) running.get(root)).isEmpty());
    }
}
