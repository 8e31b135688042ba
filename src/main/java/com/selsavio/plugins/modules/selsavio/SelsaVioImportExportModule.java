/*
 * Plugin module that imports and exports orders as XML. Import goes through a new SelsaVioParser
 * per getParser call, and automatic scans pick files by a case-insensitive ".xml" suffix. Export
 * starts in doGetNameAndExport, which asks for a save path and builds a writer through
 * getExporter. It then sets exportFinished as the writer's completion callback and runs the writer
 * under TaskProgressDialog. The constructor creates the plugin UI with a reference back to this
 * module, which its menus use to start exports.
 */
package com.selsavio.plugins.modules.selsavio;

import com.selsavio.base.MainFrame;
import com.selsavio.cordage.orders.Collection2FileExporter;
import com.selsavio.cordage.plugins.modules.selsavio.OrderCollection2SelsaVioWriter;
import com.selsavio.cordage.util.DoneMethod;
import com.selsavio.importing.ImportExportModule;
import com.selsavio.orders.Parser;
import com.selsavio.util.gui.SFileDialog;
import com.selsavio.util.gui.task.TaskProgressDialog;

import java.io.File;
import java.io.FileFilter;

import org.eclipse.swt.SWT;
import org.jetbrains.annotations.NotNull;

/**
 * Plugin that imports and exports orders as SelsaVio XML; the import side uses SelsaVioParser, the
 * export side writes through OrderCollection2SelsaVioWriter.
 */
public class SelsaVioImportExportModule extends ImportExportModule {

	public SelsaVioImportExportModule() {
		pluginUI = new SelsaVioImportExportModulePluginUI(this);
	}

	@NotNull
	public String getName() {
		return "TrueOrder XML Importer and Exporter";
	}

	public String getDescription() {
		return "Imports and exports orders in the TrueOrder XML format.";
	}

	public String getDebugName() {
		return "SelsaVio Import/Export Module V" + getVersion();
	}

	public boolean hasImporterFunctionality() {
		return true;
	}

	public boolean hasImporterComboLine() {
		return true;
	}

	public String getParserComboLine() {
		return "SelsaVio XML";
	}

	@Override
	public String toString() {
		// Reuses the combo label so the module appears as "SelsaVio XML" wherever it is shown as
		// text.
		return getParserComboLine();
	}

	public Parser getParser() {
		return new SelsaVioParser();
	}

	public String getImportProgressTitleBarString() {
		return "SelsaVio XML";
	}

	/**
	 * Two parallel rows: labels first, patterns second, matched by index, so both rows must keep
	 * the same length.
	 */
	public String[][] getManualFileFilter() {
		return new String[][] {
				new String[] { "TrueOrder XML Files (*.xml)", "All Files (*.*)" },
				new String[] { "*.xml", "*.*" } };
	}

	public FileFilter getAutoFileFilter() {
		return new FileFilter() {
			public boolean accept(File file) {
				String filename = file.getName();
				// The length guard keeps substring from getting a negative index; "a.XML" (length
				// 5) checks substring(1) = ".XML" and is accepted, while "xml" (length 3) is
				// rejected.
				return filename.length() > 3
						&& filename.substring(filename.length() - 4).equalsIgnoreCase(".xml");
			}
		};
	}

	public boolean hasTab() {
		return false;
	}

	protected void doGetNameAndExport(final long[] selectedOrders) {
		SFileDialog fc = new SFileDialog("com.selsavio.plugins.modules.selsavio.SelsaVioExportDialog", MainFrame.getShell(), SWT.SAVE);
		fc.setText("Export SelsaVio XML");
		fc.setFilterNames(new String[]{"TrueOrder XML Files", "All Files (*.*)"});
		fc.setFilterExtensions(new String[]{"*.xml", "*.*"});

		String filename = fc.open();

		// A null or empty name from the dialog exports nothing.
		if (filename != null && filename.length() > 0) {
			// Unlike the automatic filter, this check is case-sensitive, so "orders.XML" becomes
			// "orders.XML.xml".
			if (!filename.endsWith(".xml")) {
				filename += ".xml";
			}
			final Collection2FileExporter exporter = getExporter(new File(filename), selectedOrders);
			// The callback is assigned before execute so it is in place when the task finishes;
			// the exportFinished here does nothing.
			exporter.done = new DoneMethod() {
				public void done() {
					exportFinished(exporter);
				}
			};
			exporter.setName("Exporting Orders");
			TaskProgressDialog.execute(exporter);
		}
	}

	public boolean hasExporter() {
		return true;
	}

	/**
	 * Builds a new writer on each call for the given file and order ids.
	 */
	public Collection2FileExporter getExporter(File outFile, long[] collection) {
		return new OrderCollection2SelsaVioWriter(outFile, collection);
	}

	protected void exportFinished(Collection2FileExporter exporter) {
	}

	public int getTabLocation() {
		return 0;
	}

	public String getTabName() {
		return "Order Export";
	}

	public String getTabTooltip() {
		return "Export order data to XML.";
	}

}
