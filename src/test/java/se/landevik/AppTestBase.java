package se.landevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import dispatch.DispatchServer;
import se.landevik.classes.Order;
import se.landevik.utils.NotifManager;
import se.landevik.utils.OrderManager;

/** Sets up the app as a fresh install on a device and runs the stand-in dispatch server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static final String CODE = "1234";
	protected static final int DRIVER = 7;
	protected static final int OTHER_DRIVER = 8;
	protected static final String DISPATCH_PHONE = "0701234567";

	protected Taxi08 app;
	protected DispatchServer server;
	/** isopen flags of the orders served, by order id; those in open answer "open". */
	protected final Map<Integer, String> flags = new HashMap<Integer, String>();
	protected final Set<Integer> open = new HashSet<Integer>();

	@Before
	public void setUpDevice() throws Exception {
		// The app's singletons outlive a test; a new install starts without them.
		for (Class<?> singleton : new Class<?>[] {OrderManager.class, NotifManager.class}) {
			// Setting the static field to null means the next test builds these singletons anew
			// instead of inheriting an earlier test's orders and notifications.
			Field instance = singleton.getDeclaredField("instance");
			// setAccessible lets the write go through even when the field is not public.
			instance.setAccessible(true);
			instance.set(null, null);
		}
		app = (Taxi08) RuntimeEnvironment.getApplication();
		// Every permission the app asks for starts out granted; a test that needs a denial revokes
		// it itself.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.SEND_SMS);
		// A fixed device id: changing it later makes the same code look like it comes from another
		// phone.
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
		// The device's media player knows the app's order sound.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://se.landevik/" + R.raw.ordersound),
				new ShadowMediaPlayer.MediaInfo(300, 0));
	}

	@After
	public void tearDownDevice() {
		app.setLoggedIn(false);
		// Null when the test never called serve.
		if (server != null) {
			server.stop();
		}
	}

	/** Starts the stand-in with the drivers CODE (DRIVER) and 5678 (OTHER_DRIVER) and these orders. */
	protected void serve(int newestVersionCode, Order... orders) throws Exception {
		Gson gson = new Gson();
		JsonArray list = new JsonArray();
		for (Order o : orders) {
			JsonObject json = gson.toJsonTree(o).getAsJsonObject();
			// These per-order extras come only from the open and flags fields, so a test sets them
			// before calling serve.
			json.addProperty("open", open.contains(o.order_id));
			// Orders with no entry in flags get "00000000".
			json.addProperty("flags", flags.getOrDefault(o.order_id, "00000000"));
			list.add(json);
		}
		// Gson parses this lenient literal with unquoted names and single quotes.
		JsonObject data = gson.fromJson("{drivers: [{code: '" + CODE + "', driver_id: " + DRIVER + "},"
				+ " {code: '5678', driver_id: " + OTHER_DRIVER + "}]}", JsonObject.class);
		data.addProperty("versionCode", newestVersionCode);
		data.addProperty("phone", DISPATCH_PHONE);
		data.add("orders", list);
		Path file = Files.createTempFile("dispatch", ".json");
		Files.writeString(file, gson.toJson(data));
		// Kept so tearDownDevice can stop it.
		server = DispatchServer.start(file);
	}

	/** The phone as the start flow leaves it: approved and logged in as CODE. */
	protected void loggedIn() {
		app.setCode(CODE);
		app.setDriverId(DRIVER);
		app.setApproved();
		app.setLoggedIn(true);
	}

	protected void gpsFix(double lat, double lon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		// Stamped with the current time so the fix counts as fresh.
		fix.setTime(System.currentTimeMillis());
		shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/** An order near the stand-in's drivers, from Stockholm to Solna. */
	protected static Order order(int id, int driver, String requested, String submitted) {
		Order o = new Order();
		o.order_id = id;
		o.state = 1;
		o.taxi_driver = driver;
		o.requested = requested;
		o.submitted = submitted;
		o.from_address = "Storgatan 1, 111 22 Stockholm, Sverige";
		o.to_address = "Solnav\u00e4gen 3, 171 65 Solna, Sverige";
		o.from_lat = 59.3326;
		o.from_lon = 18.0649;
		o.to_lat = 59.36;
		o.to_lon = 18.0;
		o.time_span = 60;
		o.price = 300;
		return o;
	}

	/**
	 * A message is an order in MESSAGE_STATE whose requested time equals its submitted time and
	 * whose time_span holds its lifetime in minutes.
	 */
	protected static Order message(int id, String submitted, int minutes) {
		Order o = order(id, 0, submitted, submitted);
		o.state = Order.MESSAGE_STATE;
		o.time_span = minutes;
		o.msg_title = "Trafikinfo";
		o.msg_source = "V\u00e4xeln";
		o.driver_msg = "Halka p\u00e5 E4";
		return o;
	}

	/** The time this many minutes from now, as the server writes it. */
	protected static String at(int minutes) {
		// 60000L keeps the product in long: at(24 * 60) is 86,400,000 ms, and an int would
		// overflow past about 35,791 minutes. The format has no zone, so it uses the default time
		// zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + minutes * 60000L));
	}

	/** Runs the main looper until the condition holds, as background work and the UI take turns. */
	protected static void await(BooleanSupplier condition) throws InterruptedException {
		// A 15 s budget; fail throws, which is what ends the loop.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Posted main-thread work runs before each check, and the sleep below gives background
			// threads time.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("condition not met in time");
			}
			Thread.sleep(20);
		}
	}

	protected static ArrayList<View> viewsShowing(Activity activity, String text) {
		ArrayList<View> views = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		// findViewsWithText also matches hidden views and does a case-insensitive substring match,
		// so "annan telefon" finds a longer text. Only views actually on screen count.
		views.removeIf(v -> !v.isShown());
		return views;
	}

	protected static boolean showing(Activity activity, String text) {
		return !viewsShowing(activity, text).isEmpty();
	}

	/** The one view on screen that shows this text. */
	protected static View shown(Activity activity, String text) {
		ArrayList<View> views = viewsShowing(activity, text);
		// Fails on zero or several matches, so a click never hits an ambiguous view.
		assertEquals("views showing " + text, 1, views.size());
		return views.get(0);
	}

	/** The next activity that this one started, past the host's permission requests. */
	protected static Intent nextStarted(Activity activity) {
		Intent next;
		do {
			next = shadowOf(activity).getNextStartedActivity();
		} while (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction()));
		return next;
	}

	protected static void click(Activity activity, String text) {
		shown(activity, text).performClick();
		// Runs the click's posted work before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
