package com.selsavio.ui.importdialog;

import static org.junit.Assert.assertTrue;

import com.selsavio.base.Rs;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.data.OrderFileImporter;
import com.selsavio.cordage.data.OrderImporter;
import com.selsavio.data.BatchImportTask;
import com.selsavio.data.OrderImporterSourceUI;
import com.selsavio.importing.Importer;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.widgets.Combo;

/**
 * File > Import as the tests run it: the import type chosen in the import dialog, the file given
 * to its importer, if it reads one, and the orders imported as the dialog starts it.
 */
public final class FileImportSteps {

	private FileImportSteps() {
	}

	/** Imports the file with the import type of that name; gives the keys of the orders imported. */
	public static List<Long> importFile(final String type, File file) throws Exception {
		// The cast limits this to import types whose importer reads a file. Any other type throws
		// ClassCastException here.
		OrderFileImporter importer = (OrderFileImporter) chosenImporter(type);
		importer.setFilename(file.getPath());
		return importOrders(importer);
	}

	/** The order importer of the import type of that name, as chosen in the import dialog. */
	public static OrderImporter chosenImporter(final String type) {
		final ImportDialogController dialog = new ImportDialogController();
		final AtomicReference<Importer> chosen = new AtomicReference<Importer>();
		SwtThread.syncExec(new Runnable() {
			public void run() {
				dialog.setVisible(true);
				Combo types = ((ImportDialog) dialog.getView()).getImportTypeCombo();
				// A name not in the list gives index -1, which Combo.select ignores, leaving the
				// type the dialog already had.
				types.select(types.indexOf(type));
				// The importer is read while the dialog is still shown, before it is hidden.
				chosen.set(dialog.getImporter());
				dialog.setVisible(false);
			}
		});
		return chosen.get().getOrderImporter();
	}

	/** Imports the orders as the dialog's Import button does; gives the keys of those imported. */
	public static List<Long> importOrders(OrderImporter importer) throws Exception {
		// The import must be accepted to start, or the test fails here.
		assertTrue(importer.startImport(new OrderImporterSourceUI(), false));
		new BatchImportTask(importer, false, null).call();
		// The keys come from the application's record of the last import, not from the task.
		return Rs.getInstance().getLastImportOrderTrueIds();
	}
}
