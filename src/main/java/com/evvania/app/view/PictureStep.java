/*
 * Shows one project step as a colored background, a text label and a RingProgress ring for the
 * share of the step's Ids with status 1. The picture_step layout is inflated into this view. The
 * step-based constructor then labels and colors it from the Step, while the XML constructor leaves
 * step null and skips that. Background clicks go to the StepClickCallback, and animateSelection
 * scales the three child views.
 */
package com.evvania.app.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvania.app.R;
import com.evvania.app.entity.Id;
import com.evvania.app.entity.Step;

import app.picture.util.ColorUtils;

/**
 * 单个步骤View：对应一个项目步骤，其中包含一个子项目列表
 */
public class PictureStep extends RelativeLayout {

	//背景色
    public View backView=null;
    
    // 当前步骤
    public Step step=null;
    public RingProgress progressView=null;

    //文字
    public TextView textView=null;
  
    public PictureStep(Context context, int position, Step step) {
		super(context);
		this.step=step;
        // animateSelection scales children up to 1.4 times; turning clipping off lets them draw
        // past this view's bounds.
        setClipChildren(false);
        setClipToPadding(false);
		// step is assigned before this call so that initViews can read it.
		initViews(context);
	}

	public PictureStep(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}
	
	public final void initViews(Context context){
		// 布局
		View.inflate(context, R.layout.picture_step, this);
		// 背景色
        backView=findViewById(R.id.back_view);
        // 步骤名称(序号)
        textView=findViewById(R.id.text_view);
        // 进度控件
        progressView= findViewById(R.id.prog_view);
      
        // Inside the lambda, this is the PictureStep that the callback receives; clicks before
        // setCallback are ignored.
        backView.setOnClickListener(v->{
            if(null!=callback){callback.onStepClick(this);}
        });
        
        // Inflated from a layout, the view has no step yet. A step's color must be a string
        // Color.parseColor accepts.
        if (step != null) {
            setLabelAndColor(step.getSNo(), step.getColor());
        }
        
        updateProgress();
	}

	/**
	 * 计算进度
	 */
	public void updateProgress(){
        // Counts Ids with status 1 as done. Example: 3 of 4 gives floor(75.0) = 75. An empty list
        // gives 0/0.0 = NaN, which the int cast turns into 0.
        if(step!=null && step.getIds()!=null){
            int count=0, total=0;
            for(Id item:step.getIds()){
                if(item.getStatus()==1){
                    count++;
                }
                total++;
            }
            int progress=(int)Math.floor(count/(double)total*100);
            progressView.setCurrentProgress(progress>100?100:progress);
        }
    }

    /**
     * 设置顺序号和背景色
     * @param label 序号
     * @param color 背景色：16进制
     */
    public void setLabelAndColor(String label, String color){
        // 标签
        textView.setText(label);

        // 背景颜色
        ((GradientDrawable)backView.getBackground().mutate()).setColor(Color.parseColor(color));
        // 文字颜色
        textView.setTextColor(ColorUtils.isLightColor(color) ? Color.BLACK : Color.WHITE);
    }

	/**
	 * 点击效果动画
	 * @param checked 是否选中
	 */
	public void animateSelection(boolean checked){
        // 背景色
        scaleView(!checked ? 1.2f : 1f, !checked ? 1f : 1.2f, backView);
		// 标签
        scaleView(!checked ? 1.2f : 1f, !checked ? 1f : 1.2f, textView);
		// 进度
        animateScale(!checked ? 1.4f : 1f, !checked ? 1f : 1.4f, progressView,!checked ? 10 : 150);
	}
	/**
	 * Uses a fixed 150 ms. animateSelection grows views when checked is true (1 to 1.2, the ring 1
	 * to 1.4) and shrinks them back when it is false, the ring in 10 ms.
	 */
	public final void scaleView(float from, float to, View view){
		animateScale(from, to, view, 150);
	}
	public final void animateScale(float from, float to, View view, long duration){
		// Pivots at the view's center, 0.5 of its own size on both axes.
		Animation animation=new ScaleAnimation(
				from, to, from, to,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
		);
		animation.setDuration(duration);
		// Keeps the final scale after the animation ends; without it the view would snap back to
		// normal size.
		animation.setFillAfter(true);
		view.startAnimation(animation);
	}

    public interface StepClickCallback{
        void onStepClick(PictureStep ps);
    }
    /**
     * Null until setCallback is called; the click handler checks for that.
     */
    public StepClickCallback callback;
    public void setCallback(StepClickCallback callback){
        this.callback=callback;
    }
}
