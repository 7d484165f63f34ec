/*
 * Starts a deferred transition on a root layout and keeps a per-thread store of the transitions
 * already recorded for each root. beginDelayedTransition stops early for a root that is already
 * pending or not yet laid out. Otherwise it adds the root to the shared static pendingViews list
 * and clones the chosen transition. It calls pause(root) on each transition recorded for that
 * root, then captureValues(root, true) on the clone, and hands the clone and root to one
 * AttachPreDrawListener.
 * getRunningTransitions supplies the store, caching it per thread behind a WeakReference.
 */
package ui.transition;

import android.widget.FrameLayout;

import androidx.collection.ArrayMap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class TransitionHelper {
    public static final TransitionSet defaultTransition;
    public static final ThreadLocal runningTransitions;
    public static final ArrayList pendingViews;

    static {
        // The fallback transition is built once at class load, with addTransition called on Fade(2),
        // then ChangeBounds, then Fade(1), in that order.
        TransitionSet transitionSet = new TransitionSet();
        transitionSet.transitions = new ArrayList();
        transitionSet.playTogether = false;
        transitionSet.runningCount = 0;
        transitionSet.started = false;
        transitionSet.addTransition(new Fade(2));
        transitionSet.addTransition(new ChangeBounds());
        transitionSet.addTransition(new Fade(1));
        defaultTransition = transitionSet;
        runningTransitions = new ThreadLocal();
        pendingViews = new ArrayList();
    }

    public static void beginDelayedTransition(FrameLayout root, Transition transition) {
        // The contains check stops a second start on the same root while it is still in
        // pendingViews, and a root that has not been laid out is skipped entirely.
        if (pendingViews.contains(root) || !root.isLaidOut()) {
            return;
        }
        pendingViews.add(root);
        // A null transition falls back to the shared defaultTransition, and the listener receives
        // the clone rather than the instance passed in.
        Transition clone = (transition == null ? defaultTransition : transition).clone();
        ArrayList runningForRoot = (ArrayList) getRunningTransitions().getOrDefault(root, null);
        // Every transition already recorded for this root gets pause(root) before the new clone's
        // captureValues(root, true) runs; a missing or empty list skips this step.
        if (runningForRoot != null) {
            for (Object running : runningForRoot) {
                ((Transition) running).pause(root);
            }
        }
        clone.captureValues(root, true);
        // A view that already carries a tag at this id is rejected.
        if (root.getTag(2131231148) != null) {
            throw new ClassCastException();
        }
        root.setTag(2131231148, null);
        // One AttachPreDrawListener is registered both for attach-state changes and for pre-draw,
        // with its transition and root fields set before either registration.
        AttachPreDrawListener attachPreDrawListener = new AttachPreDrawListener();
        attachPreDrawListener.transition = clone;
        attachPreDrawListener.root = root;
        root.addOnAttachStateChangeListener(attachPreDrawListener);
        root.getViewTreeObserver().addOnPreDrawListener(attachPreDrawListener);
    }

    public static ArrayMap getRunningTransitions() {
        // Because the store sits behind a WeakReference, it can be collected; a cleared or
        // never-set reference leads to a fresh store being created and cached for this thread.
        WeakReference weakReference = (WeakReference) runningTransitions.get();
        if (weakReference != null) {
            ArrayMap arrayMap = (ArrayMap) weakReference.get();
            if (arrayMap != null) {
                return arrayMap;
            }
        }
        ArrayMap store = new ArrayMap();
        runningTransitions.set(new WeakReference(store));
        return store;
    }
}
