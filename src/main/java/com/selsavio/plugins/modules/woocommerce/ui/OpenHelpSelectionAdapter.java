/*
 * Opens the setup PDF when a help link is selected. The PDF is looked up in the module's folder
 * and, if it is not there yet, copied from the jar resource of the same name before it is handed
 * to the native opener.
 */
package com.selsavio.plugins.modules.woocommerce.ui;

import com.selsavio.base.Application;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.plugins.modules.woocommerce.WooCommerceImportModule;
import com.selsavio.util.Native;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

public class OpenHelpSelectionAdapter extends SelectionAdapter {
	private static final Logger log = Logger.getLogger(SelectionAdapter.class);

	@Override
	public void widgetSelected(SelectionEvent event) {
		String PDF_FILE_NAME = "SelsaVio WooCommerce Setup.pdf";
		File pdf = new File(WooCommerceImportModule.getInstance().getFolder() + File.separator + PDF_FILE_NAME);
		// Extraction happens only when the file is missing, so a copy already on disk is reused.
		if (!pdf.exists()) {
			try {
				byte[] contents = CoreUtil.readFileFromJar(this.getClass(), "/" + PDF_FILE_NAME);
				CoreUtil.writeFile(pdf, contents);
			} catch (IOException e) {
				// If extraction fails, the error is logged and shown in a dialog, and the early
				// return keeps the opener from being called on a file that does not exist.
				log.error(e, e);
				Application.getSharedApplication().displayErrorDialog("Unable to load documentation.", false);
				return;
			}
		}
		Native.openURL(pdf.getAbsolutePath());
	}
}
