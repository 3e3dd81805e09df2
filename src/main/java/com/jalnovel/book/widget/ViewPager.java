/*
 * A horizontal container for at most three children, where the middle child takes the full width
 * and each outer child is narrower by emptyWidth (50sp). Children are laid side by side, and the
 * horizontal scroll offset decides which one is centred. After a layout change the view jumps
 * straight to the middle child. moveToLeftScreen and moveToRightScreen change the screen index and
 * start a Scroller animation, which computeScroll then plays out frame by frame.
 */
package com.jalnovel.book.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 自定义ViewPager视图的容器 : ViewPage在与它的子视图的显示中，
 *                           只允许中间显示为全屏显示，其它的均显示部分
 *             Subclasses目前可以控制为三个
 *
 */
public class ViewPager extends ViewGroup
{

    private static final String TAG = "ViewPager";

    /**
     * 中间视图值为1
     */
	public static final int MIDDLE_SCREEN = 1;
	
	/**
	 *  相对mScreenWidth为宽，mScreenHeight为高
	 */
	private int mScreenWidth;				                        // 实际视图的宽度
	private int mScreenHeight;				                        // 实际视图的高度
	
	private Scroller mScroller;				  

	private int mCurScreen;					                        // 当前屏
							
	private int sum_screen;					                        // 需要显示布局的总数
	/**
	 * Set in the constructor; each outer child is narrowed by this much, so a strip of the middle
	 * child stays visible next to it.
	 */
	private int emptyWidth;					                        // 中间视图为全屏，其两边均为显示视图的一部分

	private boolean screenEnabled = false;                          // 中间视图是否允许滑动的标记

	/**
	 * 用于在XML文件中导入布局的使用
	 *
	 * @param context 视图的上下文
	 * @param attrs  布局的属性
	 */
	public ViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// An SP value is scaled by density and font scale, e.g. density 3 with font scale 1 gives
		// 150px.
		emptyWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,50,dm);
		// Index 1 matches the offset onLayout scrolls to when the layout changes.
		mCurScreen = MIDDLE_SCREEN;										    // onCreat时，显示的为中间视图
		mScroller = new Scroller(context);
	}

	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final  int width_size = MeasureSpec.getSize(widthMeasureSpec);      // 获取到视图的实际宽度
		final  int width_mode = MeasureSpec.getMode(widthMeasureSpec);      // 获取到宽度的测量模式
		final  int height_size = MeasureSpec.getSize(heightMeasureSpec);    // 获取到视图的实际高度
		
		mScreenWidth = width_size;
		mScreenHeight = height_size;
		
		sum_screen = getChildCount();									    //获取子容器的总数
		// Having a fourth child throws at measure time rather than when the child is added.
		if(sum_screen > 3){
			throw new RuntimeException("ViewPageronMeasure : Subclasses number is not greater than three");
		}
		
		for (int i = 0; i < sum_screen; i++)
		{
			View child = getChildAt(i);

			// For example, a width of 1080 with emptyWidth 150 measures child 1 at 1080 and
			// children 0 and 2 at 930.
			if(i == 1){
				child.measure(MeasureSpec.makeMeasureSpec(width_size,width_mode), heightMeasureSpec);
			}else{
				child.measure(MeasureSpec.makeMeasureSpec(width_size - emptyWidth,width_mode), heightMeasureSpec);
			}

		}
		
	}
	

	/** 
	 * 必须重写的函数 : 
	 * 		目的：主要是设置子视图的位置
	 * 		作用：结合getChildAt()，按子视图测得的宽高依次横向排列
	 * */ 
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		Log.d(TAG, "onLayout");
		int childLeft = 0;
		final int childCount = getChildCount();
		
		// GONE children take no space. With widths 930, 1080 and 930 the left edges are 0, 930 and
		// 2010.
		for (int i = 0; i < childCount; i++)
		{
			final View childView = getChildAt(i);
			if (childView.getVisibility() != View.GONE)
			{
				final int childWidth = childView.getMeasuredWidth();		// 获取到实际宽度
				childView.layout(childLeft, 0, childLeft+childWidth, childView.getMeasuredHeight());
				childLeft += childWidth;
			}
		}

        // Jumps with no animation to width minus emptyWidth (930 in the example), which puts the
        // middle child in view whatever mCurScreen holds.
        if(changed) {
            scrollTo(mScreenWidth - emptyWidth, 0);
        }
	}


	/**
	 * 必须重写的方法
	 */
    @Override
    public void computeScroll()
	{
		super.computeScroll();
		// computeScrollOffset stays true until the animation ends; each call moves one step, and
		// postInvalidate asks for another frame.
		if(mScroller.computeScrollOffset())
        {
			scrollTo(mScroller.getCurrX(), 0);
			postInvalidate();
        }
    }


	/**
	 * 1. 将should滚动的视图置于whichScreen
	 * 2. 完成滚动的偏移量
	 * @param whichScreen 目标屏幕的索引
	 */
	private void moveToScreen(int whichScreen)
	{
		// 保证应该所处的视图在正确的大小中
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount()-1));

		// Compares with whichScreen times the width rather than the real target offset. Screen 0
		// at offset 0 is skipped, but the other cases start a scroll even when it covers no
		// distance.
		if (getScrollX() != (whichScreen*getWidth()))
		{
			final int delta = getWidth()*whichScreen - getScrollX();     // Y方向没有不用管
			
			// 中间视图为全屏，滚动到中间时需减去一个emptyWidth


			if(whichScreen == MIDDLE_SCREEN){
				// Example from screen 0 (offset 0, width 1080, emptyWidth 150): delta is 1080, the
				// scroll goes 930 and ends at 930.
				mScroller.startScroll(getScrollX(), 0, delta - 1 * emptyWidth, 0,
						Math.abs(delta - 1 * emptyWidth)*2);
			}else {
				// For screen 2 from offset 930, delta is 1230 and the scroll goes 930 to end at
				// 1860. That shows the last 150px of the middle child and the whole right child,
				// taking 1860ms at 2ms per pixel.
				mScroller.startScroll(getScrollX(), 0, delta - whichScreen * emptyWidth, 0,
						Math.abs(delta - whichScreen * emptyWidth)*2);
			}


			// Set only when a scroll starts here.
			mCurScreen = whichScreen;
			invalidate();		                                // 可以发起请求要求系统重新绘制该视图，从而触发computeScroll()
			
		}
	}
	
	/**
	 * 目前的视图是否是中间视图
	 */
	public boolean isMiddle(){
		return mCurScreen == MIDDLE_SCREEN ? true : false;
	}
	
	/**
	 * 移动到左边的屏幕
	 */
	public void moveToLeftScreen()
	{
		// The index is changed before moveToScreen runs, so it also changes when no scroll starts.
		mCurScreen--;
		if(mCurScreen <= 0){
			mCurScreen = 0;
		}
		moveToScreen(mCurScreen);
	}

	/**
	 * 移动到右边的屏幕
	 */
	public void moveToRightScreen()
	{
		mCurScreen++;
		// sum_screen comes from the latest onMeasure, so the upper bound holds only after the view
		// has been measured.
		if(mCurScreen >= sum_screen)
			mCurScreen = sum_screen-1;
		moveToScreen(mCurScreen);
	}


	private void setCurScreen(int curScreen){
		this.mCurScreen = curScreen;
	}

	/**
	 * Within this class the flag is only stored and returned; nothing here reads it while
	 * scrolling.
	 */
	public void setEnabledScreen(boolean screenEnabled){
		this.screenEnabled = screenEnabled;
	}
	public boolean getEnabledScreen(){
		return screenEnabled;
	}

}
