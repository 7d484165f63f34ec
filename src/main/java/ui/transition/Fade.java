/*
 * Fade. The mode is 1 to fade in views that appear, 2 to fade out views that are hidden, or both
 * bits. Animates the view's transition alpha through TransitionViewUtils.translationAlpha.
 */
package ui.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.util.Property;
import android.view.View;
import android.view.ViewGroup;

public class Fade extends Transition {
    /**
     * Shown means visible and attached to a parent, so a view that is removed counts as hidden
     * even if its visibility stays VISIBLE.
     */
    static final String SHOWN = "fade:shown";
    /**
     * The visibility captured at the end is restored when the fade finishes.
     */
    static final String VISIBILITY = "fade:visibility";
    final int mode;

    public Fade(int mode) {
        this.mode = mode;
    }

    @Override
    void captureValues(TransitionValues values) {
        values.values.put(VISIBILITY, values.view.getVisibility());
        values.values.put(SHOWN, values.view.getVisibility() == View.VISIBLE && values.view.getParent() != null);
    }

    /**
     * Missing values count as not shown, so a view that has no start values, such as one just
     * added, is treated as appearing.
     */
    private static boolean shown(TransitionValues values) {
        return values != null && Boolean.TRUE.equals(values.values.get(SHOWN));
    }

    @Override
    Animator createAnimator(ViewGroup root, TransitionValues start, TransitionValues end) {
        // No animator is made when the view has no end values or when its shown state did not
        // change.
        if (end == null || shown(start) == shown(end)) {
            return null;
        }
        View view = end.view;
        int endVisibility = (Integer) end.values.get(VISIBILITY);
        boolean appearing = shown(end);
        // Mode bit 1 covers appearing views and bit 2 covers views being hidden. With mode 1 and a
        // view being hidden, 1 & 2 is 0, so no animator is made.
        if ((mode & (appearing ? 1 : 2)) == 0) {
            return null;
        }
        // The view is forced visible so that a view hidden by the change can still be seen fading
        // out. The end listener then restores full alpha and the captured end visibility.
        view.setVisibility(View.VISIBLE);
        TransitionViewUtils.setTransitionAlpha(view, appearing ? 0 : 1);
        Animator animator = ObjectAnimator.ofFloat(view, (Property) TransitionViewUtils.translationAlpha,
                appearing ? 0f : 1f, appearing ? 1f : 0f);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                TransitionViewUtils.setTransitionAlpha(view, 1);
                view.setVisibility(endVisibility);
            }
        });
        return animator;
    }
}
