package com.selsavio.cordage.util;

import com.selsavio.cordage.orders.OrderBox;

import org.jetbrains.annotations.NotNull;

/**
 * Asks the user whether to void a package whose insurance could not be voided, and keeps the
 * answer.
 */
public interface VoidConfirmationHandler {

	/** Shows the question for the package with the insurer's error message, and returns once the user has answered. */
	void openAndWaitUntilClosed(@NotNull OrderBox ob, @NotNull String serviceErrorMessage);

	/** The answer to the last question asked. */
	int getResult();
}
