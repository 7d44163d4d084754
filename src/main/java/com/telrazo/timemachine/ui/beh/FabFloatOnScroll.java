/*
 * Slides a FloatingActionButton below its resting spot while vertical nested scrolling moves
 * content down, and slides it back when scrolling goes up. CoordinatorLayout first asks
 * onStartNestedScroll whether to follow a scroll, then passes consumed deltas to onNestedScroll.
 * Only translation is animated and visibility is left alone, so the button stays laid out and
 * clickable areas simply move.
 */
package com.telrazo.timemachine.ui.beh;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class FabFloatOnScroll extends FloatingActionButton.Behavior {

    /**
     * The (Context, AttributeSet) signature lets CoordinatorLayout create this behavior when a
     * layout names it.
     */
    public FabFloatOnScroll(Context context, AttributeSet attrs) {
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout,
                     FloatingActionButton child,
                     View directTargetChild,
                     View target,
                     int nestedScrollAxes) {
        // Equality rather than a bit test, so a scroll reporting both axes at once is not
        // followed.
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

        if (dyConsumed > 0) { // scrolling down - hide the FAB
            // Adding the bottom margin to the height clears the gap under the button too: a 56 px
            // button with a 16 px margin moves down 72 px.
            int fabMargin = ((CoordinatorLayout.LayoutParams) child.getLayoutParams()).bottomMargin;

            child.animate()
                    .translationY(child.getHeight() + fabMargin)
                    .setInterpolator(new LinearInterpolator())
                    .start();
        } else if (dyConsumed < 0) { // scrolling up - reveal the FAB
            // Zero returns the button to its laid-out position; a dyConsumed of 0 matches neither
            // branch and leaves it where it is.
            child.animate()
                    .translationY(0)
                    .setInterpolator(new LinearInterpolator())
                    .start();

        }
    }
}
