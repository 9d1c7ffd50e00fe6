/*
 * Draws a horizontally scrolling grid of fixed-size items painted by a Supplier and placed in
 * column-major order, with D-pad and touch selection. SmoothGrid is the scroll view; its one child
 * SmoothCanvasView gets the row count from its height divided by the item height, sizes its width
 * to the resulting columns, and on each draw asks the Supplier to paint only the columns in the
 * parent's visible window, with the selected item last. Key presses move the selection and
 * recenter the scroll on its column; Enter or a tap release hands the index to the Supplier. Set a
 * Supplier before the first measure, because sizing and drawing read it.
 */
package com.gartalin.peacock.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

public class SmoothGrid extends HorizontalScrollView {
    public static final String TAG = "SmoothGrid";

    /**
     * Direction of a key move: ONE steps within a column (up/down), LINE jumps a whole column of
     * mRows items (left/right).
     */
    enum KeyDir {
        DIR_NONE, DIR_NEXT_ONE, DIR_PREV_ONE, DIR_NEXT_LINE, DIR_PREV_LINE
    }

    /**
     * Receives a cursor proportional to the horizontal scroll offset, scaled against the item
     * count, computed in onScrollChanged.
     */
    public static interface OnScrollListener {
        void onSmoothScroll(SmoothGrid smoothGrid, int cursor, int count);
    }

    @SuppressWarnings("synthetic-access")
    public class SmoothCanvasView extends View {

        /**
         * Rows that fit in the current height, and columns needed to hold every item; both are
         * recomputed in refreshItemLayout and are 0 when the height is smaller than one item.
         */
        private int mRows;
        private int mCols;
        /**
         * setSelected only stores indices within 0..count-1.
         */
        private int mSelected;
        /**
         * Scratch rectangle reused by getItemRect callers so drawing and key handling allocate
         * nothing.
         */
        private Rect mRcTmp;
        private Paint mPaint;
        private HorizontalScrollView mParentLayout;
        /**
         * When true, moving left or right past either end wraps to the other end of the grid.
         */
        private boolean mIsLoopFocus;

        public void setLoopFocus(boolean is) {
            mIsLoopFocus = is;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            assert mSupplier != null && mSupplier.itemWidth() > 0 && mSupplier.itemHeight() > 0;
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            // Rows must be known before the width can be computed: width is columns times item
            // width, never narrower than the spec's default.
            refreshItemLayout();

            int w = mCols * mSupplier.itemWidth();
            int minW = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
            if (w < minW) {
                w = minW;
            }

            // Height is at least the parent's, so the grid fills the scroll view vertically even
            // when the spec asks for less.
            int h = getDefaultSize(this.getSuggestedMinimumHeight(), heightMeasureSpec);
            if (h < mParentLayout.getHeight()) {
                h = mParentLayout.getHeight();
            }

            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Recomputes rows and columns from the final measured height.
            refreshItemLayout();
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            boolean ret = false;

            // When the key would leave the grid the method returns false, so focus can move to
            // another view.
            if (!needMoveFocus(keyCode)) {
                KeyDir dir = KeyDir.DIR_NONE;
                int newpos = -1;
                // A line is one column, which holds mRows consecutive indices.
                int lineSize = mRows;
                int itemCount = mSupplier.getCount();

                switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP: {
                    dir = KeyDir.DIR_PREV_ONE;
                    ret = true;
                }
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN: {
                    dir = KeyDir.DIR_NEXT_ONE;
                    ret = true;
                }
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT: {
                    dir = KeyDir.DIR_PREV_LINE;
                    ret = true;
                }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT: {
                    dir = KeyDir.DIR_NEXT_LINE;
                    ret = true;
                }
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                // The index check keeps an empty or out-of-range selection from reaching onSelect.
                case KeyEvent.KEYCODE_ENTER: {
                    if (0 <= mSelected && mSelected < itemCount) {
                        SmoothGrid.this.onSelect(mSelected);
                    }
                    ret = true;
                }
                    break;
                // Other keys are not consumed.
                default:
                    return false;
                }

                if (dir == KeyDir.DIR_PREV_LINE) {
                    newpos = mSelected - lineSize;
                } else if (dir == KeyDir.DIR_NEXT_LINE) {
                    newpos = mSelected + lineSize;
                } else if (dir == KeyDir.DIR_PREV_ONE) {
                    newpos = mSelected - 1;
                } else if (dir == KeyDir.DIR_NEXT_ONE) {
                    newpos = mSelected + 1;
                }

                if (newpos == mSelected) {
                    ret = true;
                } else {
                    // In-range targets are selected directly; out-of-range ones are dropped unless
                    // loop focus is on.
                    if (0 <= newpos && newpos < itemCount) {
                        setSelected(newpos);
                    } else if (mIsLoopFocus) {
                        // wrap around to the other end of the grid, staying in the same row
                        int loopCount = ((itemCount + lineSize - 1) / lineSize) * lineSize;
                        // loopCount is rows times columns, counting the empty cells of a partial
                        // last column. With 10 items and 3 rows, loopCount is 12: left from 1
                        // gives -2, plus 12 is 10, past the end, so it steps back one column to 7,
                        // the same row. Right from 8 gives 11, minus 12 is -1, plus 3 is 2.
                        if (newpos < 0) {
                            newpos = newpos + loopCount;
                            if (newpos >= itemCount) {
                                newpos -= lineSize;
                            }
                        } else {
                            newpos = newpos - loopCount;
                            if (newpos < 0) {
                                newpos += lineSize;
                            }
                        }

                        setSelected(newpos);
                    }
                    // Recenters on the selected column even when the target was dropped and the
                    // selection stayed put.
                    moveToSelectedPage(true);
                }
            }

            return ret;
        }

        /**
         * True when the key would leave the grid: up in the top row, down in the bottom row, or
         * down on the last item of a partial column. With 3 rows, index 5 is in row 2, so down
         * returns true; with a single row every up or down press returns true.
         */
        protected boolean needMoveFocus(int keyCode) {
            int itemCount = mSupplier.getCount();
            return (keyCode == KeyEvent.KEYCODE_DPAD_UP && mSelected % mRows == 0)
                    || (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && mSelected % mRows == (mRows - 1))
                    || (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && mSelected >= itemCount - 1);
        }

        public SmoothCanvasView(Context context) {
            super(context);
            mIsLoopFocus = false;
            mRows = 1;
            mCols = 1;
            mSelected = 0;
            mRcTmp = new Rect();
            mPaint = new Paint();

            mPaint.setAntiAlias(true);
            mPaint.setStyle(Paint.Style.FILL); // 填充样式
        }

        public void setParentLayout(HorizontalScrollView parentLayout) {
            this.mParentLayout = parentLayout;
        }

        /**
         * Uses the view's own measured height, falling back to the parent's before the first
         * measure. Rows are the whole items that fit (height 250, item 100 gives 2), and columns
         * are the count divided by rows rounded up (7 items give 4).
         */
        protected void refreshItemLayout() {
            assert mSupplier != null && mSupplier.itemWidth() > 0 && mSupplier.itemHeight() > 0;

            int h = getMeasuredHeight();
            if (h <= 0) {
                h = mParentLayout.getMeasuredHeight();
            }
            mRows = h / mSupplier.itemHeight();
            mCols = mRows == 0 ? 0 : (mSupplier.getCount() + mRows - 1) / mRows;
        }

        /**
         * Column-major placement: index 7 with 3 rows is column 2, row 1, so its rect starts 2
         * item widths across and 1 item height down. Indices past the count still get a rect; with
         * no rows it returns -1 and leaves rect untouched.
         */
        public int getItemRect(int index, Rect rect) {
            assert rect != null;

            if (mRows == 0) {
                return -1;
            }

            rect.set(0, 0, mSupplier.itemWidth(), mSupplier.itemHeight());
            rect.offset(index / mRows * mSupplier.itemWidth(),
                    index % mRows * mSupplier.itemHeight());

            return 0;
        }

        /**
         * Redraws only that item's area; postInvalidate may be called from any thread.
         */
        public void invalidateItem(int index) {
            if (getItemRect(index, mRcTmp) == 0) {
                this.postInvalidate(mRcTmp.left, mRcTmp.top, mRcTmp.right, mRcTmp.bottom);
            }
        }

        public int getSelected() {
            return mSelected;
        }

        /**
         * Out-of-range indices return -1 and keep the old selection; otherwise the whole view is
         * redrawn.
         */
        public int setSelected(int index) {
            if (index < 0 || index >= mSupplier.getCount()) {
                return -1;
            }

            mSelected = index;
            postInvalidate();

            return 0;
        }

        /**
         * Centers the selected column in the viewport: item width 100, viewport 500 and column
         * left 1000 scroll to 1000 - 200 = 800. Before the parent has a width, it scrolls to three
         * item widths left of the column instead.
         */
        public void moveToSelectedPage(boolean immediately) {
            getItemRect(mSelected, mRcTmp);

            Log.d(TAG, mRcTmp.left + " " + mParentLayout.getWidth() + " " + mSupplier.itemWidth());
            if (mParentLayout.getWidth() == 0) {
                mParentLayout.smoothScrollTo(mRcTmp.left - (mSupplier.itemWidth() * 3), 0);
            } else if (immediately) {
                mParentLayout.scrollTo(
                        mRcTmp.left - (mParentLayout.getWidth() - mSupplier.itemWidth()) / 2, 0);
            } else {
                mParentLayout.smoothScrollTo(
                        mRcTmp.left - (mParentLayout.getWidth() - mSupplier.itemWidth()) / 2, 0);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            final int action = event.getAction();
            final int x = (int) event.getX();
            final int y = (int) event.getY();

            // A press selects the item under the finger; a release reports the item under the
            // release point, which may differ, and onSelect ignores indices outside the item
            // range. Returning true keeps the gesture coming to this view.
            switch (action) {
            case MotionEvent.ACTION_DOWN: {
                int index = this.pointToIndex(x, y);
                if (index >= 0) {
                    setSelected(index);
                }

                break;
            }
            case MotionEvent.ACTION_UP:
                SmoothGrid.this.onSelect(this.pointToIndex(x, y));
                break;
            }

            return true;
        }

        /**
         * Column-major: with 3 rows, row 1 of column 2 is index 7. This and the two conversions
         * below return 0 until rows and columns are known.
         */
        public int rowColToIndex(int row, int column) {
            if (mRows > 0 && mCols > 0) {
                return mRows * column + row;
            } else {
                return 0;
            }
        }

        public int indexToRow(int index) {
            if (mRows > 0 && mCols > 0) {
                return index % mRows;
            } else {
                return 0;
            }
        }

        public int indexToCol(int index) {
            if (mRows > 0 && mCols > 0) {
                return index / mRows;
            } else {
                return 0;
            }
        }

        /**
         * The column is not bounded by the column count, so a touch right of the last column
         * yields an index past the item range, which setSelected and onSelect reject.
         */
        public int pointToIndex(final int x, final int y) {
            int row = y / mSupplier.itemHeight();
            int col = x / mSupplier.itemWidth();

            // The strip below the last row holds no item.
            if (row >= mRows) {
                return -1;
            }
            return rowColToIndex(row, col);
        }

		/**
		 * Tiles the background inside one item's bounds, in coordinates starting at 0, taking the
		 * tile phase from the item's grid position so it lines up with grid-wide tiling. Item left
		 * 250 and tile width 100 start drawing at 50 - 100 = -50, then 50, 150, while x stays
		 * below the item width.
		 */
		public void thumbItemBackground(Canvas canvas, int index) {
			if (mBg == null) {
				return;
			}

			getItemRect(index, mRcTmp);

			int startX = mRcTmp.left % mBg.getWidth() - mBg.getWidth();
			int startY = mRcTmp.top % mBg.getHeight() - mBg.getHeight();

			for (int y = startY; y < mRcTmp.height(); y += mBg.getHeight()) {
				for (int x = startX; x < mRcTmp.width(); x += mBg.getWidth()) {
					canvas.drawBitmap(mBg, x, y, mPaint);
				}
			}
		}

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // Nothing is drawn until the scroll view is set as parent.
            if (mParentLayout == null) {
                return;
            }

            if (mBg != null) {
            	if (mIsTileBg) {
            		 // Rounds the scroll position down to a tile boundary: with scrollX 250 and tile
            		 // width 100, x starts at 200.
            		 int startX = mParentLayout.getScrollX() / mBg.getWidth() * mBg.getWidth();
                     int startY = mParentLayout.getScrollY();

                     int w = mParentLayout.getWidth();
                     int h = mParentLayout.getHeight();

                     // Tiles only the visible window, from the scroll offset across one viewport
                     // width and height.
                     for (int y = startY; y < startY + h; y += mBg.getHeight()) {
                         for (int x = startX; x < mParentLayout.getScrollX() + w; x += mBg.getWidth()) {
                             canvas.drawBitmap(mBg, x, y, mPaint);
                         }
                     }
            	} else {
            		// A non-tiled background is drawn once at the left edge of the visible window,
            		// so it stays fixed on screen while scrolling.
            		canvas.drawBitmap(mBg, mParentLayout.getScrollX(), 0, mPaint);
            	}
            }

            // The visible index range covers whole columns: scrollX 250, item width 100, viewport
            // 500 and 3 rows give columns 2 through 7, indices 6 to 23. Cells past the last item
            // are still drawn, flagged NULL_CONTENT.
            int start = mParentLayout.getScrollX() / mSupplier.itemWidth() * mRows;
            int end = (mParentLayout.getWidth() + mParentLayout.getScrollX() + mSupplier.itemWidth() - 1)
                    / mSupplier.itemWidth() * mRows;

            for (int i = start; i < end; i++) {
                int status = 0;

                if (i < 0 || i >= mSupplier.getCount()) {
                    status |= Supplier.STATUS_NULL_CONTENT;
                }

                getItemRect(i, mRcTmp);
                mSupplier.drawItem(canvas, mPaint, mRcTmp, i, status);
            }

            // The selection is painted again after the loop with STATUS_SELECTED so it sits on top
            // of its neighbours, but only while its column is in the visible range.
            if (getSelected() >= 0 && mSelected >= start && mSelected < end) {
                int status = 0;

                status |= Supplier.STATUS_SELECTED;

                if (mSelected < 0 || mSelected >= mSupplier.getCount()) {
                    status |= Supplier.STATUS_NULL_CONTENT;
                }

                getItemRect(mSelected, mRcTmp);
                mSupplier.drawItem(canvas, mPaint, mRcTmp, mSelected, status);
            }

            return;
        }

        /**
         * Uses the same whole-column range as onDraw.
         */
        public boolean isItemVisible(int index) {
            int start = mParentLayout.getScrollX() / mSupplier.itemWidth() * mRows;
            int end = (mParentLayout.getWidth() + mParentLayout.getScrollX() + mSupplier
                    .itemWidth() - 1)
                    / mSupplier.itemWidth() * mRows;

            return index >= start && index < end;
        }
    }

    /**
     * Supplies the item count and size, paints each cell and handles a confirmed selection.
     * drawItem receives a bitmask of the STATUS_ flags.
     */
    public static interface Supplier {
        public static final int STATUS_SELECTED = 0x01;
        public static final int STATUS_NULL_CONTENT = (0x01 << 1);
        public static final int STATUS_FOCUS = (0x01 << 2);

        public int getCount();

        public int itemWidth();

        public int itemHeight();

        public int drawItem(Canvas canvas, Paint paint, Rect itemRect, int itemIndex, int status);

        public int onSelect(int index);
    }

    private SmoothCanvasView mGrid;
    private Supplier mSupplier;
    /**
     * While true, computeScroll skips the scroll view's animation step, halting a fling or smooth
     * scroll; the next touch clears it.
     */
    protected boolean mIsStopScroll;
    protected Bitmap mBg;
	/**
	 * Chooses between tiling mBg across the visible window and drawing it once.
	 */
	protected boolean mIsTileBg;
    OnScrollListener mScrollListener;

    public SmoothGrid(Context context) {
        super(context);
        mIsStopScroll = false;

        // Stretches the child to at least the viewport width.
        this.setFillViewport(true);

        mGrid = new SmoothCanvasView(context);
        // Width follows the measured columns; height matches the scroll view, and setLayoutParams
        // keeps it in step.
        mGrid.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mGrid.setParentLayout(this);
        this.addView(mGrid);
    }
    
    public void setBGBmp(Bitmap bmp, boolean isTileMode) {
    	mBg = bmp;
    	mIsTileBg = isTileMode;
    }

    /**
     * Selects the first item (ignored when there are none) and requests a layout so rows and
     * columns are recounted from the current count.
     */
    public void reset() {
        mGrid.setSelected(0);
        mGrid.requestLayout();
        this.postInvalidate();
    }

    public void setOnScrollListener(OnScrollListener l) {
        this.mScrollListener = l;
    }

    public void setSupplier(Supplier items) {
        mSupplier = items;
    }

    public void setLoopFocus(boolean is) {
        mGrid.setLoopFocus(is);
    }

    public int getSelected() {
        return mGrid.getSelected();
    }

    public int setSelected(int index) {
        return mGrid.setSelected(index);
    }

    /**
     * Returns 0 without calling the Supplier when none is set or the index is outside 0..count-1.
     */
    public int onSelect(int index) {
        int ret = 0;
        if (mSupplier != null && index >= 0 && index < mSupplier.getCount()) {
            ret = mSupplier.onSelect(index);
        }
        return ret;
    }

    public void moveToSelectedPage(boolean immediately) {
        mGrid.moveToSelectedPage(immediately);
    }

    public int getItemRect(int index, Rect rect) {
        return mGrid.getItemRect(index, rect);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // All key handling lives in the child view.
        return mGrid.onKeyDown(keyCode, event);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        if (params == null) {
            throw new NullPointerException("params == null");
        }

        // Copies the requested height onto the child first, so the grid and its row count follow
        // the new height.
        mGrid.getLayoutParams().height = params.height;
        super.setLayoutParams(params);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (mScrollListener != null) {
            int count = mSupplier.getCount();
            // The +1 keeps the divisor nonzero when the grid is exactly as wide as the view. With
            // 30 items, grid 2000 and view 500, offset 1500 gives 45000 / 1501 = 29.
            int cursor = (l * count) / (mGrid.getWidth() - getWidth() + 1);

            mScrollListener.onSmoothScroll(this, cursor, count);
        }
    }

    public void stopScroll() {
        mIsStopScroll = true;
    }

    @Override
    public void computeScroll() {
        if (!mIsStopScroll) {
            super.computeScroll();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Any touch turns back on scroll animation that stopScroll halted.
        mIsStopScroll = false;
        return super.onTouchEvent(ev);
    }

    public boolean isItemVisible(int index) {
        return mGrid.isItemVisible(index);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    public void invalidateItem(int index) {
        mGrid.invalidateItem(index);
    }
    
    public void thumbItemBackground(Canvas canvas, int index) {
    	mGrid.thumbItemBackground(canvas, index);
    }
}
