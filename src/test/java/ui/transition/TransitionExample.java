/*
 * Example for the ui.transition library (README): a child is added to a laid-out FrameLayout after
 * TransitionHelper.beginDelayedTransition, and the log shows each transition start and end.
 * Run it with: mvn -B test -Dtest=TransitionExample
 */
package ui.transition;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TransitionExample {
    @Test
    public void run() {
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        TextView child = new TextView(activity);
        child.setText("hello");
        TransitionHelper.beginDelayedTransition(root, null);
        root.addView(child);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("child alpha after the transition: " + child.getTransitionAlpha());
    }
}
