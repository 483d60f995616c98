/*
 * Drives SelectCat, whose tabs host ListActivity children, together with BackgroundService, the
 * drawer menu and the Setting page. Orders either go straight into OrderManager or come from the
 * dispatch server started by serve, which the service polls once a GPS location is set. await
 * idles the main looper between checks so the service's worker thread and the UI can take turns.
 * FrameworkTabs lets the framework create each tab's activity, which is why listShown can read it
 * from the local activity manager. Tests that start the service destroy it at the end, and some
 * then wait for its worker thread to end.
 */
package se.landevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.landevik.activity.StartActivity;
import se.landevik.activity.ViewOrder;
import se.landevik.activity.list.ListActivity;
import se.landevik.activity.list.SelectCat;
import se.landevik.activity.list.Setting;
import se.landevik.classes.Order;
import se.landevik.utils.NotifManager;

public class SelectCatTest extends AppTestBase {

	private SelectCat select(int tab) {
		Intent intent = new Intent(app, SelectCat.class);
		// Tab -1 sends no extra, leaving SelectCat to pick its default tab, which the first test
		// shows to be the direct list.
		if (tab >= 0) {
			intent.putExtra("se.landevik.tabselect", tab);
		}
		return Robolectric.buildActivity(SelectCat.class, intent).setup().get();
	}

	private static ListActivity listShown(SelectCat select) {
		// The shown tab's list is the local activity manager's current activity; all four tabs
		// opened here host a ListActivity, so the cast holds.
		return (ListActivity) select.getLocalActivityManager().getCurrentActivity();
	}

	/** The order ids of the list's rows; a header row shows as 0. */
	private static List<Integer> rows(ListActivity list) {
		ListView view = list.findViewById(R.id.listView);
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			// Header rows are Order items too, with order_id 0, so each adapter item casts.
			ids.add(((Order) view.getAdapter().getItem(i)).order_id);
		}
		return ids;
	}

	/** Starts the service that the app asked for, as the system would. */
	private ServiceController<BackgroundService> startRequestedService() {
		Intent started = shadowOf(app).getNextStartedService();
		// Robolectric records the service the list screen asked for without running it, so the
		// test builds the service from that intent and delivers start id 1.
		assertEquals(BackgroundService.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildService(BackgroundService.class, started).create().startCommand(0, 1);
	}

	/** Opens the drawer and lets its slide play out, drawing a frame as the device's screen would. */
	private static void openMenu(SelectCat select) {
		click(select, "Meny");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View screen = select.getWindow().getDecorView();
		// The bitmap matches the decor view's size so the whole window is drawn; the idle after it
		// runs what the draw posted.
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ShadowNotificationManager notifications() {
		return shadowOf(app.getSystemService(NotificationManager.class));
	}

	@Test
	public void eachTabListsItsOrdersAndRowsOpenTheOrder() throws Exception {
		loggedIn();
		String now = at(0);
		// Order 2 is unassigned and requested a day ahead, so it belongs to the pre-booked tab;
		// direction 1, the airport address and price 0 set what its row shows there.
		Order prebooked = order(2, 0, at(24 * 60), now);
		prebooked.direction = 1;
		prebooked.to_address = "Arlanda flygplats, 190 45 Stockholm-Arlanda, Sverige";
		prebooked.price = 0;
		app.getOrderManager().addOrders(new Order[] {order(1, OTHER_DRIVER, now, now), prebooked,
				order(3, DRIVER, now, now), order(4, DRIVER, at(60), now), order(5, DRIVER, at(-120), at(-130)),
				message(6, now, 60), message(7, at(-120), 60)});

		SelectCat select = select(-1);
		// Four tabs, opened below as 0 to 3: direct, pre-booked, current and past.
		assertEquals(4, select.getTabHost().getTabWidget().getTabCount());
		ListActivity direct = listShown(select);
		// Tab 0 shows the other driver's order 1 and message 6; own orders 3 and 4 and the old 5
		// and 7 are absent.
		assertEquals(Arrays.asList(1, 6), rows(direct));
		// The screen's desc is a date and time to the minute, and the hosted list shows the same
		// text.
		assertTrue(((TextView) select.findViewById(R.id.desc)).getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		assertEquals(((TextView) select.findViewById(R.id.desc)).getText(), ((TextView) direct.findViewById(R.id.desc)).getText());
		ListView directView = direct.findViewById(R.id.listView);
		View orderRow = directView.getChildAt(0);
		// The row cuts "Storgatan 1, 111 22 Stockholm, Sverige" to its city in capitals, shows
		// "Direkt" as the time of an order requested now and the price as plain digits.
		assertEquals("STOCKHOLM", ((TextView) orderRow.findViewById(R.id.listorderFrom)).getText());
		assertEquals("SOLNA", ((TextView) orderRow.findViewById(R.id.listorderTo)).getText());
		assertEquals("Direkt", ((TextView) orderRow.findViewById(R.id.listorderTime)).getText());
		assertEquals("300", ((TextView) orderRow.findViewById(R.id.listorderPrice)).getText());
		View messageRow = directView.getChildAt(1);
		// A message row puts msg_title and msg_source in the from and to fields and hides the
		// price.
		assertEquals("Trafikinfo", ((TextView) messageRow.findViewById(R.id.listorderFrom)).getText());
		assertEquals("V\u00e4xeln", ((TextView) messageRow.findViewById(R.id.listorderTo)).getText());
		assertEquals(View.INVISIBLE, messageRow.findViewById(R.id.listorderPrice).getVisibility());

		// Clicking position 0 starts ViewOrder with the clicked order's id as an extra.
		directView.performItemClick(orderRow, 0, 0);
		Intent view = shadowOf(direct).getNextStartedActivity();
		assertEquals(ViewOrder.class.getName(), view.getComponent().getClassName());
		assertEquals(1, view.getIntExtra("se.landevik.order_id", 0));

		ListActivity prebookedList = listShown(select(1));
		assertEquals(Arrays.asList(2), rows(prebookedList));
		View prebookedRow = ((ListView) prebookedList.findViewById(R.id.listView)).getChildAt(0);
		assertEquals("Arlanda", ((TextView) prebookedRow.findViewById(R.id.listorderFrom)).getText());
		// With requested written as yyyy-MM-dd HH:mm:ss, the date field takes its first ten
		// characters and the time field a space plus HH:mm; the from field shows "Arlanda" taken
		// from to_address, and price 0 shows as "M".
		assertEquals(prebooked.requested.substring(0, 10), ((TextView) prebookedRow.findViewById(R.id.listorderDate)).getText());
		assertEquals(" " + prebooked.requested.substring(11, 16), ((TextView) prebookedRow.findViewById(R.id.listorderTime)).getText());
		assertEquals("M", ((TextView) prebookedRow.findViewById(R.id.listorderPrice)).getText());

		ListActivity current = listShown(select(2));
		// Current list: a header, own direct order 3, a second header, own pre-booked order 4.
		assertEquals(Arrays.asList(0, 3, 0, 4), rows(current));
		ListView currentView = current.findViewById(R.id.listView);
		View header = currentView.getChildAt(0);
		assertEquals("Direkta:", ((TextView) header.findViewById(R.id.listorderHeader)).getText());
		assertEquals(View.GONE, header.findViewById(R.id.listorderFrom).getVisibility());
		// A header row opens nothing when clicked.
		currentView.performItemClick(header, 0, 0);
		assertNull(shadowOf(current).getNextStartedActivity());

		// Past: own order 5 requested two hours ago and message 7, whose 60 minutes ran out an
		// hour ago.
		assertEquals(Arrays.asList(5, 7), rows(listShown(select(3))));
	}

	@Test
	public void aRecycledRowShowsNoDateOrTimeOfTheOrderBefore() {
		loggedIn();
		String now = at(0);
		app.getOrderManager().addOrders(new Order[] {order(3, DRIVER, now, now), order(4, DRIVER, at(60), now),
				order(5, DRIVER, at(-120), at(-130)), message(7, at(-120), 60)});
		// Current orders: header, direct 3, header, pre-booked 4. Past orders: 5, message 7.
		ListAdapter current = ((ListView) listShown(select(2)).findViewById(R.id.listView)).getAdapter();
		ListAdapter past = ((ListView) listShown(select(3)).findViewById(R.id.listView)).getAdapter();
		// getView(3) builds pre-booked order 4's row with date and time filled; passing it back as
		// the recycled view for a header or direct row checks that the adapter clears those
		// fields.
		View header = current.getView(0, current.getView(3, null, null), null);
		View direct = current.getView(1, current.getView(3, null, null), null);
		// Likewise the past list's first row, own order 5, is recycled for the message row.
		View message = past.getView(1, past.getView(0, null, null), null);

		for (View row : new View[] {header, direct, message}) {
			assertEquals("", ((TextView) row.findViewById(R.id.listorderDate)).getText().toString());
		}
		for (View row : new View[] {header, message}) {
			// The direct row's time is left out here, since a direct order shows "Direkt" there.
			assertEquals("", ((TextView) row.findViewById(R.id.listorderTime)).getText().toString());
		}
	}

	@Test
	public void showingAListStartsPollingThatFillsTheListsAndNotifies() throws Exception {
		String now = at(0);
		// The server offers unassigned direct order 10, pre-booked order 11 a day ahead and
		// message 12.
		serve(1, order(10, 0, now, now), order(11, 0, at(24 * 60), now), message(12, now, 60));
		loggedIn();
		gpsFix(59.33, 18.06);
		List<ShadowMediaPlayer> sounds = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
		// Order 99 is added before any list is shown, and any sound it made is cleared so only the
		// polled orders count.
		app.getOrderManager().addOrders(new Order[] {order(99, OTHER_DRIVER, now, now)});
		sounds.clear();

		ListActivity direct = listShown(select(0));
		assertEquals(Arrays.asList(99), rows(direct));
		ServiceController<BackgroundService> service = startRequestedService();
		// The green notification is up as soon as the service starts, before any poll is awaited.
		assertNotNull(notifications().getNotification(NotifManager.GREEN_CODE));

		// After the poll the direct list holds the server's 10 and 12 and no longer the local 99.
		await(() -> rows(direct).equals(Arrays.asList(10, 12)));
		assertEquals(ShadowMediaPlayer.State.STARTED, sounds.get(0).getState());
		// List 0 is on screen, so red and blue stay off, while yellow, raised by pre-booked order
		// 11, opens SelectCat on tab 1.
		assertNull(notifications().getNotification(NotifManager.RED_CODE));
		assertNull(notifications().getNotification(NotifManager.BLUE_CODE));
		Intent yellow = shadowOf(notifications().getNotification(NotifManager.YELLOW_CODE).contentIntent).getSavedIntent();
		assertEquals(SelectCat.class.getName(), yellow.getComponent().getClassName());
		assertEquals(1, yellow.getIntExtra("se.landevik.tabselect", 0));

		listShown(select(1));
		// Showing tab 1 clears the yellow notification.
		assertNull(notifications().getNotification(NotifManager.YELLOW_CODE));
		assertNull("a service that reports in is not started again", shadowOf(app).getNextStartedService());
		service.destroy();
	}

	@Test
	public void serviceRestartedBySystemKeepsLocalOrders() throws Exception {
		String now = at(0);
		serve(1, order(10, 0, now, now));
		loggedIn();
		gpsFix(59.33, 18.06);
		app.getOrderManager().addOrders(new Order[] {order(99, OTHER_DRIVER, now, now)});

		// Built and started with a null intent, as a system restart delivers it; here the poll
		// keeps local order 99 beside server order 10.
		BackgroundService service = Robolectric.buildService(BackgroundService.class).create().get();
		service.onStartCommand(null, 0, 1);
		await(() -> app.getOrderManager().getOrderById(10) != null);
		assertNotNull(app.getOrderManager().getOrderById(99));
		service.onDestroy();
	}

	@Test
	public void errorFromServerDropsTheGreenNotification() throws Exception {
		// The server has no orders and 9999 is not among its driver codes, so the poll gets an
		// error.
		serve(1);
		loggedIn();
		app.setCode("9999");
		gpsFix(59.33, 18.06);

		ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class, new Intent()).create().startCommand(0, 1);
		// The service runs in the foreground under the green id, and the error then removes that
		// notification.
		assertEquals(NotifManager.GREEN_CODE, shadowOf(service.get()).getLastForegroundNotificationId());
		await(() -> notifications().getNotification(NotifManager.GREEN_CODE) == null);
		service.destroy();
		// Destroying the service ends its worker thread.
		await(() -> !service.get().serviceThread.isAlive());
	}

	@Test
	public void aNewerStartOrTheServicesEndStopsAWorkerWaitingForGps() throws Exception {
		loggedIn();
		// No server and no GPS location, so the worker started here keeps waiting for a location.
		ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class, new Intent()).create().startCommand(0, 1);
		Thread older = service.get().serviceThread;
		// A second start with start id 2 replaces the worker: the older thread ends and the new
		// one runs.
		service.startCommand(0, 2);
		await(() -> !older.isAlive());
		assertTrue(service.get().serviceThread.isAlive());

		service.destroy();
		await(() -> !service.get().serviceThread.isAlive());
	}

	@Test
	public void sideMenuOpensTheDrawerAndItsPages() throws Exception {
		loggedIn();
		SelectCat select = select(0);
		openMenu(select);
		assertTrue(((DrawerLayout) select.findViewById(R.id.drawerLayout)).isDrawerOpen(Gravity.LEFT));

		click(select, "Aktiviteter");
		// Aktiviteter and Info open web pages on the fleet site, and Inställningar opens Setting.
		assertEquals("http://fleet.example/Aktivitet", nextStarted(select).getDataString());
		click(select, "Info");
		assertEquals("http://fleet.example/appinfo", nextStarted(select).getDataString());
		click(select, "Inst\u00e4llningar");
		assertEquals(Setting.class.getName(), nextStarted(select).getComponent().getClassName());
	}

	@Test
	public void settingsSaveThePhoneNumberOrCancel() {
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		TextView number = setting.findViewById(R.id.in);
		// The empty field hints "Tom!"; cancel finishes without saving, so the TelephoneNr
		// preferences still hold no "f" value.
		assertEquals("Tom!", number.getHint());
		number.setText("0709998877");
		setting.findViewById(R.id.cancel).performClick();
		assertTrue(setting.isFinishing());
		assertEquals("", app.getSharedPreferences("TelephoneNr", 0).getString("f", ""));

		setting = Robolectric.buildActivity(Setting.class).setup().get();
		((TextView) setting.findViewById(R.id.in)).setText("0709998877");
		// Save stores the number, toasts "Sparade" and finishes; a new Setting page reads it back
		// into the field.
		setting.findViewById(R.id.save).performClick();
		assertEquals("Sparade", ShadowToast.getTextOfLatestToast());
		assertTrue(setting.isFinishing());
		setting = Robolectric.buildActivity(Setting.class).setup().get();
		assertEquals("0709998877", ((TextView) setting.findViewById(R.id.in)).getText().toString());
	}

	@Test
	public void logOutStopsPollingAndTheNextStartShowsTheLoggedOutScreen() throws Exception {
		serve(1);
		loggedIn();
		gpsFix(59.33, 18.06);
		SelectCat select = select(0);
		ServiceController<BackgroundService> service = startRequestedService();

		openMenu(select);
		// Logging out clears the logged-in flag, finishes the screen and asks the system to stop
		// BackgroundService.
		click(select, "Logga ut");
		assertFalse(app.isLoggedIn());
		assertTrue(select.isFinishing());
		assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		// The join waits up to five seconds for the worker to end after destroy.
		service.get().serviceThread.join(5000);
		assertFalse(service.get().serviceThread.isAlive());

		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// A new StartActivity, still approved but logged out, shows the login button.
		await(() -> showing(start, "Logga in"));
	}
}
