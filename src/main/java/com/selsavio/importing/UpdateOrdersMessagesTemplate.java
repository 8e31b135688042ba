/*
 * Plain holder for four public message strings used when updating orders.
 */
package com.selsavio.importing;

public class UpdateOrdersMessagesTemplate
{
	public String ordersUpdateMessage;
	public String updatingOrdersMessage;
	public String nothingToUpdateMessage;
	public String ordersWereSuccessfullyUpdateMessage;

}
