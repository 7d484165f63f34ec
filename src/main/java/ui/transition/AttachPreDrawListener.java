/*
 * Starts a pending transition on the root's next draw: captures the end values, records the
 * transition as running for the root until it ends, and plays it. A root detached before its
 * draw drops the pending transition.
 */
package ui.transition;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.ArrayList;

public class AttachPreDrawListener implements View.OnAttachStateChangeListener, ViewTreeObserver.OnPreDrawListener {
    public Transition transition;
    public ViewGroup root;

    private void removeListeners() {
        root.getViewTreeObserver().removeOnPreDrawListener(this);
        root.removeOnAttachStateChangeListener(this);
    }

    @Override
    public boolean onPreDraw() {
        removeListeners();
        if (!TransitionHelper.pendingViews.remove(root)) {
            return true;
        }
        ArrayList running = (ArrayList) TransitionHelper.getRunningTransitions().get(root);
        if (running == null) {
            running = new ArrayList();
            TransitionHelper.getRunningTransitions().put(root, running);
        }
        running.add(transition);
        ArrayList list = running;
        transition.captureValues(root, false);
        transition.play(root, () -> list.remove(transition));
        return true;
    }

    @Override
    public void onViewAttachedToWindow(View view) {
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        removeListeners();
        TransitionHelper.pendingViews.remove(root);
    }
}
