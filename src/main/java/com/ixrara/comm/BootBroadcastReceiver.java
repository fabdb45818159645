package com.ixrara.comm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

public class BootBroadcastReceiver extends BroadcastReceiver {
	// The system makes a new receiver for each broadcast, so the shutdown is kept for the process.
	private static boolean shutdown = false;
	@Override
	public void onReceive(final Context context, Intent intent) {
		SharedPreferences settings = context.getSharedPreferences(UCService.SETTING_PREFS_NAME, 0);
		//标识系统开机启动  & UCService.SHUTDOWN_ACTION 服务重启动
		  Log.e("BootBroadcastReceiver", intent.getAction());
		  Log.e("BootBroadcastReceiver", Intent.ACTION_BOOT_COMPLETED);
		  Log.e("BootBroadcastReceiver", Intent.ACTION_SHUTDOWN);
		  Log.e("BootBroadcastReceiver", UCService.SHUTDOWN_ACTION);
		  
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)){
			//系统开机启动
			if(settings.getString("if_qd", "1").equals("1")){
				Intent intent2 = new Intent(context,UCService.class);
				intent2.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		        intent2.putExtra("boot",true);
				context.startService(intent2);
			}
		}
		
		if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)){
			shutdown = true;//系统关机
		}else if(intent.getAction().equals(UCService.SHUTDOWN_ACTION)){
			// UCService被杀死,则重新启动
			new Handler().postDelayed(new Runnable(){
				public void run(){
					if(!shutdown){
						Intent intent2 = new Intent(context,UCService.class);
				        intent2.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				        context.startService(intent2);
					}else{
						Log.e("BootBroadcastReceiver", "系统关机，不重新启动!");
					}
				}
			}, 10000);//10秒后启动
		}
	}
}
