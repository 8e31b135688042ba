/*
 * Builds the pick-source page: a wrapped description above a TabFolder whose first tab picks a CSV
 * file and whose second tab holds an ODBCSourceDialog. PickSourceController relies on those
 * positions: index 0 means CSV and index 1 means ODBC. The CSV tab is a two-column grid in which
 * empty Labels fill cells so that each control lands in the right column. Its widgets are
 * protected so the controller can attach listeners, show the chosen path, and report parse
 * progress and status.
 */
package com.selsavio.mapwizard;

import com.selsavio.odbc.ODBCSourceDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.jetbrains.annotations.Nullable;

/**
 * Builds the GUI for the pick source page: a CSV file tab and an ODBC table tab.
 */
public class PickSourceComposite extends Composite {


	
	/**
	 * The ODBC tab's content. PickSourceController wraps it in an ODBCSourceController for DSN,
	 * login, password and table.
	 */
	protected ODBCSourceDialog odbcDailog;
	@Nullable
	protected TabFolder tabFolderSource = null;
	private Composite csvTab;
	protected Button browseButton = null;
	/**
	 * Also stores the chosen path: the controller reads this label's text as the file to parse.
	 */
	protected Label selectedFileLabel = null;
	/**
	 * Disabled until a file is chosen. The controller then enables it and moves it to the parser's
	 * percent done.
	 */
	protected ProgressBar analysisProgressBar = null;
	/**
	 * Shows "Not ready." or the number of columns found. The controller rewrites it after every
	 * state change.
	 */
	protected Label csvStatusMessageLabel = null;
	/**
	 * Comma and tab radios share csvTab as parent, so SWT lets only one be selected at a time.
	 */
	protected Button csvCommaRadioButton = null;
	protected Button csvTabRadioButton = null;

	public PickSourceComposite(Composite parent, int style) {
		super(parent, style);
		this.initialize();
	}

	/**
	 * This method initializes this
	 * 
	 */
	private void initialize() {
		GridData descriptionGridData = new GridData();
		descriptionGridData.horizontalAlignment  = GridData.BEGINNING;
		descriptionGridData.grabExcessHorizontalSpace = true;
		descriptionGridData.verticalAlignment = GridData.CENTER;
		GridLayout layout = new GridLayout();
		// A single column, so the description and the tab folder stack vertically.
		layout.numColumns = 1;
		layout.makeColumnsEqualWidth = false;
		Label descriptionLabel = new Label(this, SWT.WRAP);
		descriptionLabel.setText("Please select the desired map type.");
		descriptionLabel.setLayoutData(descriptionGridData);
		this.setLayout(layout);
		this.createTabFolderSource();
	}

	/**
	 * This method initializes tabFolderSource
	 * 
	 */
	private void createTabFolderSource() {
		GridData tabFolderGridData = new GridData();
		tabFolderGridData.grabExcessHorizontalSpace = true;
		tabFolderGridData.horizontalAlignment = GridData.FILL;
		tabFolderGridData.verticalAlignment = GridData.FILL;
		// The tab folder takes all spare width and height, leaving the description only the space
		// it needs.
		tabFolderGridData.grabExcessVerticalSpace  = true;
		tabFolderSource = new TabFolder(this, SWT.NONE);
		// csvTab must exist before the CSV TabItem below can set it as its control. It is created
		// with the folder as parent, which TabItem.setControl requires.
		this.createCsvTab();
		tabFolderSource.setLayoutData(tabFolderGridData);
		
		// Also created with the tab folder as parent, for the same setControl rule.
		odbcDailog = new ODBCSourceDialog(tabFolderSource, SWT.NONE);
		odbcDailog.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		
		// Items are added in this order, so the CSV tab is index 0 and the ODBC tab is index 1,
		// the values the controller compares against.
		TabItem csvTabItem = new TabItem(tabFolderSource, SWT.NONE);
		csvTabItem.setText("CSV File");
		csvTabItem.setControl(csvTab);
		
		TabItem odbcTabItem = new TabItem(tabFolderSource, SWT.NONE);
		odbcTabItem.setText ("ODBC Table");
		odbcTabItem.setControl(odbcDailog);
	
	}


	/**
	 * This method initializes csvTab
	 * 
	 */
	private void createCsvTab() {
		GridData csvDescriptionGridData = new GridData();
		// The description spans both columns. The two empty Labels after it make a blank row
		// before the format choice.
		csvDescriptionGridData.horizontalSpan = 2;
		csvDescriptionGridData.verticalAlignment  = GridData.CENTER;
		csvDescriptionGridData.grabExcessHorizontalSpace = true;
		csvDescriptionGridData.horizontalAlignment  = SWT.FILL;
		GridLayout csvTabLayout = new GridLayout();
		csvTabLayout.numColumns = 2;
		csvTab = new Composite(tabFolderSource, SWT.NONE);
		csvTab.setToolTipText("Use this source type to map a CSV file.");
		csvTab.setLayout(csvTabLayout);
		Label csvDescriptionLabel = new Label(csvTab, SWT.WRAP);
		csvDescriptionLabel.setText("Choose a CSV file of the format you are mapping.");
		csvDescriptionLabel.setLayoutData(csvDescriptionGridData);
		new Label(csvTab, SWT.NONE);
		new Label(csvTab, SWT.NONE);
		GridData formatGridData = new GridData();
		formatGridData.horizontalSpan = 1;
		formatGridData.verticalAlignment = GridData.CENTER;
		formatGridData.horizontalAlignment  = SWT.RIGHT;
		Label formatLabel = new Label(csvTab, SWT.NONE);
		formatLabel.setText("Format:");
		formatLabel.setLayoutData(formatGridData);
		GridData radioGridData = new GridData();
		radioGridData.grabExcessHorizontalSpace = true;
		radioGridData.verticalAlignment = GridData.CENTER;
		radioGridData.horizontalAlignment  = SWT.FILL;
		csvCommaRadioButton = new Button(csvTab, SWT.RADIO);
		csvCommaRadioButton.setText("Comma Separated");
		// Comma is the starting choice. This matches the controller's isTabDelimited, which starts
		// false.
		csvCommaRadioButton.setSelection(true);
		csvCommaRadioButton.setLayoutData(radioGridData);
		// Fills the left cell so the tab radio sits under the comma radio.
		new Label(csvTab, SWT.NONE);
		GridData radioGridData2 = new GridData();
		radioGridData2.grabExcessHorizontalSpace = true;
		radioGridData2.verticalAlignment = GridData.CENTER;
		radioGridData2.horizontalAlignment  = SWT.FILL;
		csvTabRadioButton = new Button(csvTab, SWT.RADIO);
		csvTabRadioButton.addSelectionListener(new SelectionAdapter() { 
			@Override
			public void widgetSelected(SelectionEvent e) { 
			}
		});
		csvTabRadioButton.setText("Tab Separated");
		csvTabRadioButton.setLayoutData(radioGridData2);
		GridData fileLabelGridData = new GridData();
		fileLabelGridData.horizontalAlignment = SWT.RIGHT;
		fileLabelGridData.horizontalIndent = 0;
		fileLabelGridData.grabExcessVerticalSpace = false;
		// END aligns the caption to the bottom of its cell.
		fileLabelGridData.verticalAlignment = GridData.END;
		Label fileLabel = new Label(csvTab, SWT.NONE);
		fileLabel.setText("Selected CSV File:");
		fileLabel.setLayoutData(fileLabelGridData);
		GridData selectedFileGridData = new GridData();
		selectedFileGridData.grabExcessHorizontalSpace = true;
		selectedFileGridData.verticalAlignment = GridData.CENTER;
		selectedFileGridData.horizontalAlignment  = SWT.FILL;
		selectedFileLabel = new Label(csvTab, SWT.NONE);
		// Placeholder text, replaced with the real path before any parse starts.
		selectedFileLabel.setText("No file selected.");
		selectedFileLabel.setLayoutData(selectedFileGridData);
		// Left-cell filler so the Browse button sits under the file name.
		new Label(csvTab, SWT.NONE);
		GridData browseGridData = new GridData();
		browseGridData.horizontalAlignment = SWT.LEFT;
		browseGridData.verticalAlignment = GridData.CENTER;
		browseButton = new Button(csvTab, SWT.NONE);
		browseButton.setText("Browse...");
		browseButton.setLayoutData(browseGridData);
		// An invisible label and an empty label together make a blank row above the progress bar.
		Label spacer = new Label(csvTab, SWT.NONE);
		spacer.setText("");
		spacer.setVisible(false);
		new Label(csvTab, SWT.NONE);
		GridData progressGridData = new GridData();
		// The progress bar spans both columns, using the full tab width.
		progressGridData.horizontalSpan = 2;
		progressGridData.verticalAlignment = GridData.CENTER;
		progressGridData.horizontalAlignment  = SWT.FILL;
		analysisProgressBar = new ProgressBar(csvTab, SWT.NONE);
		analysisProgressBar.setEnabled(false);
		analysisProgressBar.setLayoutData(progressGridData);
		this.createCsvStatusComposite();

	}


	/**
	 * Adds the CSV status labels to csvTab.
	 */
	private void createCsvStatusComposite() {
		
		// Two empty labels add one blank row between the progress bar and the status row.
		new Label(csvTab, SWT.NONE);
		new Label(csvTab, SWT.NONE);
		Label csvStatusLabel = new Label(csvTab, SWT.NONE);
		csvStatusLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false,1,1));
		csvStatusLabel.setText("Status:");
		// No layout data is set, so default grid data applies. The controller re-lays out the
		// parent after changing this text so a longer message fits.
		csvStatusMessageLabel = new Label(csvTab, SWT.WRAP);
		csvStatusMessageLabel.setText("Not ready.");

		
	}



}
