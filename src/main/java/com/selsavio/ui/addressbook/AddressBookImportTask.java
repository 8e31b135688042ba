package com.selsavio.ui.addressbook;

import com.selsavio.base.MainFrame;
import com.selsavio.cordage.addressbook.AddressBookMap;
import com.selsavio.cordage.odbc.OdbcSource;
import com.selsavio.cordage.odbc.OdbcSourceAuth;
import com.selsavio.cordage.odbc.OdbcSourceFactoryProvider;
import com.selsavio.cordage.tablestorage.CSVParser;
import com.selsavio.cordage.tablestorage.TableSource;
import com.selsavio.ui.messageconsole.MessageConsole;
import com.selsavio.util.gui.SFileDialog;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.jetbrains.annotations.Nullable;

/**
 * Imports address book rows from a CSV file or an ODBC source using an AddressBookMap.
 */
public class AddressBookImportTask {
	private Logger logger = Logger.getLogger(AddressBookImportTask.class);
	
	public AddressBookMap addressBookMap;
	
	public void run() {
		TableSource ts = createTableSource();
		// A null source means the user cancelled the file dialog or the CSV parse, or the ODBC
		// source could not be opened; nothing is imported.
		if (ts == null) return;
		AddressBookTableDataImporter rowsParser = new AddressBookTableDataImporter(addressBookMap, ts);
		try {
			rowsParser.run();
		} finally {
			// The source is closed even if the importer throws.
			ts.close();
		}
	}
	
	private TableSource createTableSource() {
		if (this.addressBookMap.isCSV()) {
			return createCSVParser();
		} else {
			return createODBCParser();
		}
	}
	
	private TableSource createODBCParser() {
		OdbcSource source = null;
		try {
			OdbcSourceAuth auth = new OdbcSourceAuth(addressBookMap.getSourceHost(), addressBookMap.getSourceLogin(), addressBookMap.getSourcePassword());
			source = OdbcSourceFactoryProvider.getInstance().getFactory().createOdbcSource(auth, addressBookMap.getSourceTable());
			// If open() fails, the error is logged and reported to the message console, and no
			// source is returned, so nothing is imported.
			source.open();
		} catch (TableSource.OpenException e) {
			logger.error(e, e);
			MessageConsole.addLineToHeader("Import Error", addressBookMap.getName() + " Import Error", "A connection error occurred: " + e.getMessage());
			return null;
		}
		return source;
	}
	
	@Nullable private TableSource createCSVParser() {
		String fileName = openFileSelectDialog();
		if (fileName == null) return null;
		CSVParser csp = new CSVParser(fileName);
		// The whole file is parsed up front; the parse may be cancelled, which is checked next.
		csp.parseFully();
		if (csp.wasCancelled()) return null;
		return csp;
	}
	
	private String openFileSelectDialog() {
		// The key string identifies this dialog, so it is kept separate from the map installer's
		// dialog.
		SFileDialog fc = new SFileDialog("com.selsavio.ui.addressbook.importdialog", MainFrame.getShell(), SWT.OPEN);
		fc.setText("Import " + addressBookMap.getName());
		
		final String[] filterNames = new String[]{"CSV Files (*.csv)"};
		final String[] filterExtensions = new String[]{"*.csv"};
		
		fc.setFilterNames(filterNames);
		fc.setFilterExtensions(filterExtensions);
		
		return fc.open();
	}
}
