/*
 * Shows one tip or push message in a title, a date line and a WebView. onActivityCreated takes the
 * plugin once, opens the settings preferences and calls loadData. loadData fetches the message for
 * objId and the stored mobile number on a new thread. The response holds either a tips object or a
 * pushs object. The push form also carries an unread count, which is saved and passed to the main
 * activity before the content is posted to the views through handler.
 */
package com.xc.showflowx;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixrara.comm.UCPlugin;
import com.ixrara.comm.UCService;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackDetaileFragment extends BaseFragment {
    private static final String TAG = FeedbackDetaileFragment.class.getSimpleName();
    private UCPlugin ucPlugin;
    private TextView topTitleTextView = null;
    SharedPreferences settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.web_view, container, false);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated...");

        if (!isInit) {
            isInit = true;
            ucPlugin = getUCPlugin();
        }
        // Must be assigned before loadData starts, since the worker thread reads the mobile number
        // and writes the unread count through these preferences.
        settings = mView.getContext().getSharedPreferences(UCService.SETTING_PREFS_NAME, 0);
        topTitleTextView = (TextView) mView.findViewById(R.id.textView_nav_top_title);

        loadData();
    }

    private void loadData() {
        Thread thread = new Thread() {
            public void run() {
                if (ucPlugin != null) {
                    // An empty string is sent when no mobile number has been stored.
                    String mobile = settings.getString("mobile", "");
                    String result = ucPlugin.loadTipsDetail(objId, mobile);
                    if (result != null) {
                        if (result.startsWith("{") && result.endsWith("}")) {
                            try {
                                JSONObject objJson = new JSONObject(result);
                                JSONObject json = null;
                                if (objJson != null) {
                                    json = objJson.optJSONObject("tips");
                                }
                                // No tips object means the push form. Its unread count, 0 if
                                // absent, replaces unread_msg_num, and commit finishes the write
                                // before showUnreadMsg is called.
                                if (json == null) {
                                    json = objJson.optJSONObject("pushs");
                                    int unread = objJson.optInt("unread", 0);
                                    settings.edit().putInt("unread_msg_num", unread).commit();
                                    if (mainActivity != null) {
                                        mainActivity.showUnreadMsg();
                                    }
                                }
                                if (json != null) {
                                    final TextView titleTextView = (TextView) mView.findViewById(R.id.textView_web_view_title);
                                    final TextView dateTextView = (TextView) mView.findViewById(R.id.textView_web_view_time);
                                    final WebView webView = (WebView) mView.findViewById(R.id.webView_view);

                                    final String title = json.optString("title");
                                    // createTime separates date and time with a T. Replacing it
                                    // with a space makes a value like dateTtime read as date time
                                    // on the date line.
                                    String tmpTime = json.optString("createTime");
                                    if (tmpTime != null) {
                                        tmpTime = tmpTime.replace("T", " ");
                                    }
                                    final String myTime = tmpTime;
                                    final String context = json.optString("context");
                                    // The views were looked up on the worker thread, but the text
                                    // and the page load happen in the posted Runnable on handler's
                                    // thread.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            titleTextView.setText(title);
                                            dateTextView.setText("发布时间：" + myTime);
                                            // The content is HTML loaded against the baseUrl
                                            // resource, so relative links and images inside it
                                            // resolve against that address.
                                            webView.loadDataWithBaseURL(getResources().getString(R.string.baseUrl), context, "text/html", "UTF-8", null);
                                        }
                                    });
                                }


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        };
        thread.start();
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
