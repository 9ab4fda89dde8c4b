/*
 * Lets an adapter item have its mask and caption shown or hidden.
 */
package com.galtavik.android.ui.layouts;

public interface AdaptableUI {
    void setRootMaskVisibility(boolean visible);
    void setCaptionVisibility(boolean visible);
}
