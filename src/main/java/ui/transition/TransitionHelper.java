/*
 * Starts a deferred transition on a root layout and keeps a per-thread store of the transitions
 * already recorded for each root. beginDelayedTransition stops early for a root that is already
 * pending or not yet laid out. Otherwise it adds the root to the shared static pendingViews list
 * and clones the chosen transition. It calls w(root) on each transition recorded for that root,
 * then h(root, true) on the clone, and hands the clone and root to one p_2 listener.
 * getRunningTransitions supplies the store, caching it per thread behind a WeakReference.
 */
package ui.transition;

import android.widget.FrameLayout;

import androidx.collection.ArrayMap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import ui.transition.a_2;
import ui.transition.f_2;
import ui.transition.h;
import ui.transition.m_2;
import ui.transition.p_2;

public abstract class TransitionHelper {
    public static final a_2 defaultTransition;
    public static final ThreadLocal runningTransitions;
    public static final ArrayList pendingViews;

    static {
        // The fallback transition is built once at class load, with I() called on h(2), then f_2,
        // then h(1), in that order.
        a_2 transitionSet = new a_2();
        transitionSet.D = new ArrayList();
        transitionSet.G = false;
        transitionSet.H = 0;
        transitionSet.E = false;
        transitionSet.I(new h(2));
        transitionSet.I(new f_2());
        transitionSet.I(new h(1));
        defaultTransition = transitionSet;
        runningTransitions = new ThreadLocal();
        pendingViews = new ArrayList();
    }

    public static void beginDelayedTransition(FrameLayout root, m_2 transition) {
        ArrayList arrayList = pendingViews;
        // The contains check stops a second start on the same root while it is still in
        // pendingViews, and a root that has not been laid out is skipped entirely.
        if (arrayList.contains(root) || !root.isLaidOut()) {
            return;
        }
        arrayList.add(root);
        // A null transition falls back to the shared defaultTransition, and the listener receives
        // the clone rather than the instance passed in.
        m_2 clone = (transition == null ? defaultTransition : transition).clone();
        ArrayMap runningTransitions2 = getRunningTransitions();
        ArrayList arrayList3 = (ArrayList) runningTransitions2.getOrDefault(root, null);
        // Every transition already recorded for this root gets w(root) before the new clone's
        // h(root, true) runs; a missing or empty list skips this step.
        if (arrayList3 != null && arrayList3.size() > 0) {
            int size = arrayList3.size();
            int i = 0;
            while (i < size) {
                Object running = arrayList3.get(i);
                i++;
                ((m_2) running).w(root);
            }
        }
        clone.h(root, true);
        // A view that already carries a tag at this id is rejected.
        if (root.getTag(2131231148) != null) {
            throw new ClassCastException();
        }
        root.setTag(2131231148, null);
        // One p_2 instance is registered both for attach-state changes and for pre-draw, with its
        // d and e fields set before either registration.
        p_2 attachPreDrawListener = new p_2();
        attachPreDrawListener.d = clone;
        attachPreDrawListener.e = root;
        root.addOnAttachStateChangeListener(attachPreDrawListener);
        root.getViewTreeObserver().addOnPreDrawListener(attachPreDrawListener);
    }

    public static ArrayMap getRunningTransitions() {
        ThreadLocal threadLocal = runningTransitions;
        // Because the store sits behind a WeakReference, it can be collected; a cleared or
        // never-set reference leads to a fresh store being created and cached for this thread.
        WeakReference weakReference = (WeakReference) threadLocal.get();
        if (weakReference != null) {
            ArrayMap arrayMap = (ArrayMap) weakReference.get();
            if (arrayMap != null) {
                return arrayMap;
            }
        }
        ArrayMap arrayMap2 = new ArrayMap();
        threadLocal.set(new WeakReference(arrayMap2));
        return arrayMap2;
    }
}
