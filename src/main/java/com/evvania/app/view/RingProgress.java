/*
 * Draws a circular progress ring: a full background circle, an arc from the top going clockwise
 * for progress out of maxProgress, and an optional centered percent label. Colors, stroke width,
 * text size and both progress values come from XML attributes, with defaults. The setters redraw
 * through postInvalidate. Geometry uses only the width captured in onMeasure, so the ring fits a
 * square of that width whatever the height.
 */
package com.evvania.app.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.evvania.app.R;

public class RingProgress extends View {

    //背景色
    public int backgroundColor = 0xfffd92ba;
    public Paint paint;

    //进度颜色
    public int progressColor = 0xfffd4f84;
    //环的宽度
    public int strokeWidth = 10;
    //文字大小
    public int textSize = 20;
    //文字颜色
    public int textColor = 0xff818181;

    //当前进度
    public int progress = 0;
    public int maxProgress = 100;
    public int measuredWidth;
    public Context context;

    /**
     * RectF（）：其实是float型矩形类
     */
    public RectF arcBounds = null;
    public RingProgress(Context context) {
        this(context,null);
    }

    public RingProgress(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,0);
    }

    public RingProgress(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // Any exception while reading attributes keeps the defaults; the array is recycled either
        // way.
        TypedArray array = null;
        try {
            array = context.obtainStyledAttributes(attrs, R.styleable.RingProgress);
            backgroundColor = array.getColor(R.styleable.RingProgress_backgroundColor, backgroundColor);
            progressColor = array.getColor(R.styleable.RingProgress_progressColor, progressColor);
            // When the attribute is absent, the fallbacks are 10 dp and 20 dp in pixels, which
            // replace the field initializers.
            strokeWidth = (int) array.getDimension(R.styleable.RingProgress_strokeWidth, dpToPx(10));
            textSize = (int) array.getDimension(R.styleable.RingProgress_textSize, dpToPx(20));
            textColor = array.getColor(R.styleable.RingProgress_textColor, textColor);
            progress =  array.getInt(R.styleable.RingProgress_progress, progress);
            maxProgress = array.getInt(R.styleable.RingProgress_maxProgress, maxProgress);
        }catch (Exception e){
            // 保留默认值
        }finally {
            if(array!=null){ array.recycle();}
        }
        paint=new Paint();
        paint.setAntiAlias(true);
    }

    //计算DP
    public final int dpToPx(int dip){
        // Rounds to the nearest pixel. Example: density 2.75 and 10 dp give 27.5 + 0.5 = 28.
        return (int) (context.getResources().getDisplayMetrics().density*dip+0.5f);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        /****** 各参数 *******/
        //中心位置
        float cx=measuredWidth/2;
        // Center and radius use integer division. The stroke is centered on the circle, so the
        // radius is pulled in by half the stroke. Example: width 100 and stroke 10 give center 50
        // and radius 45, with the outer edge at 50.
        float cy=measuredWidth/2;
        //半径
        float radius=measuredWidth/2-strokeWidth/2;

        /****** 画背景圆 *******/
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(backgroundColor);
        canvas.drawCircle(cx,cy,radius,paint);

        /****** 画进度圆 *******/
        arcBounds = new RectF(strokeWidth/2, strokeWidth/2, measuredWidth-strokeWidth/2, measuredWidth-strokeWidth/2);
        paint.setColor(progressColor);
        // Starts at -90 degrees, the top, and sweeps clockwise, using integer math; for example,
        // progress 25 of 100 gives 90 degrees.
        canvas.drawArc(arcBounds, -90, progress*360/maxProgress, false, paint);

        /****** 画文字 *******/
        if(textSize>0){
            // Percent of maxProgress, truncated. Example: 50 of 200 gives "25%"; a textSize of 0
            // skips the label.
            String tip = progress * 100 / maxProgress + "%";
            paint.setColor(textColor);
            paint.setTextSize(textSize);
            // The same paint draws the ring, so stroke and style switch to text settings here and
            // are set back at the start of the next draw.
            paint.setStrokeWidth(0);
            paint.setStyle(Paint.Style.FILL);
            Rect rect = new Rect();
            //将文字在矩形中显示，获取text的边界
            paint.getTextBounds(tip, 0, tip.length(), rect);
            // Centers horizontally from the text bounds; the baseline goes half the text height
            // below the center.
            canvas.drawText(tip,measuredWidth/2-rect.width()/2, measuredWidth/2+rect.height()/2, paint);
        }

    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only the width is kept; onDraw reads it.
        measuredWidth = getMeasuredWidth();
    }

    public int getCurrentProgress(){
        return progress;
    }

    public int getMaxProgress(){
        return maxProgress;
    }

    public void setCurrentProgress(int progress){
        this.progress=progress;
        // postInvalidate may be called from any thread; the value is not clamped here.
        postInvalidate();
    }

    public void setMaxProgress(int maxProgress){
        this.maxProgress=maxProgress;
        postInvalidate();
    }

}
