/*
 * Animates a rain texture by tiling one drawable in a grid of up to nine copies around an offset
 * that drifts down and to the left and wraps every image height and width. start() schedules a
 * timer that calls postInvalidate every 33 ms and stores the start time in tick. Each onDraw
 * advances the offsets by the time since the previous frame, then draws the tiles. stop() cancels
 * the timer, zeroes tick so onDraw skips drawing, and hides the view.
 */
package com.norvotia.fastform;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;

public class RainingView extends View {
	private Drawable mRainingDrawable;
	/**
	 * x and y are ints, so each frame's float step is truncated when added by the compound
	 * assignments in onDraw.
	 */
	private int x; // offset_x
	private int y; // offset_y
	private int w; // width of image
	private int h; // height of image
	private float xSpeed; // x方向的速度
	private float ySpeed; // y方向的速度
	ExecutorService executorService;
	private long tick;
	private Timer timer;
	
	public RainingView(Context context) {
		super(context);
		initRainingView(context);
	}

	public RainingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

	public RainingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initRainingView(context);
	}
	
	private void initRainingView(Context context) {
		mRainingDrawable=getResources().getDrawable(R.drawable.track_rain);
		y=0;
		x=0;
    	w=mRainingDrawable.getIntrinsicWidth();
    	h=mRainingDrawable.getIntrinsicHeight();
    	mRainingDrawable.setBounds(0, 0, w, h);
    	
    	// Speeds are in pixels per second: vertical covers two-thirds of the image height per
    	// second and horizontal is about 0.58 of that, e.g. h = 150 gives ySpeed 100 and xSpeed
    	// about 57.8.
    	ySpeed = h/1.5f;
    	xSpeed = ySpeed/1.73f;
    }

	public void start() {
		if (timer == null) {
			timer = new Timer();
		}
		// The task runs on the timer's own thread, hence postInvalidate rather than invalidate; a
		// 33 ms period gives roughly 30 redraws per second.
		timer.scheduleAtFixedRate(new TimerTask() {
			
			@Override
			public void run() {
				postInvalidate();
			}
		}, 0, 33);
		
		tick = System.currentTimeMillis();
		
		y=0;
		x=0;
		setVisibility(View.VISIBLE);
	}
	
	public void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		tick = 0;
		setVisibility(View.GONE);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// tick is 0 only after stop(), so a hidden view draws nothing.
		if (tick != 0) {
			// get elapsed time
			long now = System.currentTimeMillis();
			long elapsed = now - tick;
			tick = now;
			
			// Example: 33 ms elapsed with ySpeed 100 adds 3.3, stored as 3; passing h wraps y back
			// by one image height.
			y+=elapsed/1000.f *ySpeed;
			if (y>h)
				y-=h;
			
			// The pattern moves left, so x wraps by adding a width when it drops below zero.
			x-=elapsed/1000.f *xSpeed;
			if (x<0)
				x+=w;
			
			int width = getWidth();
	    	int height = getHeight();
	    	
	    	// The count taken before the outer save lets restoreToCount at the end undo both the
	    	// outer save and any nested ones.
	    	int count = canvas.getSaveCount();
			canvas.save();
			
			//绘制9个图块
			if (x>0 && y>0) {
				canvas.save();
				canvas.translate(x - w, y - h);
				mRainingDrawable.draw(canvas);
				canvas.restore();
			}
			
			if (y>0) {
				canvas.save();
				canvas.translate(x, y - h);
				mRainingDrawable.draw(canvas);
				canvas.restore();
			}
			
			if (x+w<width && y>0) {
				canvas.save();
				canvas.translate(x + w, y - h);
				mRainingDrawable.draw(canvas);
				canvas.restore();
			}
			
			if (x>0) {
				canvas.save();
				canvas.translate(x - w, y);
				mRainingDrawable.draw(canvas);
				canvas.restore();
			}
			
			// The centre tile at the current offset is drawn every frame, without any bounds
			// check.
			canvas.save();
			canvas.translate(x, y);
			mRainingDrawable.draw(canvas);
			canvas.restore();
			
			if (x+w<width) {
				canvas.save();
				canvas.translate(x + w, y);
				mRainingDrawable.draw(canvas);
				canvas.restore();
			}
			
			if (x>0 && y+h<height) {
				canvas.save();
				canvas.translate(x - w, y + h);
				mRainingDrawable.draw(canvas);
				canvas.restore();
			}
			
			if (y+h<height) {
				canvas.save();
				canvas.translate(x, y + h);
				mRainingDrawable.draw(canvas);
				canvas.restore();
			}
			
			if (x+w<width && y+h<height) {
				canvas.save();
				canvas.translate(x + w, y + h);
				mRainingDrawable.draw(canvas);
				canvas.restore();
			}
			
			canvas.restoreToCount(count);
		}
	}
}
