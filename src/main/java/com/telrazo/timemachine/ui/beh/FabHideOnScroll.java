package com.telrazo.timemachine.ui.beh;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

/**
 * Hides the FAB on downward scroll and shows it on upward scroll, judged by its visibility.
 */
public class FabHideOnScroll extends FloatingActionButton.Behavior {

    public FabHideOnScroll(Context context, AttributeSet attrs) {
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout,
                     FloatingActionButton child,
                     View directTargetChild,
                     View target,
                     int nestedScrollAxes) {
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL;
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout,
                  FloatingActionButton child,
                  View target,
                  int dxConsumed,
                  int dyConsumed,
                  int dxUnconsumed,
                  int dyUnconsumed) {

        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);

        // The visibility checks keep repeated scroll events from calling hide() or show() again for a
        // FAB already in that state.
        if (child.getVisibility() == View.VISIBLE && dyConsumed > 0) {
            // Fab is currently displayed and are scrolling down - hide it.
            child.hide();
        }
        else if (child.getVisibility() == View.GONE && dyConsumed < 0) {
            // FAB is not currently displayed and we're scrolling up.  Show it.
            child.show();
        }
    }
}
