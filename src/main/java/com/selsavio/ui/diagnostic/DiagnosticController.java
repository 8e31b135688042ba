/*
 * Runs the diagnostics window as a single shared controller. initView builds a DiagnosticShell,
 * connects the statistics and network tables to their providers and wires each button and the
 * log-level combo to an action. Showing the window starts a refresh that re-arms itself every 500
 * ms and stops once the window is hidden, disposed or destroyed. The actions change the trace
 * logger level, export log files and serialized preferences to a zip archive, repair the embedded
 * database through Application.maybeQuit, and open the LcosShellController window. destroyView
 * disposes and nulls the shell, and refresh checks for that before it touches any widget.
 */
package com.selsavio.ui.diagnostic;

import com.esotericsoftware.kryonet.Connection;
import com.selsavio.base.Application;
import com.selsavio.base.MainFrame;
import com.selsavio.base.Rs;
import com.selsavio.controllers.ShellController;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.DoneMethod;
import com.selsavio.db.Database;
import com.selsavio.db.DatabaseRepairTask;
import com.selsavio.db.lcos.LcosShellController;
import com.selsavio.network.NetworkManager;
import com.selsavio.network.NetworkNode;
import com.selsavio.statistics.NumericStatistic;
import com.selsavio.statistics.StatisticsManager;
import com.selsavio.util.gui.SFileDialog;
import com.selsavio.util.gui.SGuiUtil;
import com.selsavio.util.gui.SStandardDialog;
import com.selsavio.util.gui.task.TaskProgressDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Combo;
import org.jetbrains.annotations.Nullable;

/**************************************************************************************************
 * The diagnostic controller is used to show debugging information to users trying to figure out
 * why software is not working.
 *
 * It offers a simple option to turn the logging up to DEBUG level, and a button to attempt to
 * repair the embedded database.
 *************************************************************************************************/
public class DiagnosticController extends ShellController {

	private static Logger log = Logger.getLogger(DiagnosticController.class);
	/**
	 * Looked up by the name "trace", so the level chosen in the combo applies to every logger
	 * obtained under that name.
	 */
	private static Logger trace = Logger.getLogger("trace");

	/**
	 * Created eagerly when the class loads; the private constructor makes this the only instance.
	 */
	private static final DiagnosticController instance = new DiagnosticController();

	@Nullable private DiagnosticShell shell = null;

	private DiagnosticController() {
		super("Diagnostics");
	}

	public synchronized static DiagnosticController getInstance() {
		return instance;
	}

	/**
	 * After the superclass shows the window, refresh starts the timer chain; hiding needs no extra
	 * step because the next tick sees the window is not visible and stops.
	 */
	@Override
	public void setVisible(boolean visibility) {
		super.setVisible(visibility);
		if (visibility)
			refresh();
	}

	@Override
	protected void initView() {
		shell = new DiagnosticShell(MainFrame.getShell(), SWT.SHELL_TRIM);
		shell.getInfoViewer().setContentProvider(new StatisticsContentProvider());
		shell.getInfoViewer().setLabelProvider(new StatisticsTableLabelProvider());
		// StatisticsContentProvider ignores its input and reads the statistics manager each time
		// it is asked, so this value itself is never used.
		shell.getInfoViewer().setInput(new Integer(1));

		// This viewer gets no input here; refresh supplies a fresh node array on every tick.
		shell.getNetworkTableViewer().setContentProvider(new NetworkContentProvider());
		shell.getNetworkTableViewer().setLabelProvider(new NetworkTableLabelProvider());

		shell.getLogLevelsCombo().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doTraceLevelChanged(e);
			}
		});

		shell.getExportLogsAndButton().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doExportSupportData();
			}
		});

		shell.getRepairDatabaseButton().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doRepairClicked();
			}
		});

		shell.getLcosButton().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doLcosClicked();
			}
		});

		shell.getDismissButton().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doDismissClicked();
			}
		});

		setView(shell);
	}

	@Override
	public void setDefaultViewBounds() {
		// Same size as DiagnosticShell gives itself, centred over the main frame.
		shell.setSize(543, 400);
		SGuiUtil.centerShellRelative(shell, MainFrame.getShell());
	}

	@Override
	protected void destroyView() {
		// Nulling the field makes any pending refresh tick stop at its null check instead of using
		// a disposed shell.
		shell.dispose();
		shell = null;
		setView(null);
	}

	/**********************************************************************************************
	 * Class used to provide information for the statistics table.
	 *********************************************************************************************/
	class StatisticsContentProvider implements IStructuredContentProvider {

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		public Object[] getElements(Object inputElement) {
			// Returns whatever the statistics manager holds at the moment, so each viewer refresh
			// shows current values.
			return StatisticsManager.getInstance().getNumericStatistics();
		}

	}

	/********************************************************************************************
	 * Class used by the viewer to generate table labels from the NumericStatistic objects.
	 *******************************************************************************************/
	class StatisticsTableLabelProvider extends LabelProvider implements ITableLabelProvider {

		/**
		 * Maps a statistic to the six columns of the Statistics tab in header order. Averages over
		 * 60 and 300 match the 1 Min. and 5 Min. headers. A cumulative statistic fills only Total
		 * and leaves Current and Max. blank; a non-cumulative one does the opposite. For example,
		 * a cumulative statistic with total 42 and unit "orders" shows "42 orders" under Total and
		 * empty strings under Current and Max.
		 */
		public String getColumnText(Object element, int columnIndex) {
			NumericStatistic stat = (NumericStatistic) element;

			switch (columnIndex) {
				case 0:
					return stat.getName();

				case 1:
					if (!stat.isCumulative()) return String.format("%d %s", stat.getLatest(), stat.getUnit());
					else return "";

				case 2:
					return String.format("%.2f %s", stat.getAverage(60), stat.getUnit());

				case 3:
					return String.format("%.2f %s", stat.getAverage(300), stat.getUnit());

				case 4:
					if (!stat.isCumulative()) return String.format("%d %s", stat.getMaximum(), stat.getUnit());
					else return "";

				case 5:
					if (stat.isCumulative()) return String.format("%d %s", stat.getTotal(), stat.getUnit());
					else return "";

				default:
					return "";
			}
		}

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

	}

	/**
	 * Keeps the last input given to the viewer and returns it as the row array, so the input must
	 * be an Object[]; refresh passes `nodes.toArray()`.
	 */
	class NetworkContentProvider implements IStructuredContentProvider {

		Object nodes;

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			nodes = newInput;
		}

		public Object[] getElements(Object inputElement) {
			return (Object[]) nodes;
		}

	}

	class NetworkTableLabelProvider extends LabelProvider implements ITableLabelProvider {

		/**
		 * Maps a NetworkNode to the four Network columns in header order. The Address column is
		 * empty when the node has no connection, and reads "disconnected" when the connection has
		 * no remote TCP address.
		 */
		public String getColumnText(Object element, int columnIndex) {
			NetworkNode node = (NetworkNode) element;
			Connection connection = node.getConnection();

			switch (columnIndex) {
				case 0:
					return node.getDescription();

				case 1:
					return (connection == null) ? "" : ((connection.getRemoteAddressTCP() == null) ?
							"disconnected" : connection.getRemoteAddressTCP().toString());

				case 2:
					return "Connected";

				case 3:
					return "" + node.notificationsSent;

				default:
					return "";
			}
		}

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}
	}

	/**********************************************************************************************
	 * Refreshes the tables and, while the shell is visible, schedules another refresh in 500 ms.
	 *********************************************************************************************/
	private void refresh() {
		// All three checks must hold before any widget is touched; when one fails, no new timer is
		// scheduled and the refresh chain ends.
		if (shell != null && !shell.isDisposed() && shell.isVisible()) {
			shell.getInfoViewer().refresh();
			shell.getNetworkTableViewer().refresh();

			NetworkManager networkManager = NetworkManager.getSharedNetworkManager();
			Collection<NetworkNode> nodes = networkManager.getNonNullNodes();
			// Replaces the rows with a new snapshot of the manager's non-null nodes, so nodes that
			// were added or removed show up on the next tick.
			shell.getNetworkTableViewer().setInput(nodes.toArray());

			shell.getDisplay().timerExec(500, new Runnable() {
				@Override
				public void run() {
					refresh();
				}
			});
		}
	}

	/**********************************************************************************************
	 * Close the diagnostic console.
	 *********************************************************************************************/
	private void doDismissClicked() {
		// Hiding the window also ends the refresh chain at its next tick.
		this.setVisible(false);
	}

	/**********************************************************************************************
	 * This method handles a change in the text of the trace level combo.
	 * 
	 * Notice that this method assumes that trace level can only be 1 or 0 (on or off). To support
	 * more levels we'll need to change it.
	 * 
	 * @param source The selection event describing the change.
	 *********************************************************************************************/
	private void doTraceLevelChanged(SelectionEvent source) {
		Combo traceCombo = (Combo) source.widget;
		// Index 0 is the "INFO" item in DiagnosticShell's combo; any other index, including -1
		// when nothing is selected, gives DEBUG. The same level is also applied to the
		// "org.apache.http" logger.
		Level level = (traceCombo.getSelectionIndex() == 0) ? Level.INFO : Level.DEBUG;
		trace.info("Setting trace level to " + level + ".");
		trace.setLevel(level);
		Logger.getLogger("org.apache.http").setLevel(level);
	}

	/**
	 * Asks for a target file, writes the listed log files and the serialized preferences into a
	 * zip archive, and shows an error dialog if the archive cannot be created or written.
	 */
	private void doExportSupportData() {
		SFileDialog fc = new SFileDialog(MainFrame.getShell(), SWT.SAVE);
		fc.setText("Export ReadyShipper Support Data");
		fc.setFilterNames(new String[] { "ReadyShipper Support Archives (.log.zip)", "All Files (*.*)" });
		fc.setFilterExtensions(new String[] { "*.log.zip", "*.*" });
		String filename = fc.open();

		// A null or empty name means the user cancelled the dialog, and nothing is written.
		if (filename != null && filename.length() > 0) {
			// For example, "support" becomes "support.log.zip", while "support.zip" becomes
			// "support.zip.log.zip".
			if (!filename.endsWith(".log.zip"))
				filename = filename + ".log.zip";

			//save the last shipped orders so the archive gets a current copy
			try {
				// Runs before the archive is built so the last-shipped-orders.xml entry is a
				// current copy; a failure here is only logged and the export goes on.
				Rs.getInstance().getLastShippedOrders().saveAsFile();
			}
			catch (Exception e) {
				log.error("Unable to save last shipped orders: " + e.getMessage());
			}

			try {
				// A FileNotFoundException here, such as for a path that cannot be created, reaches
				// the first outer catch.
				ZipOutputStream out = new ZipOutputStream(new FileOutputStream(filename));
				String[] fileNames = {"sm.log", "sm.log.1", "error.log", "output.log", "import.log", "trace.log", "trace.log.1", "timing.log", "timing.log.1", "last-shipped-orders.xml"};

				for (String logName : fileNames) {
					try {
						// Inside this loop `log` names the file bytes and hides the logger field.
						// The entry is added only after the read succeeds, so a missing file
						// leaves no empty entry.
						byte[] log = CoreUtil.readFileFromDisk(Application.getLogPath() + File.separator + logName);
						out.putNextEntry(new ZipEntry(logName));
						out.write(log);
						out.closeEntry();
					}
					catch (IOException e) {
						//File does not exist or couldn't be opened
					}
				}

				try {
					// Stored under the fixed name settings7.json, whatever the preferences file is
					// called on disk.
					out.putNextEntry(new ZipEntry("settings7.json"));
					byte[] settings = Preferences.getInstance().getSerialized();
					out.write(settings);
					out.closeEntry();
				}
				catch (IOException e) {
					//Settings couldn't be added to the archive
				}

				// Closing finishes the archive by writing the zip directory, without which the
				// file cannot be opened as a zip.
				out.close();
			}
			catch (FileNotFoundException e) {
				log.error(e, e);
				Application.getSharedApplication().displayErrorDialog("Support export failed (" + e + ").", false);
			}
			catch (IOException e) {
				log.error(e, e);
				Application.getSharedApplication().displayErrorDialog("Support export failed (" + e + ").", false);
			}
		}
	}

	/**********************************************************************************************
	 * This method is called when the repair database button is selected.
	 *********************************************************************************************/
	private void doRepairClicked() {
		// Proceeding on YES only; any other answer, such as closing the dialog, returns without
		// a repair.
		if (SStandardDialog.displayConfirmDialog("This action will attempt to repair any errors caused by unexpected program " +
				"termination. It is highly recommended that the database is backedup first; under certain circumstances data loss may " +
				"occur when attempting to repair a database, for example due to filesystem errors. \n\nReadyShipper will need to " +
				"restart.\n\nDo you want to continue?") != SWT.YES) {
			return;
		}

		// The repair steps run only inside the callback passed to Application.maybeQuit.
		Application.maybeQuit(new DoneMethod() {
			@Override
			public void done() {
				//restart the database before running the repair
				try {
					// If the restart fails, the user sees an error and the repair is skipped.
					Database.restart();
				}
				catch (SQLException e) {
					log.error(e, e);
					Application.getSharedApplication().displayErrorDialog("Unable to repair database.", true);
					return;
				}

				DatabaseRepairTask rt = new DatabaseRepairTask("ReadyShipper Repair Progress");
				// The database is shut down only after this call returns, and then the user is
				// told to restart.
				TaskProgressDialog.executeAndWait(rt, true, null);

				Database.shutdown();

				SStandardDialog.displayMessageDialog("Repair finished. Please restart ReadyShipper.", true);
			}
		});
	}

	private void doLcosClicked() {
		// Opens the label-image window through that controller's shared instance.
		LcosShellController.getInstance().setVisible(true);
	}

}
