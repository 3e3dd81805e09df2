/*
 * Draws a small ring-shaped progress indicator: a light grey full circle, a translucent blue arc
 * swept clockwise from the top in proportion to progress, and the whole-number percentage as text.
 * Callers set a total with setSumProgress or the two-argument setCurProgress, then push current
 * values. Each accepted value recomputes the fraction and invalidates, and onDraw reads only that
 * fraction. recycle zeroes total, current and fraction so that a fresh total can be taken.
 */
package com.jalnovel.book.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

public class CircleProgress extends View{
	private final int strokeWidt = 3;
	private RectF mOvals;
	Paint backgroudPaint;
	Paint mPaint;
	Paint fontPaint;
	/**
	 * Android measures arc angles clockwise from three o'clock, so 270 starts the sweep at twelve
	 * o'clock.
	 */
	private int startAngle = 270;
	Path backgroudPath;
	

	public CircleProgress(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public CircleProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CircleProgress(Context context) {
		super(context);
		init();
	}
	float sum_progress = 0;
	float cur_progress = 0;
	float percentage = 0;
	
	
	public void init() {
		int left = 5;
		int  top = 5;
		int  right = 35;
		int  buttom = 35;
		mOvals = new RectF();
		mOvals = new RectF(applyDimension(left), applyDimension(top), applyDimension(right), applyDimension(buttom));
		
		backgroudPaint = new Paint();
		backgroudPaint.setAntiAlias(true);
		backgroudPaint.setStrokeWidth(applyDimension(strokeWidt));
		backgroudPaint.setStyle(Paint.Style.STROKE);
		backgroudPaint.setColor(0xFFE7E7E7);
		
		backgroudPath = new Path();
		backgroudPath.addOval(mOvals, Path.Direction.CCW);
		
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth(strokeWidt);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(0x880000FF);
		fontPaint = new Paint();
		fontPaint.setAntiAlias(true);
		fontPaint.setColor(0xFF000000);
		fontPaint.setTextSize(applyDimension(9));
	}
	
	/**
	 * Example: total 200 and current 50 give 0.25, a 90 degree arc and the label 25%; the label is
	 * truncated, so 0.999 shows 99%.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		//外部背景
		canvas.drawPath(backgroudPath, backgroudPaint);
		
		//进度部分
		canvas.drawArc(mOvals, startAngle , 360 * percentage, false, mPaint);

		//进度文字部分
		canvas.drawText((int)(percentage * 100) + "%", applyDimension(13), applyDimension(24), fontPaint);
	
	}
	
	/**
	 * 进度条回收
	 */
	public void recycle(){
		sum_progress = 0;
		cur_progress = 0;
		percentage = 0;
		invalidate();
	}

	public void setSumProgress(int sumprogress){
		sum_progress = sumprogress;
	}

	/**
	 * 设置当前进度，超过总进度时忽略
	 */
	public void setCurProgress(int cur_progress) {
		// Values above the total are dropped without a redraw, so the previous fraction stays on
		// screen.
		if(cur_progress > sum_progress){
			return;
		}
		this.cur_progress = cur_progress;
		this.percentage = this.cur_progress / sum_progress;
		invalidate();
	}
	
	public void setCurProgress(int sumprogress, int cur_progress){
		// The total is taken only while it is still zero, so a later call with a different total
		// is ignored until recycle resets it.
		if(sum_progress == 0){
			setSumProgress(sumprogress);
		}
		setCurProgress(cur_progress);
	}


	/**
	 * Value of sp to value of px.
	 *
	 * @param dpValue
	 *            The value of sp.
	 * @return An int value to represent px equivalent to sp depending on
	 *         device metrics.
	 */
	private int applyDimension(int dpValue) {
		Resources r = getResources();
		DisplayMetrics displayMetrics = r.getDisplayMetrics();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
				dpValue, displayMetrics);
	}
	
}
