package com.telrazo.timemachine.ui.widget;

public interface ItemActionListener {
    /**
     * countryCode is the row's country_pic tag, null when the row has no country_pic view.
     */
    void onItemMove(int fromPosition, int toPosition, String countryCode);
    void onItemSwipe(int position, int direction, String countryCode);
}
