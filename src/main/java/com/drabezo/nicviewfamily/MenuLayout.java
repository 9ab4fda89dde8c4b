/*
 * Lets a property animator move this layout by a fraction of its parent's width or height instead
 * of by pixels. Without a parent the size is taken as 0, so setters translate by nothing and
 * getters return 0.
 */
package com.drabezo.nicviewfamily;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * RelativeLayout whose translation can be set and read as a fraction
 * of the parent's size, so it can be driven by an Animator
 */

@SuppressWarnings("WeakerAccess")
public class MenuLayout extends RelativeLayout {

    public MenuLayout(Context context) {
        super(context);
    }

    public MenuLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private int getParentHeight() {
        ViewGroup parent = (ViewGroup) getParent();

        if (getParent() != null) {
            return parent.getHeight();
        }

        return 0;
    }

    private int getParentWidth() {
        ViewGroup parent = (ViewGroup) getParent();

        if (getParent() != null) {
            return parent.getWidth();
        }

        return 0;
    }

    public void setXFraction(float x) {
        // With a parent 1080 px wide, 0.5 gives a translation of 540 px and 1.0 moves the layout
        // one full parent width.
        setTranslationX(x * getParentWidth());
    }

    public void setYFraction(float y) {
        setTranslationY(y * getParentHeight());
    }

    public float getXFraction(float x) {
        int w = getParentWidth();

        // A zero width, before layout or without a parent, returns 0 instead of dividing by zero.
        return (w != 0) ? getTranslationX() / w : 0;
    }

    public float getYFraction(float y) {
        int h = getParentHeight();

        return (h != 0) ? getTranslationY() / h : 0;
    }

}
