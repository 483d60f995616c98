/*
 * Keeps every known order as one JSON array under "orders" in the private "Taxi08Orders"
 * preferences and derives the app's lists from it. Each change reads the whole array, edits it in
 * memory and writes it all back with commit(), so no cached copy has to be kept in step. addOrders
 * also plays one alert sound and posts NotifManager notifications for other drivers' new orders.
 * getOrders filters the stored orders for each ListType by owner, by whether requested equals
 * submitted, and by age.
 */
package se.landevik.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.util.Log;

import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import se.landevik.R;
import se.landevik.Taxi08;
import se.landevik.activity.list.ListType;
import se.landevik.classes.Order;

public class OrderManager {

	public static final String PREFS_NAME = "Taxi08Orders";
	public static final String TAG = "OrderManager";

	private Gson gson;
	private Taxi08 t08App;
	private static OrderManager instance;
	private SharedPreferences settings = null;
	private NotifManager nm;
	private static SimpleDateFormat dateFormat;
	// Frees a sound's player once it has played
	private static final MediaPlayer.OnCompletionListener releasePlayer = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			mp.release();
		}
	};


	public OrderManager(Taxi08 t08) {
		t08App = t08;
		nm = NotifManager.getInstance(t08);
		gson = new Gson();
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	}

	private SharedPreferences getShPrefs() {
		if(settings == null) {
			settings = t08App.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		}

		return settings;
	}

	public static OrderManager getInstance(Taxi08 t08) {
		if(instance == null) {
			instance = new OrderManager(t08);
		}

		return instance;
	}

	/**
	 * Appends without checking ids, so adding an order that is already stored leaves two copies;
	 * updateOrder removes first to avoid this.
	 */
	public void addOrders(Order[] newOrders) {
		Log.d(TAG, "Instructed to add " + newOrders.length + " orders");

		List<Order> listOrders = getAsList(getAllOrders());

		listOrders.addAll(getAsList(newOrders));
		
		// Save all orders
		saveAllOrders(listOrders.toArray(new Order[listOrders.size()]));

		// The sound flags mark any qualifying order, while the notification flags mark only those
		// whose list is not on screen.
		boolean direktaSound = false;
		boolean forbestSound = false;
		boolean msgSound = false;
		
		boolean direktaNotif = false;
		boolean forbestNotif = false;
		boolean msgNotif = false;

		// Enable notify for all new orders, conditions: New, not self
		for(int i = 0; i < newOrders.length; i++) {
			// If not my own
			if(!isOwnOrder(newOrders[i])) {

				// The checks run in this order, so a message whose requested equals submitted
				// counts as direkta and raises red, not blue.
				if(isDirekta(newOrders[i])) {
					direktaSound = true;
					// if i'm not looking at the list, give me notifs
					if(!t08App.isViewingList(ListType.DIREKTA)) {
						direktaNotif = true;
					}
				} else if(isForbest(newOrders[i])) {
					forbestSound = true;
					// if i'm not looking at the list, give me notifs
					if(!t08App.isViewingList(ListType.FORBEST)) {
						forbestNotif = true;
					}
				} else if(isMessage(newOrders[i])) {
					msgSound = true;
					// if i'm not looking at the list, give me notifs
					if(!t08App.isViewingList(ListType.DIREKTA)) {
						msgNotif = true;
					}
				}
			}
		}

		// If direkta sound --> play direkta sound
		if(direktaSound) {
			// At most one sound plays per call, whatever mix of new orders arrives, and all three
			// branches use the same raw sound.
			Log.d(TAG, "Playing Direkta soundnotification");
			MediaPlayer mediaPlayer = MediaPlayer.create(t08App, R.raw.ordersound);
			// No reference to the player is kept, so this listener releases it when playback ends.
			mediaPlayer.setOnCompletionListener(releasePlayer);
			mediaPlayer.start();
		} 
		// Else if forbest sound --> play forbest sound
		else if(forbestSound) {
			Log.d(TAG, "Playing Forbest soundnotification");
			MediaPlayer mediaPlayer = MediaPlayer.create(t08App, R.raw.ordersound);
			mediaPlayer.setOnCompletionListener(releasePlayer);
			mediaPlayer.start();
		}
		// Else if msg sound --> play msg sound
		else if(msgSound) {
			Log.d(TAG, "Playing msg soundnotification");
			MediaPlayer mediaPlayer = MediaPlayer.create(t08App, R.raw.ordersound);
			mediaPlayer.setOnCompletionListener(releasePlayer);
			mediaPlayer.start();
		}
		
		// Show appropriate notifications
		if(direktaNotif) {
			// Unlike the sound, each category posts its own notification, so one call can raise up
			// to three.
			nm.enableRed();
		}
		
		if(forbestNotif) {
			nm.enableYellow();
		}
		
		if(msgNotif) {
			nm.enableBlue();
		}

	}

	public void removeOrder(Order order) {
		removeOrders(new Integer[] {order.order_id});
	}

	/**
	 * Drops every stored order whose id is in toRemoveIds. Ids that are not stored are ignored,
	 * and an empty array writes the list back unchanged.
	 */
	public void removeOrders(Integer[] toRemoveIds) {
		Log.d(TAG, "Instructed to remove " + toRemoveIds.length + " orders");

		List<Order> listOrders = getAsList(getAllOrders());
		Iterator<Order> iterator = listOrders.iterator();

		while(iterator.hasNext()) {
			Order o = iterator.next();
			for(int i = 0; i < toRemoveIds.length; i++) {
				if(toRemoveIds[i] == o.order_id) {
					iterator.remove();
				}
			}
		}

		// Save
		saveAllOrders(listOrders.toArray(new Order[listOrders.size()]));
	}

	/**
	 * An absent key defaults to "[]", which gives an empty array on first use.
	 */
	private Order[] getAllOrders() {
		SharedPreferences settings = getShPrefs();

		// Read orders
		String jsonOrders = settings.getString("orders", "[]");
		Order[] orders = gson.fromJson(jsonOrders, Order[].class);
		Log.d(TAG, "Reading " + orders.length + " orders");

		return orders;
	}

	private List<Order> getAsList(Order[] orders) {
		List<Order> listOrders = new ArrayList<Order>();

		for(int i = 0; i < orders.length; i++) {
			listOrders.add(orders[i]);
		}

		return listOrders;
	}

	private void saveAllOrders(Order[] orders) {
		Log.d(TAG, "Saving " + orders.length + " orders");
		getShPrefs().edit().putString("orders", gson.toJson(orders)).commit();
	}

	/**
	 * Returns other drivers' direkta orders and messages, leaving out messages older than their
	 * time_span.
	 */
	private List<Order> getDirekta() {
		List<Order> orders = getAsList(getAllOrders());
		Iterator<Order> iterator = orders.iterator();

		while(iterator.hasNext()) {
			Order o = iterator.next();
			if(!(isDirekta(o) || isMessage(o)) || isOwnOrder(o) || isOldMessage(o)) {
				iterator.remove();
			}
		}
		Log.d(TAG, "Returning " + orders.size() + " Direkta Orders");
		return orders;
	}

	/**
	 * Returns other drivers' orders whose requested and submitted times differ, leaving out
	 * messages.
	 */
	private List<Order> getForbest() {
		List<Order> orders = getAsList(getAllOrders());
		Iterator<Order> iterator = orders.iterator();

		while(iterator.hasNext()) {
			Order o = iterator.next();
			if(!isForbest(o) || isOwnOrder(o)) {
				iterator.remove();
			}
		}
		Log.d(TAG, "Returning " + orders.size() + " Forbest Orders");
		return orders;
	}

	/**
	 * Returns the driver's own orders whose requested time is past their time_span, plus expired
	 * messages from any driver.
	 */
	private List<Order> getHistorisk() {
		List<Order> orders = getAsList(getAllOrders());
		Iterator<Order> iterator = orders.iterator();

		while(iterator.hasNext()) {
			Order o = iterator.next();
			if(!(isHistorisk(o) || isOldMessage(o))) {
				iterator.remove();
			}
		}
		
		Log.d(TAG, "Returning " + orders.size() + " Forbest Orders");
		return orders;
	}

	/**
	 * Returns the driver's own current orders: direkta orders first under a "Direkta:" header,
	 * then a second header followed by the forbest orders. Each header is added only when its
	 * group is non-empty. Example: two direkta orders and one forbest order give header, 2 orders,
	 * header, 1 order, which is five rows.
	 */
	private List<Order> getAktuella() {
		List<Order> orders = getAsList(getAllOrders());
		List<Order> forbestOrders = new ArrayList<Order>();
		Iterator<Order> iterator = orders.iterator();

		while(iterator.hasNext()) {
			Order o = iterator.next();
			if(!isAktuella(o)) {
				iterator.remove();
			} else if(isForbest(o)){
				iterator.remove();
				forbestOrders.add(o);
			}
		}

		if(orders.size() > 0) {
			// Index 0 puts the header ahead of the direkta orders left in the list.
			orders.add(0, makeHeaderOrder("Direkta:"));
		}

		if(forbestOrders.size() > 0) {
			orders.add(makeHeaderOrder("F\ufffdrbest\ufffdllningar:"));
			orders.addAll(forbestOrders);
		}

		Log.d(TAG, "Returning " + orders.size() + " Aktuella Orders");
		return orders;
	}

	/**
	 * Unknown list types give an empty list rather than null.
	 */
	public List<Order> getOrders(int listType) {
		List<Order> result;
		switch(listType) {
		case ListType.DIREKTA:
			result = getDirekta();
			break;
		case ListType.FORBEST:
			result = getForbest();
			break;
		case ListType.HISTORISK:
			result = getHistorisk();
			break;
		case ListType.AKTUELLA:
			result = getAktuella();
			break;
		default:
			result = new ArrayList<Order>();
		}

		return result;
	}

	/**
	 * Scans linearly and returns the first order with that id, or null when none matches.
	 */
	public Order getOrderById(int order_id) {
		Order[] orders = getAllOrders();

		for(int i = 0; i < orders.length; i++) {
			if(orders[i].order_id == order_id) {
				return orders[i];
			}
		}

		return null;
	}

	public boolean isMessage(Order o) {
		return o.state == Order.MESSAGE_STATE;
	}

	/**
	 * A message is old once its submitted time is more than time_span minutes ago. Example: a
	 * time_span of 30 sets the cutoff at now minus 1,800,000 ms. Submitted text that cannot be
	 * parsed counts as not old.
	 */
	private boolean isOldMessage(Order o) {
		boolean result = false;
		if(o.state == Order.MESSAGE_STATE) {
			Date parsed;
			try {
				parsed = dateFormat.parse(o.submitted);
			} catch (ParseException e) {
				Log.w(TAG, "Unable to parse date: " + " " + o.submitted);
				return result;
			}

			// Substract time span
			Date afterTimeSpan = new Date();
			afterTimeSpan.setTime(afterTimeSpan.getTime() - o.time_span*60*1000);

			result = parsed.before(afterTimeSpan);
		}

		return result;
	}

	/**
	 * Direkta means requested and submitted are the same text; unlike isForbest, this check does
	 * not exclude messages.
	 */
	private boolean isDirekta(Order o) {
		return o.requested.equals(o.submitted);
	}

	private boolean isForbest(Order o) {
		return (!o.requested.equals(o.submitted) && !o.isMessage());
	}

	/**
	 * True only for the driver's own orders whose requested time lies before now minus time_span
	 * minutes; a requested time that cannot be parsed gives false.
	 */
	public boolean isHistorisk(Order o) {
		boolean result = false;
		if(isOwnOrder(o)) {
			Date parsed;
			try {
				parsed = dateFormat.parse(o.requested);
			} catch (ParseException e) {
				Log.w(TAG, "Unable to parse date: " + " " + o.requested);
				return result;
			}

			// Substract time span
			Date afterTimeSpan = new Date();
			afterTimeSpan.setTime(afterTimeSpan.getTime() - o.time_span*60*1000);

			result = parsed.before(afterTimeSpan);
		}

		return result;
	}

	/**
	 * Mirrors isHistorisk but uses after(), so a requested time exactly at the cutoff falls into
	 * neither list, and neither does one that cannot be parsed.
	 */
	private boolean isAktuella(Order o) {
		boolean result = false;
		if(isOwnOrder(o)) {
			Date parsed;
			try {
				parsed = dateFormat.parse(o.requested);
			} catch (ParseException e) {
				Log.w(TAG, "Unable to parse date: " + " " + o.requested);
				return result;
			}

			// Substract time span
			Date afterTimeSpan = new Date();
			afterTimeSpan.setTime(afterTimeSpan.getTime() - o.time_span*60*1000);

			result = parsed.after(afterTimeSpan);
		}

		return result;
	}

	/**
	 * Reads the driver id from Taxi08 on each call, so a changed id reclassifies the stored
	 * orders.
	 */
	public boolean isOwnOrder(Order o) {
		return o.taxi_driver == t08App.getDriverId();
	}

	/**
	 * Removing before adding replaces the order instead of duplicating it; the add step also
	 * replays its sound and notifications.
	 */
	public void updateOrder(Order o) {
		Log.d(TAG, "Updating order " + o.order_id);
		removeOrders(new Integer[] {o.order_id});
		addOrders(new Order[] {o});
	}

	public void clearOrders() {
		saveAllOrders(new Order[0]);
	}

	/**
	 * Header rows are Orders with HEADER_STATE and the label in from_address, which getFromAddress
	 * returns because direction defaults to 0.
	 */
	public Order makeHeaderOrder(String name) {
		Order o = new Order();
		o.from_address = name;
		o.state = Order.HEADER_STATE;

		return o;
	}
}
