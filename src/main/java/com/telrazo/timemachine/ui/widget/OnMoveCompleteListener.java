/*
 * Callback without arguments, run right after a row move is reported.
 */
package com.telrazo.timemachine.ui.widget;

public interface OnMoveCompleteListener {
    void onMoveComplete();
}
