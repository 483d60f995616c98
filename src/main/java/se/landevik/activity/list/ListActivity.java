/*
 * Shows one category of orders in a ListView backed by OrderArrayAdapter; the category comes from
 * the se.landevik.listtype extra. Tapping any row that is not a header opens ViewOrder. While
 * resumed, the activity tells Taxi08 which list is on screen, makes sure the background service
 * runs, clears that list's notification count and reloads the orders. An UpdateReceiver, handed
 * the adapter and Taxi08, is registered for ORDERLISTCHANGE_ACTION broadcasts from onCreate until
 * onDestroy.
 */
package se.landevik.activity.list;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import se.landevik.BackgroundService;
import se.landevik.R;
import se.landevik.Taxi08;
import se.landevik.classes.Constants;
import se.landevik.classes.Order;
import se.landevik.utils.NotifManager;

public class ListActivity extends Activity {
	ListView lv;
	int listType;
	UpdateReceiver ur;
	OrderArrayAdapter orderAdapter;
	/**
	 * Static, so every ListActivity instance shares it: the first one created stamps the current
	 * time, and later ones show that same text until logoutButton clears it.
	 */
	static String loginTime = "";

	private Taxi08 t08App;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		t08App = (Taxi08) getApplicationContext();
		// Defaults to 0, which is ListType.DIREKTA, when the extra is missing.
		listType = this.getIntent().getIntExtra("se.landevik.listtype", 0);
		setContentView(R.layout.list_layout);
		lv = (ListView) findViewById(R.id.listView);
		lv.setTextFilterEnabled(true);
		TextView todayDate = (TextView) findViewById(R.id.desc);
		if (loginTime.equals("")) {
			loginTime = getTodayDate();
		}
		todayDate.setText(loginTime);

		orderAdapter = new OrderArrayAdapter(getBaseContext(), listType);
		lv.setAdapter(orderAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				final Order o = orderAdapter.getItem(position);
				// Header rows are section labels and open nothing.
				if (o.state != Order.HEADER_STATE) {
					Intent viewOrderIntent = new Intent();
					viewOrderIntent.setClassName("se.landevik",
							"se.landevik.activity.ViewOrder");
					viewOrderIntent.putExtra("se.landevik.order_id", o.order_id);

					startActivity(viewOrderIntent);

				}
			}
		});

		ur = new UpdateReceiver(orderAdapter, t08App);
		IntentFilter statusIntentFilter = new IntentFilter(
				Constants.ORDERLISTCHANGE_ACTION);
		LocalBroadcastManager.getInstance(this).registerReceiver(ur,
				statusIntentFilter);

	}

	/**
	 * When resuming we do:
	 * <ul>
	 * <li>Start/Check the BgService
	 * <li>Update the orderlist
	 */
	@Override
	public void onResume() {
		super.onResume();

		Log.d("ListActvity", "onResume(): id: " + listType);
		// Reset to -1 in onPause, so Taxi08 can tell that no list is in front.
		t08App.setViewingList(listType);
		t08App.checkNStartBgService();
		NotifManager.getInstance(t08App).disableNumber(listType);
		// Reloading on each resume picks up changes made while another screen was shown.
		orderAdapter.updateOrders();

	}

	@Override
	public void onPause() {
		super.onPause();
		t08App.setViewingList(-1);
	}

	/**
	 * Make sure to unregister the UpdateReceiver!!
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate, so no broadcasts reach the receiver of a
		// destroyed activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(ur);
	}

	/**
	 * Clears the shared login stamp and the login flag and stops BackgroundService before closing.
	 */
	public void logoutButton(View v) {
		loginTime = "";
		t08App.setLoggedIn(false);
		Intent mServiceIntent = new Intent(t08App, BackgroundService.class);
		stopService(mServiceIntent);
		finish();
	}

	// The «Aktiviteter» and «Info» buttons
	public void Aktiviteter(View v) {
		Uri uri = Uri.parse("http://fleet.example/Aktivitet");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	public void Info(View v) {
		Uri uri = Uri.parse("http://fleet.example/appinfo");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	private String getTodayDate() {
		Date date = new Date();
		// Formats the current local time to minute precision.
		Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
		return formatter.format(date);
	}

}
