package com.telrazo.timemachine.ui.widget;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;

/**
 * Preference that passes long clicks on its row view to a listener that can be replaced at any
 * time.
 */
public class LongClickPreference extends Preference {

    /** The overridable listener for the item's long click events */
    private View.OnLongClickListener longClickListener = null;

    public LongClickPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets a new long click listener on this preference. Passing in <b>null</b>
     * in removes any existing listener and disables any long click behaviors.
     *
     * @param longClickListener the listener that will be called when this preference is clicked and held
     */
    public void setLongClickListener(View.OnLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    /**
     * Establishes the listener for this preference's view changes.
     *
     * @param holder the holder for a View replacing the a single item of content
     */
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Rows are reused, so the delegate is attached again on every bind. It reads the field at
        // click time, so a new listener takes effect without a rebind.
        holder.itemView.setOnLongClickListener(delegateListener);
    }

    /**
     * Listener provided to the Preference's View that is responsible for delegating the call to the
     * externally provided long click listener.
     */
    private View.OnLongClickListener delegateListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            boolean result = false;

            // With a listener set the click counts as consumed whatever that listener returns.
            // With none, false leaves the long click unconsumed.
            if (longClickListener != null) {
                longClickListener.onLongClick(view);
                result = true;
            }

            return result;
        }
    };
}
