/*
 * Draws a horizontal page turn between two bitmaps: one page slides while the other stays in
 * place, with a gradient shadow on the moving edge. A single offset, touchMoveX, drives
 * everything. The GestureDetector callbacks set it from drags, while onFling, taps and startScroll
 * hand it to a Scroller, which computeScroll reads back each frame until the offset reaches plus
 * or minus the screen width. mControlPage picks the direction and which bitmap moves, and setWH or
 * the scaling setBitmap must supply the width and height before drawing.
 */
package com.jalnovel.book.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

public class PageView extends View implements GestureDetector.OnGestureListener {

	/**
	 * 常量的滚动方向标识
	 */
	enum ControlPage {
		/**
		 * nextPage moves the offset toward minus the width and prePage toward plus the width;
		 * normal uses the prePage geometry without swapping the bitmaps.
		 */
		nextPage, prePage, normal
	};


	private static final String TAG = "PageView";

	private GradientDrawable shadowDrawable;

	private int shadow_width = applyDimension(15);// 渐变阴影的宽度

	private boolean shdow = false;

	public ControlPage mControlPage = ControlPage.normal;

	public Bitmap bmp1, bmp2;

	public Scroller scroller;

	// 屏幕的宽高
	private int s_width, s_height;
	// 滑动的水平偏移量
	private int touchMoveX;

	private Rect srcRect1, srcRect2;
	private Rect dstRect1, dstRect2;

	/**
	 * 供外面设置判断是否取当前点击事件的Flag
	 */
	public boolean clickChangePage = false;

	public boolean changePage = false;

	public PageView(Context context) {
		super(context);
		init(context);
	}

	public PageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * 设置两页的位图
	 */
	public void setBitmap(Bitmap bmp1, Bitmap bmp2) {
		this.bmp1 = bmp1;
		this.bmp2 = bmp2;
		if (changePage) {
			refresh();
		}
	}

	/**
	 * 设置屏幕的宽高
	 * @param s_width
	 * @param s_height
	 */
	public void setWH(int s_width,int s_height){
		this.s_width= s_width;
		this.s_height = s_height;
	}
	
	/**
	 * 设置屏幕的宽高，并按其缩放两页的位图
	 */
	public void setBitmap(Context context, Bitmap bmp1, Bitmap bmp2, int s_width, int s_height) {
		this.s_width = s_width;
		this.s_height = s_height;
		this.bmp1 = scaleBitmap(bmp1, s_width, s_height);
		this.bmp2 = scaleBitmap(bmp2, s_width, s_height);
		invalidate();
	}

	/**
	 * 滚动器、绘制区域及边界渐变阴影的效果的初始化。
	 * @param context
	 */
	void init(Context context) {
		scroller = new Scroller(context, new DecelerateInterpolator());

		srcRect1 = new Rect();
		dstRect1 = new Rect();

		srcRect2 = new Rect();
		dstRect2 = new Rect();

		gradientColors = new int[] { 0x60111111, 0x00111111 };
		shadowDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, gradientColors);
		shadowDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);

	}

	private int[] gradientColors;// 渐变的颜色组合

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(0xFFFFFFFF);
		drawPages(canvas, bmp1, bmp2);// 绘制页面

	}

	public void drawPages(Canvas canvas, Bitmap bmp1, Bitmap bmp2) {
		// For prePage the incoming page is bmp2, so it is passed first to take the sliding role.
		if (mControlPage == ControlPage.prePage) {
			drawFrame(canvas, bmp2, bmp1);
		} else {
			drawFrame(canvas, bmp1, bmp2);
		}
	}

	/**
	 * 绘制翻页 canvas
	 * 
	 * @param canvas
	 */
	private void drawFrame(Canvas canvas, Bitmap bmp1, Bitmap bmp2) {

		canvas.save();
		computePosition();

		if (bmp1 != null)
			canvas.drawBitmap(bmp1, srcRect1, dstRect1, null);
		if (bmp2 != null)
			canvas.drawBitmap(bmp2, srcRect2, dstRect2, null);

		if (shdow) {
			if (bmp1 != null && bmp2 != null)
				shadowDrawable.draw(canvas);
		}
		canvas.restore();
	}

	/**
	 * 计算当前的坐标位置
	 */
	private void computePosition() {
		if (mControlPage == ControlPage.nextPage) {
			// With nextPage the offset runs from 0 to -s_width: for example, width 1080 and offset
			// -300 copy bmp1's columns 300..1080 to 0..780, while the second page shows its own
			// columns 780..1080 in place, behind a shadow starting at 780.
			srcRect1.set(-touchMoveX, 0, s_width, s_height);
			dstRect1.set(0, 0, s_width + touchMoveX, s_height);
			srcRect2.set(s_width + touchMoveX, 0, s_width, s_height);
			dstRect2.set(s_width + touchMoveX, 0, s_width, s_height);
			shadowDrawable.setBounds(s_width + touchMoveX, 0, touchMoveX + s_width + shadow_width, s_height);
		} else {
			// Otherwise the offset runs from 0 to s_width: with 300, the first page's last 300
			// columns appear at 0..300 and the second page keeps 300..1080; at offset 0 the second
			// page fills the screen.
			srcRect1.set(s_width - touchMoveX, 0, s_width, s_height);
			dstRect1.set(0, 0, touchMoveX, s_height);
			srcRect2.set(touchMoveX, 0, s_width, s_height);
			dstRect2.set(touchMoveX, 0, s_width, s_height);
			shadowDrawable.setBounds(touchMoveX, 0, touchMoveX + shadow_width, s_height);
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			touchMoveX = scroller.getCurrX();
			// Reaching exactly a full width ends the turn, so the shadow is dropped; the
			// Scroller's Y value is never read.
			if (touchMoveX == -s_width || touchMoveX == s_width) {
				shdow = false;
			}
			invalidate();
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		Log.d(TAG, "onDown");

		if (!isDisplay) {
			return false;
		}

		touchMoveX = 0;
		clickChangePage = false;
		enableOnSingleTapUp = true;

		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}
	
	/**
	 * Replays a tap turn only when both clickChangePage and enableOnSingleTapUp are true;
	 * onSingleTapUp ignores its event, so null is passed.
	 */
	public void clickChangePage() {
		if (clickChangePage && enableOnSingleTapUp) {
			onSingleTapUp(null);
		}
	}

	/**
	 * 手指在屏幕上点击（屏幕上没有滚动界面时还是停放时）为单击事件
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		Log.d(TAG, "onSingleTapUp");
		
		// Finishes a whole turn in the current direction, animated from offset 0 when isAnimation
		// is set, otherwise jumping straight to the full width.
		if (mControlPage == ControlPage.nextPage) {
			if (isAnimation) {
				if (!scroller.isFinished())
					scroller.forceFinished(true);
				startScroll(0, -s_width, mControlPage);
			} else {
				touchMoveX = -s_width;
				invalidate();
			}
		} else {
			if (isAnimation) {
				if (!scroller.isFinished())
					scroller.forceFinished(true);
				startScroll(0, s_width, mControlPage);
			} else {
				touchMoveX = s_width;
				invalidate();
			}
		}
		return false;
	}

	public boolean onDoubleTapEvent(MotionEvent e) {
		Log.d(TAG, "onDoubleTapEvent");
		return false;
	}

	/**
	 * 开启自动的翻页
	 */
	public void startScroll(int startX, int dx, ControlPage cPage) {
		Log.d(TAG, "startScroll");
		mControlPage = cPage;
		shdow = true;
		scroller.startScroll(startX, 0, dx, s_height);
		invalidate();
	}

	boolean directionChangeLeftToRight = false;
	boolean directionChangeRightToLeft = false;

	/**
	 * 手指在屏幕滑动（屏幕是一直按住状态）
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

		Log.d(TAG, "onScroll");
		
		if (!isDisplay) {
			return false;
		}
		
		// 重置方向变化标记
		directionChangeLeftToRight = false;
		directionChangeRightToLeft = false;

		// 显示阴影
		shdow = true;
		touchMoveX = (int) (e2.getX() - e1.getX());
		// distanceX is the previous X minus the current X, so it is negative when the finger moves
		// right; both flags are reset above, so only the last scroll event's direction counts.
		if (mControlPage == ControlPage.nextPage) {
			if (distanceX < 0)
				directionChangeLeftToRight = true;
		} else {
			if (distanceX > 0)
				directionChangeRightToLeft = true;
		}

		// In nextPage or prePage, a drag against the direction is clamped to zero offset with no
		// shadow, so the page is not pulled the wrong way.
		if ((mControlPage == ControlPage.nextPage && touchMoveX > 0) || (mControlPage == ControlPage.prePage && touchMoveX < 0)) {
			touchMoveX = 0;
			shdow = false;
		}

		if (!scroller.isFinished()) {
			scroller.forceFinished(true);
		}
		
		invalidate();
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

		Log.d(TAG, "onFling");
		
		// If the last move reversed, the direction flips and the offset becomes its complement;
		// for example, width 1080 and -300 give prePage at 780.
		if (directionChangeLeftToRight) {
			mControlPage = ControlPage.prePage;
			touchMoveX = s_width - Math.abs(touchMoveX);
			Log.d(TAG, "onFling:" + touchMoveX);
		}
		if (directionChangeRightToLeft) {
			mControlPage = ControlPage.nextPage;
			touchMoveX = -(s_width - Math.abs(touchMoveX));
			Log.d(TAG, "onFling:" + touchMoveX);
		}
		// 普通的自动滚动
		int dx = s_width - Math.abs(touchMoveX);
		// Every fling completes the turn, because dx is the distance left to the edge: offset -300
		// scrolls -780 to reach -1080, and offset 780 scrolls 300 to reach 1080.
		if (mControlPage == ControlPage.nextPage) {
			startScroll(-Math.abs(touchMoveX), -dx, mControlPage);
			Log.d(TAG, "nextPage.touchMoveX:" + touchMoveX + " dx:" + -dx);
		} else {
			startScroll(Math.abs(touchMoveX), dx, mControlPage);
			Log.d(TAG, "prePage.touchMoveX:" + touchMoveX + " dx:" + dx);
		}
		return false;
	}

	public void refresh() {
		postInvalidate();
	}

	@Override
	public void onLongPress(MotionEvent e) {
		System.out.println("onLongPress:");

	}

	/**
	 * It is static, so clearing it blocks onDown and onScroll for every PageView at once; fling
	 * and tap turns still run.
	 */
	public static boolean isDisplay = true;

	private Bitmap scaleBitmap(final Bitmap source, int dstWidth, int dstHeight) {
		if (source == null) {
			return null;
		}
		// 缩放失败时返回原图
		Bitmap result = source;
		try {
			Bitmap n = Bitmap.createScaledBitmap(source, dstWidth, dstHeight, true);
			// A new bitmap replaces the source, which is recycled; if scaling runs out of memory,
			// the unscaled source is returned.
			if (source != n) {
				source.recycle();
				result = n;
			}
		} catch (OutOfMemoryError e) {
		}
		return result;
	}

	private int moveModel = 1;
	
	
	public static final int NON = 0;
	public static final int ANIMATION = 1;

	public boolean isAnimation = false;

	/**
	 * 1 - 有动画
	 * 0 - 无动画
	 * @param moveModel
	 */
	public void setMoveMode(int moveModel){
		this.moveModel = moveModel;
		isAnimation = moveModel == 1;
	}
	
	public void movePrevious() {
	}
	
	public void movePrevious(int moveModel) {
		
	}

	public void moveNext() {
		
	}
	
	public void moveNext(int moveModel){
		
	}
	
	public boolean loadPageSuccess = false;
	
	/**
	 * 控制单击不翻页
	 */
	public boolean enableOnSingleTapUp = true;
	
	/**
	 * Multiplies a value by the display's scaled density, truncated to int.
	 * 
	 * @param value
	 *            The value to scale.
	 * @return An int value in px.
	 */
	private int applyDimension(int value) {
		DisplayMetrics mDisplayMetrics = getResources().getDisplayMetrics();
		float scaledDensity = mDisplayMetrics.scaledDensity;
		// The cast binds to scaledDensity before the multiply, so density 2.75 and value 15 give 2
		// * 15 = 30.
		return (int) scaledDensity * value;
	}

}
