package com.telrazo.timemachine.ui.widget;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

// Moves the FAB menu when Snackbars are shown or hidden.
public class FabMenuBehavior extends CoordinatorLayout.Behavior {

    public FabMenuBehavior() {
        super();
    }

    public FabMenuBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Result is never positive, since it starts at 0 and only takes minimums. For a matching
     * Snackbar where getTranslationY gives 0 and the height is 48, the menu moves up by 48; with several, the
     * largest lift wins.
     */
    private float computeDependencyOffset(CoordinatorLayout parent, FrameLayout child) {
        float dependencyOffset = 0.f;
        for (View dependency : parent.getDependencies(child)) {
            // Snackbars that doViewsOverlap rejects leave the offset unchanged.
            if (dependency instanceof Snackbar.SnackbarLayout &&
                    parent.doViewsOverlap(child, dependency)) {
                dependencyOffset = Math.min(dependencyOffset,
                        ViewCompat.getTranslationY(dependency) - dependency.getHeight());
            }
        }
        return dependencyOffset;
    }

    public boolean dependsOn(CoordinatorLayout parent,
                             FrameLayout child,
                             View dependency) {
        // Only Snackbar views are tracked, so no other sibling moves the menu.
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependsOn(parent, (FrameLayout) child, dependency);
    }

    public boolean onDependencyChanged(CoordinatorLayout parent, FrameLayout child,
                                       View dependency) {
        // Move the FAB menu out of the way of the Snackbar that is popping up.
        child.setTranslationY(computeDependencyOffset(parent, child));
        // Returns false whatever offset was applied.
        return false;
    }

    public void onDependencyRemoved(CoordinatorLayout parent, FrameLayout child,
                                    View dependency) {
        // Restore the fab to its original position.
        super.onDependentViewRemoved(parent, child, dependency);
        // Zero when the child's layout bottom is at or above the parent's. A child laid out past
        // it keeps a negative shift, e.g. parent bottom 1000 and child bottom 1020 give -20.
        child.setTranslationY(Math.min(
                0, parent.getBottom() - child.getBottom()));
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        return onDependencyChanged(parent, (FrameLayout) child, dependency);
    }

    @Override
    public void onDependentViewRemoved(CoordinatorLayout parent, View child, View dependency) {
        onDependencyRemoved(parent, (FrameLayout) child, dependency);
    }
}
