/*
 * Base screen for fragments hosted by MainActivity, tying each screen into the activity's
 * navigation. On attach it takes a main-thread Handler and the activity's history stack.
 * onActivityCreated then wires the back, share and settings icons found in the subclass's mView
 * and shows or hides the footer, so subclasses must inflate mView in onCreateView and call super
 * first. onResume records the screen in the history stack, goBack reads the previous entry from
 * it, and startFragment swaps the fragment shown in the container.
 */
package com.xc.showflowx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.ixrara.bean.LoginUser;
import com.ixrara.comm.UCApplication;
import com.ixrara.comm.UCPlugin;
import com.ixrara.comm.UCService;

import java.util.Stack;

public class BaseFragment extends Fragment {

	/**
	 * Subclasses set this on their first onActivityCreated, so their one-time setup runs once per
	 * instance, even when the same instance is shown again from the history stack.
	 */
	protected boolean isInit = false;
	protected View mView = null;
	protected MainActivity mainActivity;
	protected LoginUser user;
	// 主线程handler
	protected Handler handler;
	protected Resources mResources;
	protected Object obj;
	protected int objId;
	protected String TAG = getClass().getSimpleName();
	// 是否顶级栏目
	private boolean root;
	/**
	 * Taken from MainActivity on attach. It stays null under any other host, which turns off all
	 * history recording and goBack.
	 */
	protected Stack<Fragment> historyStack;
	// 是不是加入历史记录
	private boolean addHistory = true;
	// 加入历史的时候是不是要清除历史的跟
	private boolean clearHistory = false;

	public boolean isRoot() {
		return root;
	}

	public void setRoot(boolean root) {
		this.root = root;
	}

	public void setAddHistory(boolean addHistory) {
		this.addHistory = addHistory;
	}

	public void setClearHistory(boolean clearHistory) {
		this.clearHistory = clearHistory;
	}

	public int getObjId() {
		return objId;
	}

	public void setObjId(int objId) {
		this.objId = objId;
	}

	public Object getObj() {
		return obj;
	}

	public void setObj(Object obj) {
		this.obj = obj;
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		handler = new Handler();
		// Under any other host mainActivity stays null, and getApplication, getLoginUser and
		// getUCPlugin cannot be used.
		if (activity instanceof MainActivity) {
			this.mainActivity = (MainActivity) activity;
			historyStack = mainActivity.getHistoryStack();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// 顶部绑定事件
		if (mView != null && mainActivity != null) {
			ImageView imageView;
			imageView = (ImageView) mView.findViewById(R.id.imageView_top_back);
			if (imageView != null)
				imageView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Routes through the activity's key handling, so the icon acts like the
						// hardware back key.
						mainActivity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
					}
				});
			imageView = (ImageView) mView.findViewById(R.id.imageView_top_share);
			if (imageView != null)
				imageView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						shareMe();
					}
				});
			imageView = (ImageView) mView.findViewById(R.id.imageView_top_more);
			if (imageView != null)
				imageView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Fragment fragment = new SettingsFragment();
						startFragment(fragment, false);
					}
				});
			// Only these four screens show the footer; every other screen hides it.
			if (this instanceof HomeFragment || this instanceof LlPaFragment || this instanceof FlowxFragment
					|| this instanceof MoreFragment) {
				mainActivity.showFooter(true);
			} else {
				mainActivity.showFooter(false);
			}

			if (mainActivity != null) {
				mainActivity.showUnreadMsg(); // ------------显示未读消息
			}
		}

		// mResources is only set here, so shareMe and any subclass code that reads it must run
		// after this call.
		mResources = getResources();
		user = getLoginUser();

	}

	@Override
	public void onStart() {
		super.onStart();
		getUCService();
		Log.d(MainActivity.TAG, getClass().getName() + ".onStart()");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(MainActivity.TAG, getClass().getName() + ".onResume()");
		user = getLoginUser();
		if (historyStack != null) {
			// 如果栈里没有，或者是顶级菜单
			if (!historyStack.contains(this) || root) {
				if (root)
					historyStack.clear();
				if (clearHistory && !historyStack.isEmpty()) {
					Fragment fragment = historyStack.get(0);
					historyStack.clear();
					historyStack.push(fragment);
				}
				// 并且不是加入到历史栈里面，就直接压栈
				if (!historyStack.contains(this) && (root || addHistory))
					historyStack.push(this);
			}
		}
	}

	public UCPlugin getUCPlugin() {
		return getApplication().getUCPlugin();
	}

	public UCApplication getApplication() {
		return ((UCApplication) mainActivity.getApplication());
	}

	public LoginUser getLoginUser() {
		return getApplication().getLoginUser();
	}

	/**
	 * Returns null when the fragment is detached or the host is not MainActivity. onStart and
	 * onStop call it and drop the result.
	 */
	public UCService getUCService() {
		UCService ucService = null;
		Activity activity = getActivity();
		if (activity != null && activity instanceof MainActivity) {
			ucService = ((MainActivity) activity).getUCService();
		}
		return ucService;
	}

	/**
	 * Maps each drawable name to its resource id in the host package, keeping the order. Unknown
	 * names give 0, and null input gives null. Needs an attached activity.
	 */
	public int[] namesToIds(String[] names) {
		int[] ids = null;
		if (names != null) {
			ids = new int[names.length];
			for (int i = 0; i < names.length; i++) {
				ids[i] = getResources().getIdentifier(names[i], "drawable", getActivity().getPackageName());
			}
			return ids;
		}
		return ids;
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onStop() {
		getUCService();
		Log.d(MainActivity.TAG, getClass().getName() + ".onStop()");
		super.onStop();
	}

	/**
	 * 默认无法回退， 各个页面自己判断
	 */
	public boolean canBack() {
		return false;
	}

	/**
	 * Removes this screen wherever it sits in the stack and returns the new top without popping
	 * it. Returns null when there is no stack or it was already empty.
	 */
	public Fragment goBack() {
		Fragment fragment = null;
		if (historyStack != null && !historyStack.isEmpty()) {
			historyStack.remove(this);
			fragment = historyStack.peek();
		}
		return fragment;
	}

	/**
	 * Overload of Fragment.getString(int) that normalizes text: null, empty and the literal "null"
	 * all become "". For example, getString("null") returns "", and any other text is returned
	 * unchanged.
	 */
	public String getString(String text) {

		String result = "";
		if (text != null && text.length() > 0 && !text.equals("null"))
			result = text;
		return result;
	}

	/**
	 * back=true slides to the right and false slides to the left. replace is used without
	 * addToBackStack, so history lives only in historyStack.
	 */
	public void startFragment(Fragment fragment, boolean back) {
		// The shown fragment enters historyStack in its own onResume, not here.
		FragmentManager fragmentManager = getFragmentManager();
		if (!back)
			fragmentManager
					.beginTransaction()
					.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit,
							R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit)
					.replace(R.id.fragment_container, fragment).commit();
		else
			fragmentManager
					.beginTransaction()
					.setCustomAnimations(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit,
							R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit)
					.replace(R.id.fragment_container, fragment).commit();
	}

	/**
	 * Converts a dimension resource to dp. getDimension gives pixels, which are divided by density
	 * and truncated: 48dp on a density 2.0 screen is 96px, giving 48.
	 */
	public int getIntFromResources(Context context, int id) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float dimension = resources.getDimension(id);
		return (int) (dimension / metrics.density);
	}

	/**
	 * Needs onActivityCreated to have run, since it reads mResources and mView. Each call writes
	 * the launcher icon into the media store and offers it through a chooser.
	 */
	protected void shareMe() {
		Log.e(TAG, "分享应用");
		String url = mResources.getString(R.string.share_content_url);
		String title = mResources.getString(R.string.share_title);
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("image/*");
		Bitmap bm = BitmapFactory.decodeResource(mResources, R.drawable.ic_launcher);
		String path = MediaStore.Images.Media.insertImage(mView.getContext().getContentResolver(), bm, null, null);
		// The media store may take no image (no storage permission); the text is shared alone.
		Uri imageUri = path == null ? null : Uri.parse(path);
		sendIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		sendIntent.putExtra(Intent.EXTRA_TEXT, url);
		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(Intent.createChooser(sendIntent, "分享给好友"));
	}
}
