/*
 * Turns the orders that Taxi08's order manager returns for one list type into ListView rows, all
 * built from the single orderlist_item layout. Each row is filled as a header, a message or an
 * order, depending on Order.state. Recycled views move between these kinds, so each populate
 * method resets the visibility or text of the widgets the other kinds use. updateOrders fetches
 * the list again and notifies the view.
 */
package se.landevik.activity.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import se.landevik.R;
import se.landevik.Taxi08;
import se.landevik.classes.Order;

public class OrderArrayAdapter extends BaseAdapter {

	Context context;
	List<Order> orders;
	int listType;

	public OrderArrayAdapter(Context c, int lt) {
		context = c;
		listType = lt;
		// Loading on construction lets getCount work before the first updateOrders.
		loadOrders();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Order o = getItem(position);
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.orderlist_item, null);
		}
		
		// Odd positions (1, 3, 5, ...) get light grey and even ones white, which stripes the rows.
		if (position % 2 == 1) {
			convertView.setBackgroundResource(R.color.lightgrey);
		} else {
			convertView.setBackgroundResource(R.color.white);
		}

		// Header rows carry their label in from_address.
		return (o.state == Order.HEADER_STATE) ? populateHeader(convertView, o.from_address)
				: (o.state == Order.MESSAGE_STATE) ? populateMsg(convertView, o)
						: populateOrder(convertView, o);
	}

	private View populateOrder(View convertView, Order o) {
		TextView from = (TextView) convertView.findViewById(R.id.listorderFrom);
		from.setText(o.getFromArea());
		from.setVisibility(View.VISIBLE);

		TextView to = (TextView) convertView.findViewById(R.id.listorderTo);
		to.setText(o.getToArea());
		to.setVisibility(View.VISIBLE);

		TextView date = (TextView) convertView.findViewById(R.id.listorderDate);
		// For a requested value of length 19, the date is substring(0, 10) and the time below is
		// substring(10, 16), so the last three characters are dropped; for a non-direct order, a
		// value shorter than 13 characters makes the time substring throw
		// StringIndexOutOfBoundsException.
		if (!o.isDirekt())
			date.setText(o.requested.substring(0, o.requested.length() - 9));
		else
			date.setText("");

		TextView time = (TextView) convertView.findViewById(R.id.listorderTime);
		if (o.isDirekt())
			time.setText("Direkt");
		else
			time.setText(o.requested.substring(10, o.requested.length() - 3));

		TextView pickingFrom = (TextView) convertView
				.findViewById(R.id.pickingFrom);
		// A positive direction picks the flygplats drawable; zero or a negative value picks hem.
		if (o.direction > 0)
			pickingFrom.setCompoundDrawablesWithIntrinsicBounds(R.drawable.flygplats,
					0, 0, 0);
		else
			pickingFrom.setCompoundDrawablesWithIntrinsicBounds(R.drawable.hem,
					0, 0, 0);
		pickingFrom.setVisibility(View.VISIBLE);

		TextView price = (TextView) convertView
				.findViewById(R.id.listorderPrice);
		// A price of 0 is shown as the letter M.
		price.setText((o.price == 0) ? "M" : String.valueOf(o.price));
		price.setVisibility(View.VISIBLE);

		TextView header = (TextView) convertView
				.findViewById(R.id.listorderHeader);
		header.setVisibility(View.GONE);

		return convertView;
	}

	private View populateMsg(View convertView, Order o) {
		TextView msg = (TextView) convertView.findViewById(R.id.listorderFrom);
		msg.setText(o.msg_title);
		msg.setVisibility(View.VISIBLE);

		TextView msgFrom = (TextView) convertView.findViewById(R.id.listorderTo);
		msgFrom.setText(o.msg_source);
		msgFrom.setVisibility(View.VISIBLE);

		TextView pickingFrom = (TextView) convertView
				.findViewById(R.id.pickingFrom);
		// The drawable is replaced here so that a recycled order row does not keep its direction
		// icon.
		pickingFrom.setCompoundDrawablesWithIntrinsicBounds(R.drawable.driver_msg,
				0, 0, 0);
		TextView date = (TextView) convertView.findViewById(R.id.listorderDate);
		date.setText("");
		TextView time = (TextView) convertView.findViewById(R.id.listorderTime);
		time.setText("");

		pickingFrom.setVisibility(View.VISIBLE);

		TextView price = (TextView) convertView
				.findViewById(R.id.listorderPrice);
		// INVISIBLE, unlike GONE, keeps the space of the price column in message rows.
		price.setVisibility(View.INVISIBLE);

		TextView header = (TextView) convertView
				.findViewById(R.id.listorderHeader);
		header.setVisibility(View.GONE);

		return convertView;
	}

	@SuppressLint("ResourceAsColor")
	private View populateHeader(View convertView, String name) {
		// The order fields are hidden and the date and time cleared, so a recycled order or
		// message row shows only the header text.
		TextView header = (TextView) convertView
				.findViewById(R.id.listorderHeader);
		header.setText(name);
		header.setVisibility(View.VISIBLE);

		TextView from = (TextView) convertView.findViewById(R.id.listorderFrom);
		from.setVisibility(View.GONE);
		TextView to = (TextView) convertView.findViewById(R.id.listorderTo);
		to.setVisibility(View.GONE);
		TextView pickingFrom = (TextView) convertView
				.findViewById(R.id.pickingFrom);
		pickingFrom.setVisibility(View.GONE);
		TextView price = (TextView) convertView
				.findViewById(R.id.listorderPrice);
		price.setVisibility(View.GONE);
		TextView date = (TextView) convertView.findViewById(R.id.listorderDate);
		date.setText("");
		TextView time = (TextView) convertView.findViewById(R.id.listorderTime);
		time.setText("");

		return convertView;
	}

	public void updateOrders() {

		loadOrders();
		// A fresh list is swapped in before notifying, so the ListView reads the count and items
		// again.
		notifyDataSetChanged();

	}

	private void loadOrders() {
		Taxi08 t08App = (Taxi08) context.getApplicationContext();
		orders = t08App.getOrderManager().getOrders(listType);
	}

	@Override
	public int getCount() {
		return orders.size();

	}

	@Override
	public Order getItem(int pos) {
		return orders.get(pos);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0; ListActivity looks orders up by position instead.
		return 0;
	}

}
