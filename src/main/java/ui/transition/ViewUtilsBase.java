/*
 * View helpers below API 29: bounds set one side at a time, transition alpha kept in the alpha.
 */
package ui.transition;

import android.view.View;

public class ViewUtilsBase {
    public void setLeftTopRightBottom(View view, int left, int top, int right, int bottom) {
        view.setLeft(left);
        view.setTop(top);
        view.setRight(right);
        view.setBottom(bottom);
    }

    public void setTransitionAlpha(View view, int alpha) {
        view.setAlpha(alpha);
    }
}
