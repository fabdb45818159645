/*
 * Draws a vertical time bar whose lower part is filled in a colour picked from percent. Each
 * onDraw reads the view size, re-decodes both drawables, scales them by getZoomRate, then draws
 * the base bitmap centred at the top. It then draws the colour bitmap through a layer limited to
 * the bottom step * percent pixels. setProgress stores percent and requests a redraw, and run
 * performs a single redraw, log and sleep pass.
 */
package com.ixrara.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.xc.showflowx.R;

public class GlassView extends View implements Runnable {
    
    /**
     * Scaled copy of timebar_bg, drawn whole as the base; img_progress_bg is the scaled colour
     * bitmap shown only in the filled band. Both are rebuilt on every draw.
     */
    private Bitmap img_progress;
    private Bitmap img_progress_bg;
    
    private Paint paint;
    
    /**
     * Full bar length in pixels (395 times the zoom rate); step is one percent of it. Both are
     * recomputed in onDraw.
     */
    private float progress;
    private int   width;
    private int   height;
    private float step;
    
    /**
     * Percentage set through setProgress; it chooses the colour bitmap and the height of the
     * filled band.
     */
    private int   percent = 0;
    
    public final static int TOTALTIME = 30;// 玩家game over之前所有时间
    
    public final static int REFRESH = 30;// 每隔30毫秒画一次
    
    public GlassView(Context context) {
        this(context, null);
    }
    
    public GlassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Before layout getHeight returns 0, and the height field is still 0 as well.
        System.out.println("MyViewheight:" + getHeight());
        
        paint = new Paint();
        paint.setDither(true);
        
        System.out.println("MyView");
        
        System.out.println("height:" + height);
    }
    
    /** 测量视图大小 **/
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        System.out.println("onMeasure");
        
    }
    
    /** 获取屏幕缩放比例 **/
    private float getZoomRate() {
        // Each side is divided by 390 and the smaller ratio is used, so the scaled bar fits both
        // ways; for example, 780 x 390 gives 2 and 1, returning 1.
        float rate_width = (float) width / 390;// 放大比例
        float rate_height = (float) height / 390;// 放大比例
        return Math.min(rate_width, rate_height);
    }
    
    /** 缩放图片 **/
    private void initBitmap() {
        // 读取资源图片
        System.out.println("initBitmap");
        Bitmap bitmap_bg = BitmapFactory.decodeResource(getResources(), R.drawable.timebar_bg_g);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.timebar_bg);
        
        // Thresholds: 70 and above uses timebar_bg_g, 30 to 69 uses timebar_h, and anything lower
        // (negatives included) uses timebar_bg_r.
        if (percent >= 70) {
            bitmap_bg = BitmapFactory.decodeResource(getResources(), R.drawable.timebar_bg_g);
        }
        else if (percent < 70 && percent >= 30) {
            bitmap_bg = BitmapFactory.decodeResource(getResources(), R.drawable.timebar_h);
        }
        else if (percent < 30) {
            bitmap_bg = BitmapFactory.decodeResource(getResources(), R.drawable.timebar_bg_r);
        }
        
        Matrix matrix = new Matrix();
        // The same factor on both axes keeps the drawables' aspect ratio.
        matrix.postScale(getZoomRate(), getZoomRate()); // 长和宽放大缩小的比例
        img_progress = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
                true);
        img_progress_bg = Bitmap.createBitmap(bitmap_bg, 0, 0, bitmap_bg.getWidth(),
                bitmap_bg.getHeight(), matrix, true);
        
    }
    
    /** 初始化进度条 **/
    private void initProgress() {
        System.out.println("initProgress");
        // With a zoom rate of 1, progress is 395 and step is 3.95, so percent 50 fills about 197
        // pixels.
        progress = (395 * getZoomRate());
        step = progress / 100;
        System.out.println("initProgress:" + step);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        System.out.println("onDraw:" + getWidth());
        // The size must be read before initBitmap and initProgress, because the zoom rate depends
        // on it.
        width = getWidth();
        height = getHeight();
        initBitmap();
        initProgress();
        
        canvas.drawBitmap(img_progress, width / 2 - img_progress.getWidth() / 2, 0, null);
        
        System.out.println("progress1111:" + (int) (step * percent));
        // 创建新图层
        int rc = canvas.saveLayer(width / 2 - img_progress.getWidth() / 2, img_progress.getHeight()-(int) (step * percent), width / 2
                + img_progress.getWidth() / 2, img_progress.getHeight(), null, Canvas.ALL_SAVE_FLAG);
        paint.setFilterBitmap(false); // 关闭位图过滤
        // Fills the layer band with the opaque default paint colour, giving SRC_IN a destination
        // to keep; anything outside the layer bounds is clipped.
        canvas.drawRect(width / 2 - img_progress.getWidth() / 2, 0, width / 2 + img_progress.getWidth()
                / 2, img_progress.getHeight(), paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // SRC_IN keeps the colour bitmap only where the rectangle left pixels, which is the bottom
        // band.
        canvas.drawBitmap(img_progress_bg, width / 2 - img_progress.getWidth() / 2, 0, paint);
        // The paint is reused on the next draw, so the transfer mode is cleared.
        paint.setXfermode(null);
        
        // Restoring composites the layer over the base bitmap.
        canvas.restoreToCount(rc); // 恢复
        
    }
    
    @Override
    public void run() {
        // Runs one pass only: it requests a redraw from any thread, logs, then sleeps REFRESH
        // milliseconds. progress is never changed here.
        postInvalidate();
        if (progress <= 0) {
            Log.i("", "Game over.........you lost!");
        }
        else {
            System.out.println("progress:" + progress);
        }
        
        try {
            Thread.sleep(REFRESH);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        
    }
    
    public void setProgress(int _percent) {
        System.out.println("setProgress:" + _percent);
        // postInvalidate lets callers off the UI thread trigger onDraw.
        percent = _percent;
        this.postInvalidate();
    }
}
