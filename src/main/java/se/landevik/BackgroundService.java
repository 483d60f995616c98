/*
 * Runs as a foreground service that repeatedly sends the device's last known GPS position to the
 * dispatch server and merges the returned order changes into the shared order manager. Each
 * onStartCommand stores a new random id in the application's preferences and starts a worker
 * thread holding that id. A worker exits once the stored id differs from its own or the user is
 * logged out, so only the newest worker keeps polling. Each pass also refreshes a last-run
 * timestamp, which the application reads to decide whether the service must be started again.
 */
package se.landevik;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;

import java.util.UUID;

import se.landevik.classes.ChangeReply;
import se.landevik.classes.Constants;
import se.landevik.classes.JsonReply;
import se.landevik.utils.HttpUtils;
import se.landevik.utils.NotifManager;

public class BackgroundService extends Service {
	private static final String TAG = "BackgroundService";

	SharedPreferences settings = null;

	protected boolean clearCache;

	protected String uuid;

	Taxi08 t08App;
	
	Thread serviceThread;
	
	@Override
	public void onCreate() {
		t08App = (Taxi08) getApplicationContext();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "Received start id " + startId + ": " + intent);

		t08App.setBgServiceLastRun();

		// Each start gets a fresh id; older worker threads stop once it changes
		uuid = UUID.randomUUID().toString();
		t08App.setBgServiceId(uuid);

		startForeground(NotifManager.GREEN_CODE, NotifManager.getInstance(t08App).getGreenNotif());

		// A null intent means the system restarted this sticky service rather than something
		// starting it explicitly, so the server cache and the local orders are cleared only on
		// explicit starts.
		if (intent == null) {
			clearCache = false;
		} else {
			clearCache = true;
		}

		// The id is copied into a final local so the thread compares against the id of its own
		// start, not the field that a later start overwrites.
		final String workerId = uuid;
		serviceThread = new Thread(new Runnable() {
			public void run() {
				runThreadWork(clearCache, workerId);
			}
		});
		serviceThread.start();

		return START_STICKY;
	}

	private void runThreadWork(boolean clearCache, String workerId) {
		Log.i(TAG, "Started new thread");
		Gson gson = new Gson();
		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);

		if (clearCache) {
			if (requestCacheClear())
				t08App.getOrderManager().clearOrders();
		}

		boolean greenDisabled = false;

		while (!Thread.interrupted()) {
			// are we the top instance?
			if (!workerId.equals(t08App.getBgServiceId())) {
				break;
			}

			// are we currently logged in?
			if (!t08App.isLoggedIn()) {
				break;
			}
			
			t08App.setBgServiceLastRun();
			
			Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			// Gives back previous location if no gps currently available, should
			// be handled
			if (loc == null) {
				Log.w(TAG, "Unable to get GPS postion");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			} else {
				JsonReply jr = fetchData(loc);
				if (jr.status.equals("ok")) {
					// After an error reply has hidden the green notification, the first ok reply
					// restores it by entering the foreground again.
					if(greenDisabled){
						greenDisabled = false;
						startForeground(NotifManager.GREEN_CODE, NotifManager.getInstance(t08App).getGreenNotif());
					}
					ChangeReply cr = gson
							.fromJson(jr.data, ChangeReply.class);
					// Local orders change only when the server reports content changed; removals
					// are applied before additions, and a local broadcast then tells listeners to
					// refresh.
					if (cr.status.equals("content changed")) {
						t08App.getOrderManager().removeOrders(
								cr.removedOrderIds);
						t08App.getOrderManager().addOrders(cr.newOrders);
						tellNewDataArrived();
					}
				} else {
					// Any status other than ok hides the green notification and backs off ten
					// seconds instead of one.
					NotifManager.getInstance(t08App).disableGreen();
					greenDisabled = true;
					Log.w(TAG, "Error response from server, sleeping 10 sec");
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			}
		}
	}

	private JsonReply fetchData(Location loc) {
		// Builds https, the server host, then /mobile/<code>/update/<latitude>/<longitude>; for
		// example, latitude 59.3 and longitude 18.0 end the path with /update/59.3/18.0.
		Uri uri = new Uri.Builder()
				.scheme("https")
				.authority(t08App.getServerAddress())
				.path("mobile")
				.appendPath(t08App.getCode())
				.appendPath("update")
				.appendPath(String.valueOf(loc.getLatitude()))
				.appendPath(String.valueOf(loc.getLongitude())).build();

		return HttpUtils.getJsonReply(uri.toString());
	}
	
	/**
	 * Returns true only when the server answers with status ok, and the worker clears local orders
	 * only in that case.
	 */
	private boolean requestCacheClear() {
		Uri uri = new Uri.Builder()
				.scheme("https")
				.authority(t08App.getServerAddress())
				.path("mobile")
				.appendPath(t08App.getCode())
				.appendPath("clearCache")
				.build();

		JsonReply jr = HttpUtils.getJsonReply(uri.toString());
		return jr.status.equals("ok");
	}
	

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void tellNewDataArrived() {
		Intent localIntent = new Intent(Constants.ORDERLISTCHANGE_ACTION);
		
		LocalBroadcastManager.getInstance(BackgroundService.this).sendBroadcast(localIntent);
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "Killing BackgroundService");
		// Interrupting ends the worker at its next loop check; a sleep interrupted this way
		// re-sets the flag, so that check still sees it.
		serviceThread.interrupt();
		NotifManager.getInstance(t08App).disableGreen();
	}
}
