/*
 * Draws a speech-bubble style image built from two drawables loaded from resources: a mask tinted
 * with one solid color, then a shadow painted over it. Both share the same bounds, so every
 * setBounds overload forwards to each of them. Padding comes from the mask alone. Alpha and color
 * filter changes are refused with an exception.
 */
package com.telrazo.timemachine.ui.widget;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.telrazo.timemachine.R;

public class BubbleDrawable extends Drawable {
    // color of the tint
    private int tintColor = Color.WHITE;

    private final Drawable maskDrawable;
    private final Drawable shadowDrawable;

    public BubbleDrawable(Resources res) {
        maskDrawable = android.support.v4.content.res.ResourcesCompat.getDrawable(res, R.drawable.bubble_mask, null);
        // SRC_IN keeps the mask's shape and alpha but replaces its colors with tintColor, so with
        // white the bubble body is plain white.
        maskDrawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        shadowDrawable = android.support.v4.content.res.ResourcesCompat.getDrawable(res, R.drawable.bubble_shadow, null);
    }

    @Override
    public void draw(Canvas canvas) {
        maskDrawable.draw(canvas);
        // The shadow goes second so it lands on top of the tinted mask; swapping the calls would
        // hide it.
        shadowDrawable.draw(canvas);
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        maskDrawable.setBounds(left, top, right, bottom);
        shadowDrawable.setBounds(left, top, right, bottom);
    }

    @Override
    public void setBounds(Rect bounds) {
        maskDrawable.setBounds(bounds);
        shadowDrawable.setBounds(bounds);
    }

    @Override
    public boolean getPadding(Rect padding) {
        // The return value reports whether the mask itself has padding.
        return maskDrawable.getPadding(padding);
    }

    @Override
    public void setAlpha(int alpha) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getOpacity() {
        // Translucent is reported whatever the two layers contain.
        return PixelFormat.TRANSLUCENT;
    }
}
