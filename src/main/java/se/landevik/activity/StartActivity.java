/*
 * Gates entry to the order lists. A phone that is not yet approved first submits a code to the
 * server. An approved phone has its app version, stored code and device id checked by the server.
 * A logged-in user is then held on a waiting screen until a GPS fix exists, after which SelectCat
 * opens. Each network call runs in an AsyncTask whose onPostExecute picks the next layout or step,
 * and all of them read and write the login, approval and code state kept on the shared Taxi08
 * object.
 */
package se.landevik.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import se.landevik.R;
import se.landevik.Taxi08;
import se.landevik.classes.JsonReply;
import se.landevik.utils.HttpUtils;

public class StartActivity extends Activity {
	/**
	 * Result codes returned by the AsyncTasks below and switched on in their onPostExecute; only
	 * CheckVersion returns ERROR, when the device id is unavailable.
	 */
	private static final int ALL_OK = 2;
	private static final int ERROR = 3;
	private static final int NOK = 5;
	private static final int UNEXP = 6;
	private static final int DUPLICATE = 7;
	/**
	 * Request codes passed to the permission requests; all four hold 1.
	 */
	private int READ_PHONE_STATE_CODE = 1;
	private int ACCESS_COARSE_LOCATION_CODE = 1;
	private int ACCESS_FINE_LOCATION_CODE = 1;
	private int ACCESS_ALL_CODE =1;
	
	private static final String TAG = "StartActivity";

	/**
	 * Shared application object holding approval, code, login and driver state; it is set in
	 * onCreate, and every later callback assumes it is non-null.
	 */
	private Taxi08 t08App;
	/**
	 * Asked for together at start-up; location and phone-state permissions are requested again one
	 * by one wherever they are still missing.
	 */
	private String[] l_permission = {
			android.Manifest.permission.READ_PHONE_STATE,
			android.Manifest.permission.ACCESS_COARSE_LOCATION,
			android.Manifest.permission.ACCESS_FINE_LOCATION,
			android.Manifest.permission.SEND_SMS
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The request returns at once and the answer arrives asynchronously, so onResume can run
		// before the user has answered.
		requestPermissionOnStart(l_permission, ACCESS_ALL_CODE);

		
		t08App = (Taxi08) getApplicationContext();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Approval is stored on Taxi08, so an approved phone goes to the version check on every
		// resume, while any other gets the code form that sraSubmitClicked reads from.
		if (t08App.isApproved()) 
		{
			setContentView(R.layout.checking_version);

			// Stays 0 if the package lookup fails, and 0 is then sent to the server as the
			// version.
			int versionCode = 0;
			try {
				versionCode = getPackageManager().getPackageInfo(
						getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			new CheckVersion(this).execute(versionCode);
		} 
		else 
		{
			setContentView(R.layout.submit_code);
		}

	}

	/**
	 * Stores the code on Taxi08 first, because CheckVersion later puts getCode() into its URL; the
	 * field text is sent unchecked.
	 */
	public void sraSubmitClicked(View v) {
		EditText codeField = (EditText) findViewById(R.id.sraCodeField);
		String field = codeField.getText().toString();
		t08App.setCode(field);
		new SubmitApprovalRequest(this).execute(field);
	}

	public void downloadButton(View v) {
		Uri uri = new Uri.Builder().scheme("https")
				.authority(t08App.getServerAddress()).path("download/Taxi08.apk")
				.build();
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	/**
	 * Spinner shown by loginButton; LoginCheck continues to startApp only when this is non-null,
	 * and cancels it first.
	 */
	ProgressDialog dialog;

	public void loginButton(View v) {
		dialog = new ProgressDialog(this);
		dialog.setMessage("Loggar in dig...");
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.show();
		new LoginCheck().execute();
	}

	/**
	 * This method do either:
	 * - Showing logged-out view. Or
	 * - Waits for a GPS position and then move to Selection activity
	 */
	public void startApp() 
	{
		// The chain stops here until loginButton starts LoginCheck.
		if (!t08App.isLoggedIn()) 
		{
			setContentView(R.layout.logged_out);
			return;
		}

		///////////////// logging in ////////////////////////////
		
		LocationManager service = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Tried on every pass; while permissions are missing nothing is registered, so a later
		// pass registers it.
		registerLocationListener(service);
		
		Location loc = null;
		// Both location permissions must be granted before the GPS location is read; if either is
		// missing, both are requested and loc stays null, which leads to the retry path.
		if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
			requestPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION, ACCESS_COARSE_LOCATION_CODE);
			requestPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, ACCESS_FINE_LOCATION_CODE);
		} else {
			loc = service.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		
		if (loc == null) 
		{
			// No position or location permission yet, retry in a while
			Log.w(TAG, "Unable to get GPS postion");
			setContentView(R.layout.wating_gps);
			Handler handler = new Handler();
			// Calls startApp again after 2000 ms, so each pass re-checks login, listener
			// registration and permissions; the isFinishing check ends the loop once the activity
			// is closing.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (!isFinishing())
						startApp();
				}
			}, 2000);
		}
		else
		{
			
			
			Log.v(TAG, "Found GPS location");
			Intent okIntent = new Intent();
			// FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing SelectCat in the
			// task instead of stacking another on top.
			okIntent.setClassName("se.landevik", "se.landevik.activity.list.SelectCat");
			okIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(okIntent);
		}
	}
	/**
	 * Non-null only after a successful registration, which makes later calls to
	 * registerLocationListener do nothing.
	 */
	private LocationListener ll = null;
	public void registerLocationListener(LocationManager service)
	{
		if (ll==null){
			// All callbacks are empty; fixes are read only through getLastKnownLocation in
			// startApp.
			ll = new LocationListener() {

				@Override
				public void onStatusChanged(String provider, int status,
						Bundle extras) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onProviderDisabled(String provider) {
				}

				@Override
				public void onLocationChanged(Location location) {
				}
			};
			if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
				requestPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION, ACCESS_COARSE_LOCATION_CODE);
				requestPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, ACCESS_FINE_LOCATION_CODE);
				// Registered on a later call, once the permission is granted
				ll = null;
				return;
			}
			// Updates come at most every 5000 ms and only after 3 m of movement.
			service.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					5000, 3, ll);

		}
	}

	/**
	 * Asks the server whether this version, stored code and device id are accepted, and turns the
	 * reply into a result code for onPostExecute.
	 */
	private class CheckVersion extends AsyncTask<Integer, Void, Integer> {
		private Context context;

		public CheckVersion(Context c) {
			context = c;
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			Integer version = params[0];
			String phoneId = getPhoneId();
			if (phoneId == null) {
				// onResume checks again once the permission request has closed
				return ERROR;
			}
			// The path is mobile/versionCheck/{version}/{code}/{phoneId}; for version 12 it
			// continues versionCheck/12/ with the code and then the device id.
			Uri uri = new Uri.Builder().scheme("http")
					.authority(t08App.getServerAddress()).path("mobile/versionCheck")
					.appendPath(String.valueOf(version)).appendPath(t08App.getCode())
					.appendPath(phoneId).build();

			JsonReply jr = HttpUtils.getJsonReply(uri.toString());
			// "ok" maps to ALL_OK, "new" to NOK, "dup" to DUPLICATE, and any other status to
			// UNEXP.
			return (jr.status.equals("ok")) ? ALL_OK
					: (jr.status.equals("new")) ? NOK
							: (jr.status.equals("dup")) ? DUPLICATE : UNEXP;
		}

		/**
		 * Runs on the background thread, so a missing READ_PHONE_STATE permission is requested by
		 * posting to the UI thread, and null is returned without waiting for the answer.
		 */
		private String getPhoneId() {
			if(ContextCompat.checkSelfPermission(StartActivity.this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){
				runOnUiThread(new Runnable() {
					public void run() {
						requestPermission(android.Manifest.permission.READ_PHONE_STATE, READ_PHONE_STATE_CODE);
					}
				});
				return null;
			}
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getDeviceId();
		}

		@Override
		protected void onPostExecute(Integer result) {
			// A result that arrives after the activity has started finishing is dropped rather
			// than changing its layout or starting another activity.
			if (isFinishing()) {
				return;
			}
			// ERROR has no case, so the checking_version layout stays on screen.
			switch (result) {
			case ALL_OK:
				startApp();
				break;
			case UNEXP:
				Toast.makeText(context, "Unexpected response from server",
						Toast.LENGTH_SHORT).show();
				break;
			case NOK:
				setContentView(R.layout.wrong_version);
				break;
			case DUPLICATE:
				setContentView(R.layout.duplicate_phone);
				break;
			}

		}
	}

	/**
	 * Waits until Taxi08 reports its background service as stopped, off the UI thread so the
	 * spinner keeps turning.
	 */
	private class LoginCheck extends AsyncTask<Void, Void, Void> {

		public LoginCheck() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Polls about three times a second; an interrupt is only printed, so the loop ends
			// only when isBgServiceRunning returns false.
			while (t08App.isBgServiceRunning()) {
				try {
					Thread.sleep(333);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (dialog != null) {
				dialog.cancel();
				// Login is set only after the wait, so startApp sees it and goes on to the GPS
				// step.
				t08App.setLoggedIn(true);
				startApp();
			}

		}
	}

	/**
	 * Sends the entered code to the server; an "ok" reply carries the driver id in data.
	 */
	private class SubmitApprovalRequest extends AsyncTask<String, Void, Integer> {
		private Context context;

		public SubmitApprovalRequest(Context c) {
			context = c;
		}

		@Override
		protected Integer doInBackground(String... params) {
			String code = params[0];
			Uri uri = new Uri.Builder().scheme("http")
					.authority(t08App.getServerAddress()).path("mobile/approval-request")
					.appendPath(code).build();
			JsonReply jr = HttpUtils.getJsonReply(uri.toString());
			if (jr.status.equals("ok")) {
				// Integer.valueOf throws NumberFormatException when data is not a decimal integer.
				t08App.setDriverId(Integer.valueOf(jr.data));
				return ALL_OK;
			} else if (jr.status.equals("nok")) {
				return NOK;
			} else {
				return UNEXP;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (isFinishing()) {
				return;
			}
			switch (result) {
			case ALL_OK:
				// Later resumes will take the version-check path; this time startApp runs
				// directly, without a version check.
				t08App.setApproved();
				Toast.makeText(context, "Mobile Approved!", Toast.LENGTH_SHORT)
						.show();
				startApp();
				break;
			case UNEXP:
				Toast.makeText(context, "Unexpected response from server",
						Toast.LENGTH_SHORT).show();
				// An unexpected reply closes the activity, while a wrong code (NOK) leaves the
				// form in place for another try.
				finish();
				break;
			case NOK:
				Toast.makeText(context, "Wrong Code!", Toast.LENGTH_SHORT)
						.show();
				break;
			}

		}
	}

	@SuppressWarnings("unused")
	private boolean isMyServiceRunning(Class<?> cls) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (cls.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
	
	private void requestPermissionOnStart(String[] i_permissions, int i_code) {
        ActivityCompat.requestPermissions(this, i_permissions, i_code);
    }
	
	private void requestPermission(final String i_permission, final int i_code){
		// When a rationale is due, a dialog appears first and only its ok button re-issues the
		// request, while cancel dismisses it with no request; otherwise the request goes out
		// directly.
		if(ActivityCompat.shouldShowRequestPermissionRationale(this, i_permission)){
			new AlertDialog.Builder(this)
		        .setTitle("Permission needed")
		        .setMessage("This permission is needed because of this and that")
		        .setPositiveButton("ok", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		                ActivityCompat.requestPermissions(StartActivity.this, new String[] {i_permission}, i_code);
		            }
		        })
		        .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		                dialog.dismiss();
		            }
		        })
		        .create().show();
	    }
	    else{
	        ActivityCompat.requestPermissions(this, new String[] {i_permission}, i_code);
	    }
	}

}
