/*
 * The transition base. captureValues(root, start) captures the values of every view under root,
 * before (start) or after (end) a change; play(root) asks the subclass for an animator per view
 * whose values differ and runs them, logging the start and end of the transition. pause(root)
 * pauses the animators still running, so a newer transition on the same root takes over from there.
 */
package ui.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Copies are made with clone, which gives each copy empty value maps and an empty running list, so
 * a copy can be captured and played without touching the original.
 */
public abstract class Transition implements Cloneable {
    public static final String TAG = "Transition";
    /**
     * Views are stored in depth-first pre-order, so a parent is always listed before its children,
     * and play visits them in that order.
     */
    LinkedHashMap<View, TransitionValues> startValues = new LinkedHashMap<>();
    LinkedHashMap<View, TransitionValues> endValues = new LinkedHashMap<>();
    /**
     * These are the animators started by play whose end has not yet been seen; pause acts on this
     * list.
     */
    ArrayList<Animator> running = new ArrayList<>();
    /**
     * The duration is in milliseconds and is applied to each animator in play.
     */
    long duration = 300;

    abstract void captureValues(TransitionValues values);

    abstract Animator createAnimator(ViewGroup root, TransitionValues start, TransitionValues end);

    /**
     * Only the side being captured is cleared, so capturing the end values keeps the start values
     * from earlier.
     */
    public void captureValues(ViewGroup root, boolean start) {
        (start ? startValues : endValues).clear();
        capture(root, start);
    }

    /**
     * The walk covers the descendants of root but not root itself. Each TransitionValues records
     * this transition in targetedTransitions.
     */
    private void capture(ViewGroup group, boolean start) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            TransitionValues values = new TransitionValues(child);
            captureValues(values);
            values.targetedTransitions.add(this);
            (start ? startValues : endValues).put(child, values);
            if (child instanceof ViewGroup) {
                capture((ViewGroup) child, start);
            }
        }
    }

    public void play(ViewGroup root, Runnable onEnd) {
        Log.d(TAG, getClass().getSimpleName() + " start on " + root);
        // Views are taken from both sides: those with start values first, then those found only at
        // the end. createAnimator gets null for a missing side, which is a removed view for end
        // and an added view for start.
        ArrayList<View> views = new ArrayList<>(startValues.keySet());
        for (View view : endValues.keySet()) {
            if (!views.contains(view)) {
                views.add(view);
            }
        }
        for (View view : views) {
            Animator animator = createAnimator(root, startValues.get(view), endValues.get(view));
            if (animator == null) {
                continue;
            }
            Log.d(TAG, getClass().getSimpleName() + " animates " + view);
            animator.setDuration(duration);
            // Each animator's end removes it from running, and the last one to end runs finish, so
            // onEnd follows the longest animator.
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    running.remove(animation);
                    if (running.isEmpty()) {
                        finish(root, onEnd);
                    }
                }
            });
            running.add(animator);
        }
        // When no view changed, finish runs at once, so callers waiting on onEnd, such as
        // TransitionSet counting its children down, are still told.
        if (running.isEmpty()) {
            finish(root, onEnd);
            return;
        }
        // A copy is iterated because the end listeners remove entries from running.
        for (Animator animator : new ArrayList<>(running)) {
            animator.start();
        }
    }

    private void finish(ViewGroup root, Runnable onEnd) {
        Log.d(TAG, getClass().getSimpleName() + " end on " + root);
        if (onEnd != null) {
            onEnd.run();
        }
    }

    public void pause(View root) {
        // Paused animators stay in running and have not reached their end, so finish is not run
        // for them.
        for (Animator animator : running) {
            animator.pause();
        }
    }

    @Override
    public Transition clone() {
        try {
            Transition copy = (Transition) super.clone();
            copy.startValues = new LinkedHashMap<>();
            copy.endValues = new LinkedHashMap<>();
            copy.running = new ArrayList<>();
            return copy;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, because the class implements Cloneable.
            throw new AssertionError(e);
        }
    }
}
