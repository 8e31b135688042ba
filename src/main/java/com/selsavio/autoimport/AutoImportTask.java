/*
 * A background task that runs a subclass's import. Unless the run was cancelled, it reports any
 * imported orders with a tray balloon and a console line that links to a new import group.
 * Subclasses do the import and report the imported ids, the count and the display names.
 */
package com.selsavio.autoimport;

import com.selsavio.base.Rs;
import com.selsavio.cordage.base.Task;
import com.selsavio.ui.TrayIcon;
import com.selsavio.ui.messageconsole.MessageConsole;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.jetbrains.annotations.NotNull;

public abstract class AutoImportTask extends Task {
	protected static Logger trace = Logger.getLogger("trace");
	
	/**
	 * The cancel check comes after doImport, so a cancelled run is acknowledged and shows no
	 * results. The return value is always null.
	 */
	public Object call() throws Exception {
		doImport();
		
		if (isCancelling()) {
			acknowledgeCancel();
			return null;
		}
		
		displayResults();
		return null;
	}

	protected abstract void doImport() throws Exception;

	private void displayResults() {
		// Nothing is shown when no orders were imported.
		if (getImportedOrdersCount() > 0) {
			showResultsInBallonPopup();
			showPromptToSelectImportedOrders(getImportedIds(), getImporterName(), getOrdersName());
		}
	}

	private void showResultsInBallonPopup() {
		TrayIcon.showTrayBalloon(String.format("%s Auto Import", getOrdersName()), String.format("%d orders were imported", getImportedOrdersCount()), SWT.NONE, null);
	}
	
	protected abstract String getImporterName();
	
	protected abstract long[] getImportedIds();
	
	protected abstract String getOrdersName();

	public abstract int getImportedOrdersCount();

	@SuppressWarnings("deprecation")
	public void showPromptToSelectImportedOrders(@NotNull long importedOrders[], String importerName, String importerOrdersName) {
		// The ids are registered as an import group. The index it returns is embedded in the
		// console link, so that clicking it selects those orders.
		int groupIndex = Rs.getInstance().addImportGroup(importedOrders);
		String message = String.format("%d orders auto imported from %s. <a href=\"http://readyshipper/core/orders/importgroup/%d\">Click here</a> to select.", importedOrders.length, importerName, groupIndex);
		MessageConsole.addLineToHeader("Import Error", String.format("%s orders auto-import", importerOrdersName), message);
	}

}
