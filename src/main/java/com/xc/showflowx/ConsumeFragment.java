/*
 * Lists installed non-system apps that have sent or received bytes, with each app's traffic and
 * its share of the listed total. onActivityCreated builds the list and its adapter once per
 * instance and binds them to the newly inflated ListView. It then calls loadData on every view
 * creation. loadData rebuilds the list from TrafficStats, sorts it with PriceHighToLowComparator,
 * and posts the adapter refresh and dialog dismissal to the main-thread handler.
 */
package com.xc.showflowx;

import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixrara.android.util.ComUtil;
import com.ixrara.android.util.ImageAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConsumeFragment extends BaseFragment {

	private static final String TAG = ConsumeFragment.class
			.getSimpleName();
	private List<Map<String, Object>> listData;
	private ImageAdapter imageAdapter;
	private TextView topTitleTextView =null;
	/**
	 * Sum of every listed app's total, used as the denominator for the progress bars; each
	 * loadData resets it.
	 */
	private long totalNet =0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.consume, container, false);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated...");
		// The list and adapter outlive the view, so later views reuse the same adapter.
		if (!isInit) {
			isInit = true;
			
			listData = new ArrayList<Map<String, Object>>();
			imageAdapter = new ImageAdapter(mView.getContext(), listData, R.layout.consume_item, new String[] { "name", "icon" }, new int[] { R.id.textView_consume_item_name, R.id.textView_consume_item_piterPath }, R.drawable.ic_launcher) {
				public View getView(int position, View convertView, ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					TextView numTextView = (TextView) view.findViewById(R.id.textView_consume_item_number);
					ProgressBar progressBar=(ProgressBar) view.findViewById(R.id.progressBar_app_consume_list_consume);
					// Reset first because rows are recycled and would otherwise keep the previous
					// app's number and bar.
					numTextView.setText("0K");
					progressBar.setProgress(0);
					if(position <listData.size() ){
						Map<String, Object> map = listData.get(position);
						if ( map != null){
							long total=(Long)map.get("total");
							numTextView.setText(ComUtil.formatByte(total));
							if(totalNet>0){
								// Percent of all listed traffic, truncated: 250 of 1000 bytes
								// gives 25. The totalNet check above avoids a division by zero.
								int rate = (int) (((total * 1.0)/totalNet)*100d);
								progressBar.setProgress(rate);
							}
						}
					}
					return view;
				}
			};
		}
		
		topTitleTextView = (TextView) mView
				.findViewById(R.id.textView_nav_top_title);
		topTitleTextView.setText(mResources.getString(R.string.more_flowsort));
		ListView mlistView = (ListView) mView.findViewById(R.id.listView_consume_list);
		mlistView.setAdapter(imageAdapter);
		loadData(0);
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Runs the package and traffic queries on the calling thread, and a page of 1 or less replaces
	 * the list. The posted runnable cancels the dialog after this callback returns.
	 */
	protected void loadData(int page) {

		final Dialog pdialog = new Dialog(mView.getContext(),
				R.style.tip_dialog);
		pdialog.setContentView(R.layout.watting_item);
		pdialog.show();

		if (page <= 1){
			listData.clear();
		}
		
		totalNet=0;
		List<ApplicationInfo> applications = mView.getContext().getPackageManager().getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
		for (int i = 0; i < applications.size(); i++) {
			ApplicationInfo application = applications.get(i);
			int uid = application.uid;
			//如果不是系统应用就获取网络使用情况
			if (  (application.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && ( monitoringEachApplicationSend(uid) != 0 || monitoringEachApplicationReceive(uid)!=0)) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("name", application.loadLabel(mView.getContext().getPackageManager()).toString());
				map.put("icon", application.loadIcon(mView.getContext().getPackageManager()));
				long receive = monitoringEachApplicationReceive(uid);
				long send = monitoringEachApplicationSend(uid);
				map.put("receive", receive);
				map.put("send", send);
				map.put("total", receive+send);
				totalNet+=(receive+send);
				listData.add(map);
			}
		}
		Collections.sort(listData, new PriceHighToLowComparator());
		handler.post(new Runnable() {
			@Override
			public void run() {
				imageAdapter.notifyDataSetChanged();
				pdialog.cancel();
			}
		});
	}

	/**
	 * UNSUPPORTED becomes 0, so the filter and the sums treat it as no traffic;
	 * monitoringEachApplicationSend does the same for sent bytes.
	 */
	public static long monitoringEachApplicationReceive(int uid) {
		long receive = TrafficStats.getUidRxBytes(uid);
		if (receive == TrafficStats.UNSUPPORTED) {
			receive = 0;
		}
		return receive;
	}

	public static long monitoringEachApplicationSend(int uid) {
		long send = TrafficStats.getUidTxBytes(uid);
		if (send == TrafficStats.UNSUPPORTED) {
			send = 0;
		}
		return send;
	}
}
