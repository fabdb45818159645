/*
 * Shows one feedback entry and its reply for the id that getObjId returns. onActivityCreated takes
 * the plugin once and calls loadData. loadData fetches the entry on a new thread through the
 * plugin, parses the JSON and passes four fields to setData. setData posts the view changes
 * through the inherited handler and hides the question or reply rows that have no text.
 */
package com.xc.showflowx;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrara.comm.UCPlugin;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackDdtailsFragment extends  BaseFragment{
    private static final String TAG = FeedbackDdtailsFragment.class.getSimpleName();
    private TextView topTitleTextView = null;
    private UCPlugin ucPlugin;
    /**
     * This is evaluated once, when the fragment object is constructed. onActivityCreated passes
     * loadData a fresh getObjId() result instead of this field.
     */
    Integer id = getObjId();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.feedback_detail, container, false);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated...");

        if (!isInit) {
            // Perform initialize one-time only logic here
            isInit = true;
            ucPlugin = getUCPlugin();
        }

        topTitleTextView = (TextView) mView.findViewById(R.id.textView_nav_top_title);
        topTitleTextView.setText(mResources.getString(R.string.more_feedfack));
        loadData(getObjId());
    }

    /**
     * Runs the plugin call on a new thread. Nothing happens when the plugin is null, the result is
     * null, or the text is not wrapped in braces, so an empty or non-object response is dropped
     * without a parse attempt. A malformed object is caught and only its stack trace is printed.
     * The fields are read from the object under the feedback key.
     */
    private void loadData(final int id) {
        Thread thread = new Thread() {
            public void run() {
                if (ucPlugin != null) {
                    String result = ucPlugin.loadFeedbackDetail(id);
                    if (result != null) {
                        if (result.startsWith("{") && result.endsWith("}")) {
                            try {
                                JSONObject json = new JSONObject(result);
                                JSONObject object = null;
                                if (json != null) {
                                    object = json.optJSONObject("feedback");
                                }
                                // optString returns an empty string for a missing key, never null,
                                // so setData always receives non-null strings from here.
                                if (object != null) {
                                    String context = object.optString("context");
                                    String createTime = object.optString("createTime");
                                    String replyTime = object.optString("replyTime");
                                    String replyContext = object.optString("replyContext");
                                    setData(context, createTime, replyContext, replyTime);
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

    /**
     * The views are looked up on the calling thread, but every visibility and text change runs in
     * the Runnable posted to handler. A part counts as blank when its text is null, empty or the
     * literal text null. Example: a replyContext of "null" hides both reply views and their
     * labels, while the feedback part stays visible.
     */
    protected void setData(final String context, final String createTime, final String replyContext, final String replyTime) {
        final TextView conTextView = (TextView) mView.findViewById(R.id.feedback_content);
        final TextView repTextView = (TextView) mView.findViewById(R.id.feedback_replyContext);
        final TextView createTimeTextView = (TextView) mView.findViewById(R.id.feedback_createTime);
        final TextView replyTimeTextView = (TextView) mView.findViewById(R.id.feedback_replyTime);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (context == null || context.length() == 0 || context.equals("null")) {

                    conTextView.setVisibility(View.GONE);
                    createTimeTextView.setVisibility(View.GONE);
                    TextView createTimeText = (TextView) mView.findViewById(R.id.feedback_createTimeText);
                    TextView conText = (TextView) mView.findViewById(R.id.feedback_contentText);

                    conText.setVisibility(View.GONE);
                    createTimeText.setVisibility(View.GONE);
                }
                Log.d("反馈时间", createTime);
                Log.d("反馈内容", context);

                Log.d("回复时间", replyTime);
                Log.d("回复内容", replyContext);
                if (replyContext == null || replyContext.length() == 0 || replyContext.equals("null")) {
                    repTextView.setVisibility(View.GONE);
                    replyTimeTextView.setVisibility(View.GONE);
                    TextView repTimeText = (TextView) mView.findViewById(R.id.feedback_replyTimeText);
                    TextView repText = (TextView) mView.findViewById(R.id.feedback_replyContextText);

                    repText.setVisibility(View.GONE);
                    repTimeText.setVisibility(View.GONE);
                }
                // Text is still set on views hidden above; they stay GONE, so the text does not
                // show.
                conTextView.setText(context);
                createTimeTextView.setText(createTime);
                replyTimeTextView.setText(replyTime);
                repTextView.setText(replyContext);
            }
        });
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
