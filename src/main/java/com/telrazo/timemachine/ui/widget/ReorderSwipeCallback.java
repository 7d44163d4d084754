/*
 * Lets RecyclerView rows be reordered by long-press dragging up or down and swiped away left or
 * right through ItemTouchHelper. Each event reads the row's country_pic tag and hands adapter
 * positions plus that tag to the ItemActionListener. Moves then also notify the
 * OnMoveCompleteListener.
 */
package com.telrazo.timemachine.ui.widget;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import com.telrazo.timemachine.R;

public class ReorderSwipeCallback extends ItemTouchHelper.Callback {

    private final ItemActionListener actionListener;
    private final OnMoveCompleteListener moveCompleteListener;

    public ReorderSwipeCallback(ItemActionListener actionListener,
                                OnMoveCompleteListener moveCompleteListener) {
        this.actionListener = actionListener;
        this.moveCompleteListener = moveCompleteListener;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView,
                                RecyclerView.ViewHolder viewHolder) {
        // Drag is limited to vertical and swipe to horizontal, so the two gestures never compete
        // for the same direction.
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        final int swipeFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView ignored,
                          RecyclerView.ViewHolder source,
                          RecyclerView.ViewHolder target) {
        // A row without country_pic, or without a tag under tag_0, yields null; a tag that is not
        // a String throws ClassCastException.
        View iv = source.itemView.findViewById(R.id.country_pic);
        String tag = null;
        if (iv != null) {
            tag = (String) iv.getTag(R.id.tag_0);
        }
        actionListener.onItemMove(source.getAdapterPosition(), target.getAdapterPosition(), tag);
        // ItemTouchHelper calls onMove each time the dragged row passes a neighbour, so this fires
        // after every single step, not once at drag end.
        moveCompleteListener.onMoveComplete();
        // Returning true tells ItemTouchHelper the swap happened, so the drag continues from the
        // new position.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        View iv = viewHolder.itemView.findViewById(R.id.country_pic);
        String tag = null;
        if (iv != null) {
            tag = (String) iv.getTag(R.id.tag_0);
        }
        // direction is one of the swipe flags allowed in getMovementFlags, LEFT or RIGHT.
        actionListener.onItemSwipe(viewHolder.getAdapterPosition(), direction, tag);
    }
}
