/*
 * Arranges every adapter view in a GridLayout, sizing each cell from the grid's measured inner
 * size. The first refresh after a view is created cannot place items yet. sizeComputed adds item
 * 0, posts a read of the measured size 18 ms later, and that callback calls
 * refreshViewsAndUpdateUI again, which now builds the grid. Placement comes from a per-count spec
 * table when it has an entry for every element. Otherwise the column count comes from the table or
 * getDefColNumber, and getElemSpecAuto places elements, with some spanning two columns to fill the
 * last row.
 */
package com.galtavik.android.ui.layouts;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;

import com.galtavik.android.ui.R;

public class GridLayoutFragment extends BaseLayoutFragment {
    private final String LOG_TAG = GridLayoutFragment.class.getSimpleName();

    private Context mContext;
    private GridLayout mGridLayout;
    /**
     * -1 means "not measured yet"; onCreateView resets both values so every new view is measured
     * again.
     */
    private int mGridWidth = -1;
    private int mGridHeight = -1;
    /**
     * True while a measurement callback is pending, so repeated refreshes do not post a second
     * one.
     */
    private boolean mCalculatingSize = false;
    /**
     * Same format as DefaultLayoutSpecs: indexed by element count minus one, header {{rows,
     * cols}}, then one spec per element.
     */
    private int[][][][] mLayoutSpecs;
    /**
     * A value of 0 or less makes getDefColNumber use the rounded-up square root of the element
     * count.
     */
    private int mDefColNumber;

    // The specifications for each cell of the desired layout, indexed by
    // number of elements minus one. Each entry starts with the grid size
    // {{rows, cols}}, followed by {{row, rowSpan}, {col, colSpan}} per element.
    private static final int[][][][] DefaultLayoutSpecs = new int[][][][]{
            null, null, null, null,
            new int[][][]{ //4x2 grid
                    {{4, 2}},
                    {{0, 2}, {0, 2}},
                    {{2, 1}, {0, 1}},
                    {{2, 1}, {1, 1}},
                    {{3, 1}, {0, 1}},
                    {{3, 1}, {1, 1}},
            },
            null,
            new int[][][]{ //4x2 grid
                    {{4, 2}},
                    {{0, 2}, {0, 1}},
                    {{0, 1}, {1, 1}},
                    {{1, 1}, {1, 1}},
                    {{2, 1}, {0, 1}},
                    {{2, 1}, {1, 1}},
                    {{3, 1}, {0, 1}},
                    {{3, 1}, {1, 1}},
            },
    };


    /**
     * Root visibility is turned on here, so every AdaptableUI item gets its root mask shown in
     * this layout.
     */
    public GridLayoutFragment() {
        super();

        mLayoutSpecs = DefaultLayoutSpecs;
        mDefColNumber = 2;
        Log.d(LOG_TAG, "Constructor");
        mRootVisibility = true;
    }

    @Override
    public boolean isCurrentlyValid() {
        // Requires the adapter to be set. The range is inclusive, so 3 and 32 items are valid and
        // 2 is not.
        int numElems = mAdapter.getCount();

        return (numElems >= 3) && (numElems <= 32);
    }

    private void onAttachContext(Context ctx) {
        Log.d(LOG_TAG, "onAttachContext!!");
        // Kept to create the FrameLayout wrappers in refreshViews; both onAttach overloads route
        // here.
        mContext = ctx;
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        onAttachContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        onAttachContext(activity);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.d(LOG_TAG, "OnCreateView!");

        View layout = inflater.inflate(R.layout.fragment_layout_grid, container, false);

        mGridLayout = (GridLayout) layout.findViewById(R.id.GridLayout);
        mGridWidth = -1;
        mGridHeight = -1;
        return layout;
    }

    /**
     * Returns true once either dimension is known. Otherwise it starts a single measurement: view
     * 0 is placed in the grid, and 18 ms later the measured size minus padding is stored and the
     * refresh is run again. The adapter must hold at least one item, because position 0 is read.
     */
    private boolean sizeComputed() {
        Log.d(LOG_TAG, "calculateSize: entering: " + mGridHeight + ":" + mGridWidth + "CS: " + mCalculatingSize);

        if ((mGridWidth != -1) || (mGridHeight != -1)) {
            return true;
        } else if (mCalculatingSize) {
            return false;
        }

        // Set before posting, so calls made while the measurement is pending return false without
        // adding view 0 again.
        mCalculatingSize = true;
        //We construct an element and wait until get the measure size.
        mGridLayout.removeAllViews();
        mGridLayout.addView(mAdapter.getView(0, null, mGridLayout));
        mGridLayout.forceLayout();

        new Handler().postDelayed(new Runnable() {
            public void run() {
                mGridWidth = mGridLayout.getMeasuredWidth() - mGridLayout.getPaddingLeft()
                        - mGridLayout.getPaddingRight();
                mGridHeight = mGridLayout.getMeasuredHeight() - mGridLayout.getPaddingTop()
                                - mGridLayout.getPaddingBottom();

                Log.d(LOG_TAG, "calculateSize: " + mGridWidth + ":" + mGridHeight);
                mCalculatingSize = false;

                refreshViewsAndUpdateUI();
            }

        }, 18);

        return false;
    }

    /**
     * Returns this for chaining. The table must follow the DefaultLayoutSpecs format, and numCols
     * of 0 or less selects square-root columns.
     */
    public GridLayoutFragment setLayoutSpecs(int numCols, int[][][][] layoutSpec) {
        mLayoutSpecs = layoutSpec;
        mDefColNumber = numCols;

        return this;
    }

    private int getDefColNumber(int numElems) {
        // Example: 10 elements with mDefColNumber 0 gives ceil(sqrt(10)) = 4 columns.
        return mDefColNumber <= 0 ? (int)Math.ceil(Math.sqrt(numElems)) : mDefColNumber;
    }

    private int getNumRows(int numElems, int numCols) {
        // Example: 7 elements in 3 columns gives ceil(7 / 3) = 3 rows.
        return (int) Math.ceil(((double) numElems) / (double) numCols);
    }

    /**
     * When numElems is not a multiple of colNum, the first elements span two columns to fill the
     * gap. Example, 5 elements and 2 columns: element 0 fills row 0, then 1 and 2 fill row 1, and
     * 3 and 4 fill row 2. Cells are taken in row order; where a double element no longer fits in
     * the row, the next single one takes the cell. Example, 7 elements and 3 columns: 0 and 2 fill
     * row 0, 1 and 3 fill row 1.
     */
    private int[][] getElemSpecAuto(int elemIdx, int numElems, int colNum) {
        int missingElems = numElems % colNum;
        // Each double-width element covers one extra cell, so colNum - missingElems doubles fill
        // the last row. With 7 elements and 3 columns, 2 doubles make 9 cells, a full 3x3 grid.
        int elemsToJump = missingElems > 0 ? colNum - missingElems : 0;
        int rowSpan = 1;

        // The loop ends only by returning, so elemIdx must lie in 0..numElems-1.
        for (int cell = 0, doubles = 0, singles = 0; ; ) {
            int entryRow = cell / colNum;
            int entryCol = cell % colNum;
            int colSpan = (doubles < elemsToJump) && (entryCol + 2 <= colNum) ? 2 : 1;
            // Doubles take element numbers 0..elemsToJump-1 and singles come after them, so
            // element numbers follow the kind of cell rather than cell order.
            int entryElemNum = colSpan == 2 ? doubles++ : elemsToJump + singles++;
            cell += colSpan;

            if (entryElemNum == elemIdx) {
                return new int[][]{{entryRow, rowSpan}, {entryCol, colSpan}};
            }
        }
    }

    private GridLayout.LayoutParams getLayoutParams(int elemIndex, int numElems) {
        int[][] elemSpec = null;
        int colNum;
        int rowNum;
        int rowSpan = 1;
        int colSpan = 1;

        GridLayout.Spec rowSpec;
        GridLayout.Spec colSpec;

        // The table is indexed by count minus one. A count beyond the table, or a null entry,
        // falls back to automatic sizing.
        int[][][] gridSpec = numElems <= mLayoutSpecs.length ?
                mLayoutSpecs[numElems - 1] :
                null;

        if (gridSpec == null) {
            colNum = getDefColNumber(numElems);
            rowNum = getNumRows(numElems, colNum);
        } else {
            colNum = mLayoutSpecs[numElems - 1][0][0][1];

            // Per-element specs are used only when the entry has a header plus one spec per
            // element. For example, 5 elements hit a 6-row entry, so element 0 gets {{0, 2}, {0,
            // 2}} in a 4x2 grid. A shorter entry keeps only its column count.
            if (gridSpec.length > numElems) {
                rowNum = mLayoutSpecs[numElems - 1][0][0][0];
                gridSpec = mLayoutSpecs[numElems - 1];
                elemSpec = gridSpec[elemIndex + 1];
            } else {
                rowNum = getNumRows(numElems, colNum);
                //autoGen
            }

        }

        if (elemSpec == null) {
            elemSpec = getElemSpecAuto(elemIndex, numElems, colNum);
        }

        // Integer unit-cell size. For example, an 800x1000 grid with 4 rows and 2 columns gives
        // 200 by 500.
        int height = mGridHeight / rowNum;
        int width = mGridWidth / colNum;

        //!!! Don't forget to take into account the ROOT layout border!

        int rowIndex = 0, colIndex = 1, spanIdx = 1;
        int entryRow = elemSpec[rowIndex][0];
        rowSpan = elemSpec[rowIndex][spanIdx];

        int entryCol = elemSpec[colIndex][0];
        colSpan = elemSpec[colIndex][spanIdx];

        rowSpec = GridLayout.spec(entryRow, rowSpan);
        colSpec = GridLayout.spec(entryCol, colSpan);
        GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams(rowSpec, colSpec);

        // Spans multiply the unit size. In the 5-element example, element 0 gets a width of 500 *
        // 2 and a height of 200 * 2.
        layoutParams.width = width * colSpan;
        layoutParams.height = height * rowSpan;


        Log.d(LOG_TAG, "getLayoutParams: " + elemIndex + ":" + numElems + "=> GSize: " + rowNum + " x " + colNum
                + " E: (" + entryRow + ", " + entryCol
                + ") RS: " + rowSpan + " CS: " + colSpan
                + " W: " + layoutParams.width + " H: " + layoutParams.height
        );

        return layoutParams;
    }

    /**
     * Returns early before the view exists or until the size is known. The measurement callback
     * calls it again through refreshViewsAndUpdateUI.
     */
    protected void refreshViews() {
        final int numElems;

        if (mGridLayout == null) {
            Log.d(LOG_TAG, "refreshViews called before the view is created!");
            return;
        }

        if (!sizeComputed()) {
            Log.d(LOG_TAG, "refreshViews: waiting until we know the available space");
            return;
        }

        // Rebuilt from scratch on every call, so views never pile up across refreshes.
        mGridLayout.removeAllViews();

        numElems = mAdapter.getCount();

        Log.d(LOG_TAG, "refreshViews: Num Elems: " + numElems + ". Total Width: " + mGridWidth + ". Total Height: " + mGridHeight);

        for (int i = 0; i < numElems; i++) {
            // Wrap each view in a new FrameLayout so its previous parent
            // is never the grid layout itself.

            FrameLayout frame = new FrameLayout(mContext);
            // The frame has no parent yet, so getRootView below returns the frame itself. The
            // adapter's getView detaches the item view from its old parent before it is added
            // here.
            frame.addView(mAdapter.getView(i, null, frame));

            mGridLayout.addView(
                    frame.getRootView(),
                    getLayoutParams(i, numElems)
            );
        }
    }

}
