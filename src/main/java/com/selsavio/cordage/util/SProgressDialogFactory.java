package com.selsavio.cordage.util;

import org.jetbrains.annotations.NotNull;

/**
 * Makes progress dialogs for workers.
 */
public abstract class SProgressDialogFactory {

	/** A dialog titled title that runs worker; with cancelMessage a cancelled run is reported to the user. */
	public abstract SProgressDialogInterface makeSProgressDialog(@NotNull String title, SProgressThread worker, boolean cancelMessage);
}
