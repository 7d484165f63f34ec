/*
 * A transition set: transitions holds the transitions, playTogether plays them together when true
 * and one after another when false, runningCount counts those still running and started is set
 * once the set has started.
 */
package ui.transition;

import android.animation.Animator;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class TransitionSet extends Transition {
    /**
     * The list holds Transition instances, cast on use.
     */
    public ArrayList transitions = new ArrayList();
    public boolean playTogether = true;
    public int runningCount;
    public boolean started;

    public void addTransition(Transition transition) {
        transitions.add(transition);
    }

    @Override
    void captureValues(TransitionValues values) {
    }

    @Override
    Animator createAnimator(ViewGroup root, TransitionValues start, TransitionValues end) {
        return null;
    }

    /**
     * Capture is passed on to each child, so each child keeps its own start and end values and the
     * set's own maps stay empty.
     */
    @Override
    public void captureValues(ViewGroup root, boolean start) {
        for (Object transition : transitions) {
            ((Transition) transition).captureValues(root, start);
        }
    }

    @Override
    public void play(ViewGroup root, Runnable onEnd) {
        started = true;
        runningCount = transitions.size();
        // An empty set falls back to the base play. With no captured views it makes no animators
        // and runs onEnd at once.
        if (runningCount == 0) {
            super.play(root, onEnd);
        } else if (playTogether) {
            for (Object transition : transitions) {
                ((Transition) transition).play(root, () -> {
                    // Each child's end counts down, and onEnd runs after the last one. With two
                    // children the count goes 2, 1, 0, then onEnd runs.
                    if (--runningCount == 0 && onEnd != null) {
                        onEnd.run();
                    }
                });
            }
        } else {
            playFrom(0, root, onEnd);
        }
    }

    /**
     * Children are chained: the next one starts only inside the previous one's end callback.
     * Reaching the list's size ends the chain and runs onEnd.
     */
    private void playFrom(int index, ViewGroup root, Runnable onEnd) {
        if (index == transitions.size()) {
            if (onEnd != null) {
                onEnd.run();
            }
            return;
        }
        ((Transition) transitions.get(index)).play(root, () -> {
            runningCount--;
            playFrom(index + 1, root, onEnd);
        });
    }

    @Override
    public void pause(View root) {
        for (Object transition : transitions) {
            ((Transition) transition).pause(root);
        }
    }

    @Override
    public TransitionSet clone() {
        // super.clone copies fields shallowly, so the children list is replaced and each child is
        // cloned; the copy then shares no children or captured values with the original.
        TransitionSet copy = (TransitionSet) super.clone();
        copy.transitions = new ArrayList();
        for (Object transition : transitions) {
            copy.addTransition(((Transition) transition).clone());
        }
        return copy;
    }
}
