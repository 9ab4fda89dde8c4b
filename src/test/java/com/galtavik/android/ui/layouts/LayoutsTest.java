/*
 * Exercises the choice between the one-to-one and the grid layout fragments, which share one
 * stream view adapter, inside a plain frame in a Robolectric activity. A helper grows or shrinks
 * the subscriber views registered with the adapter under ids s1, s2 and so on, asks the base
 * fragment to pick a layout for the new count, then idles the paused looper. The tests check which
 * layout is current, where publisher and subscriber views are parented, what the publisher's mask
 * and caption callbacks receive, and the pixel bounds the grid gives its cells.
 */
package com.galtavik.android.ui.layouts;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;

import com.galtavik.android.ui.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LayoutsTest {
    private Activity activity;
    private FrameLayout container;
    /**
     * Both layouts take this one adapter, so switching layout keeps the same registered views.
     */
    private final StreamViewAdapter adapter = new StreamViewAdapter();
    private final OneToOneLayoutFragment one = new OneToOneLayoutFragment();
    private final GridLayoutFragment grid = new GridLayoutFragment();
    private final List<View> views = new ArrayList<>();
    /**
     * Null until the first pick; passed back in each time so the base fragment can keep or replace
     * the shown layout, and null again when no layout fits the count.
     */
    private BaseLayoutFragment current;

    @Before
    public void host() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        container.setId(View.generateViewId());
        activity.setContentView(container);
        one.setAdapter(adapter);
        grid.setAdapter(adapter);
    }

    /** n subscribers' views, then the layout the caller picks for them. */
    private void streams(int n) {
        // Each new view gets the id matching the list size after adding, so s1 is at position 0,
        // s2 at position 1 and so on.
        while (views.size() < n) {
            views.add(new View(activity));
            adapter.setSubscriberView("s" + views.size(), views.get(views.size() - 1), null);
        }
        // Removes from the end, first clearing the highest id by setting a null view for it.
        while (views.size() > n) {
            adapter.setSubscriberView("s" + views.size(), null, null);
            views.remove(views.size() - 1);
        }
        // For a single subscriber this gives one-to-one, for 31 the grid and for 32 no layout at
        // all.
        current = BaseLayoutFragment.maybeChangeLayout(activity, container, "layout", current, new BaseLayoutFragment[]{one, grid});
        // Layout changes and adapter updates are given 100 ms of looper time to run before the
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static int parentId(View view) {
        return ((View) view.getParent()).getId();
    }

    @Test
    public void oneToOneUpToTwoViewsAndTheGridFromThreeTo32() {
        View publisher = new View(activity);
        // Holds the last visibility each callback received, mask first, then caption.
        boolean[] maskAndCaption = new boolean[2];
        adapter.setPublisherView(publisher, new AdaptableUI() {
            public void setRootMaskVisibility(boolean visible) { maskAndCaption[0] = visible; }
            public void setCaptionVisibility(boolean visible) { maskAndCaption[1] = visible; }
        });
        streams(1);
        assertSame(one, current);
        assertEquals(R.id.sub_view_1_1, parentId(views.get(0)));
        assertEquals(R.id.pub_view_1_1, parentId(publisher));
        assertEquals("[false, false]", java.util.Arrays.toString(maskAndCaption));
        streams(31);
        assertSame(grid, current);
        GridLayout cells = activity.findViewById(R.id.GridLayout);
        // Thirty-one subscribers plus the publisher fill 32 grid cells.
        assertEquals(32, cells.getChildCount());
        assertEquals("[true, true]", java.util.Arrays.toString(maskAndCaption));
        streams(32);
        // Thirty-two subscribers plus the publisher fit no layout, so none is current and the
        // container is emptied.
        assertNull(current);
        assertEquals(0, container.getChildCount());
        streams(1);
        assertSame(one, current);
        // Going back to one subscriber restores one-to-one and puts the publisher back into its
        // slot.
        assertEquals(R.id.pub_view_1_1, parentId(publisher));
    }

    @Test
    public void oneToOneAddsNoSubscriberOnceTheLastOneLeavesBeforeItsDelay() {
        streams(1);
        // Re-setting s1 and clearing it before the looper runs leaves the slot empty: the delayed
        // add is dropped once the view is gone.
        adapter.setSubscriberView("s1", views.get(0), null);
        adapter.setSubscriberView("s1", null, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.sub_view_1_1)).getChildCount());
    }

    private String cells(int n) {
        streams(n);
        GridLayout grid = activity.findViewById(R.id.GridLayout);
        StringBuilder out = new StringBuilder();
        // Lists each grid child's left, top, width and height in child order, separated by spaces.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View c = grid.getChildAt(i);
            out.append(' ').append(c.getLeft()).append(',').append(c.getTop()).append(',').append(c.getWidth()).append(',').append(c.getHeight());
        }
        return out.toString().trim();
    }

    @Test
    public void gridCellsFollowTheSpecsOrFillTheGapWithDoubleCells() {
        // The grid is 320 x 470; each cell reads left,top,width,height.
        assertEquals("0,0,320,235 0,235,160,235 160,235,160,235", cells(3));
        // Five cells in rows of 470 / 4 = 117: the top cell spans both columns with a double
        // height of 234, and four cells fill rows at 234 and 351.
        assertEquals("0,0,320,234 0,234,160,117 160,234,160,117 0,351,160,117 160,351,160,117", cells(5));
        assertEquals("0,0,160,234 160,0,160,117 160,117,160,117 0,234,160,117 160,234,160,117 0,351,160,117 160,351,160,117", cells(7));
        // With this spec, three streams become three columns 320 / 3 = 106 wide over the full 470
        // height.
        grid.setLayoutSpecs(0, new int[][][][]{null, null, {{{1, 3}}}});
        assertEquals("0,0,106,470 106,0,106,470 212,0,106,470", cells(3));
        // Ten streams: two 160-wide cells on the first row, then two rows of four 80-wide cells,
        // every row 470 / 3 = 156 high.
        assertEquals("0,0,160,156 160,0,160,156 0,156,80,156 80,156,80,156 160,156,80,156 240,156,80,156"
                + " 0,312,80,156 80,312,80,156 160,312,80,156 240,312,80,156", cells(10));
        // Three columns: a double cell that no longer fits in its row leaves that row's last cell to a single one.
        assertEquals("0,0,212,156 0,156,212,156 212,0,106,156 212,156,106,156 0,312,106,156 106,312,106,156"
                + " 212,312,106,156", cells(7));
    }
}
