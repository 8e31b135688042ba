/*
 * Wizard page where the user picks the map's data source: a CSV file parsed on a background
 * thread, or an ODBC table handled by ODBCSourceController. The shared field headers holds the
 * columns found so far, and null means none are known. Next is allowed only when headers has at
 * least one entry and a source is chosen. getView builds the view, wires the listeners and
 * subscribes to ODBC table updates, and prepare then loads the model into the view. Browsing
 * starts parseCSV; its worker thread reports progress, and then parseFinished runs on the UI
 * thread. Every change ends in pageChanged, which refreshes the status and tells the wizard. next
 * stores the columns, then calls previous to store the source settings.
 */
package com.selsavio.mapwizard;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.mapwizard.ImportMap;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.plugins.ordermaps.OrderMap;
import com.selsavio.cordage.tablestorage.CSVParser;
import com.selsavio.cordage.tablestorage.TableColumn;
import com.selsavio.cordage.util.CallbackTarget;
import com.selsavio.cordage.util.Debug;
import com.selsavio.odbc.ODBCSourceController;
import com.selsavio.util.gui.SFileDialog;
import com.selsavio.util.gui.SStandardDialog;
import com.selsavio.util.gui.wizard.SwtWizardPage;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.Nullable;

public class PickSourceController extends SwtWizardPage {
	private static Logger log = Logger.getLogger( PickSourceController.class );
	private static Logger trace = Logger.getLogger( "trace" );
	
	PickSourceComposite view;
	
	private CSVParser csvSource;
	private Thread parseThread;
	/**
	 * Read by pageChanged and isNextAllowed on the UI thread. parseFinished and the ODBC callback
	 * replace it there.
	 */
	@Nullable private List<TableColumn> headers;
	private ODBCSourceController handleODBCSource = null;
	private boolean isTabDelimited; /* Used to control whether selected or first CSV is a tab delimited */
	
	
	/*constructor*/
	public PickSourceController(MappingWizard wizard) {
		super(wizard);
	}
	
	public Composite getView(Composite parent) {
		view = new PickSourceComposite(parent, SWT.NONE);
		// The observer method is named by a string, so renaming handleOdbcTableComboUpdate would
		// break this subscription.
		NotificationCenter.defaultCenter().addObserver(
				this,
				"handleOdbcTableComboUpdate",
				"ODBCTableDidUpdateNotification",
				null);
	    view.browseButton.addSelectionListener(new SelectionAdapter(){
	    	public void widgetSelected(SelectionEvent e) {
	    		handleBrowseClicked();
	    	}
	    });

	    view.csvCommaRadioButton.addSelectionListener(new SelectionAdapter(){
	    	@Override public void widgetSelected(SelectionEvent e) { handleCommaRadioButtonClick(); }		    	
	    });
	    
	    view.csvTabRadioButton.addSelectionListener(new SelectionAdapter(){
	    	@Override public void widgetSelected(SelectionEvent e) { handleTabRadioButtonClick(); }		    	
	    });
	    
	    // Switching tabs recomputes the status and whether Next is allowed, since each tab has its
	    // own readiness rule.
	    view.tabFolderSource.addSelectionListener(new SelectionAdapter() {
	    	@Override public void widgetSelected(SelectionEvent e) { pageChanged(); }
	    });
		
		handleODBCSource = new ODBCSourceController(view.odbcDailog);
	    return view;
	}

	@Override
	protected void prepare() {
	
		if (view != null) {
			ImportMap mappingModel = ((MappingWizard)wizard).getMappingModel();
			
			// Copies the model's columns so that a map being edited, or a return to this page,
			// starts with Next enabled. A null or empty column array counts as no columns.
			if (mappingModel.getColumns() != null && mappingModel.getColumns().length != 0) {
				headers = new ArrayList<TableColumn>();
				for (TableColumn aColumn : mappingModel.getColumns()) {
					headers.add(aColumn);
				}
			} else {
				headers = null;
			}
			
			if (mappingModel.isCSV()) {
				view.tabFolderSource.setSelection(0);
			}
			else {
				// For ODBC maps the saved DSN and login are restored first and the table list is
				// filled. Only then is the saved table selected in that list.
				view.tabFolderSource.setSelection(1);
				 
			    	pageChanged();
			    	handleODBCSource.setODBCCombo(mappingModel.getSourceHost());
			    	handleODBCSource.setLogin(mappingModel.getSourceLogin());
			    	handleODBCSource.setPassword(mappingModel.getSourcePassword());
			    	handleODBCSource.fillODBCTable();
			    	handleODBCSource.setODBCTableCombo(mappingModel.getSourceTable());

			}
		}
	}

	@Override
	protected void next() {
		ImportMap mappingModel = ((MappingWizard)wizard).getMappingModel();

		// Stores an empty array rather than null when no columns were found.
		TableColumn[] someColumns = new TableColumn[0];
		if (headers != null)
			someColumns = headers.toArray(new TableColumn[0]);
		
		mappingModel.setColumns(someColumns);
				
		// Saves the source settings as well, so next and previous store the same source fields.
		this.previous();
	}

	@Override
	protected void previous() {
		ImportMap mappingModel = ((MappingWizard)wizard).getMappingModel();
		
		// Any index other than 1 counts as CSV.
		mappingModel.setCSV(view.tabFolderSource.getSelectionIndex() != 1);
		mappingModel.setSourceHost(this.handleODBCSource.getDSN());
		mappingModel.setSourceLogin(this.handleODBCSource.getLogin());
		mappingModel.setSourcePassword(this.handleODBCSource.getPassword());
		mappingModel.setSourceTable(this.handleODBCSource.getTableName());
	
		
		// Comes from the radio buttons, not the parsed file; it is stored even for ODBC sources.
		// Only order maps keep it; the address book wizard's maps have no delimiter.
		String delimiter = isTabDelimited ? "tab" : "comma";
		// The delimiter is set only on OrderMap models.
		if (mappingModel instanceof OrderMap)
			((OrderMap) mappingModel).setCSVDelimiter(delimiter);
		
	}

	@Override
	protected boolean isNextAllowed() { return (headers != null && headers.size() > 0 && (this.isCSV() || this.isODBC())); }
	
	private boolean isCSV() { return (view.tabFolderSource.getSelectionIndex() == 0); }
	private boolean isODBC() { return (view.tabFolderSource.getSelectionIndex() == 1 && this.handleODBCSource.getTableName() != null); }
	
	/**
	 * This method is triggered via an internal notification when the ODBC table changes and
	 * refreshes the column names shown in the wizard.
	 */
	@CallbackTarget
	public void handleOdbcTableComboUpdate() {
		
	    // Runs on the UI thread through SwtThread.asyncExec, because it replaces headers and
	    // pageChanged updates widgets.
	    SwtThread.asyncExec(new Runnable(){
	    	public void run(){
	    		headers = handleODBCSource.getColumns();
	    		pageChanged();
	    	}
	    });
	}

	@Override
	public String getTitle() { return "Pick Source"; }
	
	private void handleBrowseClicked() {
	    SFileDialog fd = new SFileDialog(this.getClass().getCanonicalName() + ".csvBrowse",view.getShell(), SWT.OPEN); 
	    fd.setText("Select a CSV File"); 
	    String[] filterNames = new String[] { "CSV Files", "All Files (*.*)" }; 
	    /* Those given extensions translate into files that actually end in .csv */ 
	    String[] filterExtensions = new String[] { "*.csv", "*.*" }; 
	    fd.setFilterNames(filterNames); 
	    fd.setFilterExtensions(filterExtensions); 

	    String filename = fd.open();
	    // A cancelled dialog returns null. That, or an empty name, leaves the current file and
	    // columns untouched.
	    if (filename != null && filename.length() > 0) {
	    	// Clears the old columns first, so Next is disabled while the new file is being
	    	// examined.
	    	headers = null;
	    	pageChanged();
	    	view.csvStatusMessageLabel.setText("Examining file...");
	    	view.analysisProgressBar.setEnabled(true);
	    	view.analysisProgressBar.setSelection(0);
		    view.selectedFileLabel.setText(filename);
		    this.parseCSV();
	    }
	}

	private void handleCommaRadioButtonClick()
	{
		isTabDelimited = false;
	}
	
	private void handleTabRadioButtonClick()
	{
		isTabDelimited = true;
	}	
	

	protected void parseCSV() {
		// A parse already running is cancelled before a new parser is created for the chosen path.
		if (csvSource != null && csvSource.hasStarted()) {
			csvSource.cancel();
		}
		
		csvSource = new CSVParser(view.selectedFileLabel.getText());
		// The delimiter is read once here, so changing the radio after browsing does not re-parse
		// the file.
		csvSource.setTabDelimited(isTabDelimited);
				
		parseThread = new Thread() {
			@Override
			public void run() {
				Thread.currentThread().setName(this.getClass().getSimpleName());
				csvSource.start();
				// Polls every 100 ms and posts the percent done to the UI thread, because widgets
				// must only be touched there.
				while (!csvSource.isDone()) {
					SwtThread.asyncExec(new Runnable(){
						public void run() {
							view.analysisProgressBar.setSelection(csvSource.getPercentDone());
						}
					});
					try {Thread.sleep(100);} catch (InterruptedException e) {}
				}
				// Once the parser is done, the bar is forced to 100 and the result is handled on
				// the UI thread.
				SwtThread.asyncExec(new Runnable(){
					public void run() {
						view.analysisProgressBar.setSelection(100);
						parseFinished();
					}
				});
			}
		};
		parseThread.start();
	}

	/**
	 * Called on the UI thread once the CSV parser has finished.
	 */
	private void parseFinished() {
		// On a parse error headers stays null, as set in handleBrowseClicked, so the page stays
		// not ready after the error dialog.
		if (csvSource.exception != null) {
			log.error(csvSource.exception, csvSource.exception);
			SStandardDialog.displayErrorDialog("There was an error parsing the CSV file.\n("+
					csvSource.exception.getMessage()+")", false);
			pageChanged();
			return;
		}
		
		// Remove empty headers.
		List<TableColumn>rawHeaders = csvSource.getColumns();
		trace.info("Found headers: "+Debug.dump(rawHeaders));
		headers = new ArrayList<TableColumn>();
		// Drops columns whose name is null or blank. For example, headers "Name", " ", "Zip" leave
		// 2 columns.
		for (int i=0; i<rawHeaders.size(); i++) {
			if (!(rawHeaders.get(i).name == null || rawHeaders.get(i).name.trim().equals("")))
				headers.add(rawHeaders.get(i));
		}
		pageChanged();
	}

	/**
	 * Each time this is called it will reset the labels, and other state values
	 * based on the state of the system.
	 */
	private void pageChanged() {
		// Queued runnables can arrive after the page's widgets are gone, so the update is skipped
		// if the view was disposed.
		if (!view.isDisposed()) {
			view.csvStatusMessageLabel.setText("Not ready.");
			// Column counts are shown only on the CSV tab. Otherwise the label stays "Not ready.".
			if (headers != null && this.isCSV()) {
				if (headers.size() == 0)
					view.csvStatusMessageLabel.setText("Not ready. Found "+headers.size()+" columns.");
				else
					view.csvStatusMessageLabel.setText("Ready. Found "+headers.size()+" columns.");
			}
			// Re-lays out the CSV tab so the new status text gets room.
			view.csvStatusMessageLabel.getParent().layout();
			wizard.pageChanged(this);	
			// When the ODBC tab is showing, its controller is told it is visible.
			if (view.tabFolderSource.getSelectionIndex() == 1)
				this.handleODBCSource.viewDidShow();
		}
	}

	
	

}
