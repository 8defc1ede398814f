/*
 * Polls repeatedly to decide whether location tracking should run, then starts or stops the given
 * location manager to match. Each run first waits until the GPS helper is needed and the backend's
 * GPS thread has a looper. It then asks the adaptor, or the foreground task when there is no
 * adaptor, whether to keep tracking. Toasts are posted through a handler bound to that looper.
 */
package com.tortarix.mobile.gps;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.tortarix.mobile.backend.BackendService;
import com.tortarix.mobile.pages.InfoLoader;
import com.tortarix.mobile.util.PackageHelper;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class JLocationKeeper implements Runnable{
	public static String TAG = "JLocationListener";
	
	LocationManagerInterface locationManager;
	
	private final BackendService bs;
	
	private final PackageHelper packageHelper;
	
	private Handler handler;
	
	private JLocationKeeperAdaptor adaptor;
	
	private boolean notifyGPS;
	
	public JLocationKeeper(LocationManagerInterface locationManager){
		this.locationManager = locationManager;
		this.bs = BackendService.getService();
		this.packageHelper = new PackageHelper(this.bs);
		this.handler = null;
		this.adaptor = null;
		// Read once here with a default of true, so a later change to gps_notify takes effect only
		// in a new keeper.
		notifyGPS = InfoLoader.infoLoader().getInfo().optBoolean("gps_notify",true);
	}

	public void setAdaptor(JLocationKeeperAdaptor adaptor) {
		this.adaptor = adaptor;
	}
	
	
	@Override
	public void run() {
		// 判断是否需要GPS辅助
		
		if(!JLocationHelper.helper().isNeedGPSHelper()){
			Log.e(TAG,"不需要启动GPS辅助");
			// While no helper is needed, the check repeats less often, every ten seconds.
			this.bs.getScheduledExecutorService().schedule(this,10,TimeUnit.SECONDS);
			return;
		}
		
		// No handler can be built until the GPS thread has a looper, so the run retries in two
		// seconds.
		if(bs.getGpsThread().getLooper() == null){
			this.bs.getScheduledExecutorService().schedule(this,2,TimeUnit.SECONDS);
			return;
		}
		
		
		if(this.handler == null){
			this.handler = new Handler(bs.getGpsThread().getLooper());
		}
		
		boolean keep = false;
		if(this.adaptor != null){
			keep = this.adaptor.shouldKeepGPS();
		}else{
			keep = isApplicationRunning();
		}
			
		if(keep){
			if(!locationManager.isAnyLocationRunning()){
				showToast("启动GPS定位辅助");
				// Called for its side effect: getLatestLocation starts the client when it is
				// stopped.
				locationManager.getLatestLocation();
			}
			
			if(notifyGPS){
				locationManager.refreshRunningNotification();
			}
		}else{
			if(locationManager.isAnyLocationRunning()){
				showToast("停止GPS定位辅助");
				// Stopping also removes the notification. While tracking is kept, the notification
				// is refreshed on each run when notifyGPS is set.
				locationManager.stopAll();
				locationManager.cancelRunningNotification();
			}
		}
		
		
		
		try {
			// Scheduling the next run last keeps one pending run at a time, every two seconds.
			this.bs.getScheduledExecutorService().schedule(this,2,TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requires handler, which run creates before it can reach any call here. The toast is shown on
	 * the GPS thread's looper.
	 */
	public void showToast(final String msg){
		handler.post(new Runnable(){
			@Override
			public void run() {
				Toast.makeText(bs, msg, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	public boolean isApplicationRunning(){
		try{
		    ActivityManager am = (ActivityManager)bs.getSystemService(Context.ACTIVITY_SERVICE);
		    // Only the most recent task is fetched. Tracking is kept when its top activity belongs
		    // to this package, and a missing piece along the way yields false.
		    List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
		    if(list != null && !list.isEmpty()){
			    ActivityManager.RunningTaskInfo taskInfo = list.get(0);
			    ComponentName cn = taskInfo.topActivity;
			    if(cn != null){
				    String currentPackageName = cn.getPackageName();
				    if (currentPackageName != null) {
					    String thisPackageName = packageHelper.getPackageName();
					    if(TextUtils.isEmpty(currentPackageName) || !currentPackageName.equals(thisPackageName)){
						    return false;
					    }
					    return true;
				    }
				}
			}
		}catch(NullPointerException npe){
			npe.printStackTrace();
		}
		return false;
	  
	}
}
