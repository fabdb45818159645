/*
 * A top-level page whose view is inflated again each time it is shown, so onActivityCreated
 * rebuilds the title bar and reloads the web page on every visit.
 */
package com.xc.showflowx;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Footer's second tab: a root page whose WebView shows the site at R.string.baseUrl.
 */
public class LlPaFragment extends BaseFragment {
	private static final String TAG = LlPaFragment.class.getSimpleName();

	private TextView topTitleTextView = null;

	public LlPaFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.llpa, container, false);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated...");
		// MainActivity keeps one instance per tab, so isInit lets the root marking run only on the
		// first visit. Being root makes the back key offer to exit instead of going back.
		if (!isInit) {
			isInit = true;
			setRoot(true);
		}

		topTitleTextView = (TextView) mView.findViewById(R.id.textView_nav_top_title);
		topTitleTextView.setText(mResources.getString(R.string.footer_llpa));
		// 顶级栏目，隐藏返回箭头
		ImageView topBackImageView = (ImageView) mView.findViewById(R.id.imageView_top_back);
		topBackImageView.setVisibility(View.INVISIBLE);

		WebView webView = (WebView) mView.findViewById(R.id.webView_view);
		// The page is reloaded from the base URL every time the view is created.
		webView.loadUrl(mResources.getString(R.string.baseUrl));
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
