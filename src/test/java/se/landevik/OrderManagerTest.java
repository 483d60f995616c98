/*
 * Feeds orders straight into the app's OrderManager, with no server, and checks which numbered
 * list each lands in and what sound and notifications each add raises. Times are given relative to
 * now through at, and loggedIn makes DRIVER the phone's own driver.
 */
package se.landevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.landevik.classes.Order;
import se.landevik.utils.NotifManager;
import se.landevik.utils.OrderManager;

public class OrderManagerTest extends AppTestBase {

	/**
	 * Keeps the manager's order of the list, so header rows show up in place as id 0.
	 */
	private List<Integer> list(int listType) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Order o : app.getOrderManager().getOrders(listType)) {
			ids.add(o.order_id);
		}
		return ids;
	}

	@Test
	public void ordersGoToTheirListByKindOwnerAndAge() {
		loggedIn();
		String now = at(0);
		app.getOrderManager().addOrders(new Order[] {
				order(1, 0, now, now), order(2, DRIVER, now, now), order(3, OTHER_DRIVER, at(60), now),
				order(4, DRIVER, at(60), now), order(5, DRIVER, at(-90), at(-90)), order(6, DRIVER, at(-30), at(-30)),
				message(7, at(-30), 60), message(8, at(-90), 60), order(9, OTHER_DRIVER, at(-90), at(-90)),
				message(10, "ig\u00e5r", 60)});

		// List 0 holds unassigned order 1, message 7 (sent 30 minutes ago with 60 to run), the
		// other driver's 90-minute-old order 9 and message 10, whose sent time is not a date.
		assertEquals(Arrays.asList(1, 7, 9, 10), list(0));
		assertEquals(Arrays.asList(3), list(1));
		// List 2 takes own order 5 from 90 minutes ago and message 8, sent 90 minutes ago with
		// only 60 to run; own order 6, 30 minutes old, stays current.
		assertEquals(Arrays.asList(5, 8), list(2));
		// List 3 groups own orders under two header rows of id 0, direct orders 2 and 6 then
		// pre-booked 4, and each header carries its title in from_address.
		assertEquals(Arrays.asList(0, 2, 6, 0, 4), list(3));
		assertEquals(Arrays.asList("Direkta:", "F\ufffdrbest\ufffdllningar:"), Arrays.asList(
				app.getOrderManager().getOrders(3).get(0).from_address, app.getOrderManager().getOrders(3).get(3).from_address));
		assertEquals(Arrays.asList(), list(7));

		app.getOrderManager().removeOrders(new Integer[] {4, 2, 6});
		assertEquals("no header over an empty group", Arrays.asList(), list(3));
	}

	@Test
	public void othersNewOrdersSoundAndNotifyUnlessTheirListIsOnScreen() {
		loggedIn();
		String now = at(0);
		OrderManager orders = app.getOrderManager();
		ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
		List<ShadowMediaPlayer> sounds = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));

		orders.addOrders(new Order[] {order(1, DRIVER, now, now), order(2, DRIVER, at(60), now)});
		assertEquals("own orders make no sound", 0, sounds.size());
		assertEquals(0, notifications.size());

		app.setViewingList(0);
		orders.addOrders(new Order[] {order(3, 0, now, now), order(4, 0, at(60), now), message(5, now, 60)});
		assertEquals(1, sounds.size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("released once played", ShadowMediaPlayer.State.END, sounds.get(0).getState());
		// With list 0 on screen, one add of three orders plays one sound and leaves red and blue
		// off, while pre-booked order 4 still raises yellow.
		assertNull(notifications.getNotification(NotifManager.RED_CODE));
		assertNull(notifications.getNotification(NotifManager.BLUE_CODE));
		assertNotNull(notifications.getNotification(NotifManager.YELLOW_CODE));

		app.setViewingList(1);
		Order message = message(6, now, 60);
		message.requested = at(-1);
		orders.addOrders(new Order[] {message});
		// With list 1 on screen, a message raises blue, and a direct order afterwards raises red.
		assertNotNull(notifications.getNotification(NotifManager.BLUE_CODE));
		assertNull(notifications.getNotification(NotifManager.RED_CODE));
		orders.addOrders(new Order[] {order(7, 0, now, now)});
		assertNotNull(notifications.getNotification(NotifManager.RED_CODE));
	}
}
