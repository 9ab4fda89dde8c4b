package com.drabezo.nicviewfamily;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.gridlayout.widget.GridLayout;

/**
 * Reorders its children on every layout pass so visible children fill the first cells.
 */
public class MyGridLayout extends GridLayout {
    View mChild[] = null;

    public MyGridLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MyGridLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyGridLayout(Context context) {
        this(context, null);
    }

    /**
     * Moves the GridLayout's children that have their visibility set to View.GONE
     * to the end of the children space, so that gone elements don't take any
     * empty space
     */

    private void arrangeElements() {
        // Take a snapshot first, because removeAllViews drops the children.
        mChild = new View[getChildCount()];

        // Because we will be removing the elements
        // Let's get a reference to them first

        for (int i = 0; i < getChildCount(); i++) {
            mChild[i] = getChildAt(i);
        }

        // Remove the elements from the thing

        removeAllViews();

        // Now first add the elements that are NOT going to be hidden
        // so they don't leave gaps

        for (int i = 0; i < mChild.length; i++) {
            // Relative order is kept within each group. For example, A (gone), B, C becomes B, C,
            // A.
            if (mChild[i].getVisibility() != View.GONE) {
                addView(mChild[i]);
            }
        }

        // Now don't forget adding the hidden ones so we don't lose
        // any info

        for (int i = 0; i < mChild.length; i++) {
            if (mChild[i].getVisibility() == View.GONE) {
                addView(mChild[i]);
            }
        }

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The reordering must happen before super.onLayout so that positions follow the new order.
        arrangeElements();

        super.onLayout(changed, l, t, r, b);
    }
}
