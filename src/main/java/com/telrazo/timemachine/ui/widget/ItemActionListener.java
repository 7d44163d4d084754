package com.telrazo.timemachine.ui.widget;

public interface ItemActionListener {
    /**
     * item_tag is null when the row has no country_pic view.
     */
    void onItemMove(int from_position, int to_position, String item_tag);
    void onItemSwipe(int position, int direction, String item_tag);
}
