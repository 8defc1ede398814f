/*
 * Opens an external map app as a Cordova plugin, to navigate from the current position to a
 * destination sent by the page. execute routes each of two action names to its own method. Each
 * method reads the latest location from the backend service, parses it, and reads the destination
 * latitude and longitude from args. It then launches the map app through cordova when isInstalled
 * finds the app's package, or shows a dialog otherwise. Coordinates are held in fields that every
 * call overwrites.
 */
package com.tortarix.mobile.gps;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.RemoteException;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.tortarix.mobile.Application;
import com.tortarix.mobile.plugins.PluginMethod;

import java.net.URISyntaxException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapAppPlugin extends CordovaPlugin {

    /**
     * Request codes passed with startActivityForResult, one for each map app.
     */
    private final int REQUEST_LOCATION_BDMAP = 1000;
    private final int REQUEST_LOCATION_AMAP = 2000;
    String  locationText = null;
    
    Double  myLatitude = null;
    Double  myLongitude =null;
    Double  shopLatitude = null;
    Double  shopLongitude = null;
    JSONObject myLocation;
    
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        boolean ret = true;
        // Returning false for any other action lets Cordova report that action as not handled.
        if (action.equals("bdmapnavigation")) {
        	bdmapnavigation(args,callbackContext);//百度地图
        }else if(action.equals("amapNavigation")){
        	amapNavigation(args,callbackContext);//高德地图
        }else{
            ret = false;
        }
        return ret;
    }
    
    @PluginMethod
    public void bdmapnavigation(JSONArray args,final CallbackContext callbackContext){
    	try {
			// If the call throws, there is no location, so nothing is launched.
			locationText=Application.app.getBackendService().getLatestLocation();
		} catch (RemoteException e1) {
			e1.printStackTrace();
			locationText = null;
		}
    	// parseJSONLocation turns the backend's JSON string into the object read below.
    	myLocation = JLocationManager.parseJSONLocation(locationText);
    	try {
			// args[0] is the destination latitude and args[1] its longitude. If a read fails, the
			// error goes to the page and nothing is launched.
			myLatitude = myLocation.getDouble("latitude");
			myLongitude = myLocation.getDouble("longitude");
			shopLatitude=args.getDouble(0);
			shopLongitude =args.getDouble(1);
			
		} catch (JSONException e1) {
			e1.printStackTrace();
			callbackContext.error(e1.toString());
			return;
		}
		
		
	
		// BaiduMap:
		String uri = "intent://map/direction?origin=latlng:"+myLatitude+","
					 +myLongitude +"|name:当前位置&destination=latlng:"
					 +shopLatitude+","+shopLongitude
					 +"|name:目的地&mode=walking&src=yourCompanyName|yourAppName#Intent;"
					 +"scheme=bdapp;package=com.baidu.BaiduMap;end";
		
		// The intent: URI carries origin and destination as latitude,longitude pairs with walking
		// mode, plus the scheme and target package, and Intent.getIntent parses all of it into one
		// launchable intent.
		Intent intent;
		try {
			intent = Intent.getIntent(uri);
			// Launches only if the app looks installed, and otherwise shows a dialog.
			// callbackContext is used on neither path, only for the read errors above.
			if(isInstalled("com.baidu.BaiduMap")){  
		        cordova.startActivityForResult(this, intent, REQUEST_LOCATION_BDMAP);  
		        Log.e("MapAppPlugin", "百度地图客户端已经安装");
		    } else {  
		        Log.e("MapAppPlugin", "没有安装百度地图客户端");  
		        new AlertDialog.Builder(cordova.getActivity())
				.setTitle("提示")
				.setMessage("没有安装百度地图客户端")
				.setPositiveButton("确定", null)
				.show();  
		    }  
		} catch (URISyntaxException e) {
			// A malformed URI is only logged, and nothing is launched.
			e.printStackTrace();
		}  
	
    }
    
    @PluginMethod
    public void amapNavigation(JSONArray args,final CallbackContext callbackContext){
    	try {
			locationText=Application.app.getBackendService().getLatestLocation();
		} catch (RemoteException e1) {
			e1.printStackTrace();
			locationText = null;
		}
    	myLocation = JLocationManager.parseJSONLocation(locationText);
    	try {
			// As in bdmapnavigation, a failed read sends the error to the page and nothing is
			// launched.
			myLatitude = myLocation.getDouble("latitude");
			myLongitude = myLocation.getDouble("longitude");
			shopLatitude=args.getDouble(0);
			shopLongitude =args.getDouble(1);			
		} catch (JSONException e1) {
			e1.printStackTrace();
			callbackContext.error(e1.toString());
			return;
		}
    	//高德地图
    	if(isInstalled("com.autonavi.minimap")){
    		// Only the destination coordinates go into this URI, and setPackage ties the intent to
    		// the app checked above.
    		Intent intentgaode = new Intent(Intent.ACTION_VIEW,Uri.parse("androidamap://navi?sourceApplication=appname&lat="+shopLatitude+"&lon="+shopLongitude+"&dev=0"));
    		intentgaode.setPackage("com.autonavi.minimap");
    		cordova.startActivityForResult(this, intentgaode, REQUEST_LOCATION_AMAP);
    		Log.e("MapAppPlugin", "高德地图客户端已经安装");
    	} else {
    		Log.e("MapAppPlugin", "没有安装高德地图客户端");
    		// When the app is missing, the page gets no callback and the user sees only this
    		// dialog.
    		new AlertDialog.Builder(cordova.getActivity())
			.setTitle("提示")
			.setMessage("没有安装高德地图客户端")
			.setPositiveButton("确定", null)
			.show(); 	
    	}
    }
    
    
    /**
     * Treats an app as installed when the package manager knows it.
     */
    private boolean isInstalled(String packageName) {  
        try {
            // Flag 0 asks for basic package info only, and NameNotFoundException is the one
            // outcome treated as not installed.
            cordova.getActivity().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    } 
    
    
    
}
