package com.ixrara.comm;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.ixrara.android.util.ComUtil;
import com.xc.showflowx.MainActivity;
import com.xc.showflowx.R;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class UCService extends Service{

	private String TAG = getClass().getName();

	private LocalBinder binder = new LocalBinder();
	
	private Context winContext = null;
	private Context mContext = this;
	private UCPlugin ucPlugin = null;
	private ConnectivityManager mConnManager; 
	
	public static String VERSION_ACTION = "com.xc.showflowx.VERSION_ACTION";
	public static final String PUSH_ACTION = "com.xc.showflowx.PUSH_ACTION";
	public static String SETTING_PREFS_NAME = "com.xc.showflowx.settings";
	public static String SHUTDOWN_ACTION = "com.xc.showflowx.SHUTDOWN_ACTION";
	//只接收持有本应用签名权限者发来的版本及推送广播
	public static final String BROADCAST_PERMISSION = "com.xc.showflowx.permission.BROADCAST";
    public final static int NOTIFY_VERSION_ID = 210000;
    public final static int NOTIFY_MSG_ID = 220000;//消息通知id

    private MainActivity mainActivity;

    private String imei;//手机序列号
    private String imsi;//imsi
    
    //流量查询定时器
    private Timer flowxTimer;//流量定时器
    private MyTimerTask flowxTimerTask;
    
    private NotificationManager mNotificationManager;//通知管理器
    
    private BroadcastReceiver baseReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(VERSION_ACTION)) {
				Bundle bundle = intent.getExtras();
				int type = bundle.getInt("type");	// 0/1/2
				if (type == 0) {// 有新版本
					String verName = bundle.getString("verName");
					String newVerName = bundle.getString("lastName");
					final String apkFile = bundle.getString("apkFile");
			        final int updated = bundle.getInt("updated", 0);		        
			        String msg = bundle.getString("msg");

			        StringBuffer sb = new StringBuffer();
		            sb.append("当前版本:").append(verName); 
		            sb.append("\n新版本:").append(newVerName);
		            if(msg!=null)
		            	sb.append("\n").append("版本更新内容:\n").append(msg);
			        if (updated==0){
			        	sb.append("\n是否更新?");
			        }else{
			        	sb.append("\n请立即更新！");
			        }  
			        
			        if(winContext!=null){
			        	//标准的对话框方式
		            	new AlertDialog.Builder(winContext)
						.setTitle("软件更新")
						.setMessage(sb.toString())
						.setPositiveButton("立即更新",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										ucPlugin.updateApk(apkFile);
										Toast.makeText(winContext, "请稍等,系统正在下载新版本..", Toast.LENGTH_SHORT).show();
									}
								})
						.setNegativeButton("暂不更新",
								new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								    if (updated == 1){
								    	mainActivity.exitAppNow();
								    }
								}
							}).show();//对话框END
		            }else{
		            	Notification note;
		            	StringBuffer sb2 = new StringBuffer();
			            sb2.append("当前版本:").append(verName); 
			            sb2.append("\n新版本:").append(newVerName);
			            Intent notifyIntent = new Intent(VERSION_ACTION);
			            notifyIntent.putExtra("type", 2);
			            notifyIntent.putExtra("apkFile", apkFile);
		            	PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						String title = mContext.getString(R.string.app_name) + "有新版本";
						note = createNotification(title, title, sb2.toString(), pendingIntent);

		    			mNotificationManager.notify(NOTIFY_VERSION_ID, note);
		            }			        
				}else if (type == 1) {// 新版本下载成功
					final String apkFile = bundle.getString("apkFile");
					if(apkFile!=null) {
						if(winContext!=null){
							new AlertDialog.Builder(winContext)
								.setTitle("软件更新")
								.setMessage("新版本下载完成!是否立即更新")
								.setPositiveButton("更新",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, 
											int which) {
										Intent intent = new Intent(Intent.ACTION_VIEW);
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    					intent.setDataAndType(Uri.fromFile(new File(apkFile)),
				    	                    "application/vnd.android.package-archive");
				    					startActivity(intent);
									}
								})
								.setNegativeButton("暂不更新", null).show();
						}else{
							Intent installIntent = new Intent(Intent.ACTION_VIEW);
							installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							installIntent.setDataAndType(Uri.fromFile(new File(apkFile)),
			                    "application/vnd.android.package-archive");
							startActivity(installIntent);
						}
					}
				}else if(type == 2){
					final String apkFile = bundle.getString("apkFile");
					if(apkFile!=null&&apkFile.length()>0) {
						//后台下载
						ucPlugin.updateApk(apkFile);
					}
				}
			}else if (intent.getAction().equals(PUSH_ACTION) && "1".equals(settings.getString(Constant.SETTINGS_PUSHSET, "1"))){//百度推送消息，消息推荐开关打开时才显示
				//显示消息
				String title = intent.getStringExtra("title");
				String desc = intent.getStringExtra("content");
				int id = intent.getIntExtra("id", 0);
				int pushType = intent.getIntExtra("pushType", 0);
				showPushMsg(title,desc,id, pushType, null);
			}
		}
	};//广播END
	
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "McmmService.onBind()");
        return binder;
	}
	
	public void setWinContext(Context winContext){
		this.winContext = winContext;
	}
	
	public boolean onUnbind(Intent intent) {
		this.winContext = null;
		return super.onUnbind(intent);//返回true，则onRebind方法就是启用
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(baseReceiver);
		PushManager.stopWork(mContext);
		flowxTimer.cancel();
		if (unreadThread != null)
			unreadThread.interrupt();//停止读取未读消息
		
		sendBroadcast(new Intent(SHUTDOWN_ACTION));//通知BootBroadcastReceiver重新启动本service
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (ucPlugin!=null){
			//流量定时器
			if(flowxTimer!=null&&flowxTimerTask!=null){
				flowxTimerTask.cancel();
			}
			flowxTimerTask = new MyTimerTask();
			flowxTimer.schedule(flowxTimerTask, 0, 60*1000);
		}
		//启动线程读取未读消息
		Log.e(TAG, "onStartCommand...");
		readUnreadMsg();
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Thread unreadThread;//读取未读消息的线程，只有一个

	private void readUnreadMsg(){
		if (unreadThread != null && unreadThread.isAlive())
			return;
		unreadThread = new Thread() {
			public void run() {
				try {
					sleep(10 * 1000);//等10秒读取
				} catch (InterruptedException e1) {
					return;//服务已销毁
				}
				while (true) {
					String mobile = settings.getString(
							Constant.SETTINGS_MOBILE, "");
					
					String result = ucPlugin.loadUnreadMsg(mobile);
					if (result != null) {
						JSONObject json;
						try {
							json = new JSONObject(result);
							if (json != null) {
								int unread = json.optInt("unread", 0);
				                settings.edit().putInt(Constant.UNREAD_MSG_NUM, unread).commit();
				                if(mainActivity!=null)//显示未读消息提醒
				                	mainActivity.showUnreadMsg();
							}
						} catch (JSONException e) {
							Log.d("ucapp", "查询流量失败", e);
						}	
					}								

					try {
						sleep(10 * 1000);// 每隔10秒查询一次
					} catch (InterruptedException e1) {
						return;//服务已销毁
					}
				}
			}
		};
		unreadThread.start();
	}

	private SharedPreferences settings;		//全局配置信息

	@Override
	public void onCreate() {
		super.onCreate();
		
		settings = mContext.getSharedPreferences(SETTING_PREFS_NAME, 0);//获取共享Preferences	
		flowxTimer = new Timer(true);

		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		this.mConnManager =  (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE); 
	    imei = tm.getDeviceId();
	    imsi = tm.getSubscriberId();
		
	    //版本更新及百度推送消息监听broadcast receiver
	    IntentFilter filter = new IntentFilter();
	    filter.addAction(VERSION_ACTION);
	    filter.addAction(PUSH_ACTION);
	    ucPlugin = ((UCApplication)this.getApplication()).getUCPlugin();
	    registerReceiver(baseReceiver, filter, BROADCAST_PERMISSION, null);

	    mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	}//END onCreate()

	private void showPushMsg(String title,String content, int id, int pushType, String link){
	    Notification notification = this.createBaiduPush(title,content, pushType, id,link);
	    mNotificationManager.notify(NOTIFY_MSG_ID, notification);		    
	}
	public void showNewsTip(boolean showNewsTip){
	}

	private Notification createBaiduPush(String title,String content, int pushType, int id, String link){
    	Notification note;
    	Intent intent = new Intent(this,MainActivity.class);
    	intent.putExtra("pushType", pushType);
    	intent.putExtra("pushId", id);
    	intent.putExtra("pushlink", link);
    	PendingIntent contentIntents = PendingIntent.getActivity(mContext, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
    	
		NotificationCompat.Builder nb = new NotificationCompat.Builder(mContext);
		nb.setTicker(title);
		nb.setSmallIcon(R.drawable.ic_launcher);
		nb.setWhen(System.currentTimeMillis());
		nb.setAutoCancel(true);
		nb.setContentTitle(title);
		nb.setContentText(content);
		nb.setContentIntent(contentIntents);
		note = nb.build();
		return note;	
	}

    private Notification createNotification(String ticker, String title,
			String contentText, PendingIntent contentIntent) {
		Notification note;
		
		if(contentIntent==null)
			contentIntent = PendingIntent.getActivity(mContext, 0, new Intent(), Intent.FLAG_ACTIVITY_NEW_TASK);
		
		NotificationCompat.Builder nb = new NotificationCompat.Builder(mContext);
		nb.setTicker(ticker);
		nb.setSmallIcon(R.drawable.ic_launcher);
		nb.setWhen(System.currentTimeMillis());
		nb.setAutoCancel(true);
		nb.setContentTitle(title);
		nb.setContentText(contentText);
		nb.setContentIntent(contentIntent);
		note = nb.build();
		return note;
	}

	public MainActivity getMainActivity() {
		return mainActivity;
	}

	public void setMainActivity(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	public class LocalBinder extends Binder {
		public UCService getService() {
			return UCService.this;
		}
	}

	//定时查询流量
    class MyTimerTask extends TimerTask {
		public void run() {
			if (ComUtil.isNetworkConnected(mContext)) {
				Log.e(TAG, "定时任务...");
				//判断是否可以查询用量明细
				int pk_detail_query = settings.getInt(Constant.SETTINGS_PK_DETAIL_QUERY, 5);//多久查一次(单位：分钟)
				long pk_detail_query_last_time = settings.getLong(Constant.SETTINGS_PK_DETAIL_QUERY_LAST_TIME, 0);//最后查询时间
		        long nowtimeline = System.currentTimeMillis();
		        if (pk_detail_query_last_time==0||(nowtimeline-pk_detail_query_last_time)>pk_detail_query*1000*60){
			        querymaflowxbill();
			        //记录查询时间
			        settings.edit().putLong(Constant.SETTINGS_PK_DETAIL_QUERY_LAST_TIME, nowtimeline).commit();
				}
			}
		}
    }
	
	/**
	 * 查询流量
	 */
	private void querymaflowx() {
		new Thread() {
			public void run() {	
				String mobile = settings.getString(Constant.SETTINGS_MOBILE, "");
				String warmtype = settings.getString(Constant.SETTINGS_WARM, "1");//1:自动提示 0:不自动提示
				String alertnum = settings.getString(Constant.SETTINGS_ALERTNUM, "5");
				if (mobile != null && mobile.length() > 0) {
					
					String result = ucPlugin.querymaflowx(mobile,alertnum,warmtype);
					
					if (result != null) {
						JSONObject json;
						try {
							json = new JSONObject(result);
							if (json != null) {
								///格式化结果
								ucPlugin.formatFlowx(json,settings);	
								
								//预警提示
								boolean limit_warning = json.optBoolean("limit_warning",false);
								if(limit_warning){
									String title = "流量提醒";
									String limit_warning_content = json.optString("limit_warning_content", "");
									String limit_warning_link = json.optString("limit_warning_link", "");
									Notification notification = createBaiduPush(title, limit_warning_content, 4, 0, limit_warning_link);
								    mNotificationManager.notify(NOTIFY_MSG_ID, notification);
								}
							}
						} catch (JSONException e) {
							Log.d("ucapp", "查询流量失败", e);
						}
					}
				}
			}
		}.start();
	}
	
	/**
	 * 查询流量明细
	 */
	private void querymaflowxbill() {
		new Thread() {  
			public void run() {
				settings.edit().putLong(Constant.SETTINGS_PK_TODAY, 0).commit();
				
				String mobile = settings.getString(Constant.SETTINGS_MOBILE, "");
				String warmtype = settings.getString(Constant.SETTINGS_WARM, "1");//1:自动提示 0:不自动提示
				String alertnum = settings.getString(Constant.SETTINGS_ALERTNUM, "5");
				
				long pk_total = settings.getLong(Constant.SETTINGS_PK_TOTAL, 0);
				
				if (mobile == null || mobile.length()<=0 ) return;
				String result = ucPlugin.querymaflowxbill(mobile,alertnum,warmtype,0,0,pk_total);
	
				if (result != null) {
					JSONObject json;
					try {
						json = new JSONObject(result);
						if (json != null) {
							//结果转换
							ucPlugin.formatFlowxDetail(json,settings);							
						
							//预警提示
							boolean limit_warning = json.optBoolean("limit_warning",false);
							if(limit_warning){
								String title = "流量提醒";
								String limit_warning_content = json.optString("limit_warning_content", "");
								String limit_warning_link = json.optString("limit_warning_link", "");
								Notification notification = createBaiduPush(title, limit_warning_content, 4, 0, limit_warning_link);
							    mNotificationManager.notify(NOTIFY_MSG_ID, notification);
							}
						}
					} catch (JSONException e) {
						Log.d("ucapp", "查询流量失败", e);
					}
				}
			}
		}.start();
	}
}
