/*
 * A two-state switch view. setImageResIDs loads the bitmaps that onMeasure and onDraw read, so it
 * must be called before the view is measured. Drawing works in the background bitmap's own pixel
 * coordinates under a canvas scale, so the knob keeps its place at any view size. Taps arrive
 * through performClick, which flips the state and reports it, while setSwitchState changes the
 * state without reporting.
 */
package com.ixrara.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * On/off switch drawn from three bitmaps scaled to the view: the open or closed background with
 * the knob at the right (open) or left (closed) end. A tap flips the state and notifies the
 * listener; setSwitchState does not notify.
 */
public class SlideToggle extends View {

	/** 开关状态变化回调 **/
	public interface OnSwitchStateListener {
		void onSwitch(boolean isSwitchOn);
	}

	private Bitmap openBg;
	private Bitmap closeBg;
	private Bitmap knob;
	private boolean switchOn = false;
	private OnSwitchStateListener listener;

	public SlideToggle(Context context) {
		this(context, null);
	}

	// 带参数构造器，用于布局xml引用
	public SlideToggle(Context context, AttributeSet attrs) {
		super(context, attrs);
		// This makes View's own touch handling call performClick on a tap.
		setClickable(true);
	}

	/** 设置开、关背景和滑块图片 **/
	public void setImageResIDs(int openBgId, int closeBgId, int knobId) {
		openBg = BitmapFactory.decodeResource(getResources(), openBgId);
		closeBg = BitmapFactory.decodeResource(getResources(), closeBgId);
		knob = BitmapFactory.decodeResource(getResources(), knobId);
		requestLayout();
		invalidate();
	}

	/** 设置状态，不回调监听器 **/
	public void setSwitchState(boolean switchOn) {
		this.switchOn = switchOn;
		invalidate();
	}

	public void setOnSwitchStateListener(OnSwitchStateListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 默认大小为背景图大小
		setMeasuredDimension(resolveSize(openBg.getWidth(), widthMeasureSpec),
				resolveSize(openBg.getHeight(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Bitmap bg = switchOn ? openBg : closeBg;
		// 背景与滑块按视图大小同比例缩放
		canvas.save();
		// For example, a 120×60 view over a 60×30 background scales by 2 both ways, so a 30-wide
		// knob drawn at x 30 when on ends exactly at the right edge.
		canvas.scale((float) getWidth() / bg.getWidth(), (float) getHeight() / bg.getHeight());
		canvas.drawBitmap(bg, 0, 0, null);
		// 打开时滑块在右端，关闭时在左端，垂直居中
		int left = switchOn ? bg.getWidth() - knob.getWidth() : 0;
		int top = (bg.getHeight() - knob.getHeight()) / 2;
		canvas.drawBitmap(knob, left, top, null);
		canvas.restore();
	}

	/** 点击切换状态、重绘并回调 **/
	@Override
	public boolean performClick() {
		// The state flips before the listener runs, so the listener receives the new value.
		switchOn = !switchOn;
		invalidate();
		if (listener != null) {
			listener.onSwitch(switchOn);
		}
		return super.performClick();
	}
}
