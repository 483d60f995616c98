/*
 * Keeps login state, server code, driver id, the viewed list and background-service bookkeeping in
 * one private preferences file, and picks the server host from the debuggable flag. The background
 * service writes its current id and a last-run timestamp here, and checkNStartBgService starts the
 * service only when that timestamp is older than thirty seconds.
 */
package se.landevik;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.util.Date;

import se.landevik.utils.OrderManager;

public class Taxi08 extends Application {
	public static final String PREFS_NAME = "Taxi08PrefsFile";
	public static final String TAG = "Taxi08";

	SharedPreferences settings = null;
	
	public static final int DIREKTA = 0;
	public static final int FORBEST = 1;
	
	/**
	 * Opens the preferences lazily on first use and reuses them; the setters below save with
	 * commit(), which writes synchronously.
	 */
	public SharedPreferences getShPrefs(){
		if(settings == null){
			settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		}
		return settings;
	}

	public boolean isApproved() {
		return getShPrefs().getBoolean("mobileApproved", false);
	}

	public void setApproved() {
		getShPrefs().edit().putBoolean("mobileApproved", true).commit();
	}
	
	public boolean isLoggedIn() {
		return getShPrefs().getBoolean("loggedIn", false);
	}
	
	public void setLoggedIn(boolean loggedIn) {
		getShPrefs().edit().putBoolean("loggedIn", loggedIn).commit();
	}
	
	public String getCode() {
		return getShPrefs().getString("code", "");
	}
	
	public void setCode(String code) {
		getShPrefs().edit().putString("code", code).commit();
	}

	public String getServerAddress() {
		// Debuggable builds use the staging host and all other builds the live one.
		boolean DEBUGGABLE = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
		return DEBUGGABLE ? "staging.dispatch.example" : "live.dispatch.example";
	}

	public OrderManager getOrderManager() {
		return OrderManager.getInstance(this);
	}

	public void setViewingList(int listid) {
		Log.d(TAG, "setViewingList("+listid+")");
		getShPrefs().edit().putInt("viewingList", listid).commit();
	}

	public boolean isViewingList(int listid) {
		Log.d(TAG, "isViewingList("+listid+")");
		// When nothing has been saved the stored value reads as -1, so only a call with -1 matches
		// then.
		return listid == getShPrefs().getInt("viewingList", -1);
	}

	public void setDriverId(int driverId) {
		Log.d(TAG, "Setting driver id: " + driverId);
		getShPrefs().edit().putInt("driverid", driverId).commit();
	}
	
	public Integer getDriverId(){
		return getShPrefs().getInt("driverid", 0);
	}

	public void setBgServiceLastRun() {
		Date d = new Date();
		Log.d(TAG, "Setting bg last run: " + d.toString());
		getShPrefs().edit().putLong("bgServiceLastRunMillis", d.getTime()).commit();
	}

	public boolean isBgServiceRunning() {
		// True when the last run lies within the past 30000 ms; for example, a stamp from 20 s ago
		// is after now minus 30 s, so the service counts as running, while one from 40 s ago is
		// not.
		Date d = new Date(getShPrefs().getLong("bgServiceLastRunMillis", 1337));
		Date beforeDate = new Date();
		beforeDate.setTime(beforeDate.getTime()-30000);
		return (d.after(beforeDate));
	}

	public void checkNStartBgService() {
		if (!isBgServiceRunning()) {
			Intent mServiceIntent = new Intent(this, BackgroundService.class);
			startService(mServiceIntent);
		}
	}

	public void setBgServiceId(String id) {
		getShPrefs().edit().putString("bgid", id).commit();
	}

	public String getBgServiceId() {
		// Each worker compares this value with its own id on every pass and stops on a mismatch.
		return getShPrefs().getString("bgid", "nope");
	}
}
