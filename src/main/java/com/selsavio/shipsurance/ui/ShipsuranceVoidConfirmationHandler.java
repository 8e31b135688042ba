/*
 * Adapts VoidConfirmationDialog to the VoidConfirmationHandler interface, creating a new dialog on
 * each call.
 */
package com.selsavio.shipsurance.ui;

import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.util.VoidConfirmationHandler;

import org.jetbrains.annotations.NotNull;

public class ShipsuranceVoidConfirmationHandler implements VoidConfirmationHandler {

	private VoidConfirmationDialog voidDialog;
	
	@Override public void openAndWaitUntilClosed(@NotNull OrderBox ob, @NotNull String serviceErrorMessage) {
		voidDialog = new VoidConfirmationDialog(ob, serviceErrorMessage);
		voidDialog.openAndWaitUntilClosed();
	}

	/**
	 * Reads the result of the most recent dialog, so openAndWaitUntilClosed must run first; until
	 * then voidDialog is null.
	 */
	@Override public int getResult() {
		return voidDialog.getResult();
	}

}
