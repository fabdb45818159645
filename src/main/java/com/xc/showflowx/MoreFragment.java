package com.xc.showflowx;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrara.comm.UCService;

/**
 * Root tab page with entries to notices and pushes, plus an unread-message badge.
 */
public class MoreFragment extends BaseFragment {
	private static final String TAG = MoreFragment.class.getSimpleName();

	SharedPreferences settings;
	private TextView unreadTextView;
	public MoreFragment(){  
  
    }
  
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
  
    @Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup container,   
            Bundle savedInstanceState) {
    	mView = inflater.inflate(R.layout.more, container, false);
        return mView;
    }  

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated...");
		if(!isInit){
			isInit=true;
			setRoot(true);
		}
		
		settings = mView.getContext().getSharedPreferences(UCService.SETTING_PREFS_NAME, 0);
		TextView topTitleTextView = (TextView) mView.findViewById(R.id.textView_nav_top_title);
		topTitleTextView.setText(mResources.getString(R.string.footer_message));
		ImageView topBackImageView = (ImageView) mView.findViewById(R.id.imageView_top_back);
		// This is a root page, so the back arrow is hidden. INVISIBLE keeps its space in the title
		// bar.
		topBackImageView.setVisibility(View.INVISIBLE);
		LinearLayout notifyLinearLayout = (LinearLayout)mView.findViewById(R.id.linearLayout_home_notify);
		notifyLinearLayout.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	Fragment fragment = new NotifyFragment();
				startFragment(fragment , false);
	        }
	    });
		LinearLayout pushLinearLayout = (LinearLayout)mView.findViewById(R.id.linearLayout_home_pushs);
		pushLinearLayout.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	Fragment fragment = new PushsFragment();
				startFragment(fragment , false);
	        }
	    });
		
		unreadTextView = (TextView) mView.findViewById(R.id.textView_more_message_unread);
	}
  
	@Override
	public void onStart() {
		super.onStart();
		
		// The count is read in onStart so the badge refreshes each time the page becomes visible
		// again.
		final int unread_msg_num = settings.getInt("unread_msg_num", 0);
		handler.post(new Runnable() {
    		public void run() {
    			// The badge is hidden first, so zero or a negative count leaves it hidden.
    			unreadTextView.setVisibility(View.GONE);
				if(unread_msg_num>0){
					unreadTextView.setText(""+unread_msg_num);
					unreadTextView.setVisibility(View.VISIBLE);
				}
    		}
    	});
	}
  
	@Override
	public void onDestroy() {
        super.onDestroy();
	}
      
}
