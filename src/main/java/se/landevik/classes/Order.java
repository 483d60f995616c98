/*
 * Plain record for one order or message; Gson in OrderManager reads and writes its public fields
 * by name. The getters present the trip according to direction: when direction is 1 or more, the
 * from and to addresses, areas and coordinates are swapped. The state field also marks special
 * rows: MESSAGE_STATE for messages, 5 for canceled orders and HEADER_STATE for the section headers
 * that OrderManager builds.
 */
package se.landevik.classes;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Order {
	public static final String TAG = "Order";
	public static final int HEADER_STATE = -1;
	public static final int MESSAGE_STATE = 4;

	public int order_id;
	public String customer_name;
	public String customer_phone;
	public int direction;
	public String from_address;
	public String to_address;
	public double from_lat;
	public double from_lon;
	public double to_lat;
	public double to_lon;
	public String requested;
	public String submitted;
	public int state;
	public int transfer_driver;
	public int taxi_driver;
	public String driver_assigned;
	public String flygnummer;
	public int price;
	public int time_span;
	public int paid;
	public String driver_msg;
	public int car_chair1;
	public int car_chair2;
	public int car_chair3;
	public int car_chair4;
	public int animal;
	public String msg_source;
	public String msg_title;
	public int car_type;

	public String getFromAddress() {
		// Example: direction 0 gives from_address and direction 1 gives to_address; negative
		// values behave like 0.
		return direction < 1? from_address : to_address;
	}

	public String getToAddress() {
		return direction < 1? to_address : from_address;
	}

	public String getFromArea() {
		return direction < 1? getOrt(from_address) : getOrt(to_address);
	}

	public String getToArea() {
		return direction < 1? getOrt(to_address) : getOrt(from_address);
	}

	public String toString() {
		return getFromAddress() + " -> " + getToAddress();
	}

	public double getFromLat() {
		return direction < 1? from_lat : to_lat;
	}

	public double getFromLon() {
		return direction < 1? from_lon : to_lon;
	}

	public double getToLat() {
		return direction < 1? to_lat : from_lat;
	}

	public double getToLon() {
		return direction < 1? to_lon : from_lon;
	}

	/**
	 * Captures the word that follows a postal code written as three digits, a space and two
	 * digits, sitting between commas.
	 */
	private static final Pattern areaPattern = Pattern.compile(", \\d{3} \\d{2} (\\w+),");

	/**
	 * Addresses containing "flygplats" yield their first word. Other addresses yield the captured
	 * word in upper case (through %S), or "ERROR" when nothing matches, because group() then
	 * throws IllegalStateException.
	 */
	public String getOrt(String address) {
		String area;

		if(address.contains("flygplats")) {
			area = address.substring(0, address.indexOf(" "));
		} else {
			Matcher areaMatcher = areaPattern.matcher(address);
			area = "ERROR";
			try {
				areaMatcher.find();
				area = String.format("%S",areaMatcher.group(1));
			} catch(IllegalStateException e) {}
		}

		return area;
	}


	public boolean isMessage() {
		return state == MESSAGE_STATE;
	}
	
	public boolean isCanceled() {
		return state == 5;
	}
	
	public void setCanceled() {
		state = 5;
	}
	
	public String getPrice() {
		if(price == 0) {
			return "Taxameter";
		} else {
			return String.valueOf(price);
		}
	}

	public boolean isDirekt() {
		return requested == null ? submitted == null : requested.equals(submitted);
	}

	/**
	 * Expects requested as a first part, a space and a colon-separated time. Example: "A 10:05:00"
	 * gives "A     10:05", keeping the first part and the hours and minutes.
	 */
	public String getDriverReadableTime() {
		String[] requestedSplit = requested.split(" ");
		String[] timeSplit = requestedSplit[1].split(":");

		return requestedSplit[0] + "     " + timeSplit[0] + ":" + timeSplit[1];
	}
}
