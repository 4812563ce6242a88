/*
 * Custom view that shows a number over a fixed clock background. setValue draws the number into an
 * offscreen bitmap the size of the background, then paints the mark image over it so the mark
 * shows only where the digits are. onDraw then draws the background and that bitmap. The view
 * always measures to the background's intrinsic size.
 */
package com.norvotia.fastform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.norvotia.fastform.common.Utils;
import com.norvotia.fastform.lib.FontfaceCache;

import java.util.concurrent.ExecutorService;

public class ClockView extends View {
    private Bitmap mMark;
    private Paint markPaint;
    ExecutorService executorService;
    private Bitmap cachedBitmap;
    private Paint.FontMetrics fontMetrics;
    private Drawable mBkg;
    private Paint textPaint;
    private int mValue;

    public int getValue() {
        return mValue;
    }

    public void setValue(int value) {
        this.mValue = value;

        String text = String.valueOf(value);
        // The cached bitmap is reused for every value, so erasing first clears the previous
        // number. The new digits appear the next time the view is drawn.
        this.cachedBitmap.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(this.cachedBitmap);
        canvas.drawColor(Color.TRANSPARENT);

        // text center
        float x = cachedBitmap.getWidth() / 2f;
        // Puts the baseline so the glyphs sit centered: with height 60, text size 42 and descent
        // 9, y = (60 + 33) / 2 = 46.5.
        float y = (cachedBitmap.getHeight() + (textPaint.getTextSize() - fontMetrics.descent)) / 2f;
        canvas.drawText(String.valueOf(value), x, y, textPaint);

        // draw mask
        canvas.drawBitmap(this.mMark, 0, 0, this.markPaint);
    }

    public ClockView(Context context) {
        super(context);
        initClockView(context);
    }

    public ClockView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClockView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initClockView(context);
    }

    private void initClockView(Context context) {
        // background drawable
        this.mBkg = getResources().getDrawable(R.drawable.bg_clock);
        this.mBkg.setBounds(0, 0, mBkg.getIntrinsicWidth(), mBkg.getIntrinsicHeight());

        // mask bitmap
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

        // Drawn unscaled at the origin of the cached bitmap in setValue.
        this.mMark = BitmapFactory.decodeResource(getResources(), R.drawable.bg_clock_mark, bitmapOptions);

        this.textPaint = new Paint();
        this.textPaint.setAntiAlias(true);
        this.textPaint.setTextSize(Utils.dip2px(getContext(), 21));
        this.textPaint.setColor(Color.WHITE);
        this.textPaint.setTextAlign(Paint.Align.CENTER);

        // In the layout editor, the default typeface is kept.
        if(!isInEditMode())
            this.textPaint.setTypeface(FontfaceCache.get(context, "HelveticaNeueLTStd-BdCn"));

        // Read after the typeface is set, because the metrics depend on it.
        fontMetrics = textPaint.getFontMetrics();

        this.markPaint = new Paint();
        // SRC_ATOP keeps the destination alpha, so pixels outside the digits stay transparent
        // after the mark is drawn.
        this.markPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

        // Must exist before the setValue(0) call below, which draws into it.
        this.cachedBitmap = Bitmap.createBitmap(this.mBkg.getIntrinsicWidth(), this.mBkg.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        setValue(0);    // startup with value 0
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the measure specs, so the parent's size limits have no effect.
        setMeasuredDimension(mBkg.getIntrinsicWidth(), mBkg.getIntrinsicHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Restoring to the count taken before save undoes any canvas state changes made while
        // drawing.
        int saveCount = canvas.getSaveCount();
        canvas.save();
        // background
        mBkg.draw(canvas);
        canvas.drawBitmap(cachedBitmap, 0, 0, textPaint);
        // restore canvas to its original status.
        canvas.restoreToCount(saveCount);
    }
}
