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

public class p_2 implements View.OnAttachStateChangeListener, ViewTreeObserver.OnPreDrawListener {
    public m_2 d;
    public ViewGroup e;

    private void removeListeners() {
        e.getViewTreeObserver().removeOnPreDrawListener(this);
        e.removeOnAttachStateChangeListener(this);
    }

    @Override
    public boolean onPreDraw() {
        removeListeners();
        if (!TransitionHelper.pendingViews.remove(e)) {
            return true;
        }
        ArrayList running = (ArrayList) TransitionHelper.getRunningTransitions().get(e);
        if (running == null) {
            running = new ArrayList();
            TransitionHelper.getRunningTransitions().put(e, running);
        }
        running.add(d);
        ArrayList list = running;
        d.h(e, false);
        d.play(e, () -> list.remove(d));
        return true;
    }

    @Override
    public void onViewAttachedToWindow(View view) {
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        removeListeners();
        TransitionHelper.pendingViews.remove(e);
    }
}
