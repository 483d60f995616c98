/*
 * Holds a shared intent action string so senders and receivers use the same value.
 */
package se.landevik.classes;

public final class Constants {
	public static final String ORDERLISTCHANGE_ACTION = "se.landevik.ORDERLISTCHANGE";
}
