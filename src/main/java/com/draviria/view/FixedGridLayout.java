package com.draviria.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Grid of equal cells, filled row by row in child order. The layout itself has a fixed size;
 * children past cols x rows (once setRow is called) are not shown.
 */
public class FixedGridLayout extends ViewGroup {

	private int mWidth;

	private int mHeight;

	private int mCellWidth;

	private int mCellHeight;

	private int mCols;

	private int mRows;

	/**
	 * Width and height are the measured size, whatever the parent's specs ask.
	 */
	public FixedGridLayout(Context context, int width, int height) {
		super(context);
		mWidth = width;
		mHeight = height;
	}

	public void setCellWidth(int width) {
		mCellWidth = width;
		requestLayout();
	}

	public void setCellHeight(int height) {
		mCellHeight = height;
		requestLayout();
	}

	public void setRow(int cols, int rows) {
		mCols = cols;
		mRows = rows;
		requestLayout();
	}

	/** Columns from setRow, or as many cells as fit in the width. */
	private int getCols() {
		if (mCols > 0) {
			return mCols;
		}
		// With neither a column count nor a cell width, all children go in one column. Example:
		// width 300 and cell 100 give 3 columns; width 50 still gives 1.
		return mCellWidth > 0 ? Math.max(1, mWidth / mCellWidth) : 1;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Every child is forced to exactly one cell, including those later hidden.
		int cellWidthSpec = MeasureSpec.makeMeasureSpec(mCellWidth, MeasureSpec.EXACTLY);
		int cellHeightSpec = MeasureSpec.makeMeasureSpec(mCellHeight, MeasureSpec.EXACTLY);
		for (int i = 0, count = getChildCount(); i < count; i++) {
			getChildAt(i).measure(cellWidthSpec, cellHeightSpec);
		}
		setMeasuredDimension(mWidth, mHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int cols = getCols();
		for (int i = 0, count = getChildCount(); i < count; i++) {
			View child = getChildAt(i);
			// Hidden children get a zero-size frame at the origin. Example: 3 cols x 2 rows shows
			// children 0 to 5.
			if (mRows > 0 && i >= cols * mRows) {
				child.layout(0, 0, 0, 0);
				continue;
			}
			// Example: with 3 columns, child 4 goes to column 1, row 1.
			int left = (i % cols) * mCellWidth;
			int top = (i / cols) * mCellHeight;
			child.layout(left, top, left + mCellWidth, top + mCellHeight);
		}
	}
}
