/*
 * Routes the core feedback messenger's message and error output to SStandardDialog message boxes.
 */
package com.selsavio.util.gui;

import com.selsavio.cordage.util.CoreSFeedbackMessanger;

import org.jetbrains.annotations.NotNull;

public class SStandardFeedbackMessanger extends CoreSFeedbackMessanger {

	@Override
	public void displayMessage(@NotNull String message, boolean waitForDismissal) {
		SStandardDialog.displayMessageDialog(message, waitForDismissal);
	}

	@Override
	public void displayError(@NotNull String message) {
		// Error dialogs open without waiting for dismissal.
		SStandardDialog.displayErrorDialog(message);
	}

}
