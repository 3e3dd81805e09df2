/*
 * Shows two full-screen ImageViews stacked in a FrameLayout, with currView above nextView.
 * setBitmap supplies both images, and a page turn hides currView to reveal nextView, sliding
 * currView out with a short decelerating translate animation when animation mode is on. Touch-down
 * records the x coordinate that drag offsets are measured from.
 */
package com.jalnovel.book.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Scroller;

public class BookReader extends FrameLayout {
	private static final String TAG = "BookReader";
	public DIRECTION direction;
	public int currentTemp_x;
	public ImageView currView;
	public ImageView nextView;
	TranslateAnimation moveLeft;
	TranslateAnimation moveRight;
	int screen_w;
	int screen_h;
	/**
	 * Length in milliseconds of both slide animations.
	 */
	int Duration = 250;
	private Scroller mScroller;
	/**
	 * Starts at 1, which equals ANIMATION, so turns animate until setMoveMode(NON) is called.
	 */
	private int moveModel = 1;
	int sumOffsetX = 0;

	public static final int NON = 0x0000;
	public static final int ANIMATION = 0x0001;

	public BookReader(Context context) {
		super(context);
		init(context);
	}

	public BookReader(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public void init(Context context) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screen_w = dm.widthPixels;
		screen_h = dm.heightPixels;
		// Each animation slides a full screen width, left for moveLeft and right for moveRight.
		moveLeft = new TranslateAnimation(0, -screen_w, 0, 0);
		moveLeft.setDuration(Duration);
		moveLeft.setInterpolator(new DecelerateInterpolator());
		moveRight = new TranslateAnimation(0, screen_w, 0, 0);
		moveRight.setDuration(Duration);
		moveRight.setInterpolator(new DecelerateInterpolator());
		currView = new ImageView(getContext());
		currView.setLayoutParams(new LayoutParams(screen_w, screen_h));
		nextView = new ImageView(getContext());
		nextView.setLayoutParams(new LayoutParams(screen_w, screen_h));
		// Added after nextView, currView draws on top and hides nextView until it is set GONE.
		addView(nextView);
		addView(currView);
		DecelerateInterpolator mDecelerateInterpolator = new DecelerateInterpolator();
		mScroller = new Scroller(context, mDecelerateInterpolator);
	}

	public void setBitmap(Bitmap currBitmap, Bitmap nextBitmap) {
		currView.setImageBitmap(currBitmap);
		nextView.setImageBitmap(nextBitmap);
	}

	public void onTouchDown(MotionEvent event) {
		currentTemp_x = (int) event.getX();
	}

	public enum DIRECTION {
		LEFT, RIGHT
	}

	int currX;// 保存实时X坐标
	/**
	 * Scrolls the layout by the finger's x change since the last event; a positive offset, the
	 * finger moving left, marks direction LEFT.
	 */
	private void onTouchMove(MotionEvent event) {
		int temp_x = (int) event.getX();
		int offset_x = currentTemp_x - temp_x;
		if (offset_x > 0) {
			direction = DIRECTION.LEFT;
		} else {
			direction = DIRECTION.RIGHT;
		}
		scrollBy(offset_x, 0);
		currentTemp_x = temp_x;
		currX=currentTemp_x;

	}
	

	@Override
	public void computeScroll() {
		
		if(direction==DIRECTION.LEFT){
			Log.d("BookReader","左移动"+" << "+"currX:"+currX);
		} else{
			Log.d("BookReader","右移动"+" << "+"currX:"+currX);
		}
	}

	public void setMoveMode(int mode) {
		this.moveModel = mode;
	}

	public void moveNext() {
		if (moveModel == ANIMATION) {
			currView.startAnimation(moveLeft);
		}
		nextView.setVisibility(View.VISIBLE);
		currView.setVisibility(View.GONE);
	}

	/**
	 * Same as moveNext() but uses the given mode instead of moveModel.
	 */
	public void moveNext(int mode) {
		if (mode == ANIMATION) {
			currView.startAnimation(moveLeft);
		}
		nextView.setVisibility(View.VISIBLE);
		currView.setVisibility(View.GONE);
	}

	/**
	 * Ends like moveNext, showing nextView and hiding currView; only the slide direction differs.
	 */
	public void movePrevious() {
		if (moveModel == ANIMATION) {
			currView.startAnimation(moveRight);
		}
		nextView.setVisibility(View.VISIBLE);
		currView.setVisibility(View.GONE);
	}

	public void movePrevious(int mode) {

		if (mode == ANIMATION) {
			currView.startAnimation(moveRight);
		}
		nextView.setVisibility(View.VISIBLE);
		currView.setVisibility(View.GONE);
	}

	public void abortAnimation() {
	}

}
