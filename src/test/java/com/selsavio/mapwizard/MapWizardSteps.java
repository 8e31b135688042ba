package com.selsavio.mapwizard;

import com.selsavio.base.SwtThread;
import com.selsavio.odbc.OdbcTestSteps;

import java.util.concurrent.Callable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Steps on the pages of the map wizards, as the user takes them.
 */
public final class MapWizardSteps {

	private MapWizardSteps() {
	}

	/**
	 * Shows the wizard and goes on to the Pick Source page: the ODBC Table tab, then the data
	 * source and table picked in its form, waiting until the table's columns are read.
	 */
	public static void pickOdbcTable(final MappingWizard wizard, String dataSource, String table) throws Exception {
		SwtThread.syncExec(new Runnable() {
			public void run() {
				wizard.setVisible(true);
				wizard.goToNextPage();
				PickSourceController pick = (PickSourceController) wizard.getCurrentPage();
				// Tab 1 is the ODBC Table tab. setSelection() sends no event, so Selection is sent
				// by hand.
				pick.view.tabFolderSource.setSelection(1);
				pick.view.tabFolderSource.notifyListeners(SWT.Selection, null);
			}
		});
		// These calls run off the SWT thread because they wait between their checks.
		OdbcTestSteps.pickTable(dataSource, table);
		OdbcTestSteps.waitFor("the columns of " + table, new Callable<Boolean>() {
			public Boolean call() {
				return ((PickSourceController) wizard.getCurrentPage()).isNextAllowed();
			}
		});
	}

	/** Picks the column of a destination's row, as the row's combo does; runs on the SWT thread. */
	public static void link(String wizardTitle, String destination, String header) {
		// Rows are matched by their data's toString(), the destination's name, and the header is
		// set on the row's Link itself.
		for (Shell shell : SwtThread.getDisplay().getShells())
			if (shell.getText().startsWith(wizardTitle))
				for (TableItem item : find(shell).getItems())
					if (item.getData().toString().equals(destination))
						((LinkPageController.Link) item.getData()).setSourceHeader(header);
	}

	private static Table find(Composite parent) {
		for (Control child : parent.getChildren()) {
			// Only a visible table counts, since hidden pages of the wizard keep tables of their
			// own.
			if (child instanceof Table && child.isVisible())
				return (Table) child;
			Table table = child instanceof Composite ? find((Composite) child) : null;
			if (table != null)
				return table;
		}
		return null;
	}
}
