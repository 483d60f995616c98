/*
 * Carries a reply status, orders to add and ids of orders to drop.
 */
package se.landevik.classes;

public class ChangeReply {

    public String status;
    public Order[] newOrders;
    public Integer[] removedOrderIds;
}
