/*
 * Picks the view-utility implementation once, at class load: D_2 from API 29 and C_2 below it. The
 * static setters only delegate to that instance, so every later call goes to the implementation
 * chosen there.
 */
package ui.transition;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;

import ui.transition.C_2;
import ui.transition.D_2;
import ui.transition.b_2;

public abstract class TransitionViewUtils {
    public static C_2 viewUtilsImpl;
    public static final b_2 translationAlpha;

    static {
        if (Build.VERSION.SDK_INT >= 29) {
            viewUtilsImpl = new D_2();
        } else {
            viewUtilsImpl = new C_2();
        }
        // translationAlpha is the only one of these two b_2 instances kept in a field.
        translationAlpha = new b_2(Float.class, "translationAlpha", 5);
        new b_2(Rect.class, "clipBounds", 6);
    }

    public static void setLeftTopRightBottom(View view, int i, int i2, int i3, int i4) {
        viewUtilsImpl.G(view, i, i2, i3, i4);
    }

    public static void setTransitionAlpha(View view, int i) {
        viewUtilsImpl.F(view, i);
    }
}
