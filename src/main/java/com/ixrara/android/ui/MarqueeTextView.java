/*
 * A TextView set up in its constructor for an endless single-line marquee, with isFocused forced
 * to true so the text keeps scrolling even while another view holds focus.
 */
package com.ixrara.android.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Single-line TextView that scrolls its text (marquee) endlessly without needing focus.
 */
public class MarqueeTextView extends TextView {

	public MarqueeTextView(Context context) {
		this(context, null);
	}

	// 带参数构造器，用于布局xml引用
	public MarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		setMarqueeRepeatLimit(-1);// 无限滚动
	}

	/** 总是视为获得焦点，跑马灯不需要焦点也能滚动 **/
	@Override
	public boolean isFocused() {
		return true;
	}
}
