/*
 * Picks the view-utility implementation once, at class load: ViewUtilsApi29 from API 29 and
 * ViewUtilsBase below it. The static setters only delegate to that instance, so every later call
 * goes to the implementation chosen there.
 */
package ui.transition;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;

public abstract class TransitionViewUtils {
    public static ViewUtilsBase viewUtilsImpl;
    public static final ViewProperty translationAlpha;

    static {
        if (Build.VERSION.SDK_INT >= 29) {
            viewUtilsImpl = new ViewUtilsApi29();
        } else {
            viewUtilsImpl = new ViewUtilsBase();
        }
        // translationAlpha is the only one of these two ViewProperty instances kept in a field.
        translationAlpha = new ViewProperty(Float.class, "translationAlpha", 5);
        new ViewProperty(Rect.class, "clipBounds", 6);
    }

    public static void setLeftTopRightBottom(View view, int left, int top, int right, int bottom) {
        viewUtilsImpl.setLeftTopRightBottom(view, left, top, right, bottom);
    }

    public static void setTransitionAlpha(View view, int alpha) {
        viewUtilsImpl.setTransitionAlpha(view, alpha);
    }
}
