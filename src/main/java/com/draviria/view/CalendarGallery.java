/*
 * A Gallery of day cells that draws a green circle after its items and decides which touch moves
 * it keeps. onDraw sizes the circle from the selected item, which it casts to DateWidgetDayCell,
 * and centres it horizontally on the shorter screen side. onTouchEvent stores the down point in
 * lastX/lastY and compares each later move against it, so only clearly horizontal drags reach the
 * Gallery's own scrolling.
 */
package com.draviria.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

import com.draviria.utils.SysUtils;
import com.draviria.utils.ViewUtils;
import com.teltelix.kiwi.R;

public class CalendarGallery extends Gallery {

		

		public interface ScrollToMainCalendar {
			public void onScrollToMainCalendar();
		}
	
		
		/**
		 * A single paint reused on every draw; its settings are applied again in each onDraw call.
		 */
		private Paint pt = new Paint();
		
		/**
		 * Set only on ACTION_DOWN, so each move is measured from the start of the gesture, not
		 * from the previous move.
		 */
		float lastX, lastY;
		
		
		public CalendarGallery(Context context) {
			super(context);
			
		}

		public CalendarGallery(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public CalendarGallery(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}
		

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			
			
			return super.onFling(e1, e2, velocityX, velocityY);
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {

			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			
			pt.setAntiAlias(true);  
			
	    	pt.setTypeface(null);
	    	pt.setAntiAlias(true);
	    	pt.setShader(null);
	    	pt.setColor(getResources().getColor(R.color.green));
			
			View selectedView = this.getSelectedView();
	        DateWidgetDayCell cell = (DateWidgetDayCell) selectedView;
	         int width = cell.getWidth();
	         int height = cell.getHeight();
	         
	         // Centre on the shorter screen side
	         int scr_w = SysUtils.WIDTH;
	         if(SysUtils.WIDTH > SysUtils.HEIGHT) scr_w = SysUtils.HEIGHT;
	     	
	         // Halving by shift gives the horizontal centre; for example, with scr_w 720 and rp(5)
	         // returning 10, cx is (720-10)>>1 = 355.
	         int cx = (scr_w - ViewUtils.rp(5))>>1;
	         if(width > height) width = height;
	    	// The radius comes from the cell's shorter side less 20, halved; for a 100x80 cell
	    	// that is (80-20)/2 = 30.
	    	int radius = (width - 20)/2;
	    	canvas.drawCircle(
	    			cx,
	    			height/2, 
	    			radius, 
	    			pt);
			
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {	
			
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:				
                   lastX = event.getX();
                   lastY = event.getY();
                   break;
			case MotionEvent.ACTION_MOVE:
			{
				float touchDistancesX = Math.abs(event.getX()-lastX);
				float touchDistancesY = Math.abs(event.getY()-lastY);
			
				// Let mostly vertical moves go to the parent
				if(2 * touchDistancesY >= touchDistancesX)
				{
					// For example, dx 30 and dy 15 gives 30 >= 30, so the move is passed up; the
					// Gallery only sees a move more than twice as wide as it is tall.
					return false;
				}
			}
			break;
			default :
				break;
			}
			// Down events, moves that pass the test above and every other action reach the
			// Gallery's normal handling.
			return super.onTouchEvent(event);
		}    
	
	}
