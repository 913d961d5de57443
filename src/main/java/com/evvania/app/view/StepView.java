/*
 * Draws a filled circle with the text "12" at its center over a full red background. The circle
 * and background colors are fixed in onDraw, while textColor, textSize and strokeWidth are fields.
 * The size comes from the measured width in onMeasure.
 */
package com.evvania.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * 步骤单元：数字加圆圈图案
 */
public class StepView extends View {

    public int size=15;
    //圆圈的宽度
    public int strokeWidth = 8;
    public Paint paint;

    //文字颜色
    public int textColor = 0xff0000ff;
    //文字大小
    public int textSize = 15;

    public StepView(Context context) {
        this(context,null);
    }

    public StepView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,0);
    }

    public StepView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint=new Paint();
        paint.setAntiAlias(true);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        /****** 画背景 ********/
        canvas.drawColor(0xffff0000);

        /****** 各参数 *******/
        //中心位置
        float cx=size/2;
        // The radius subtracts half of strokeWidth. Example: width 40 and stroke 8 give center 20
        // and radius 16.
        float cy=size/2;
        //半径
        float radius=size/2-strokeWidth/2;

        /****** 画圆 *******/
        //画笔风格：填充
        paint.setStyle(Paint.Style.FILL);
        //画笔颜色
        paint.setColor(0xff00ff00);
        canvas.drawCircle(cx,cy,radius,paint);

        /****** 画数字 *******/
        paint.setColor(textColor);
        //字体大小
        paint.setTextSize(textSize);
        paint.setStrokeWidth(0);
        //定义矩形 Rect
        Rect rect = new Rect();
        //将文字在矩形中显示，获取text的边界
        String text = "12";
        paint.getTextBounds(text, 0, text.length(), rect);
        // Centers the text using its measured bounds, with the baseline half the text height below
        // the center.
        canvas.drawText(text,size/2-rect.width()/2, size/2+rect.height()/2, paint);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only the width is used, both for the center x and the center y.
        size = getMeasuredWidth();
    }
}
