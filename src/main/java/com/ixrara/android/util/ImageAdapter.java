/*
 * Binds rows of maps into inflated item layouts for a list. getView reuses the recycled row when
 * one is given, then walks the from and to arrays in step, so they must be the same length. Text
 * values go to TextView and its subclasses. Image values go through bindImage, which may start a
 * worker thread whose result is posted back to the main thread through the shared handler.
 */
package com.ixrara.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * 列表适配器：把每行 Map 里 from[i] 的值绑定到 id 为 to[i] 的控件。TextView 显示值的文本；
 * ImageView 直接显示 Drawable，或在后台线程按 URL 加载图片，加载期间显示默认图。
 * 适配器直接使用传入的列表，页面修改列表后调用 notifyDataSetChanged 即可。
 */
public class ImageAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<Map<String, Object>> data;
	private int resource;
	private String[] from;
	private int[] to;
	private int defaultImage;
	private ImageUtil imageUtil;
	/**
	 * Tied to the main looper, so image results always touch views on the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public ImageAdapter(Context context, List<Map<String, Object>> data, int resource, String[] from, int[] to,
			int defaultImage) {
		this.inflater = LayoutInflater.from(context);
		this.data = data;
		this.resource = resource;
		this.from = from;
		this.to = to;
		this.defaultImage = defaultImage;
		this.imageUtil = new ImageUtil(context);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null)
			view = inflater.inflate(resource, parent, false);
		Map<String, Object> item = data.get(position);
		for (int i = 0; i < from.length; i++) {
			View child = view.findViewById(to[i]);
			Object value = item.get(from[i]);
			// Ids missing from the layout, and views of any other type, are skipped without error.
			if (child instanceof TextView) {
				((TextView) child).setText(value == null ? "" : value.toString());
			} else if (child instanceof ImageView) {
				bindImage((ImageView) child, value);
			}
		}
		return view;
	}

	/**
	 * 视图以 URL 作标记，图片下载完成时只有标记仍是该 URL 才显示，复用的行不会显示旧图。
	 */
	private void bindImage(final ImageView imageView, Object value) {
		if (value instanceof Drawable) {
			imageView.setTag(null);
			imageView.setImageDrawable((Drawable) value);
		} else if (value instanceof String) {
			final String url = (String) value;
			imageView.setTag(url);
			// The default image is shown at once, so a recycled row never shows the previous row's
			// picture while the download runs.
			imageView.setImageResource(defaultImage);
			new Thread() {
				@Override
				public void run() {
					final Bitmap bitmap = imageUtil.getBitmapFromUrl(url);
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (bitmap != null && url.equals(imageView.getTag()))
								imageView.setImageBitmap(bitmap);
						}
					});
				}
			}.start();
		} else {
			// Clearing the tag stops a download still running for this view from replacing the
			// default image.
			imageView.setTag(null);
			imageView.setImageResource(defaultImage);
		}
	}
}
