/*
 * Holds one settings page, built from the general controller's view, and routes settings links by
 * prefix to either the general controller or the ship-from controller.
 */
package com.selsavio.ui.settings;

import com.selsavio.ui.messageconsole.LinkHandler;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

public class SettingsComposite {

	private final Composite page;

	private SettingsShipFromController shipFromController;
	/**
	 * This must be set before a link starting with "ship from" arrives, because handleLink calls
	 * through it without a null check.
	 */
	public void setShipFromController(SettingsShipFromController shipFromController) {
		this.shipFromController = shipFromController;
	}
	public SettingsShipFromController getShipFromController() {
		return shipFromController;
	}

	@NotNull
	private final SettingsGeneralController generalController = new SettingsGeneralController();
	public SettingsGeneralController getGeneralController() {
		return generalController;
	}

	public SettingsComposite(Composite parent) {
		page = generalController.getView(parent);
	}

	public Composite getPage() {
		return page;
	}

	public void handleLink(String link) {
		// headAndTail[1] is the link with its first part removed; the prefix checks use the whole link.
		String[] headAndTail = LinkHandler.headAndTail(link);
		// The ship-from prefix is tested first; a link matching neither prefix is ignored.
		if (link.startsWith("ship from")) {
			getShipFromController().handleLink(headAndTail[1]);
		}
		else if (link.startsWith("options")) {
			getGeneralController().handleLink(headAndTail[1]);
		}
	}
}
