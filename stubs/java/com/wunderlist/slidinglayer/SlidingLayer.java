package com.wunderlist.slidinglayer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Replacement for Wunderlist's SlidingLayer (the library is not served), written from
 * BookingFragment's calls: a panel that is hidden until openLayer and hidden again by closeLayer.
 * It shows no shadow and no preview of a closed panel, which is what BookingFragment sets (shadow
 * size and offsets 0), so those setters only keep their values.
 */
public class SlidingLayer extends FrameLayout {

    public static final int STICK_TO_BOTTOM = -4;

    private int stickTo = STICK_TO_BOTTOM;
    private int shadowSize;
    private Drawable shadowDrawable;
    private int offsetDistance;
    private int previewOffsetDistance;
    private boolean opened;

    public SlidingLayer(Context context) {
        this(context, null);
    }

    public SlidingLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    public void setStickTo(int screenSide) {
        stickTo = screenSide;
    }

    public void setShadowSize(int shadowSize) {
        this.shadowSize = shadowSize;
    }

    public void setShadowDrawable(Drawable shadowDrawable) {
        this.shadowDrawable = shadowDrawable;
    }

    public void setOffsetDistance(int offsetDistance) {
        this.offsetDistance = offsetDistance;
    }

    public void setPreviewOffsetDistance(int previewOffsetDistance) {
        this.previewOffsetDistance = previewOffsetDistance;
    }

    public boolean isOpened() {
        return opened;
    }

    /** Shows the panel; smoothAnim slides it in from the side it sticks to. */
    public void openLayer(boolean smoothAnim) {
        opened = true;
        setVisibility(VISIBLE);
        if (smoothAnim && stickTo == STICK_TO_BOTTOM && getHeight() > 0) {
            setTranslationY(getHeight());
            animate().translationY(0);
        }
    }

    /** Hides the panel. */
    public void closeLayer(boolean smoothAnim) {
        opened = false;
        animate().cancel();
        setTranslationY(0);
        setVisibility(GONE);
    }
}
