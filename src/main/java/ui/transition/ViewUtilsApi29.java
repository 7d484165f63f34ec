/*
 * View helpers from API 29, where View sets all four bounds at once and has a transition alpha.
 */
package ui.transition;

import android.view.View;

public class ViewUtilsApi29 extends ViewUtilsBase {
    @Override
    public void setLeftTopRightBottom(View view, int left, int top, int right, int bottom) {
        view.setLeftTopRightBottom(left, top, right, bottom);
    }

    @Override
    public void setTransitionAlpha(View view, int alpha) {
        view.setTransitionAlpha(alpha);
    }
}
