/*
 * Tracks the device position through a LocationClient and keeps the latest fix for the rest of the
 * backend. The constructor schedules a JLocationKeeper two seconds later and configures the client
 * without starting it; the keeper then starts and stops the client and refreshes the ongoing
 * notification. Fixes arrive only through onReceiveLocation, which stores them in currentLocation
 * and locationUpdateTime, and getLatestJSONLocation and the notification read those fields. asJSON
 * and stringify turn a fix into JSON; stringify keeps only the numeric fields, for logging.
 */
package com.tortarix.mobile.gps;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.tortarix.mobile.backend.BackendService;
import com.tortarix.mobile.pages.InfoLoader;
import com.tortarix.mobile.util.PackageHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class JBDLocationManager implements LocationManagerInterface, BDLocationListener {
	
	public static String TAG = "JLocationListener";
	
	public static int LocationNotificationID = 34661;
	
	private final BackendService bs;
	
	private final JLocationKeeper locationKeeper;
	
	private final PackageHelper packageHelper;
	
	private final NotificationCompat.Builder mBuilder;
	
	private final SimpleDateFormat dateFormat;
	
	private boolean running;

	/**
	 * Last accepted fix. It is null until the first callback and is written only by
	 * onReceiveLocation.
	 */
	private BDLocation currentLocation;

	private final LocationClient locationClient;

	private final NotificationManager mNotificationManager;

	/**
	 * Wall-clock time of the last accepted fix, set together with currentLocation.
	 */
	private Date locationUpdateTime;
	
	public JBDLocationManager(BackendService bs){
		this.bs = bs;
		this.locationKeeper = new JLocationKeeper(this);
		// The keeper reschedules itself after each run, so this single call starts its whole
		// polling loop.
		this.bs.getScheduledExecutorService().schedule(locationKeeper, 2,TimeUnit.SECONDS);
		this.packageHelper = new PackageHelper(bs);
		
		this.mBuilder = new NotificationCompat.Builder(BackendService.getService());  
		this.mBuilder.setContentTitle("GPS辅助运行中");  
		this.mBuilder.setContentText("");  
		this.mBuilder.setSmallIcon(this.packageHelper.drawable("icon")); 
		
		this.dateFormat = new SimpleDateFormat("HH时mm分ss秒 yyyy年MM月dd日  E");
		this.running = false;
		this.currentLocation = null;
		
		this.locationClient = new LocationClient(bs);
		this.locationClient.registerLocationListener(this); //注册监听函数
		this.mNotificationManager = (NotificationManager)bs.getSystemService(Context.NOTIFICATION_SERVICE);
	    
		
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);//使用gps
		option.setCoorType("bd09ll"); //返回的定位结果坐标系
		// Once the client is started, it asks for a fix every 5000 ms.
		option.setScanSpan(5000);
		option.setIsNeedAddress(true);//需要地址信息
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		// Options are set here before the client starts, and it is started only in
		// getLatestJSONLocation.
		this.locationClient.setLocOption(option);
		this.locationUpdateTime = null;
	}
	
	@Override
	public boolean isAnyLocationRunning() {
		return this.locationClient.isStarted();
	}

	@Override
	public String getLatestLocation() {
		JSONObject resp = getLatestJSONLocation();
		return resp == null? null: resp.toString();
	}

	@Override
	public JSONObject getLatestJSONLocation() {
		JSONObject object =null;
		
		// Starting the client here means the keeper's first call both turns on tracking and
		// requests a fix.
		if(!locationClient.isStarted()){
			locationClient.start();
		}
		
		try {
			// The response code is only logged. The fix itself comes later through
			// onReceiveLocation, so the returned value is the one stored by an earlier callback,
			// and it is null before any callback has arrived.
			int respCode = locationClient.requestLocation();
			Log.e(TAG,String.format("百度地图(requestLocation): %d ",respCode));
			if(currentLocation!= null){
				object = asJSON(currentLocation);
			}
		} catch (Exception e) {
			Log.e(TAG, "getLatestLocationError", e);
		}
		
		return object;
	}
	
	public static JSONObject asJSON(BDLocation loc){
		JSONObject o = new JSONObject();
		try {
			o.put("latitude", loc.getLatitude());
			o.put("longitude", loc.getLongitude());
			if(loc.hasAltitude()){
				o.put("altitude", loc.getAltitude());
			}else{
				// org.json removes a key put with null, so altitude is absent when the fix has
				// none, and heading is always absent for the same reason.
				o.put("altitude", null);
			}
			o.put("accuracy", 0.0); // unknown
			o.put("heading", null); // unknown
			o.put("velocity", loc.getSpeed());
			o.put("timestamp", loc.getTime());
			if(loc.getAddrStr() != null){
				o.put("address", loc.getAddrStr());
			}
			
			if(loc.getCity()!=null){
				o.put("city", loc.getCity());
			}
			if(loc.getCityCode()!=null){
				o.put("city_code", loc.getCityCode());
			}
			
			if(loc.getCountry()!=null){
				o.put("country", loc.getCountry());
			}
			
			if(loc.getCountryCode()!=null){
				o.put("country_code", loc.getCountryCode());
			}
			
			// A null network type is reported as gps; any other type string is copied as it is.
			if(loc.getNetworkLocationType() == null){
				o.put("locationType", "gps");
			}else{
				o.put("locationType", loc.getNetworkLocationType());
			}
			
			
		} catch (JSONException e) {
			e.printStackTrace();
			// On a JSON error the caller gets null rather than a partial object.
			o = null;
		}
		return o;
	}

	public static String stringify(BDLocation loc){
		JSONObject o = new JSONObject();
		String s = "";
		try {
			o.put("latitude", loc.getLatitude());
			o.put("longitude", loc.getLongitude());
			if(loc.hasAltitude()){
				o.put("altitude", loc.getAltitude());
			}else{
				o.put("altitude", null);
			}
			o.put("accuracy", 0.0); // unknown
			o.put("heading", null); // unknown
			o.put("velocity", loc.getSpeed());
			o.put("timestamp", loc.getTime());
			// If any put fails, the method returns the empty string.
			s = o.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return s;

	}
	

	@Override
	public void refreshRunningNotification() {
		// The text shows the time of the last accepted fix, or "unknown" before the first one.
		if(currentLocation != null){
			if(locationUpdateTime != null){
				mBuilder.setContentText(String.format("更新时间: %s", dateFormat.format(locationUpdateTime)));
			}else{
				mBuilder.setContentText("位置来自缓存");
			}
    	}else{
    		mBuilder.setContentText("更新时间: 未知");
    	}
		// Every refresh uses the same ID, so it replaces the earlier notification, and
		// cancelRunningNotification removes it with that ID.
		mNotificationManager.notify(LocationNotificationID, mBuilder.build());
		
	}

	@Override
	public void cancelRunningNotification() {
		mNotificationManager.cancel(LocationNotificationID);	
	}

	@Override
	public void stopAll() {
		locationClient.stop();
	}

	@Override
	public JLocationKeeper getLocationKeeper() {
		return locationKeeper;
	}

	
	@Override
	public void onReceiveLocation(BDLocation bdLocation) {
	    if (bdLocation == null)
	        return ;
	    
	    String networkLocationType = bdLocation.getNetworkLocationType();
		// 已有位置时忽略wifi定位结果
		if(networkLocationType != null && networkLocationType.equals("wf") && currentLocation != null){
			return;
		}
		
		locationUpdateTime = new Date();
		currentLocation = bdLocation;
		
		// The presence of the force_debug key alone turns on file logging, whatever its value.
		if(InfoLoader.infoLoader().getInfo().has("force_debug")){
			final String msg = String.format("BD(%s) onReceiveLocation: %s, time: %s\r\n", bdLocation.getNetworkLocationType(), stringify(bdLocation), dateFormat.format(locationUpdateTime));
			// The append runs on the executor so the callback does not wait on storage; msg is
			// built beforehand, so it holds this fix's values.
			BackendService.getService().getScheduledExecutorService().execute(new Runnable(){
				@Override
				public void run() {
					// The file is opened in append mode, so each accepted fix adds one line.
					try (FileOutputStream fos = new FileOutputStream(new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/t.log"),true)) {
						IOUtils.write(msg,fos,"utf-8");
						fos.flush();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				
				}
				
			});
		}
		
		Log.e(TAG, String.format("BD(%s) onReceiveLocation: %s", bdLocation.getNetworkLocationType(), stringify(bdLocation)));
	}


	@Override
	public void updateLocation() {
		// Unlike getLatestJSONLocation, this never starts the client, so it does nothing while
		// tracking is stopped.
		if(locationClient.isStarted()){
			locationClient.requestLocation();
		}
		
	}
}
