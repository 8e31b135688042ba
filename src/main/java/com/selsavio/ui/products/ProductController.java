/*
 * Drives the products tab: it builds the ProductPanel on first request, keeps the weight-unit and
 * decimal-place combos in step with the shared ItemDataTable, and runs two imports. "Import from
 * Orders" runs a background update task on the model and reports a false result as an error.
 * "Import CSV", or dropping a .csv file, starts a CSVParser task whose finish callback opens a
 * ProductUploadDialog; that dialog's OK callback passes the chosen column mapping to
 * ProductsCsvImporter. The private constructor and synchronized getInstance give one controller
 * per process, and view and viewOptions stay null until initializeView runs.
 */
package com.selsavio.ui.products;

import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.base.WindowManager;
import com.selsavio.controllers.IEnableViewOptions;
import com.selsavio.controllers.ViewController;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.tablestorage.CSVParser;
import com.selsavio.cordage.tablestorage.NoSuchRowException;
import com.selsavio.cordage.tablestorage.TableColumn;
import com.selsavio.cordage.tablestorage.UndefinedColumnException;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.data.ItemDataTable;
import com.selsavio.ui.FilterableViewController;
import com.selsavio.ui.PageComposite;
import com.selsavio.ui.PageComposite.Page;
import com.selsavio.ui.SplashWindow;
import com.selsavio.util.gui.SFileDialog;
import com.selsavio.util.gui.SGuiUtil;
import com.selsavio.util.gui.SStandardDialog;
import com.selsavio.util.gui.SwtAbstractTableModelBoltOn;
import com.selsavio.util.gui.SwtAbstractTmViewOptionsController;
import com.selsavio.util.gui.task.TaskProgressDialog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.Nullable;

/**
 * Correlates to the products tab in the UI.
 *
 */
public class ProductController extends ViewController implements IEnableViewOptions, FilterableViewController {

	private static Logger log = Logger.getLogger(ProductController.class);
	
	/**
	 * Created at the end of initializeView, so canShowViewOptions reports false until the panel
	 * has been built.
	 */
	private SwtAbstractTmViewOptionsController viewOptions;
	
	@Nullable
	private ProductPanel view = null;
	
	private final ItemDataTable model = ItemDataTable.getInstance();
	
	/**
	 * Holds the most recently created upload dialog; the import callback receives its dialog as a
	 * parameter rather than reading this field.
	 */
	private ProductUploadDialog cd;
	
	private static ProductController instance;
	
	/**
	 * Lists each display unit with the decimal-place counts offered for it, e.g. KG offers 0, 3 or
	 * 6. The constant order is significant, because refreshUnitWeightSettings matches the unit
	 * combo's selection index against ordinal().
	 */
	private enum Weights {
		LBS(new Integer[]{0, 2, 5}),
		OZ(new Integer[]{0, 2, 4}),
		KG(new Integer[]{0, 3, 6}),
		G(new Integer[]{0, 2, 3}),
		MG(new Integer[]{0});
		
		public Integer[] decimalSelections;
		
		/**
		 * Returns the constant names in ordinal order, so combo index i maps back to
		 * Weights.values()[i].
		 */
		public static String[] getTitles() {
			String[] titles = new String[Weights.values().length];
			for(int i = 0; i < Weights.values().length; i++) {
				titles[i] = Weights.values()[i].toString();
			}
			return titles;
		}
		
		Weights(Integer[] decimalSelections) {
			this.decimalSelections = decimalSelections;
		}
	}
	
	public synchronized static ProductController getInstance(){
		if(instance == null){
			instance = new ProductController();
		}
		return instance;
	}

	private ProductController(){
		super("com.selsavio.ui.products.ProductController");
		WindowManager.getInstance().addController(this);
	}

	/**
	 * Builds the panel only on the first call; later calls return the same panel even when passed
	 * a different parent.
	 */
	public Composite getView(Composite parent){
		if(view == null){
			initializeView(parent);
		}
		return view;
	}
	
	private void initializeView(Composite parent){
		view = new ProductPanel(parent, SWT.NONE);
		// The unit combo must be filled and selected before the first refresh, which reads its
		// selection index to choose the decimal options.
		view.unitCombo.setItems(Weights.getTitles());
		view.unitCombo.select(0);
		SGuiUtil.remember(getClass().getCanonicalName() + ".unitCombo", view.unitCombo);
		view.unitCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				refreshUnitWeightSettings();
			}
		});
		// This first refresh fills the decimal combo, which starts empty, so the select(0) below
		// has an item to select.
		refreshUnitWeightSettings();
		
		view.decimalPlacesCombo.select(0);
		SGuiUtil.remember(getClass().getCanonicalName() + ".decimalPlacesCombo", view.decimalPlacesCombo);
		view.decimalPlacesCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				refreshUnitWeightSettings();
			}
		});
		// Runs again after both remember calls so the model receives whatever the two combos hold
		// once they are set up.
		refreshUnitWeightSettings();
		
		new SwtAbstractTableModelBoltOn(getClass().getCanonicalName() + ".productTable", view.productTable, model);
		view.updateButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleUpdateClicked();
			}
		});
		view.uploadButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleUploadClicked();
			}
		});
		view.dropTraget.addListener(DND.DragEnter, new Listener() {
			@Override
			public void handleEvent(Event e) {
				handleDrag(e);
			}
		});
		view.dropTraget.addListener(DND.Drop, new Listener() {
			@Override
			public void handleEvent(Event e) {
				handleDrop(e);
			}
		});
		view.pack();
		viewOptions = new SwtAbstractTmViewOptionsController(model);
		setView(view);
	}
	
	/***********************
	 * IENABLEVIEWOPTIONS
	 ***********************/
	@Override
	public boolean canShowViewOptions(){
		// Offered only once the panel exists, the controller is active, and one of the five
		// product pages is showing.
		return viewOptions != null && isActive() && (
				PageComposite.getPage() == Page.ALL_SHIPPING_PRODUCT ||
				PageComposite.getPage() == Page.LIGHT_SHIPPING_PRODUCT ||
				PageComposite.getPage() == Page.HEAVY_SHIPPING_PRODUCT ||
				PageComposite.getPage() == Page.UNDESCRIBED_SHIPPING_PRODUCT ||
				PageComposite.getPage() == Page.MOST_RECENT_SHIPPING_PRODUCT			
			);
	}
	
	@Override
	public void doShowViewOptions(){
		viewOptions.setVisible(true);
	}
	
	/**
	 * Refills the decimal combo for the chosen unit, keeps the previous decimal position when the
	 * new unit has that many options, and pushes unit and precision to the model. Example: OZ with
	 * index 2 ("4") selected, then switching to MG, which offers only "0", makes index 2 out of
	 * range, so it falls back to index 0.
	 */
	private void refreshUnitWeightSettings() {
		// Fallback unit name, used only when no constant's ordinal equals the unit combo's
		// selection index.
		String weightType = "LBS";
		// Read before removeAll, which clears the combo and its selection.
		int decimalIndex = view.decimalPlacesCombo.getSelectionIndex();
		view.decimalPlacesCombo.removeAll();
		int unitIndex = view.unitCombo.getSelectionIndex();
		for(Weights w : Weights.values()) {
			if(w.ordinal() == unitIndex) {
				weightType = w.toString();
				for(int decimalPlaces : w.decimalSelections) {
					view.decimalPlacesCombo.add(String.valueOf(decimalPlaces));
				}
			}
		}
		if(decimalIndex < 0 || decimalIndex >= view.decimalPlacesCombo.getItemCount()) {
			decimalIndex = 0;
		}
		view.decimalPlacesCombo.select(decimalIndex);
		// The decimal count is parsed back from the combo text, so the model receives the value
		// shown rather than the index.
		model.setUnits(weightType, Integer.valueOf(view.decimalPlacesCombo.getItem(decimalIndex)));
	}
	
	private void handleUpdateClicked() {
		final BackgroundTask updateTask = model.updateProductsFromItems();
		updateTask.setOnFinishCallback(new Runnable() {
			@Override
			public void run() {
				// The task's result is cast to Boolean; a false result means the update failed and
				// produces the database error dialog.
				Boolean result = (Boolean)updateTask.getResult();
				if(result == false) {
					SStandardDialog.displayErrorDialog("Database access error.", false);
				}
			}
		});
		// Blocks in a progress dialog until the task finishes; the finish callback above reports
		// any failure.
		TaskProgressDialog.executeAndWait(updateTask, true, null, false, SplashWindow.getSplashShell(), TaskProgressDialog.PROGRESS_BAR);
	}
	
	private void handleUploadClicked() {
		SFileDialog fd = new SFileDialog(MainFrame.getShell(), SWT.OPEN);
		fd.setText("Import Product Data from CSV File");
		String[] filterNames = new String[]{"CSV Files","All Files (*.*)"};
		fd.setFilterNames(filterNames);
		String[] filterExts = new String[]{"*.csv","*.*"};
		fd.setFilterExtensions(filterExts);
		// The last imported path is reused as the dialog's starting file name.
		String defaultSource = (String)Preferences.getInstance().getValue(RegistryKey.PRODUCT_DEFAULT_IMPORT_FOLDER);
		if(defaultSource != null && !"".equals(defaultSource)){
			fd.setFileName(defaultSource);
		}
		String filename = fd.open();
		handleCSVFile(filename);
	}
	
	private void handleCSVFile(String filename) {
		// A null or empty name, such as when no file is chosen, leaves everything untouched.
		if (filename != null && filename.length() > 0) {
			// Stores the full path chosen or dropped, not just its folder, before parsing begins.
			Preferences.getInstance().setValue(RegistryKey.PRODUCT_DEFAULT_IMPORT_FOLDER, filename);		
			try{
				final CSVParser csp = new CSVParser(filename);
				csp.setName("Reading CSV...");
				
				// Parsing runs as a task; the mapping dialog opens only after it finishes, through
				// continueUpload.
				csp.setOnFinishCallback(() -> { continueUpload(csp); });
				
				TaskProgressDialog task = new TaskProgressDialog(csp);
				task.execute();
				
			}catch(Exception e){
				log.error(e, e);
				SStandardDialog.displayErrorDialog("There was an error importing the CSV file.\n(" + e.getMessage() + ")", false);
			}
		}
	}
	
	/**
	 * Stops with an error if parsing failed. Otherwise it offers only non-blank column names as
	 * choices and opens the mapping dialog on the SWT thread. The dialog is kept in a local holder so
	 * the anonymous callback reaches its own dialog, and is also stored in a field.
	 */
	private void continueUpload(CSVParser csp){
		if(csp.exception != null){
			SStandardDialog.displayErrorDialog("There was an error importing the CSV file.\n(" + csp.exception.getMessage() + ")", false);
			return;
		}
		List<TableColumn> headers = csp.getColumns();
		
		ArrayList<String> selectableHeadersA = new ArrayList<String>();
		for(TableColumn header : headers){
			if(header.name != null && !header.name.trim().equals("")){
				selectableHeadersA.add(header.name);
			}
		}
		// Column order from the CSV is preserved, but blank-named columns are dropped, so a combo
		// index need not match a column position.
		String selectableHeaders[] = selectableHeadersA.toArray(new String[selectableHeadersA.size()]);
		final ProductUploadDialog[] dialog = new ProductUploadDialog[1];
		dialog[0] = new ProductUploadDialog(selectableHeaders, new Runnable() {
			@Override
			public void run() {
				continueUploadAfterDialog(dialog[0], csp);
			}
		});
		cd = dialog[0];
		SwtThread.asyncExec(new Runnable() {
			@Override
			public void run() {
				dialog[0].setVisible(true);
			}
		});
	}
	
	/**
	 * Runs from the dialog's OK and cancel paths only after it is hidden; wasCanceled is true
	 * unless OK was pressed, and in that case the method does nothing.
	 */
	protected void continueUploadAfterDialog(ProductUploadDialog cd, CSVParser csp) {
		if(cd.wasCanceled) { return; }
		String msg = null;
		boolean good = true;
		try{
			//Let's figure out how we'll import this.
			DBWeight.Unit weightUnit = null;
			// Matches the dialog's unit text against each DBWeight.Unit name; the dialog offers
			// LBS, OZ, KG, G and MG, so those names must stay aligned.
			for(DBWeight.Unit u : DBWeight.Unit.values()) {
				if(u.toString().equals(cd.selectedUnitWeightTypeHeader)) {
					weightUnit = u;
					break;
				}
			}
			if(weightUnit == null) {
				// Not one of the caught exception types, so it propagates to the caller instead of
				// producing a message dialog.
				throw new AssertionError("Unknown weight unit type.");
			}		
			ProductsCsvImporter importer = new ProductsCsvImporter(csp);
			// A false result means some rows only partly imported; this does not stop the import.
			good = importer.doImport(weightUnit, cd.propertyHeaders);
		}catch(SQLException e){
			log.error(e, e);
			msg = "Unable to communicate with database.";
		}catch(UndefinedColumnException e){
			log.error(e, e);
			msg = "The specified CSV column doesn't exist.";
		}catch(NoSuchRowException e){
			log.error(e, e);
			msg = "Internal error.";
		}
		// An exception message takes priority: if doImport throws, good keeps its initial true, so
		// only the exception's message is shown.
		if(msg == null && !good){
			msg = "Not all lines could be interpreted as specified.\n" +
				  "This is fine but some cells might be empty as a result.";
		}
		if(msg != null){
			SStandardDialog.displayErrorDialog(msg, false);
		}
	}
	
	public void handleDrop(Event event) {
		// Only file transfers arrive as a String[] of paths; image drops fail this check and are
		// ignored.
		if(event.data instanceof String[]){
			String[] csvFiles = (String[])event.data;
			for(String csvFile : csvFiles){
				// The suffix match is case-sensitive, and each matching file starts its own parse
				// and mapping dialog.
				if(csvFile.endsWith(".csv")){
					handleCSVFile(csvFile);
				}
			}
		}
	}
	
	public void handleDrag(Event event){
		// Forces a copy operation so the drop is accepted whatever default the platform proposes.
		event.detail = DND.DROP_COPY;
	}

	@Override
	public void setViewFilter(String filter) {
		model.setFilter(filter);
	}
	
}
