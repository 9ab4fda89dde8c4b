/*
 * Image button that gives press feedback through opacity, dropping to half alpha while pressed and
 * returning to full alpha on release.
 */
package com.drabezo.nicviewfamily;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

public class AlphaImageButton extends AppCompatImageButton {

    public AlphaImageButton(Context context) {
        super(context);
    }

    public AlphaImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlphaImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setPressed(boolean pressed) {
        // The base class records the new pressed state first, and the alpha is then set to match
        // it.
        super.setPressed(pressed);
        /** keep pressed state alpha is set to 0.5, else set it to 1 */
        setAlpha(pressed ? 0.5f : 1f);
    }
}
