/*
 * A transition set: D holds the transitions, G plays them together when true and one after
 * another when false, H counts those still running and E is set once the set has started.
 */
package ui.transition;

import android.animation.Animator;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class a_2 extends m_2 {
    public ArrayList D = new ArrayList();
    public boolean G = true;
    public int H;
    public boolean E;

    public void I(m_2 transition) {
        D.add(transition);
    }

    @Override
    void captureValues(TransitionValues values) {
    }

    @Override
    Animator createAnimator(ViewGroup root, TransitionValues start, TransitionValues end) {
        return null;
    }

    @Override
    public void h(ViewGroup root, boolean start) {
        for (Object transition : D) {
            ((m_2) transition).h(root, start);
        }
    }

    @Override
    public void play(ViewGroup root, Runnable onEnd) {
        E = true;
        H = D.size();
        if (H == 0) {
            super.play(root, onEnd);
        } else if (G) {
            for (Object transition : D) {
                ((m_2) transition).play(root, () -> {
                    if (--H == 0 && onEnd != null) {
                        onEnd.run();
                    }
                });
            }
        } else {
            playFrom(0, root, onEnd);
        }
    }

    private void playFrom(int index, ViewGroup root, Runnable onEnd) {
        if (index == D.size()) {
            if (onEnd != null) {
                onEnd.run();
            }
            return;
        }
        ((m_2) D.get(index)).play(root, () -> {
            H--;
            playFrom(index + 1, root, onEnd);
        });
    }

    @Override
    public void w(View root) {
        for (Object transition : D) {
            ((m_2) transition).w(root);
        }
    }

    @Override
    public a_2 clone() {
        a_2 copy = (a_2) super.clone();
        copy.D = new ArrayList();
        for (Object transition : D) {
            copy.I(((m_2) transition).clone());
        }
        return copy;
    }
}
