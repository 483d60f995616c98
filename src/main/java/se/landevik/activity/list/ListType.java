/*
 * Integer codes for the four order lists, passed in the se.landevik.listtype extra.
 */
package se.landevik.activity.list;

public final class ListType {
	public static final int DIREKTA = 0;
	public static final int FORBEST = 1;
	public static final int HISTORISK = 2;
	public static final int AKTUELLA = 3;

}
