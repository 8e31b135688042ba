/*
 * Checked exception carrying the caller's list of integer ids, stored as given.
 */
package com.selsavio.orders;

import java.util.ArrayList;

public class OverwriteToShipOrdersException extends Exception{
	public ArrayList<Integer> trueIds;
	public OverwriteToShipOrdersException(ArrayList<Integer> newTrues){
		trueIds=newTrues;
	}
}
