/*
 * Loads the address given to setUrl into the page's WebView when the activity is created; setUrl
 * must be called before the fragment is shown.
 */
package com.xc.showflowx;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the url given by setUrl in a WebView; links clicked in the page load in the same view.
 */
public class UrlFragment extends BaseFragment {
	private static final String TAG = UrlFragment.class.getSimpleName();

	/**
	 * Read only once, in onActivityCreated; a later setUrl does not reload the page.
	 */
	private String url;

	public UrlFragment() {
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.web_view_url, container, false);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated...");

		WebView webView = (WebView) mView.findViewById(R.id.webView_view);
		// 页面内的链接在本视图中打开，不跳转外部浏览器
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true tells the WebView the load is handled here, since loadUrl has
				// already started it in this same view.
				view.loadUrl(url);
				return true;
			}
		});
		webView.loadUrl(url);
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
