/*
 * Lays out up to three children side by side (a left panel, a full-width middle page and a right
 * panel) and animates horizontal scrolling between them with a Scroller. Touches go through a
 * GestureDetector whose listener either switches screens on a fling, when screen switching is
 * enabled, or drives page turning on the attached PageView. On ACTION_UP, onTouchEvent finishes a
 * drag through PageView.onFling or treats the touch as a tap and maps its position to a back,
 * forward or centre action. Touch handling dereferences the PageView and the listener without null
 * checks, so setPageView and setOnScrollLayoutListener must be called before touches arrive.
 */
package com.jalnovel.book.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

public class ScrollLayout extends ViewGroup {
	private static final String TAG = "ScrollLayout";
	/**
	 * Static, so it is shared by every instance; while false, onTouchEvent ignores events and
	 * returns false.
	 */
	public static boolean isDisplay = true;
	private Scroller mScroller;
	private GestureDetector mGestureDetector;
	private int mCurScreen;

	private int mScreenWidth;
	private int mScreenHeight;
	/**
	 * Side children are measured this much narrower than the view, so a strip of the middle child
	 * stays visible beside an open side panel.
	 */
	private int emptyWidth;
	private OnScrollLayoutListener onLayoutListener;
	private boolean screenEnabled = false;
	private PageView mPageView;
	public static final int LEFT_SCREEN = 0;
	public static final int MIDDLE_SCREEN = 1;
	public static final int RIGHT_SCREEN = 2;
	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// 30 sp converted to pixels; with a scaled density of 2 this gives 60 px.
		emptyWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 30, dm);
		mCurScreen = MIDDLE_SCREEN;
		mScroller = new Scroller(context);
		mGestureDetector = new GestureDetector(context,
				new GestureDetectorListener());
	}
	public void setPageView(PageView pageView) {
		this.mPageView = pageView;
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width =  MeasureSpec.getSize(widthMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int height =  MeasureSpec.getSize(heightMeasureSpec);		
		mScreenWidth = width;
		mScreenHeight = height;
		int count = getChildCount();
		if (count > 3) {
			throw new RuntimeException("ScrollLayoutonMeasure : Subclasses number is not greater than three");
		}
		for (int i = 0; i < count; i++) {
			View view=getChildAt(i);
			// Only index 1 gets the full width; indexes 0 and 2 get width minus emptyWidth.
			if(i==MIDDLE_SCREEN){
				view.measure(MeasureSpec.makeMeasureSpec(width, widthMode),
						heightMeasureSpec);
			}else{
				view.measure(MeasureSpec.makeMeasureSpec(width-emptyWidth, widthMode),
						heightMeasureSpec);
			}
		}
	}
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Log.i(TAG, "onLayout");
		int childLeft = 0;
		final int childCount = getChildCount();
		// Children are packed left to right by measured width and GONE children take no space, so
		// offsets assume all three are visible.
		for (int i = 0; i < childCount; i++) {
			final View childView = getChildAt(i);
			if (childView.getVisibility() != View.GONE) {
				final int childWidth = childView.getMeasuredWidth();
				childView.layout(childLeft, 0, childLeft + childWidth,
						childView.getMeasuredHeight());
				childLeft += childWidth;
			}
		}
		if (changed) {
			// Left child width is W - emptyWidth, so this is the middle child's left edge; with
			// W=1080 and emptyWidth=60 it scrolls to 1020.
			scrollTo(mScreenWidth-emptyWidth, 0);
		}
	}
	public void computeScroll() {
		super.computeScroll();
		// Each frame applies the next Scroller position, and postInvalidate schedules another
		// computeScroll until the animation ends.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			postInvalidate();
		}
	}
	/**
	 * Per-gesture flags, reset in onDown: a tap that turned a page, a drag while screen switching
	 * is off, and whether the drag direction was already decided.
	 */
	boolean isOnSingleTapUp = false;
	boolean isOnScroll = false;
	boolean isOnScrollInit = false;
	public boolean onTouchEvent(MotionEvent event) {
		boolean consume=false;
		if (isDisplay) {
			mGestureDetector.onTouchEvent(event);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				// A drag that was not a tap is finished by PageView; if PageView reports the drag
				// reversed, the listener is first told of the opposite turn.
				if (!isOnSingleTapUp && isOnScroll) {
					Log.d(TAG, "onTouchEvent.onFling");
					boolean directionChangeLeftToRight = mPageView.directionChangeLeftToRight;
					boolean directionChangeRightToLeft = mPageView.directionChangeRightToLeft;
					if(directionChangeLeftToRight){
						mPageView.enableOnSingleTapUp=false;
						onLayoutListener.onClickLeft();
					}
					if(directionChangeRightToLeft){
						mPageView.enableOnSingleTapUp=false;
						onLayoutListener.onClickRight();
					}
					mPageView.onFling(null, event, 0, 0);
				} else {
					Log.d(TAG, "onTouchEvent.onUp");
					onSingleTapUp(event);
				}
			}
			// Returning true for every event keeps the whole gesture stream, including ACTION_UP,
			// flowing to this view.
			consume = true;
		}
		return consume;
	}

	private void moveToScreen(int whichScreen) {
		// The index is clamped to 0..childCount-1, so a fling past either end stays on the end
		// screen.
		whichScreen = Math.max(LEFT_SCREEN, Math.min(whichScreen, getChildCount() - 1));
		if (getScrollX() != (getWidth() * whichScreen)) {
			int delta = (getWidth() * whichScreen) - getScrollX();
			if(whichScreen==1){
				// Each earlier side child is emptyWidth narrower than W, so the target is W*index
				// minus index*emptyWidth; with W=1080 and emptyWidth=60 the targets are 0, 1020
				// and 2040.
				delta=delta-emptyWidth*1;
			}
			if(whichScreen==2){
				delta=delta-emptyWidth*2;
			}
			// The duration is 2 ms per pixel moved, so a 1020 px move takes 2040 ms.
			mScroller.startScroll(getScrollX(), 0, delta, 0,
					Math.abs(delta) * 2);
			mCurScreen = whichScreen;
			invalidate();
			onLayoutListener.changeScrren(whichScreen);
		}
	}
	public boolean isMiddle(){
		return mCurScreen==MIDDLE_SCREEN;
	}
	public void moveToLeftScreen() {
		moveToScreen(LEFT_SCREEN);
	}
	public void moveToMiddleScreen() {
		moveToScreen(MIDDLE_SCREEN);
	}
	public void moveToRightScreen() {
		moveToScreen(RIGHT_SCREEN);
	}

	class GestureDetectorListener extends GestureDetector.SimpleOnGestureListener {
		boolean loadPageSuccess = false;
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			Log.d(TAG, "onFling");
			final int FLING_MIN_DISTANCE = 60;
			// A fling switches screens only when screen switching is on, horizontal travel exceeds
			// 60 px and horizontal speed beats vertical; a rightward fling (positive velocity)
			// goes to the lower index.
			int s = (int) (e2.getX() - e1.getX());
			if (Math.abs(s) > FLING_MIN_DISTANCE&& Math.abs(velocityX) > Math.abs(velocityY)
					&&screenEnabled) { 
				if (velocityX > 0) {
					Log.d(TAG, "moveRight");
					moveToScreen(mCurScreen - 1);
				} else {
					Log.d(TAG, "moveLeft");
					moveToScreen(mCurScreen + 1);
				}
			}
			return false;
		}
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			boolean isStart=false;
			if(!screenEnabled){
				isOnScroll=true;
				// The direction is decided once per gesture from total x travel: leftward asks the
				// listener for the next page, and anything else, including zero, asks for the
				// previous one.
				if(!isOnScrollInit){
					int s = (int) (e2.getX() - e1.getX());
					if(s<0){
						loadPageSuccess = onLayoutListener.onClickRight();
						mPageView.mControlPage = PageView.ControlPage.nextPage;
						mPageView.enableOnSingleTapUp=false;
					}else{
						loadPageSuccess = onLayoutListener.onClickLeft();
						mPageView.mControlPage = PageView.ControlPage.prePage;
						mPageView.enableOnSingleTapUp=false;
					}
					isOnScrollInit=true;
				}
				// Later scroll events reach PageView only if the listener accepted the turn and
				// PageView is not mid-change, or has loaded its page.
				if(loadPageSuccess&&
						(!mPageView.changePage||mPageView.loadPageSuccess)){
					isStart=mPageView.onScroll( e1,  e2,  distanceX,  distanceY);
				}
			}
			return isStart;
		}
		@Override 
		public boolean onDown(MotionEvent e) { 
			// GestureDetector's return value for the down event comes from PageView.onDown.
			isOnScroll=false;
			isOnSingleTapUp=false;
			isOnScrollInit=false;
			loadPageSuccess=false;
			return mPageView.onDown(e);
		} 
	}
	public void setEnabledScreen(boolean bool) {
		this.screenEnabled = bool;
	}

	public boolean getEnabledScreen() {
		return this.screenEnabled;
	}

	public void setOnScrollLayoutListener(
			OnScrollLayoutListener onLayoutListener) {
		this.onLayoutListener = onLayoutListener;
	}

	public interface OnScrollLayoutListener {
		public void changeScrren(int whichScreen);

		public void onClickScrren();

		public void onClickMiddle();

		public boolean onClickLeft();

		public boolean onClickRight();
	}
	public boolean onSingleTapUp(MotionEvent e) {
		
		OnScrollLayoutListener onLayoutListener = this.onLayoutListener;
		int mScreenWidth = this.mScreenWidth;
		int mScrrenHeight = this.mScreenHeight;
		int emptyWidth = this.emptyWidth;
		boolean isMiddle=isMiddle();
		float x = (int) Math.abs(e.getX());
		float y = (int) Math.abs(e.getY());
		if(isMiddle){
			if (onLayoutListener != null) {
				if (screenEnabled) {
					onLayoutListener.onClickScrren();
				} else {
					// Left side or upper middle turns back, bottom or right side turns forward, the rest is the center
					float x_leftScrren = (mScreenWidth*0.25f); 
					float y_leftScrren = (mScrrenHeight*0.7777778f);
					float x_rightScrren= (mScreenWidth*0.75f); 
					float y_rightScrren= (mScrrenHeight*0.22222222f);
					if ((x < x_leftScrren) ||(x < x_rightScrren)&&(y < y_rightScrren)  ||((x > x_leftScrren  && y > y_leftScrren) || x > x_rightScrren)) {
						boolean isCancelChange=false;
						if(x < x_leftScrren ||(x < x_rightScrren)&&(y < y_rightScrren)){
							isOnSingleTapUp =true;
							mPageView.clickChangePage=true;
							isCancelChange = onLayoutListener.onClickLeft();
							// When the listener refuses the turn, the method returns before the
							// page direction is set.
							if(!isCancelChange){
								return false;
							}
							mPageView.mControlPage = PageView.ControlPage.prePage;
							if(!mPageView.changePage){
							        mPageView.onSingleTapUp(e);
							}
						}else{
							isOnSingleTapUp =true;
							mPageView.clickChangePage=true;
							isCancelChange = onLayoutListener.onClickRight();
							if(!isCancelChange){
								return false;
							}
							mPageView.mControlPage = PageView.ControlPage.nextPage;
							if(!mPageView.changePage){
							        mPageView.onSingleTapUp(e);
							}
						}
					}else{
						mPageView.bmp1=mPageView.bmp2;
						onLayoutListener.onClickMiddle();
					}
				}
			}
		}else{
			// On a side screen, only a tap within emptyWidth of either view edge returns to the
			// middle screen.
			int x_leftScrren = (mScreenWidth-emptyWidth); 
			int x_rightScrren= emptyWidth; 
			if (x > x_leftScrren|| x < x_rightScrren) {
				moveToMiddleScreen();
			}
		}
		return true;
	}
}
