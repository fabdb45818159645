/*
 * Draws a round gauge: an outer filled circle and an inner circle 15 pixels smaller, then a filled
 * segment whose height follows rate and whose colour is cyan, blue or red by threshold. setRate
 * stores the value and requests a redraw, and run performs one redraw, log and sleep pass.
 */
package com.ixrara.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.xc.showflowx.R;

public class MyGlassView extends View implements Runnable {
    
    int          height = 0;
    
    int          width  = 0;
    
    String       TAG    = "MyView";
    
    /**
     * Percentage driving the colour and the segment; the default 100 fills the whole circle.
     */
    private int  rate   = 100;
    
    // 画笔
    Paint        paint;
    
    // 带参数构造器，用于布局xml引用
    public MyGlassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 获得布局的宽高
        
        height = this.getHeight();
        // Both sizes are still 0 here, before layout, so onDraw reads them again.
        width = this.getWidth();
        Log.e(TAG, "height=" + height + ",width=" + width);
        
        // 实例化画笔
        paint = new Paint();
        paint.setStrokeJoin(Paint.Join.ROUND); // 结合处连接为圆角
        paint.setStrokeCap(Paint.Cap.ROUND);// 线头形状为圆形
        paint.setStrokeWidth(3);// 设置画笔宽度为3像素
        paint.setAntiAlias(true);// 开启抗锯齿
        
    }
    
    // 用于new实例化类使用
    public MyGlassView(Context context) {
        this(context, null);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        // 重新获取宽度和高度
        width = this.getWidth();
        height = this.getHeight();
        Log.e(TAG, "onDraw:height=" + height + ",width=" + width);
        
        paint.setColor(getResources().getColor(R.color.color_annular));
        canvas.drawCircle(width / 2, height / 2, width / 2, paint);// 画圆
        
        paint.setColor(getResources().getColor(R.color.color_circle));
        // The 15-pixel difference leaves a ring of color_annular around the inner circle.
        canvas.drawCircle(width / 2, height / 2, (width / 2) - 15, paint);// 画圆
        
        // The arc's oval is a square inset 15 pixels, with side height minus 30, sitting inside
        // the ring.
        RectF rect = new RectF(15, 15, height - 15, height - 15);// 创建一个矩形区域
        // 根据比例设置画笔颜色
        if (rate >= 70) {
            paint.setColor(getResources().getColor(R.color.color_cyan));
        }
        else if (rate >= 30 && rate < 70) {
            paint.setColor(getResources().getColor(R.color.color_blue));
        }
        else {
            paint.setColor(getResources().getColor(R.color.color_red));
        }
        
        // No rate left starts and ends at the bottom, so no arc is drawn.
        int start = 90, end, x;
        if (rate > 0) {
            // For example, rate 50 gives start 0 and rate 100 gives -90; above 100 the clamp below
            // holds start at -90.
            start = (int) (90 - 180 * ((double) rate / 100));
        }
        if (start > 90) {
            start = 90;
        }
        if (start < -90) {
            start = -90;
        }
        // end mirrors start about 90 degrees, the bottom, so the sweep is centred there. Rate 50
        // sweeps 180 and rate 100 sweeps 360. With the default FILL style and no centre, the chord
        // segment is filled, like a level rising from the bottom.
        end = 180 - start;
        x = end - start;
        Log.e(TAG, "rate=" + rate + ",start=" + start + ",end=" + end + ",x=" + x);
        canvas.drawArc(rect, start, x, false, paint);// 画弧
        
    }
    
    public void setRate(int rate) {
        this.rate = rate;
        postInvalidate();
    }
    
    @Override
    public void run() {
        postInvalidate();
        if (rate <= 0) {
            Log.i("", "Game over.........you lost!");
        }
        else {
            System.out.println("rate:" + rate);
        }
        
        try {
            // Single pass, reusing GlassView's REFRESH delay; rate is not changed here.
            Thread.sleep(GlassView.REFRESH);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
}
