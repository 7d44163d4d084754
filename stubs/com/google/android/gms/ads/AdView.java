// Stand-in for Google Mobile Ads' AdView (com.google.android.gms:play-services-ads), written from the app's calls.
// A loaded ad is a placeholder banner: a solid colour with the word "Ad".
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A banner ad view, placed in a layout.
 */
public final class AdView extends View {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private AdListener adListener;
    private boolean loaded = false;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(20 * getResources().getDisplayMetrics().density);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Shows the placeholder banner and reports it loaded.
     */
    public void loadAd(AdRequest adRequest) {
        // The load succeeds at once and onAdLoaded runs before loadAd returns; the library fetches
        // the ad over the network, reports later and may call onAdFailedToLoad, which this stub
        // never does.
        loaded = true;
        invalidate();
        if (adListener != null) {
            adListener.onAdLoaded();
        }
    }

    /**
     * The placeholder has no refresh to stop.
     */
    public void pause() {
    }

    /**
     * The placeholder has no refresh to restart.
     */
    public void resume() {
    }

    /**
     * Drops the banner and the listener.
     */
    public void destroy() {
        loaded = false;
        adListener = null;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A standard banner is 320 x 50 dp.
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (320 * density), widthMeasureSpec),
                resolveSize((int) (50 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (loaded) {
            canvas.drawColor(Color.DKGRAY);
            canvas.drawText("Ad", getWidth() / 2f, getHeight() / 2f + textPaint.getTextSize() / 3, textPaint);
        }
    }
}
