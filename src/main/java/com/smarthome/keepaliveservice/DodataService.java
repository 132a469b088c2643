/*
 * Once per start command, the service checks whether the listened package's data directory exists.
 * If it does, the service looks for that package in the running tasks and launches it when it is
 * not found. If the screen is off, the service takes a partial wake lock, which it releases in
 * onDestroy. It then schedules the same check to repeat on its single shared Timer.
 */
package com.smarthome.keepaliveservice;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**服务，检查监听进程是否在运行，不在运行时重启监听进程*/

public class DodataService extends Service{
	
	private static String LISTENING_APPLICATION_PACKAGE="com.galdaro.smarthome.atdnake";
	private PowerManager pm=null; 
	private PowerManager.WakeLock wakelock=null;
	private TimerTask timertask=null;
	private Timer timer=new Timer();
	/**
	 * Both values are in milliseconds and are passed straight to Timer.schedule.
	 */
	private static int DELAY_TIME=40*1000;
	private static int PERIOD_TIME=60*1000;
	private int timesofcheck=0;
	private void Check_Listening_Application_alive(){
		if(isInstalled(LISTENING_APPLICATION_PACKAGE)){//判断监听进程是否存在
		    	    			restartapplication(LISTENING_APPLICATION_PACKAGE); //未运行时重启监听进程
		}else{
			Log.d("Listening", LISTENING_APPLICATION_PACKAGE+"不存在");
		}
	}
	/**
	 * Any earlier task is cancelled before a new one is built, so repeated start commands leave
	 * only one periodic check on the shared timer.
	 */
	private void Inittimer(){
		if(timertask!=null){
			timertask.cancel();
			timertask=null;
		}
		timertask=new TimerTask() {
			
			@Override
			public void run() {
				Check_Listening_Application_alive();
			}
		}; 
		
	}
	
	@SuppressLint({ "Wakelock", "NewApi" })

	private void checkScreenstate(){
		pm=(PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
		if(!pm.isScreenOn()){
			Log.d("Listening", "屏幕熄灭了");
	
			// The null check keeps the lock from being acquired twice; once acquired it stays held
			// until onDestroy, even if the screen turns back on.
			if(wakelock==null){
				wakelock=pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getCanonicalName());
				wakelock.acquire();
			}
		}

	}


	private boolean isInstalled(String strApp) {
		// The listened app counts as installed when its data directory exists.
		return new File("/data/data/" + strApp).exists();
	}
	
	@SuppressLint("NewApi") 

	@SuppressWarnings("deprecation")
	private void restartapplication(String strApp){
	  	final ActivityManager activityManager = (ActivityManager) getApplication().getSystemService(Context.ACTIVITY_SERVICE); 
	  	Log.d("Listening", "判断应用是否在运行");
	   	 Boolean isAppRunning = false; 
	   	 // Only up to 100 tasks are compared, and a match on either the top or the base activity
	   	 // counts as running.
	   	 List<ActivityManager.RunningTaskInfo> list = activityManager.getRunningTasks(100); 
	   	 for (ActivityManager.RunningTaskInfo  info : list) { 
	   	 if (info.topActivity.getPackageName().equals(strApp) || info.baseActivity.getPackageName().equals(strApp)) 
	   	 { 
	   	 isAppRunning = true; 
	   	 break; 
	   	 } 
	   	 } 
	   	 if(!isAppRunning){
	   		startActivity(getPackageManager().getLaunchIntentForPackage(strApp));
	   		Log.d("Listening", "马上重新启动"+LISTENING_APPLICATION_PACKAGE);
	   	 }
	    }
	 @Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		@Override
		public void onCreate() {
			Log.d("Listening", "DodataService onCreate");

			super.onCreate();

		}

		@Override
		public void onDestroy() {
			if(wakelock!=null)wakelock.release();
			super.onDestroy();
		}

		@SuppressLint("NewApi") @Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			Log.d("Listening", "DodataService onStartCommand");
			Check_Listening_Application_alive();
			checkScreenstate();
			Inittimer();
			// The first timed check runs 40 s after this call and then every 60 s, in addition to
			// the immediate check made above.
			timer.schedule(timertask, DELAY_TIME, PERIOD_TIME);
	        return super.onStartCommand(intent, flags, startId);  
		}
}
