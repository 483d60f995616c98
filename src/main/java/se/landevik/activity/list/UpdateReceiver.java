/*
 * Reloads the order adapter on every broadcast it receives, without looking at the intent's action
 * or extras, so whoever registers it decides which broadcasts trigger a refresh.
 */
package se.landevik.activity.list;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import se.landevik.Taxi08;

public class UpdateReceiver extends BroadcastReceiver {

	private OrderArrayAdapter orderAdapter;
	
	public UpdateReceiver(OrderArrayAdapter oaa, Taxi08 context) {
		orderAdapter = oaa;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {

		orderAdapter.updateOrders();
	}

}
