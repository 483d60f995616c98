/*
 * Launches StartActivity as the launcher does and follows the phone from fresh install through
 * code approval, version check and login to the GPS wait and the order lists. Most tests set the
 * dispatch server's newest version code with serve and the phone's state with setCode, setApproved
 * or loggedIn before launch. The checks run in background work, so each test awaits the text,
 * toast or dialog it expects, read from Robolectric's shadows.
 */
package se.landevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import se.landevik.activity.StartActivity;
import se.landevik.activity.list.SelectCat;

public class StartActivityTest extends AppTestBase {

	private StartActivity launch() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage("se.landevik");
		// The launcher intent must resolve to StartActivity, so each launch here starts where a
		// device's launcher would.
		assertEquals(StartActivity.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(StartActivity.class, launch).setup().get();
	}

	/** Launches an approved phone against a server whose newest app version is this one. */
	private StartActivity launchApproved(int newestVersionCode, String code) throws Exception {
		// With 1 the phone counts as current and goes on to log in; with 2 it shows the download
		// screen.
		serve(newestVersionCode);
		app.setCode(code);
		app.setApproved();
		return launch();
	}

	private StartActivity submitCode(String code) throws Exception {
		StartActivity start = launch();
		((EditText) start.findViewById(R.id.sraCodeField)).setText(code);
		click(start, "Skicka kod");
		// The code is checked in the background, so the test waits for the toast that reports the
		// answer.
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		return start;
	}

	@Test
	public void freshInstallShowsTheCodeEntryScreen() {
		StartActivity start = launch();

		assertTrue(start.findViewById(R.id.sraCodeField).isShown());
		shown(start, "Skicka kod");
	}

	@Test
	public void knownCodeApprovesThePhoneAndShowsTheLoggedOutScreen() throws Exception {
		serve(1);
		StartActivity start = submitCode(CODE);

		assertEquals("Mobile Approved!", ShadowToast.getTextOfLatestToast());
		assertTrue(app.isApproved());
		// The id comes from the server's driver list, where CODE maps to DRIVER, 7.
		assertEquals(DRIVER, (int) app.getDriverId());
		shown(start, "Logga in");
	}

	@Test
	public void wrongOrEmptyCodeStaysOnTheCodeScreen() throws Exception {
		serve(1);
		for (String code : new String[] {"0000", ""}) {
			// Resetting toasts each round makes submitCode wait for this code's answer rather than
			// the one before.
			ShadowToast.reset();
			StartActivity start = submitCode(code);

			assertEquals("Wrong Code!", ShadowToast.getTextOfLatestToast());
			assertFalse(app.isApproved());
			assertTrue(start.findViewById(R.id.sraCodeField).isShown());
		}
	}

	@Test
	public void unreachableServerClosesTheCodeScreen() throws Exception {
		// No server is running, so the code request fails; the screen toasts and closes.
		StartActivity start = submitCode(CODE);

		assertEquals("Unexpected response from server", ShadowToast.getTextOfLatestToast());
		assertTrue(start.isFinishing());
		assertFalse(app.isApproved());
	}

	@Test
	public void currentVersionGoesOnToTheLoggedOutScreen() throws Exception {
		PausedExecutorService background = new PausedExecutorService();
		// Background AsyncTask work waits in a paused executor, so the version-check screen can be
		// seen before the check runs; runAll then lets it finish.
		ShadowPausedAsyncTask.overrideExecutor(background);
		StartActivity start = launchApproved(1, CODE);
		shown(start, "Kontrollerar version");

		background.runAll();
		await(() -> showing(start, "Logga in"));
	}

	@Test
	public void olderVersionShowsTheDownloadScreen() throws Exception {
		StartActivity start = launchApproved(2, CODE);
		await(() -> showing(start, "Ladda ner ny version"));

		click(start, "Ladda ner ny version");
		Intent browser = nextStarted(start);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The download button opens a browser view of the APK under the app's server address.
		assertEquals("https://" + app.getServerAddress() + "/download/Taxi08.apk", browser.getDataString());
	}

	@Test
	public void codeInUseOnAnotherPhoneShowsTheDuplicateScreen() throws Exception {
		StartActivity first = launchApproved(1, CODE);
		await(() -> showing(first, "Logga in"));

		// Same code under a new device id stands for a second phone, and its launch ends on a
		// screen mentioning another phone.
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("490154203237518");
		StartActivity second = launch();
		await(() -> showing(second, "annan telefon"));
	}

	@Test
	public void versionCheckWithoutPhonePermissionAsksForItAndChecksOnceGranted() throws Exception {
		shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
		// With the permission denied and a rationale due, the check shows an explanation dialog
		// whose positive button asks for READ_PHONE_STATE.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
		serve(1);
		app.setCode(CODE);
		app.setApproved();
		ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class,
				app.getPackageManager().getLaunchIntentForPackage("se.landevik")).setup();
		StartActivity start = controller.get();
		await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(start).getLastRequestedPermission().requestedPermissions[0]);

		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(true);
		// After the grant, pausing and resuming lets the activity run the version check again,
		// which now reaches the login screen.
		controller.pause().resume();
		await(() -> showing(start, "Logga in"));
	}

	@Test
	public void unknownCodeAtVersionCheckToastsUnexpected() throws Exception {
		// 9999 is not among the server's driver codes, so the version check gets an answer the app
		// does not expect.
		launchApproved(1, "9999");
		await(() -> "Unexpected response from server".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void loginWaitsForTheBackgroundServiceToStopReporting() throws Exception {
		StartActivity start = launchApproved(1, CODE);
		await(() -> showing(start, "Logga in"));
		// A background service run 29 seconds ago makes login wait: the progress dialog shows and
		// the phone is not yet logged in.
		app.getShPrefs().edit().putLong("bgServiceLastRunMillis", System.currentTimeMillis() - 29000).commit();

		click(start, "Logga in");
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals("Loggar in dig...", shadowOf(progress).getMessage());
		assertFalse(app.isLoggedIn());

		await(app::isLoggedIn);
		assertFalse(progress.isShowing());
		// Once logged in the dialog closes and the screen shows the GPS wait.
		shown(start, "GPS");
	}

	@Test
	public void loggedInWaitsForAGpsFixThenOpensTheOrderLists() throws Exception {
		serve(1);
		loggedIn();
		StartActivity start = launch();
		await(() -> showing(start, "GPS"));
		// Two seconds with no location start nothing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(nextStarted(start));

		gpsFix(59.33, 18.06);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// After the location is set, two seconds of looper time open the order lists.
		assertEquals(SelectCat.class.getName(), nextStarted(start).getComponent().getClassName());
	}

	@Test
	public void loggedInWithoutLocationPermissionWaitsUntilGrantedThenOpensTheOrderLists() throws Exception {
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		serve(1);
		loggedIn();
		gpsFix(59.33, 18.06);
		StartActivity start = launch();
		await(() -> showing(start, "GPS"));
		ShadowLocationManager gps = shadowOf(app.getSystemService(LocationManager.class));
		// Without location permission no location listener is registered and nothing opens.
		assertTrue(gps.getLocationUpdateListeners().isEmpty());
		assertNull(nextStarted(start));

		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		// The activity notices the grant while the looper runs, registers one listener and, with a
		// location already set, opens the order lists.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(1, gps.getLocationUpdateListeners().size());
		assertEquals(SelectCat.class.getName(), nextStarted(start).getComponent().getClassName());
	}
}
