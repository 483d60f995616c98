/*
 * Robolectric tests for the ViewOrder screen. Each test first stores orders with the base-class
 * helpers, opens ViewOrder with an intent that carries an order id, and then checks view texts and
 * visibility, dialogs, toasts, started activities and the SMS sent. The helper known serves the
 * orders, logs in and adds them to the phone's order manager, in that order. Tests that need the
 * phone's copy of an order to differ from the server's do these steps by hand instead. They change
 * a field after serve and before addOrders.
 */
package se.landevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import se.landevik.activity.ViewOrder;
import se.landevik.activity.list.ListActivity;
import se.landevik.classes.Order;

public class ViewOrderTest extends AppTestBase {

	/** The orders as both the server and the phone know them. */
	private void known(Order... orders) throws Exception {
		// Tests that need the phone and the server to disagree (the taken and lost orders below)
		// do these three steps inline, so this order has to be kept there too.
		serve(1, orders);
		loggedIn();
		app.getOrderManager().addOrders(orders);
	}

	/** Opens the order as its list row does. */
	private ViewOrder open(int orderId) {
		// The order id goes in the extra se.landevik.order_id. setup() takes the activity through
		// create, start and resume, so its views are filled in when it is returned.
		Intent intent = new Intent();
		intent.setClassName("se.landevik", "se.landevik.activity.ViewOrder");
		intent.putExtra("se.landevik.order_id", orderId);
		return Robolectric.buildActivity(ViewOrder.class, intent).setup().get();
	}

	private static String text(Activity activity, int id) {
		// Gives a NullPointerException if the id is not in the current layout, and a
		// ClassCastException if the view is not a TextView.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static boolean visible(Activity activity, int id) {
		// Only VISIBLE counts, so INVISIBLE and GONE both give false.
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static void answer(int button) {
		// Idling the main looper runs whatever the click posted before the test goes on to check
		// the results.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void anotherDriversOrderOpensFromItsListRow() throws Exception {
		// The expected time text slices now: characters 0 to 9 are the date, and characters 11 to
		// 15 are the clock, with ':' swapped for '.'. For example, 13:45 is shown as "Kl. 13.45".
		String now = at(0);
		Order o = order(21, 0, now, now);
		o.price = 0;
		o.car_type = 2;
		o.car_chair1 = 1;
		o.car_chair4 = 1;
		o.car_chair2 = 1;
		o.animal = 1;
		o.paid = 1;
		o.from_address = "Storgatan 1, 111 22 Stockholm, VIA Kungsgatan 5, 111 43 Stockholm,";
		known(o);
		// The test clicks position 0, so this order must be the first row of list type 0.
		Intent listIntent = new Intent(app, ListActivity.class).putExtra("se.landevik.listtype", 0);
		ListActivity list = Robolectric.buildActivity(ListActivity.class, listIntent).setup().get();
		ListView rows = list.findViewById(R.id.listView);
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		// The intent that ListActivity really started is replayed into ViewOrder, so this test
		// covers the extras the row sends, unlike open().
		Intent row = shadowOf(list).getNextStartedActivity();
		ViewOrder view = Robolectric.buildActivity(ViewOrder.class, row).setup().get();

		// With 0 as the second argument of order, the from and to fields show upper-case city
		// names. The DRIVER orders in ownOrderShowsWhatTheIsopenAnswerAllows show full addresses
		// instead.
		assertEquals("STOCKHOLM", text(view, R.id.fromValue));
		assertEquals("SOLNA", text(view, R.id.toValue));
		assertEquals("Taxameter", text(view, R.id.priceValue));
		assertEquals("Idag " + now.substring(0, 10) + "\nKl. " + now.substring(11, 16).replace(':', '.'), text(view, R.id.timeValue));
		assertTrue(text(view, R.id.dateInView).startsWith("Tiden nu: "));
		for (int shown : new int[] {R.id.attribut6p, R.id.attributBb1, R.id.attributBk, R.id.attributHund, R.id.attributPaid, R.id.attributVia}) {
			assertTrue(visible(view, shown));
		}
		for (int hidden : new int[] {R.id.attributKombi, R.id.attribut8p, R.id.attributBb, R.id.attributBk1}) {
			assertFalse(visible(view, hidden));
		}
		// Back only finishes the screen.
		view.findViewById(R.id.buttonBack).performClick();
		assertTrue(view.isFinishing());
	}

	@Test
	public void timeShowsDistanceForDirectOrdersWithAFixElseTheDay() throws Exception {
		String now = at(0);
		// The offsets to at are in minutes: 24 * 60 is one day ahead and 3 * 24 * 60 is three days
		// ahead.
		known(order(22, 0, now, now), order(23, 0, at(24 * 60), now), order(24, 0, at(3 * 24 * 60), now));
		assertTrue(text(open(23), R.id.timeValue).startsWith("Imorgon " + at(24 * 60).substring(0, 10)));
		// The day name is matched as any word ending in "dag", so the test holds whichever weekday
		// three days ahead falls on.
		assertTrue(text(open(24), R.id.timeValue).matches("\\S+dag " + at(3 * 24 * 60).substring(0, 10) + "\nKl. \\d\\d\\.\\d\\d"));

		// The fix is set only after orders 23 and 24 are checked. Order 22 starts now, so it shows
		// Direkt and a distance. Either '.' or ',' is accepted because the decimal mark depends on
		// the locale.
		gpsFix(59.40, 18.0649);
		assertTrue(text(open(22), R.id.timeValue).matches("Direkt\nAvst\u00e5nd till kund: 7[.,]\\d\\dkm"));
	}

	@Test
	public void messageShowsTheMessageScreen() throws Exception {
		known(message(25, at(0), 60));
		ViewOrder view = open(25);

		// A message opens a separate layout, with driverMsg and dateInMsgView in place of the
		// order fields.
		assertEquals("Halka p\u00e5 E4", text(view, R.id.driverMsg));
		assertTrue(text(view, R.id.dateInMsgView).startsWith("Tiden nu: "));
	}

	@Test
	public void takingAnOrderAsksThenShowsItAsTheDriversOwn() throws Exception {
		String now = at(0);
		known(order(26, 0, now, now));
		ViewOrder view = open(26);

		// Taking asks first, and only the positive answer goes on. The wait lasts until the
		// own-order layout with bookingnrValue has been inflated.
		view.findViewById(R.id.buttonTake).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		await(() -> view.findViewById(R.id.bookingnrValue) != null);
		assertEquals("26", text(view, R.id.bookingnrValue));
		assertTrue(app.getOrderManager().isOwnOrder(app.getOrderManager().getOrderById(26)));
	}

	@Test
	public void takingAnOrderAlreadyTakenOrUnknownToTheServerFails() throws Exception {
		String now = at(0);
		// The server holds order 27 as OTHER_DRIVER's, but the phone's copy is set back to driver
		// 0 after serve. The phone therefore offers the order while the server refuses it. Order
		// 28 is never served.
		Order taken = order(27, OTHER_DRIVER, now, now);
		serve(1, taken);
		loggedIn();
		taken.taxi_driver = 0;
		app.getOrderManager().addOrders(new Order[] {taken, order(28, 0, now, now)});

		ViewOrder view = open(27);
		// The handler is called directly with a null View. This relies on the handler not using
		// its argument.
		view.takeOrderClicked(null);
		// A ProgressDialog is shown while the request runs, so the wait lasts until the latest
		// dialog is some other one: the refusal, whose neutral button closes the screen.
		await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		answer(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(view.isFinishing());

		// For the unserved order the failure is a toast, not a dialog.
		open(28).takeOrderClicked(null);
		await(() -> "Error talking to server".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void ownOrderShowsWhatTheIsopenAnswerAllows() throws Exception {
		String now = at(0);
		Order openOrder = order(30, DRIVER, at(60), now);
		openOrder.from_address = "Storgatan 1, 111 22 Stockholm VIA Kungsgatan 5";
		openOrder.customer_name = "Anna";
		openOrder.customer_phone = "0701112233";
		openOrder.flygnummer = "SK1417";
		Order closed = order(31, DRIVER, at(60), now);
		closed.customer_name = "Per";
		closed.customer_phone = "0703334455";
		// Order 32 is two hours in the past and was created 130 minutes ago.
		Order past = order(32, DRIVER, at(-120), at(-130));
		past.customer_name = "Eva";
		// open and flags must be filled before known() serves the orders. Order 30 goes in open,
		// while 31 and 32 only get flag strings.
		open.add(30);
		flags.put(31, "10100110");
		flags.put(32, "11111111");
		known(openOrder, closed, past);

		ViewOrder view = open(30);
		// The from address has VIA without a comma before it. The part before VIA keeps its
		// trailing space in fromValue, and the part after goes to viaValue.
		assertEquals("Storgatan 1, 111 22 Stockholm ", text(view, R.id.fromValue));
		assertEquals("Kungsgatan 5", text(view, R.id.viaValue));
		assertTrue(visible(view, R.id.VIALabel));
		assertEquals("Solnav\u00e4gen 3, 171 65 Solna, Sverige", text(view, R.id.toValue));
		assertEquals("Anna 0701112233 SK1417", text(view, R.id.nameValue) + " " + text(view, R.id.phoneValue) + " " + text(view, R.id.flygnummerValue));
		assertFalse(visible(view, R.id.buttonTransfer) || visible(view, R.id.buttonReturn) || visible(view, R.id.Sms));

		view = open(31);
		// For the closed order 31, the from field is the full address with ", Sverige", the to
		// field is only the city, and the phone field is empty.
		assertEquals("Storgatan 1, 111 22 Stockholm, Sverige", text(view, R.id.fromValue));
		assertEquals("SOLNA", text(view, R.id.toValue));
		assertEquals("Per", text(view, R.id.nameValue));
		assertEquals("", text(view, R.id.phoneValue));
		assertTrue(visible(view, R.id.buttonTransfer) && visible(view, R.id.buttonReturn));
		assertFalse(visible(view, R.id.Sms));
		view.findViewById(R.id.fromValue).performClick();
		assertNull("a closed pre-booked address starts no navigation", shadowOf(view).getNextStartedActivity());

		// Even the all-ones flag string leaves the past order with no name and none of the three
		// buttons.
		view = open(32);
		assertEquals("", text(view, R.id.nameValue));
		assertFalse(visible(view, R.id.buttonTransfer) || visible(view, R.id.buttonReturn) || visible(view, R.id.Sms));
	}

	@Test
	public void addressOfADirectOrderNavigatesWithWazeOrItsStorePage() throws Exception {
		String now = at(0);
		known(order(33, DRIVER, now, now));
		ViewOrder view = open(33);
		// The Waze link carries a lat,lon pair and navigate=yes.
		view.findViewById(R.id.toValue).performClick();
		assertEquals("waze://?ll=59.36,18.0&navigate=yes", shadowOf(view).getNextStartedActivity().getDataString());

		// With checkActivities(true), Robolectric's startActivity throws when no activity resolves
		// the intent. The waze: link then finds no handler, and the view falls back to the market:
		// link, which the store component registered below does resolve.
		shadowOf(app).checkActivities(true);
		ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Store");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
		IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
		market.addCategory(Intent.CATEGORY_DEFAULT);
		market.addDataScheme("market");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, market);
		view.findViewById(R.id.fromValue).performClick();
		assertEquals("market://details?id=com.waze", shadowOf(view).getNextStartedActivity().getDataString());
	}

	/** Opens the driver's order, taps the button and says yes. */
	private ViewOrder confirm(int orderId, String button) {
		ViewOrder view = open(orderId);
		click(view, button);
		answer(AlertDialog.BUTTON_POSITIVE);
		return view;
	}

	private void confirmedOrderLeavesThePhone(int orderId, String button) throws Exception {
		// Under this flag string, all three buttons clicked by the callers are shown. The order
		// starts one hour ahead.
		flags.put(orderId, "00000110");
		known(order(orderId, DRIVER, at(60), at(0)));
		ViewOrder view = confirm(orderId, button);

		// The screen closes only after the server has confirmed, and the order is then gone from
		// the phone's order manager.
		await(view::isFinishing);
		assertNull(app.getOrderManager().getOrderById(orderId));
	}

	@Test
	public void transferredOrderLeavesThePhone() throws Exception {
		confirmedOrderLeavesThePhone(34, "Skicka vidare");
	}

	@Test
	public void returnedOrderLeavesThePhone() throws Exception {
		confirmedOrderLeavesThePhone(35, "Returnera");
	}

	@Test
	public void cancelledOrderLeavesThePhone() throws Exception {
		confirmedOrderLeavesThePhone(36, "Avbryt best\u00e4llning");
	}

	@Test
	public void transferReturnAndCancelOfAnOrderNoLongerTheDriversFail() throws Exception {
		// The server holds order 37 as OTHER_DRIVER's, while the phone's copy says DRIVER. The
		// buttons are therefore offered, but each request is refused.
		flags.put(37, "00000110");
		Order lost = order(37, OTHER_DRIVER, at(60), at(0));
		serve(1, lost);
		loggedIn();
		lost.taxi_driver = DRIVER;
		app.getOrderManager().addOrders(new Order[] {lost});

		String noCredit = "Inget vidarebifordringskredit kvar.";
		// Transfer and return fail with the no-credit toast, and cancel fails with the generic
		// server error.
		String[][] failures = {{"Skicka vidare", noCredit}, {"Returnera", noCredit}, {"Avbryt best\u00e4llning", "Error talking to server"}};
		for (String[] failure : failures) {
			// Clearing the toasts keeps a toast from the previous round from satisfying this
			// round's wait.
			ShadowToast.reset();
			ViewOrder view = confirm(37, failure[0]);
			await(() -> failure[1].equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(view.isFinishing());
		}
		// None of the three failures removes the order from the phone.
		assertNotNull(app.getOrderManager().getOrderById(37));
	}

	@Test
	public void smsTellsTheDispatchThatTheCustomerCancelled() throws Exception {
		String now = at(0);
		flags.put(38, "00000001");
		known(order(38, DRIVER, now, now));
		ViewOrder view = open(38);
		assertTrue(visible(view, R.id.Sms));

		view.findViewById(R.id.Sms).performClick();
		// smsNumber is set after the click without blocking it, so the test waits for it before
		// answering the confirm dialog.
		await(() -> view.smsNumber != null);
		answer(AlertDialog.BUTTON_POSITIVE);
		// Robolectric's shadow SmsManager records the last text message instead of sending it.
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals(DISPATCH_PHONE, sms.getDestinationAddress());
		assertTrue(sms.getText().endsWith("bookningsnummer:38"));
		assertEquals("SMS skickat till " + DISPATCH_PHONE, ShadowToast.getTextOfLatestToast());
	}
}
