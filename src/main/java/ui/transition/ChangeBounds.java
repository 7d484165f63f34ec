/*
 * Bounds change: a view whose left, top, right or bottom moved is put back at its start bounds
 * and animated to its end bounds through TransitionViewUtils.setLeftTopRightBottom.
 */
package ui.transition;

import android.animation.Animator;
import android.animation.RectEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

public class ChangeBounds extends Transition {
    /**
     * This key holds the view's layout bounds in its parent's coordinates, as a Rect.
     */
    static final String BOUNDS = "bounds:rect";

    @Override
    void captureValues(TransitionValues values) {
        View view = values.view;
        values.values.put(BOUNDS, new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom()));
    }

    @Override
    Animator createAnimator(ViewGroup root, TransitionValues start, TransitionValues end) {
        // No animator is made for a view missing on either side or with equal start and end
        // bounds, so views that are added or removed are left to other transitions such as Fade.
        if (start == null || end == null || start.values.get(BOUNDS).equals(end.values.get(BOUNDS))) {
            return null;
        }
        View view = end.view;
        Rect from = (Rect) start.values.get(BOUNDS);
        // RectEvaluator interpolates each side on its own: a left edge going from 0 to 100 is at
        // 50 halfway through.
        ValueAnimator animator = ValueAnimator.ofObject(new RectEvaluator(), from, end.values.get(BOUNDS));
        animator.addUpdateListener(animation -> {
            Rect r = (Rect) animation.getAnimatedValue();
            TransitionViewUtils.setLeftTopRightBottom(view, r.left, r.top, r.right, r.bottom);
        });
        // Layout has already applied the end bounds, so the view is put back at its start bounds
        // before the animator runs; without this it would show at its end position first.
        TransitionViewUtils.setLeftTopRightBottom(view, from.left, from.top, from.right, from.bottom);
        return animator;
    }
}
