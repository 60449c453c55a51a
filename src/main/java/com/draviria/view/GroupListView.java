/*
 * An ExpandableListView that keeps every group open. Group clicks are consumed, and expandAll runs
 * when an adapter is set and whenever the adapter reports changed or invalidated data. With sticky
 * headers on, dispatchDraw paints a header pinned at the top after the rows. When a child row is
 * first, creatShadow builds, measures and lays out a separate group view from the adapter and
 * caches it with its group number, rebuilding it when the group changes. When a group row is
 * first, that row itself is redrawn pinned.
 */
package com.draviria.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

public class GroupListView extends ExpandableListView{
	
	/**
	 * Kept so the observer can be removed from the old adapter when a new one is set.
	 */
	private ExpandableListAdapter mExpandableListAdapter=null;
	private ExpandDataSetObserver mDataSetObserver=new ExpandDataSetObserver();
	private android.view.View mHeaderShadow;
	private boolean mbStickHeader=false;
	/**
	 * The group mHeaderShadow was built for, or -1 before any was built; a different group forces
	 * a rebuild.
	 */
	private int mShadowGroup=-1;
	
	public GroupListView(Context context) {
		this(context, null);
	}
	
	public GroupListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GroupListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Consume group clicks so groups cannot be collapsed
		super.setOnGroupClickListener(new OnGroupClickListener(){
			public boolean onGroupClick(ExpandableListView parent, android.view.View v, int groupPosition, long id) {
				// Returning true marks the click as handled, so the list does not run its own
				// expand or collapse.
				return true;
			}
		});
	}
	
	public void setGroupHeaderSticky(boolean sticky){
		mbStickHeader=sticky;
	}
	
	public boolean isGroupHeaderSticky(){
		return mbStickHeader;
	}
	
	public void setAdapter(ExpandableListAdapter adapter) {
		super.setAdapter(adapter);
		// The observer moves to the new adapter, and the cached header is dropped because it came
		// from the old one.
		if(mExpandableListAdapter!=null)
			mExpandableListAdapter.unregisterDataSetObserver(mDataSetObserver);
		mExpandableListAdapter=adapter;
		mHeaderShadow=null;
		if(mExpandableListAdapter!=null){
			mExpandableListAdapter.registerDataSetObserver(mDataSetObserver);
			expandAll();
		}
	}
	
	public void expandAll(){
		if(mExpandableListAdapter!=null){
			int c=mExpandableListAdapter.getGroupCount();
			for(int i=0;i<c;i++)
				this.expandGroup(i);
		}
	}
	
	// Draws the current group header pinned at the top of the list
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if(this.getCount()==0||!mbStickHeader)
			return;
		int childFlPos = this.getFirstVisiblePosition();
		// The flat position is converted to a packed one to tell whether the top row is a group or
		// a child.
		long packedPosition = this.getExpandableListPosition(childFlPos);
		int type = getPackedPositionType(packedPosition);
		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			View childView = this.getChildAt(0);
			int grouppisition = getPackedPositionGroup(packedPosition);
			if(mHeaderShadow==null||mShadowGroup!=grouppisition){
				mShadowGroup=grouppisition;
				creatShadow(grouppisition);
			}
			int trans=0;
			// When the next row is a group header, the pinned header follows the first row's top,
			// which is zero or negative; a top of -12 draws it 12 px higher, so the next group
			// pushes it up.
			if(getViewType(childFlPos+1)==ExpandableListView.PACKED_POSITION_TYPE_GROUP)
				trans = childView.getTop();
			int pLeft = getListPaddingLeft();
			int pTop = getListPaddingTop();
			canvas.save();
	        // Shifting up by the divider height closes the gap above the first row.
	        canvas.translate(pLeft, pTop+trans-getDividerHeight());
	        drawChild(canvas, mHeaderShadow, getDrawingTime());
			canvas.restore();
		} else if(type == ExpandableListView.PACKED_POSITION_TYPE_GROUP){
			View childView = this.getChildAt(0);
			// A group row is at the top, so the cached copy is dropped and the real row is drawn
			// shifted down by minus its top; with top -20, it is drawn with its top at the list's
			// top padding.
			mHeaderShadow=null;
			int trans=childView.getTop();
			int pLeft = getListPaddingLeft();
			int pTop = getListPaddingTop();
			canvas.save();
	        canvas.translate(pLeft, pTop-trans);
	        drawChild(canvas, childView, getDrawingTime());
			canvas.restore();
		}
	}

	private void creatShadow(int groupposition) {
		// The previous header view is passed back for reuse, and the group is reported as
		// expanded.
		mHeaderShadow = mExpandableListAdapter.getGroupView(groupposition, true, mHeaderShadow, this);
		AbsListView.LayoutParams layoutParams = (LayoutParams) mHeaderShadow.getLayoutParams();
		int heightMode;
		int heightSize;
		if (layoutParams == null) {
			heightMode = MeasureSpec.AT_MOST;
				heightSize = getHeight();
		} else {
			// A fixed layout height is measured exactly; a negative height (match or wrap) or
			// missing params measures at most the list height.
			heightMode = layoutParams.height >= 0 ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST;
			heightSize = layoutParams.height >= 0 ? layoutParams.height : getHeight();
		}
		if(heightMode==MeasureSpec.UNSPECIFIED)
			heightMode = MeasureSpec.EXACTLY;
		int maxHeight = getHeight() - getListPaddingTop() - getListPaddingBottom();
		// The height is capped at the inner list height; with height 800 and padding 10 above and
		// below, a declared 1000 becomes 780.
		if (heightSize > maxHeight)
			heightSize = maxHeight;
		int ws = MeasureSpec.makeMeasureSpec(getWidth() - getListPaddingLeft() - getListPaddingRight(), MeasureSpec.EXACTLY);
		int hs = MeasureSpec.makeMeasureSpec(heightSize, heightMode);

		mHeaderShadow.measure(ws, hs);
		// Laid out at the origin; dispatchDraw positions it by translating the canvas.
		mHeaderShadow.layout(0, 0, mHeaderShadow.getMeasuredWidth(), mHeaderShadow.getMeasuredHeight());
	}
	
	public int getViewType(int position) {
		long packedPosition = getExpandableListPosition(position);
		int viewtype = getPackedPositionType(packedPosition);
		return viewtype;
	}
	
	public boolean isHeaderOrFooter(int position) {
		// With count 20, 2 headers and 1 footer, positions 0, 1 and 19 are headers or footers.
		int footerViewsStart = getCount() - getFooterViewsCount();
		return (position < getHeaderViewsCount() || position >= footerViewsStart);
	}

	private class ExpandDataSetObserver extends DataSetObserver{
		public void onChanged() {
			super.onChanged();
			// Re-expanding after a change opens any groups the new data adds.
			expandAll();
		}

		public void onInvalidated() {
			super.onInvalidated();
			expandAll();
		}
	}
	
}
