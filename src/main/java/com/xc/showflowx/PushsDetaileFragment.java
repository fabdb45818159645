/*
 * Fetches one pushed message through UCPlugin, stores the unread count carried in the reply and
 * hands the reply's pushs object back to the parent class; setPushRecordId, objId and obj must be
 * set before it loads.
 */
package com.xc.showflowx;

import com.ixrara.comm.UCPlugin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one pushed message the way a notice is shown: objId is the message id, obj its pushType
 * and pushRecordId the push record. The reply's unread count is stored as unread_msg_num and
 * shown by MainActivity.
 */
public class PushsDetaileFragment extends NotifyDetaileFragment {

	private Integer pushRecordId;

	public void setPushRecordId(Integer pushRecordId) {
		this.pushRecordId = pushRecordId;
	}

	@Override
	protected int titleId() {
		return R.string.home_func_pushs;
	}

	@Override
	protected JSONObject loadDetail(UCPlugin ucPlugin, String mobile) throws JSONException {
		// pushType 可能是 Integer 或数字字符串
		Integer pushType = obj == null ? null : Integer.valueOf(obj.toString());
		String result = ucPlugin.loadPushDetail(objId, mobile, pushType, pushRecordId);
		// Anything but text wrapped in braces, null included, returns null before any count is
		// saved, so a failed call leaves the stored unread count as it was.
		if (result == null || !result.startsWith("{") || !result.endsWith("}"))
			return null;
		JSONObject objJson = new JSONObject(result);
		// 保存未读消息数
		settings.edit().putInt("unread_msg_num", objJson.optInt("unread", 0)).commit();
		mainActivity.showUnreadMsg();
		return objJson.optJSONObject("pushs");
	}
}
