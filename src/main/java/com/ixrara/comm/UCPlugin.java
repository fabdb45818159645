/*
 * Wraps the app's HTTP endpoints. The constructor builds every endpoint URL from string resources.
 * Each request method then creates a fresh HttpBase, adds form fields and posts, most of them
 * retrying on non-200 replies, and returns the raw reply text, or null when the last reply was not
 * 200. Login-style calls keep the server's cookies in cookieMap. checkUpdate compares the
 * installed versionCode with the server's on a background thread and broadcasts
 * UCService.VERSION_ACTION, and updateApk downloads the package into external storage while a
 * status-bar notification shows progress. formatFlowx and formatFlowxDetail copy fields of parsed
 * replies into SharedPreferences.
 */
package com.ixrara.comm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.ixrara.android.util.HttpBase;
import com.ixrara.android.util.MD5Util;
import com.xc.showflowx.R;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The URL fields are filled once in the constructor and only read afterwards; cookieMap and
 * mHandler are the only fields that change after construction.
 */
public class UCPlugin {
	private final static String TAG = UCPlugin.class.getSimpleName();
	/**
	 * Supplies string resources, preferences, the notification service and broadcasts for the
	 * whole life of the instance, including inside the download and update-check threads.
	 */
	private Context mContext;
	/**
	 * Null until login, autologin or manualLogin runs; each of them overwrites it with the cookies
	 * of its final attempt, whether or not that attempt returned 200.
	 */
	private Map<String, List<String>> cookieMap = null;
	/**
	 * Passed to every HttpBase through setCharset before any parameter is added.
	 */
	private final String charSet = "UTF-8";
	/**
	 * Prefix for every endpoint except imageUrl, and also for the update download in updateApk,
	 * where the package name is appended to it directly.
	 */
	private String baseUrl =null;
	/**
	 * This and the endpoint fields below stay null until initUrl runs; each one is baseUrl joined
	 * with a path taken from the string resources.
	 */
	private String verUrl=null;
	private String loginUrl=null;
	private String getcodeUrl=null;
	private String getLogincodeUrl=null;
	private String registerUrl=null;
	private String autologinUrl=null;
	private String imageUrl=null;
	private String loadMealsUrl=null;
	private String loadTipsUrl=null;
	private String loadActivityUrl=null;
	private String loadApplicationUrl=null;
	private String loadNotifyUrl=null;
	private String loadPushsUrl=null;
	private String querymaflowxUrl=null;
	private String feedbackUrl=null;
	private String flowguideUrl=null;
	private String applicationDetail=null;
	private String downloadRecordDetail=null;
	private String prepaidUrl=null;
	private String notifyDetail=null;
	private String tipsDetailUrl=null;
	private String loadMealDetailUrl=null;
	private String subscribeUrl=null;
	private String pushDetailUrl=null;
	private String querymaflowxbillUrl=null;
	private String flowsdetaileUrl = null;
	private String loadUnreadMsgUrl = null;
	private String loadFeedbackUrl =null;
	private String loadFeedbackDetailsUrl =null;
	private String loadMealRecordsUrl =null;

	public UCPlugin(Context cxt) {
		mContext = cxt;
		initUrl();
	}
	
	/**
	 * Joins by plain concatenation with no separator added, so the resource values must fit
	 * together exactly as written; it runs from the constructor, before any request method can be
	 * called.
	 */
	private void initUrl(){
		baseUrl = mContext.getString(R.string.baseUrl);
		// imageUrl is taken as a complete value rather than appended to baseUrl.
		imageUrl=mContext.getString(R.string.imageUrl);
		verUrl=baseUrl+mContext.getString(R.string.versionUrl);
		loginUrl=baseUrl+mContext.getString(R.string.loginUrl);
		getcodeUrl=baseUrl+mContext.getString(R.string.login_getcode);
		registerUrl=baseUrl+mContext.getString(R.string.login_submit);
		autologinUrl=baseUrl+mContext.getString(R.string.autologinUrl);
		loadMealsUrl=baseUrl+mContext.getString(R.string.loadMealsUrl);
		loadTipsUrl=baseUrl+mContext.getString(R.string.loadTipsUrl);
		loadActivityUrl=baseUrl+mContext.getString(R.string.loadActivityUrl);
		loadApplicationUrl = baseUrl+mContext.getString(R.string.loadApplicationUrl);
		loadNotifyUrl = baseUrl+mContext.getString(R.string.loadNotifyUrl);
		loadPushsUrl = baseUrl+mContext.getString(R.string.loadPushsUrl);
		querymaflowxUrl=baseUrl+mContext.getString(R.string.querymaflowxUrl);
		feedbackUrl = baseUrl+mContext.getString(R.string.feedbackUrl);
		flowguideUrl = baseUrl+mContext.getString(R.string.flowguideUrl);
		applicationDetail = baseUrl+mContext.getString(R.string.applicationDetail);
		downloadRecordDetail = baseUrl+mContext.getString(R.string.downloadRecordDetail);
		prepaidUrl = baseUrl+mContext.getString(R.string.prepaidUrl);
		notifyDetail =baseUrl+mContext.getString(R.string.notifyDetail);
		tipsDetailUrl = baseUrl+mContext.getString(R.string.tipsDetailUrl);
		loadMealDetailUrl = baseUrl+mContext.getString(R.string.loadMealDateilUrl);
		subscribeUrl = baseUrl+mContext.getString(R.string.subscribeUrl);
		pushDetailUrl =baseUrl+mContext.getString(R.string.pushDetailUrl);
		querymaflowxbillUrl=baseUrl+mContext.getString(R.string.querymaflowxbillUrl);
		getLogincodeUrl=baseUrl+mContext.getString(R.string.getLogincodeUrl);
		flowsdetaileUrl=baseUrl+mContext.getString(R.string.flowsdetaileUrl);
		loadUnreadMsgUrl=baseUrl+mContext.getString(R.string.loadUnreadMsgUrl);
		loadFeedbackUrl = baseUrl+mContext.getString(R.string.loadFeedbackUrl);
		loadFeedbackDetailsUrl = baseUrl+mContext.getString(R.string.loadFeedbackDetailsUrl);
		loadMealRecordsUrl = baseUrl+mContext.getString(R.string.loadMealRecordsUrl);
	}
	/**
	 * Returns the cookies from the latest login-style call, or null before any such call or after
	 * setCookieMap(null); the request methods here do not attach it themselves.
	 */
	public Map<String, List<String>> getCookieMap() {
		return cookieMap;
	}

	public void setCookieMap(Map<String, List<String>> cookieMap) {
		this.cookieMap = cookieMap;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public String getVerUrl() {
		return verUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	/**
	 * 获取版本信息
	 * @return json{ver:{vercode,vername,apkName,verinfo,updated}}
	 */
	public String getLastVersion() {
		// A single GET without the retry loop used elsewhere; any non-200 reply leaves result
		// null, which checkUpdate treats as nothing to compare.
		String result = null;
		HttpBase httpBase = new HttpBase(verUrl);
		Log.e(TAG, "verUrl："+verUrl);
		httpBase.setCharset(charSet);
		httpBase.get();
		if (httpBase.getResponseCode() == 200)
			result = httpBase.getResponseText();
		Log.e(TAG, "版本信息："+result);
		return result;
	}
	
	/**
	 * 登録
	 * @param userName
	 * @param password
	 * @return
	 */
	public String login(String userName, String password,String userId,String channelId) {
		// Credentials and both push ids go as form fields; bptype is always "0" here, as in the
		// other login and register calls.
		String result = null;
		HttpBase httpBase = new HttpBase(loginUrl);
		httpBase.setCharset(charSet);
		httpBase.addParam("username", userName);
		httpBase.addParam("password", password);
		httpBase.addParam("bdpushUserId", userId);
		httpBase.addParam("bdpushChannelId", channelId);
		httpBase.addParam("bptype", "0");
		httpBase.post();
		// One initial post plus up to three retries: if every attempt fails, errcount runs 0, 1,
		// 2, 3 and the loop stops after the fourth post. Most methods below repeat this pattern.
		int errcount = 0;
		while (httpBase.getResponseCode() != 200 && errcount < 3) {
			httpBase.post();
			errcount++;
		}
		if (httpBase.getResponseCode() == 200)
			result = httpBase.getResponseText();
		// Read after the loop, so the cookies come from the final attempt even when it failed and
		// result is null.
		cookieMap = httpBase.getCookies();
		return result;
	}
	
	/**
	 * 手动注册该手机卡获取验证码
	 * @param tel
	 * @param imsi
	 * @return
	 */
	public String getManualRegisterCode(String tel,String imsi){
		// Posts tel and imsi with ctype fixed at "1"; getManualLoginCode sends the same pair to
		// getLogincodeUrl without ctype.
		String result = null;
		HttpBase httpBase = new HttpBase(getcodeUrl);
		httpBase.setCharset(charSet);
		httpBase.addParam("imsi", imsi);
		httpBase.addParam("tel", tel);
		httpBase.addParam("ctype", "1");
		httpBase.post();
		int errcount = 0;
		while (httpBase.getResponseCode() != 200 && errcount < 3) {
			httpBase.post();
			errcount++;
		}
		if (httpBase.getResponseCode() == 200)
			result = httpBase.getResponseText();
		Log.e(TAG, "注册验证码："+result);
		return result;
	}
	
	/**
	 * Created lazily in updateApk on the main looper and reused by later calls; the download
	 * callbacks post their notification changes through it so those run on the main thread.
	 */
	private Handler mHandler = null;

	/**
	 * 更新
	 * 
	 * @param apkName
	 */
	public void updateApk(final String apkName) {
		// The handler is set up before the null check, so even a call with a null apkName leaves
		// mHandler created.
		if (mHandler == null) {
			mHandler = new Handler(mContext.getMainLooper());
		}
		// A null name returns at once, with no thread, notification or broadcast.
		if (apkName == null) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				// Directory work and the download run on this new thread, so updateApk returns to
				// its caller immediately.
				final File sdDir = Environment.getExternalStorageDirectory();
				final File pathDir = new File(sdDir, ".ucdata/canteen");
				// A failed mkdirs is only logged and the method carries on.
				if (!pathDir.exists()) {
					if (!pathDir.mkdirs()) {
						Log.d("ucapp", "mkdir chaceDir failure");
					}
				}
				File file = new File(pathDir.getPath(), apkName);
				// Rejects names that resolve outside pathDir, such as ones with .. segments,
				// before anything is deleted or downloaded.
				if (!isInsideDir(pathDir, file)) {
					Log.d(TAG, "invalid apk name: " + apkName);
					return;
				}
				// Removes an earlier file of the same name before the download writes to this
				// path; the result of delete is not checked.
				if (file.exists()) {
					file.delete();
				}
				// The in-progress notification gets a PendingIntent over an empty Intent;
				// onComplete later replaces it with one that opens the downloaded package.
				Intent intent = new Intent();
				PendingIntent pIntent = PendingIntent.getActivity(mContext, 0,
						intent, PendingIntent.FLAG_UPDATE_CURRENT);

				final RemoteViews remoteViews = new RemoteViews(
						mContext.getPackageName(),
						R.layout.down_item);
				// Max 100, progress 0, determinate mode, which matches the whole-number percentage
				// computed in progress().
				remoteViews.setProgressBar(R.id.progressBar_down_item, 100, 0,
						false);

				final Notification notification = new NotificationCompat.Builder(
						mContext)
						.setTicker("正在下载...")
						.setSmallIcon(R.drawable.ic_launcher)
						.setWhen(System.currentTimeMillis()).setContent(remoteViews)
						.setContentTitle(mContext.getString(R.string.down_item_tip))
						.setContentIntent(pIntent).build();
				// FLAG_NO_CLEAR stops the user from dismissing the notification while the download
				// runs; the error and complete paths switch it to FLAG_AUTO_CANCEL.
				notification.flags = Notification.FLAG_NO_CLEAR;
				final NotificationManager notificationManager = (NotificationManager) mContext
						.getSystemService(Context.NOTIFICATION_SERVICE);
				// Every update reuses id 210300, so NotificationManager replaces this one
				// notification instead of adding new ones.
				notificationManager.notify(210300, notification);
				// The download address is baseUrl plus apkName exactly as given, while the local
				// copy uses the same apkName under pathDir.
				final String appUrl = getBaseUrl() + apkName;
				final HttpBase httpBase = new HttpBase(appUrl);
				httpBase.setListen(new HttpBase.DownListener() {
					@Override
					public void progress(long totalByte, long downByte) {
						// Whole percent, truncated toward zero: for example, downByte 1536 of
						// totalByte 4096 gives 0.375 * 100 = 37.
						final int per = (int) (((downByte * 1.0) / totalByte) * 100);
						// The view change and notify are posted to mHandler, so they run on the
						// main looper rather than on the thread that reports progress.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								remoteViews.setTextViewText(R.id.textView_down_item, mContext.getString(R.string.down_item_tip)+"("+per+"%)");
								remoteViews.setProgressBar(R.id.progressBar_down_item, 100, per, false);
								// Assigning contentView again and calling notify with the same
								// object and id pushes the changed views to the status bar.
								notification.contentView = remoteViews;
								notificationManager.notify(210300, notification);
							}
						});
					}

					// Cancellation shows no message and sends no broadcast, so the notification
					// stays in its last progress state with FLAG_NO_CLEAR.
					@Override
					public void onCancel() {
					}

					@Override
					public void onError(int err) {
						// Shows the failure text, hides the progress bar and lets the user dismiss
						// the notification.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								notification.tickerText = "下载失败!";
								remoteViews.setTextViewText(R.id.textView_down_item, "更新下载失败,请稍后再试！");
								remoteViews.setViewVisibility(R.id.progressBar_down_item, View.GONE);
								notification.flags = Notification.FLAG_AUTO_CANCEL;
								notification.contentView = remoteViews;
								notificationManager.notify(210300, notification);
							}
						});
						// In the VERSION_ACTION broadcast, type -1 marks a failed download;
						// checkUpdate uses 0 for an available update and onComplete uses 1 for a
						// finished download.
						Intent intent = new Intent();
						intent.setAction(UCService.VERSION_ACTION);
						intent.putExtra("type", -1);
						mContext.sendBroadcast(intent);
					}

					@Override
					public void onComplete() {
						Log.d(TAG, "down new verson file complete!this="
								+ this);
						// tickerText and contentIntent are set on this callback's thread, before
						// the posted Runnable reposts the notification carrying them.
						notification.tickerText = "下载完成!";
						// ACTION_VIEW with the package-archive MIME type and a file Uri for the
						// saved file, wrapped in a PendingIntent, so tapping the finished
						// notification offers the file for installation.
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(new File(pathDir
								.getPath(), apkName)),
								"application/vnd.android.package-archive");
						PendingIntent pendingIntent = PendingIntent.getActivity(
								mContext, 0, intent,
								PendingIntent.FLAG_UPDATE_CURRENT);
						notification.contentIntent = pendingIntent;
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								remoteViews.setTextViewText(R.id.textView_down_item, "下载完成点击安装");
								remoteViews.setProgressBar(R.id.progressBar_down_item, 100, 100, false);
								notification.flags = Notification.FLAG_AUTO_CANCEL;
								notification.contentView = remoteViews;
								notificationManager.notify(210300, notification);
							}
						});
						// type 1 plus the saved file's path under apkFile, so receivers can find
						// the package that was just written.
						Intent newIntent = new Intent();
						newIntent.setAction(UCService.VERSION_ACTION);
						newIntent.putExtra("type", 1);
						newIntent.putExtra("apkFile", new File(pathDir.getPath(),
								apkName).getPath());
						mContext.sendBroadcast(newIntent);
					}
				});
				// Starts writing to file's path; the listener above reports progress and then
				// either onError or onComplete.
				httpBase.getFileAndSave(file.getPath(), 0);
			}
		}.start();
	}
	/**
	 * Compares canonical paths, which resolves .. segments and symbolic links. The separator
	 * appended to the directory stops a sibling such as canteen2 from passing as inside canteen.
	 * Any IOException counts as outside. For example, name ../x under .ucdata/canteen
	 * canonicalizes to .ucdata/x, which lacks the prefix, so the result is false.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Name of the preferences file whose checkTime entry throttles automatic update checks.
	 */
	private static final String VERSION_LAST_UPDATE_TIME = "com.xc.showflowx.VERSION_LAST_UPDATE_TIME";
	
	/**
	 * 检查更新
	 * 
	 * @param autoCheck
	 * @param winContext
	 * @param showTip
	 */
	public void checkUpdate(final boolean autoCheck, final Context winContext,
			final boolean showTip) {
		// Wraps the whole method so that a NameNotFoundException from getPackageInfo is only
		// logged.
		try {
			final SharedPreferences settings = mContext
					.getSharedPreferences(VERSION_LAST_UPDATE_TIME,
							Context.MODE_PRIVATE);
			// Defaults to -1 when no check has been recorded, which makes the elapsed time below
			// larger than the limit on the first check.
			long lastTime = settings.getLong("checkTime", -1);
			final long curTime = System.currentTimeMillis();
			// Manual checks (autoCheck false) always go ahead. Automatic ones go ahead only when
			// more than 3 hours (3 * 3600 * 1000 = 10,800,000 ms) have passed since checkTime; for
			// example, a call 2 hours after the stored time starts no thread.
			if (!autoCheck || curTime - lastTime > 3L * 3600L * 1000) {
				PackageInfo packageInfo = mContext.getPackageManager()
						.getPackageInfo(mContext.getPackageName(), 0);
				if (packageInfo != null) {
					final int versionCode = packageInfo.versionCode;
					final String verName = packageInfo.versionName;
					// The network call and JSON parsing run on a new thread; versionCode and
					// verName are captured as finals for it.
					new Thread() {
						public void run() {
							String result = UCPlugin.this.getLastVersion();
							// A null reply, meaning a non-200 status, ends the thread silently,
							// with no broadcast or toast.
							if (result != null) {
								try {
									JSONObject objJson = new JSONObject(result);
									JSONObject json = null;
									if (objJson != null) {
										json = objJson.optJSONObject("ver");
									}
									if (json != null) {
										// Missing fields default to 0 or an empty string, so a
										// reply without vercode is never counted as newer.
										int lastCode = json.optInt("vercode",
												0);
										String lastName = json.optString(
												"vername", "");
										String apkFile = json.optString(
												"apkName", "");
										String verinfo = json.optString(
												"verinfo", "");
										int updated = json.optInt("updated", 0);
										// Only a strictly greater server code triggers the update
										// broadcast; an equal or lower code falls through to the
										// already-latest toast branch.
										if (versionCode < lastCode) {
											Intent intent = new Intent();
											intent.setAction(UCService.VERSION_ACTION);
											intent.putExtra("type", 0);
											intent.putExtra("updated", updated);
											intent.putExtra("verName", verName);
											intent.putExtra("lastName",
													lastName);
											intent.putExtra("apkFile", apkFile);
											// msg is added only when verinfo is non-empty, so
											// receivers must cope with it being absent.
											if (verinfo != null
													&& verinfo.length() > 0) {
												intent.putExtra("msg", verinfo);
											}
											// checkTime is stored only on this path, so automatic
											// checks that find no newer version leave the previous
											// time in place and are not throttled by it.
											SharedPreferences.Editor editor = settings
													.edit();
											editor.putLong("checkTime",
													curTime);
											editor.commit();
											mContext.sendBroadcast(intent);
											Log.e(TAG, "sendBroadcast new version!");
										} else if (winContext != null&&showTip) {
											Handler handler = new Handler(winContext.getMainLooper());                  
											handler.post(new Runnable(){                      
												public void run(){                          
													Toast.makeText(winContext, "当前已经是最新版本", Toast.LENGTH_SHORT).show();                      
												}                  
											});                   
										}
									}
								} catch (JSONException e1) {
									// Malformed JSON is logged and otherwise ignored.
									Log.d(TAG, "获取versionCode 解析版本信息 失败", e1);
								}
							}
						};
					}.start();
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG, "checkUpdate exception:" + e.getMessage());
		}
	}

	/**
	 * 自動登録
	 * @param imsi
	 * @param mobile
	 * @return
	 */
	public String autologin(String imsi,String mobile,String bdpushChannelId,String bdpushUserId){
		// Identifies the device by imsi and phone number instead of credentials; like login, it
		// replaces cookieMap with the cookies of the final attempt.
		String result = null;
		HttpBase httpBase = new HttpBase(autologinUrl);
		httpBase.setCharset(charSet);
		httpBase.addParam("imsi", imsi);
		httpBase.addParam("phonumber", mobile);
		httpBase.addParam("bdpushChannelId", bdpushChannelId);
		httpBase.addParam("bdpushUserId", bdpushUserId);
		httpBase.addParam("bptype", "0");
		httpBase.post();
		int errcount = 0;
		while (httpBase.getResponseCode() != 200 && errcount < 3) {
			httpBase.post();
			errcount++;
		}
		if (httpBase.getResponseCode() == 200)
			result = httpBase.getResponseText();
		cookieMap = httpBase.getCookies();
		Log.e(TAG, "result:"+result);
		return result;
	}
	
	/**
	 * 注册
	 * @param code
	 * @param tel
	 * @param imsi
	 * @return
	 */
	public String manualRegister(String code,String tel,String imsi,String bdpushChannelId,String bdpushUserId){
		// Sends code together with tel, imsi and the push ids; unlike the login calls, it leaves
		// cookieMap unchanged.
		String result = null;
		HttpBase httpBase = new HttpBase(registerUrl);
		httpBase.setCharset(charSet);
		httpBase.addParam("imsi", imsi);
		httpBase.addParam("tel", tel);
		httpBase.addParam("code", code);
		httpBase.addParam("bdpushChannelId", bdpushChannelId);
		httpBase.addParam("bdpushUserId", bdpushUserId);
		httpBase.addParam("bptype", "0");
		httpBase.post();
		int errcount = 0;
		while (httpBase.getResponseCode() != 200 && errcount < 3) {
			httpBase.post();
			errcount++;
		}
		if (httpBase.getResponseCode() == 200)
			result = httpBase.getResponseText();
		return result;
	}
	
	/**
	 * Posts with no form fields, using the usual retry loop.
	 */
	public String loadMeals(){
		String result = null;
		HttpBase httpBase = new HttpBase(loadMealsUrl);
		httpBase.setCharset(charSet);
		httpBase.post();
		int errcount = 0;
		while (httpBase.getResponseCode() != 200 && errcount < 3) {
			httpBase.post();
			errcount++;
		}
		if (httpBase.getResponseCode() == 200)
			result = httpBase.getResponseText();
		return result;
	}
	
	/**
	 * 
	 * @param page
	 * @return
	 */
	public String loadTips(int page){
		String result = null;
		HttpBase httpBase = new HttpBase(loadTipsUrl);
		httpBase.setCharset(charSet);
		// The page number is sent as a decimal string with no range check, so 0 or negative values
		// reach the server as given.
		httpBase.addParam("page", page+"");
		httpBase.post();
		int errcount = 0;
		while (httpBase.getResponseCode() != 200 && errcount < 3) {
			httpBase.post();
			errcount++;
		}
		if (httpBase.getResponseCode() == 200)
			result = httpBase.getResponseText();
		return result;
	}
	
	/**
	 * 
	 * @param page
	 * @return
	 */
	public String loadActivify(int page){
		// The same paging request as loadTips, sent to loadActivityUrl.
		String result = null;
		HttpBase httpBase = new HttpBase(loadActivityUrl);
		httpBase.setCharset(charSet);
		httpBase.addParam("page", page+"");
		httpBase.post();
		int errcount = 0;
		while (httpBase.getResponseCode() != 200 && errcount < 3) {
			httpBase.post();
			errcount++;
		}
		if (httpBase.getResponseCode() == 200)
			result = httpBase.getResponseText();
		return result;
	}
	
	/**
	 * 
	 * @param page
	 * @return
	 */
	public String loadApplication(int page){
		String result = null;
		HttpBase httpBase = new HttpBase(loadApplicationUrl);
		httpBase.setCharset(charSet);
		httpBase.addParam("page", page+"");
		httpBase.post();
		int errcount = 0;
		while (httpBase.getResponseCode() != 200 && errcount < 3) {
			httpBase.post();
			errcount++;
		}
		if (httpBase.getResponseCode() == 200)
			result = httpBase.getResponseText();
		return result;
	}
	
	/**
	 * 
	 * @param page
	 * @return
	 */
	public String loadNotify(int page){
		String result = null;
		HttpBase httpBase = new HttpBase(loadNotifyUrl);
		httpBase.setCharset(charSet);
		httpBase.addParam("page", page+"");
		httpBase.post();
		int errcount = 0;
		while (httpBase.getResponseCode() != 200 && errcount < 3) {
			httpBase.post();
			errcount++;
		}
		if (httpBase.getResponseCode() == 200)
			result = httpBase.getResponseText();
		return result;
	}
	
	/**
	 * 
	 * @param page
	 * @param tel
	 * @return
	 */
	public String loadPushs(int page,String tel){
		String result = null;
		HttpBase httpBase = new HttpBase(loadPushsUrl);
		httpBase.setCharset(charSet);
		// The number goes under the field name phonenumber here, while other methods send it as
		// tel, mobile or sellnumber.
		httpBase.addParam("page", page+"");
		httpBase.addParam("phonenumber", tel);
		httpBase.post();
		int errcount = 0;
		while (httpBase.getResponseCode() != 200 && errcount < 3) {
			httpBase.post();
			errcount++;
		}
		if (httpBase.getResponseCode() == 200)
			result = httpBase.getResponseText();
		return result;
	}
	
	/**
	 * 
	 * @param mobile
	 * @param alertnum
	 * @param warnType
	 * @return
	 */
	public String querymaflowx(String mobile,String alertnum,String warnType){
		String result = null;
		HttpBase httpBase = new HttpBase(querymaflowxUrl);
		httpBase.setCharset(charSet);
		httpBase.addParam("mobile", mobile);
		httpBase.addParam("alertnum", alertnum);
		httpBase.addParam("warnType", warnType);
		// A single post with the 60000 argument and no retry loop, so one failed reply yields
		// null.
		httpBase.post(60000);
		if (httpBase.getResponseCode() == 200)
			result = httpBase.getResponseText();
		return result;
	}
	
	/**
	 * 
	 * @param mobile
	 * @param context
	 * @return
	 */
	public String feedbackSubmit(String mobile,String context){
		String result = null;
		HttpBase httpBase = new HttpBase(feedbackUrl);
		httpBase.setCharset(charSet);
		httpBase.addParam("tel", mobile);
		// The text goes under the form field named context, which is unrelated to the Android
		// Context.
		httpBase.addParam("context", context);
		httpBase.post();
		int errcount = 0;
		while (httpBase.getResponseCode() != 200 && errcount < 3) {
			httpBase.post();
			errcount++;
		}
		if (httpBase.getResponseCode() == 200)
			result = httpBase.getResponseText();
		return result;
	}
	
	/**
	 * 
	 * @param page
	 * @param surplus
	 * @return
	 */
	public String loadFlowguide(int page , int surplus){
		String result = null;
		HttpBase httpBase = new HttpBase(flowguideUrl);
		httpBase.setCharset(charSet);
		httpBase.addParam("page", page+"");
		// surplus is sent beside page as a decimal string.
		httpBase.addParam("surplus", surplus+"");
		httpBase.post();
		int errcount = 0;
		while (httpBase.getResponseCode() != 200 && errcount < 3) {
			httpBase.post();
			errcount++;
		}
		if (httpBase.getResponseCode() == 200)
			result = httpBase.getResponseText();
		return result;
	}
	
	/**
	 * 
	 * @param id
	 * @return
	 */
	public String loadApplicationDetail(int id){
		String result = null;
		HttpBase httpBase = new HttpBase(applicationDetail);
		httpBase.setCharset(charSet);
		httpBase.addParam("id", id+"");
		httpBase.post();
		int errcount = 0;
		while (httpBase.getResponseCode() != 200 && errcount < 3) {
			httpBase.post();
			errcount++;
		}
		if (httpBase.getResponseCode() == 200)
			result = httpBase.getResponseText();
		return result;
	}
	
	/**
	 * 
	 * @param id
	 * @return
	 */
	public String downloadCount(Integer id){
		String result = null;
		HttpBase httpBase = new HttpBase(downloadRecordDetail);
		httpBase.setCharset(charSet);
		// id is a boxed Integer, so a null id concatenates to the string "null" rather than
		// throwing.
		httpBase.addParam("id", id+"");
		httpBase.post();
		int errcount = 0;
		while (httpBase.getResponseCode() != 200 && errcount < 3) {
			httpBase.post();
			errcount++;
		}
		if (httpBase.getResponseCode() == 200)
			result = httpBase.getResponseText();
		return result;
	}
	
	/**
	 * 
	 * @param tel
	 * @param code
	 * @return
	 */
	public String prepaid(String tel,String code){
		String result = null;
		HttpBase httpBase = new HttpBase(prepaidUrl);
		httpBase.setCharset(charSet);
		httpBase.addParam("mobile", tel);
		httpBase.addParam("code", code);
		httpBase.post();
		int errcount = 0;
		while (httpBase.getResponseCode() != 200 && errcount < 3) {
			httpBase.post();
			errcount++;
		}
		if (httpBase.getResponseCode() == 200)
			result = httpBase.getResponseText();
		return result;
	}
	
	/**
	 * 
	 * @param id
	 * @param tel
	 * @return
	 */
	public String loadNotifyDetail(int id,String tel){
		String result = null;
		HttpBase httpBase = new HttpBase(notifyDetail);
		httpBase.setCharset(charSet);
		httpBase.addParam("id", id+"");
		httpBase.addParam("tel", tel);
		httpBase.post();
		int errcount = 0;
		while (httpBase.getResponseCode() != 200 && errcount < 3) {
			httpBase.post();
			errcount++;
		}
		if (httpBase.getResponseCode() == 200)
			result = httpBase.getResponseText();
		return result;
	}
	
	/**
	 * 
	 * @param id
	 * @param tel
	 * @return
	 */
	public String readNotify(int id,String tel){
		// Builds the same request as loadNotifyDetail: notifyDetail with id and tel.
		String result = null;
		HttpBase httpBase = new HttpBase(notifyDetail);
		httpBase.setCharset(charSet);
		httpBase.addParam("id", id+"");
		httpBase.addParam("tel", tel);
		httpBase.post();
		int errcount = 0;
		while (httpBase.getResponseCode() != 200 && errcount < 3) {
			httpBase.post();
			errcount++;
		}
		if (httpBase.getResponseCode() == 200)
			result = httpBase.getResponseText();
		return result;
	}
	
	/**
	 * 
	 * @param id
	 * @return
	 */
	public String  loadMealDetail(int id){
		String result = null;
		HttpBase httpBase = new HttpBase(loadMealDetailUrl);
		httpBase.setCharset(charSet);
		httpBase.addParam("id", id+"");
		httpBase.post();
		int errcount = 0;
		while (httpBase.getResponseCode() != 200 && errcount < 3) {
			httpBase.post();
			errcount++;
		}
		if (httpBase.getResponseCode() == 200)
			result = httpBase.getResponseText();
		Log.e(TAG, ""+result);
		return result;
	}
	
	/**
	 * 
	 * @param mobile
	 * @param code
	 * @param imei
	 * @return
	 */
	public String  subscribe(String mobile,Integer code,String imei){
		// code is sent under the field name id. The same value, mobile and imei are also signed by
		// MD5Util.sign under the keys code, mobile and imei, with imei and timeline as extra
		// inputs.
		String result = null;
		HttpBase httpBase = new HttpBase(subscribeUrl);
		httpBase.setCharset(charSet);
		httpBase.addParam("id", code+"");
		httpBase.addParam("mobile", mobile);
		httpBase.addParam("imei", imei);
		// Captured once, so the timeline field and the signature input carry the same timestamp.
		long timeline = System.currentTimeMillis();
		httpBase.addParam("timeline", Long.toString(timeline));
		httpBase.addParam("signature", MD5Util.sign(new String[]{"code","mobile","imei"}, new String[]{code+"", mobile, imei}, imei, timeline));
		// A single attempt with the 60000 argument; there is no retry loop.
		httpBase.post(60000);
		if (httpBase.getResponseCode() == 200)
			result = httpBase.getResponseText();
		Log.e(TAG, ""+result);
		return result;
	}
	
	/**
	 * Null json or null settings makes this a no-op. The scalar fields fall back to 0, except
	 * pk_query, which defaults to 5, and pk_home_tips, which defaults to an empty string.
	 */
	public void formatFlowx(JSONObject json,SharedPreferences settings) throws JSONException{
		if(json != null && settings != null){
			long pk_total = json.optLong("pk_total",0);
			long pk_month = json.optLong("pk_month", 0);
			long pk_daily = json.optLong("pk_daily", 0);
			int pk_query = json.optInt("pk_query",5);
			long pk_surplus = json.optLong("pk_surplus",0);
			int pk_surplus_rate = json.optInt("pk_surplus_rate",0);
			String pk_home_tips = json.optString("pk_home_tips","");

		// getJSONArray throws JSONException when pklist is absent or not an array. That happens
		// before the editor opens, so nothing is written and the exception reaches the caller.
		JSONArray	rows = json.getJSONArray("pklist");
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong("pk_total", pk_total);
			editor.putLong("pk_month", pk_month);
			editor.putLong("pk_daily", pk_daily);
			editor.putInt("pk_query", pk_query);
			// pk_surplus is stored under the key surplus, so readers must use that key; the other
			// values keep their JSON names.
			editor.putLong("surplus", pk_surplus);
			editor.putInt("pk_surplus_rate", pk_surplus_rate);
			editor.putString("pk_home_tips", pk_home_tips);
			// pklist is stored as JSON text, so readers must parse it back into a JSONArray.
			editor.putString("pklist", rows.toString());
			// All values go out in one synchronous commit.
			editor.commit();
		}
	}

	/**
	 * 查询账单
	 * @param mobile
	 * @param alertnum
	 * @return
	 */
	public String querymaflowxbill(String mobile,String alertnum,String warnType,int year,int month,Long pk_total){
		String result = null;
		Log.e(TAG, "querymaflowxbillUrl="+querymaflowxbillUrl);
		HttpBase httpBase = new HttpBase(querymaflowxbillUrl);
		httpBase.setCharset(charSet);
		httpBase.addParam("mobile", mobile);
		httpBase.addParam("alertnum", alertnum);
		httpBase.addParam("warnType", warnType);
		// Optional filters: pk_total is sent only when non-null, and year and month only when
		// positive, so passing 0 for both omits both fields.
		if(pk_total!=null){
		    httpBase.addParam("pk_total", pk_total+"");
		}
		if(year>0){
		    httpBase.addParam("year", year+"");
		}
		if(month>0){
		    httpBase.addParam("month", month+"");
		}
		// The longest wait in this class, the 120000 argument, and again a single attempt with no
		// retry.
		httpBase.post(120000);
		if (httpBase.getResponseCode() == 200)
			result = httpBase.getResponseText();
		Log.e(TAG, "result="+result);
		return result;
	}
	
	/**
	 * pk_today is written only when today is true; otherwise the stored pk_today stays as it was.
	 * pk_query is saved as pk_detail_query so that it does not overwrite the pk_query written by
	 * formatFlowx.
	 */
	public void formatFlowxDetail(JSONObject json,SharedPreferences settings){
		if(json!=null&&settings!=null){
			 SharedPreferences.Editor editor = settings.edit();
			 int pk_query = json.optInt("pk_query", 5);
			 boolean today = json.optBoolean("today", false);
			 if(today){
			 long pk_today = json.optLong("pk_today", 0);
			 editor.putLong("pk_today", pk_today);
			 }
			 editor.putInt("pk_detail_query", pk_query);
			 editor.commit();
		}
}
	
	/**
	 * The boxed pushType and pushRecordId become the string "null" when they are null, rather than
	 * being left out.
	 */
	public String loadPushDetail(int id,String mobile,Integer pushType,Integer pushRecordId){
		String result = null;
		HttpBase httpBase = new HttpBase(pushDetailUrl);
		httpBase.setCharset(charSet);
		httpBase.addParam("id", id+"");
		httpBase.addParam("pushRecordId", pushRecordId+"");
		httpBase.addParam("tel", mobile);
		httpBase.addParam("pushType", pushType+"");
		httpBase.post();
		int errcount = 0;
		while (httpBase.getResponseCode() != 200 && errcount < 3) {
			httpBase.post();
			errcount++;
		}
		if (httpBase.getResponseCode() == 200)
			result = httpBase.getResponseText();
		Log.e(TAG, "======="+result);
		return result;
	}
	
	/**
	 * Posts id and tel to tipsDetailUrl using the usual retry loop and logs both the URL and the
	 * reply.
	 */
	public String  loadTipsDetail(int id,String mobile){
		String result = null;
		HttpBase httpBase = new HttpBase(tipsDetailUrl);
		Log.e(TAG, "tipsDetailUrl="+tipsDetailUrl);
		httpBase.setCharset(charSet);
		httpBase.addParam("id", id+"");
		httpBase.addParam("tel", mobile);
		httpBase.post();
		int errcount = 0;
		while (httpBase.getResponseCode() != 200 && errcount < 3) {
			httpBase.post();
			errcount++;
		}
		if (httpBase.getResponseCode() == 200)
			result = httpBase.getResponseText();
		Log.e(TAG, "result="+result);
		return result;
	}
	
	/**
	 * 手动登录获取验证码
	 * @param tel
	 * @param imsi
	 * @return
	 */
	public String getManualLoginCode(String tel,String imsi){
		// Sends no ctype field, unlike getManualRegisterCode, and logs the first response code
		// before the retry loop.
		String result = null;
		HttpBase httpBase = new HttpBase(getLogincodeUrl);
		httpBase.setCharset(charSet);
		httpBase.addParam("imsi", imsi);
		httpBase.addParam("tel", tel);
		httpBase.post();
		Log.e(TAG, "1344---------------："+httpBase.getResponseCode() );
		int errcount = 0;
		while (httpBase.getResponseCode() != 200 && errcount < 3) {
			httpBase.post();
			errcount++;
		}
		if (httpBase.getResponseCode() == 200)
			result = httpBase.getResponseText();
		Log.e(TAG, "登录验证码："+result+getLogincodeUrl);
		return result;
	}
	
	/**
	 * 登录
	 * @param code
	 * @param phonumber
	 * @param imsi
	 * @return
	 */
	public String manualLogin(String code, String phonumber, String imsi,String bdpushChannelId,String bdpushUserId) {
		// Posts to loginUrl like login, but with code, phonumber and imsi in place of username and
		// password; it replaces cookieMap the same way.
		String result = null;
		HttpBase httpBase = new HttpBase(loginUrl);
		httpBase.setCharset(charSet);
		httpBase.addParam("code", code);
		httpBase.addParam("phonumber", phonumber);
		httpBase.addParam("imsi", imsi);
		httpBase.addParam("bdpushChannelId", bdpushChannelId);
		httpBase.addParam("bdpushUserId", bdpushUserId);
		httpBase.addParam("bptype", "0");
		httpBase.post();
		int errcount = 0;
		while (httpBase.getResponseCode() != 200 && errcount < 3) {
			httpBase.post();
			errcount++;
		}
		if (httpBase.getResponseCode() == 200)
			result = httpBase.getResponseText();
		cookieMap = httpBase.getCookies();
		return result;
	}
	
	/**
	 * 流量详单
	 * @param page
	 * @param mobile
	 * @param date
	 * @return
	 */
	public String loadFlowsdetaile(int page,String mobile,String date){
		// date is passed as given, with no format check.
		String result = null;
		HttpBase httpBase = new HttpBase(flowsdetaileUrl);
		httpBase.setCharset(charSet);
		httpBase.addParam("page", page+"");
		httpBase.addParam("tel", mobile);
		httpBase.addParam("date", date);
		httpBase.post();
		int errcount = 0;
		while (httpBase.getResponseCode() != 200 && errcount < 3) {
			httpBase.post();
			errcount++;
		}
		if (httpBase.getResponseCode() == 200)
			result = httpBase.getResponseText();
		return result;
	}
	
	/**
	 * 判断是否有未读消息
	 * @param mobile 用户mobile
	 * @return
	 */
	public String loadUnreadMsg(String mobile){
		// Sends only the mobile number and returns the reply text unparsed.
		String result = null;
		HttpBase httpBase = new HttpBase(loadUnreadMsgUrl);
		httpBase.setCharset(charSet);
		httpBase.addParam("mobile", mobile);
		httpBase.post();
		int errcount = 0;
		while (httpBase.getResponseCode() != 200 && errcount < 3) {
			httpBase.post();
			errcount++;
		}
		if (httpBase.getResponseCode() == 200)
			result = httpBase.getResponseText();
		Log.e(TAG, "loadUnreadMsg"+result);
		return result;
	}
	
	/**
	 * 
	 * @param page
	 * @param moblie
	 * @return
	 */
	public String loadFeedback(int page,String moblie){
		String result = null;
		HttpBase httpBase = new HttpBase(loadFeedbackUrl);
		httpBase.setCharset(charSet);
		httpBase.addParam("page", page+"");
		// For this endpoint the number goes under the field name sellnumber.
		httpBase.addParam("sellnumber", moblie);
		httpBase.post();
		int errcount = 0;
		while (httpBase.getResponseCode() != 200 && errcount < 3) {
			httpBase.post();
			errcount++;
		}
		if (httpBase.getResponseCode() == 200)
			result = httpBase.getResponseText();
		return result;
	}
	
	/**
	 * feedbacks
	 * @param id
	 * @return
	 */
	public String loadFeedbackDetail(int id){
		String result = null;
		HttpBase httpBase = new HttpBase(loadFeedbackDetailsUrl);
		httpBase.setCharset(charSet);
		// The id is the only field, sent as a decimal string.
		httpBase.addParam("id", id+"");
		httpBase.post();
		int errcount = 0;
		while (httpBase.getResponseCode() != 200 && errcount < 3) {
			httpBase.post();
			errcount++;
		}
		if (httpBase.getResponseCode() == 200)
			result = httpBase.getResponseText();
		return result;
	}
	
	public String loadMealRecords(int page,String mobile){
		String result = null;
		Log.e(TAG, "loadMealRecords:"+loadMealRecordsUrl);
		HttpBase httpBase = new HttpBase(loadMealRecordsUrl);
		httpBase.setCharset(charSet);
		httpBase.addParam("page", page+"");
		// Concatenating with "" turns a null number into the text "null" instead of failing.
		httpBase.addParam("tel", ""+mobile);
		httpBase.post();
		int errcount = 0;
		while (httpBase.getResponseCode() != 200 && errcount < 3) {
			httpBase.post();
			errcount++;
		}
		if (httpBase.getResponseCode() == 200)
			result = httpBase.getResponseText();
		Log.e(TAG, "loadMealRecords:"+result);
		return result;
	}
	
}
