package com.selsavio.ui.importdialog;

import static org.junit.Assert.assertTrue;

import com.selsavio.base.Rs;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.data.OrderFileImporter;
import com.selsavio.data.BatchImportTask;
import com.selsavio.data.OrderImporterSourceUI;
import com.selsavio.importing.Importer;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.widgets.Combo;

/**
 * File > Import as the tests run it: the import type chosen in the import dialog, the file given
 * to its importer and the orders imported as the dialog starts it.
 */
public final class FileImportSteps {

	private FileImportSteps() {
	}

	/** Imports the file with the import type of that name; gives the keys of the orders imported. */
	public static List<Long> importFile(final String type, File file) throws Exception {
		final ImportDialogController dialog = new ImportDialogController();
		final AtomicReference<Importer> chosen = new AtomicReference<Importer>();
		SwtThread.syncExec(new Runnable() {
			public void run() {
				dialog.setVisible(true);
				Combo types = ((ImportDialog) dialog.getView()).getImportTypeCombo();
				types.select(types.indexOf(type));
				chosen.set(dialog.getImporter());
				dialog.setVisible(false);
			}
		});

		OrderFileImporter importer = (OrderFileImporter) chosen.get().getOrderImporter();
		importer.setFilename(file.getPath());
		assertTrue(importer.startImport(new OrderImporterSourceUI(), false));
		new BatchImportTask(importer, false, null).call();
		return Rs.getInstance().getLastImportOrderTrueIds();
	}
}
