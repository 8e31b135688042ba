package com.selsavio.ui.reports;

import com.selsavio.base.Application;
import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.base.WindowManager;
import com.selsavio.controllers.IEnableExportPdf;
import com.selsavio.controllers.IEnablePrint;
import com.selsavio.controllers.ViewController;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.base.CoreApplication;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.tablestorage.CSVExporter;
import com.selsavio.plugins.reports.Report;
import com.selsavio.plugins.reports.ReportNoPagesException;
import com.selsavio.ui.PageComposite;
import com.selsavio.ui.activity.ActivityDisplayTaskProgress;
import com.selsavio.util.gui.SFileDialog;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base ViewController for viewing reports and preparing to export, print or save as PDF.
 */
public abstract class ReportsController extends ViewController implements IEnableExportPdf, IEnablePrint {

	private static Logger log = Logger.getLogger(ReportsController.class);

	private Report   		report;

	private ReportsTab 	    view;
	/**
	 * Zero-based page index; the info label shows it plus one.
	 */
	private int 		   	curPage = 0;

	public ReportsController(String viewName) {
		super(viewName);
		
		// Every controller registers with the window manager as soon as it is constructed.
		WindowManager.getInstance().addController(this);
	}

	public Composite getView(Composite parent) {
		// The view is built once, on first request, and reused after that.
		if (view == null) {
			initializeView(parent);
		}
		return view;
	}

	/**
	 * Sets up all the view components. The subclass creates the concrete view in
	 * {@link #_createView}; the listeners for the common buttons are attached here.
	 */
	private void initializeView(Composite parent) {
		// Guards against attaching the button listeners twice.
		if (view != null) {
			throw new IllegalArgumentException("View already initialized.");
		}

		// call the create method and get the view
		ReportsTab view = _createView(parent);

		// set the instance variable
		this.view = view;

		// setup all the UI fields plumbing

        view.getApplyButton().addSelectionListener(new SelectionAdapter() {

        	@Override
        	public void widgetSelected(SelectionEvent e) {
        		handleApply();
        	}
        });

        view.getExportToCsvButton().addSelectionListener(new SelectionAdapter() {

        	@Override
        	public void widgetSelected(SelectionEvent e) {
        		doCsvExport();
        	}
        });
        
		view.getPrintReportButton().addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				doPrint();
			}
		});
		
        view.getSavePdfButton().addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				doExportPdf();
			}
		});

        view.getNextPageButton().addSelectionListener(new SelectionAdapter() {

        	@Override
        	public void widgetSelected(SelectionEvent e) {
        		showNextPage();
        	}
        });

        view.getPreviousPageButton().addSelectionListener(new SelectionAdapter() {

        	@Override
        	public void widgetSelected(SelectionEvent e) {
        		showPreviousPage();
        	}
        });

        // Sets the initial button states before any report exists, so export, print and paging
        // start disabled.
        updateButtons();

        setView(view);
	}

	@Override
	public boolean isActive() {
		return PageComposite.getPage() == PageComposite.Page.REPORTS_CARRIER;
	}

	/**
	 * Subclasses create their concrete report view here.
	 */
	public abstract ReportsTab _createView(Composite parent);

	private void updateButtons() {
		getView().getExportToCsvButton().setEnabled(hasCsvExporter() && getReport() != null);
        getView().getSavePdfButton().setEnabled(canExportPdf());
        getView().getPrintReportButton().setEnabled(canPrint());
        // Next is enabled only while pages remain. With 3 pages, curPage 2 disables it.
        getView().getNextPageButton().setEnabled(getReport() != null && curPage < getReport().getPageCount() - 1);
        getView().getPreviousPageButton().setEnabled(getReport() != null && curPage > 0);

        // The info label is updated only when there are pages and orders; otherwise it keeps its
        // previous text.
        if (getReport() != null && getReport().getPageCount() > 0 && getReport().getTotalOrdersFound() > 0) {

        	String totalOrdersText;

        	if (getReport().getTotalOrdersFound() > 1) {
        		totalOrdersText = String.format("Found %d orders", report.getTotalOrdersFound());
        	}
        	else {
        		totalOrdersText = String.format("Found %d order", report.getTotalOrdersFound());
        	}

        	// For example, curPage 0 of 3 pages gives "Page 1 of 3".
        	String pagesTest = String.format("Page %d of %d", curPage + 1, report.getPageCount());

        	getView().getInfoLabel().setText(String.format("%s. %s.", totalOrdersText, pagesTest));
        }
	}

	@Override
	public boolean canPrint() {
		return getReport() != null;
	}
	
	@Override
	public boolean canExportPdf() {
		return getReport() != null;
	}
	
	protected void setReport(Report report) {
		this.report = report;
		// Lets listeners re-query canPrint and canExportPdf, which both depend on the report.
		NotificationCenter.defaultCenter().postNotification("CanPrintDidChangeNotification", this);
		NotificationCenter.defaultCenter().postNotification("CanExportPdfDidChangeNotification", this);
		updateButtons();
	}
	
	protected Report getReport() {
		return report;
	}

	/**
	 * Event handler for "apply" button click.  This will disable the button, generate the report 
	 * and enable the button again when done.
	 */
	private void handleApply() {
		// disable the apply button
		SwtThread.asyncExec(new Runnable() {
			
			@Override
			public void run() {
				if (getView() != null && !getView().isDisposed()) {
					getView().getApplyButton().setEnabled(false);
				}
			}
		});

		// do the click action, subclass responsibility
		doApply();

		// doApply is expected to call setReport. If no report results, the button is re-enabled
		// and no preview is built.
		if (getReport() == null) {
			// no report was produced, so re-enable the button and return
			SwtThread.asyncExec(new Runnable() {
				
				@Override
				public void run() {
					if (getView() != null && !getView().isDisposed()) {
						getView().getApplyButton().setEnabled(true);
					}
				}
			});
			return;
		}

		// kick off a background task to generate the preview report image and display the first page
		BackgroundTask previewTask = new BackgroundTask("Preparing " + getReport().getName()) {
			@Override
			public Object call() {
				boolean scriptletsAdded = false;
				try {
					// A class path pushed here is popped in the finally block, but only when it
					// was actually added.
					scriptletsAdded = addScriptletsClassPath();

					// Each new report preview starts at the first page.
					curPage = 0;
					final Image img = getReport().getPageImage(curPage);

					SwtThread.asyncExec(new Runnable() {                            
						@Override
						public void run() {
							if (getView() != null && !getView().isDisposed()) {
								// The previous page image is disposed before being replaced, so
								// its native resources are released.
								if (getView().getReportPreviewLabel().getImage() != null) {
									getView().getReportPreviewLabel().getImage().dispose();
								}
								getView().getReportPreviewLabel().setImage(img);
								// Relies on the preview label's parent being a ScrolledComposite;
								// sizing it to the image enables scrolling.
								ScrolledComposite sc = (ScrolledComposite) getView().getReportPreviewLabel().getParent();
								sc.setMinSize(img.getBounds().width, img.getBounds().height);
								updateButtons();
								getView().getApplyButton().setEnabled(true);
							}
						}
					});
				}
				catch (ReportNoPagesException e) {
					// display the report failed message and then reset the UI
					Application.getSharedApplication().displayErrorDialog(e.getMessage(), false);

					SwtThread.asyncExec(new Runnable() {
						
						@Override
						public void run() {
							if (getView() != null && !getView().isDisposed()) {
								getView().getApplyButton().setEnabled(true);
							}
						}
					});

					// Clearing the view and the report runs on the UI thread. setReport(null) also
					// disables the report buttons.
					SwtThread.asyncExec(new Runnable() {
						@Override
						public void run() {
							getView().clearReportView();
							setReport(null);
						}
					});

				} catch (Exception e) {
					// catch-all, log the problem and reset the UI
					log.error(e, e);

					// Any other failure is only logged, then the view and report are reset and the
					// apply button is enabled again.
					SwtThread.asyncExec(new Runnable() {
						@Override
						public void run() {
							getView().getApplyButton().setEnabled(true);
							getView().clearReportView();
							setReport(null);
						}
					});
				}
				finally {
					if (scriptletsAdded) {
						CoreApplication.popClassPath();
					}
				}

				return null;
			}

			@Override
			public long getTotalWork() {
				return -1;
			}

			public long getWorkDone() {
				return 0;
			}

			@Override
			@NotNull
			public String getWorkTask() {
				return "Generating report...";
			}
		};

		// execute the task
		ActivityDisplayTaskProgress.execute(previewTask);
	}
	
	protected boolean addScriptletsClassPath() {
		return false;
	}

	/**
	 * Prompts the user for an output file and saves the current report as PDF to that location.
	 */
	@Override
	public void doExportPdf() {
		if (!canExportPdf()) {
			return;
		}

		try {
			SFileDialog dlg = new SFileDialog(MainFrame.getShell(), SWT.SAVE);
			dlg.setFilterExtensions(new String[] {"*.pdf"});
			dlg.setFilterNames(new String[] {"PDF Files (*.pdf)"});
			dlg.setText("Save Report as PDF");

			String filename = dlg.open();
			if (filename == null) {
				return;
			}

			// The extension is appended when the user omits it.
			if (!filename.endsWith(".pdf")) {
				filename += ".pdf";
			}
			
			getReport().exportToPDF(filename);
		} catch (Exception e) {
			log.error(e, e);
		}
	}

	/**
	 * Prints current report.
	 */
	@Override
	public void doPrint() {
		if (!canPrint()) {
			return;
		}

		// Printing is run on the Swing event thread.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				try {
					getReport().printReport();						
				} catch (Exception e) {
					log.error(e, e);
				}
			}
		});
	}

	private void doCsvExport() {
		if (!hasCsvExporter()) {
			return;
		}
		
		if (getReport() == null) {
			Application.getSharedApplication().displayErrorDialog("No report to export. Please select your settings and click 'Apply' before exporting to CSV.", false);
			return;
		}

		try {
			SFileDialog dlg = new SFileDialog(getClass().getCanonicalName() + ".doCsvExport", MainFrame.getShell(), SWT.SAVE);
			dlg.setFilterExtensions(new String[] {"*.csv"});
			dlg.setFilterNames(new String[] {"CSV Files (*.csv)"});
			dlg.setText("Export Report Data to CSV");

			String filename = dlg.open();
			if (filename == null) {
				return;
			}

			// The extension is appended when the user omits it.
			if (!filename.endsWith(".csv")) {
				filename += ".csv";
			}

			final CSVExporter exporter = getCsvExporter(filename);

			SwtThread.asyncExec(new Runnable() {
				
				@Override
				public void run() {
					// The exporter returned by the subclass must be a BackgroundTask for this cast
					// to succeed.
					ActivityDisplayTaskProgress.execute((BackgroundTask) exporter);
				}
			});
		} catch (Exception e) {
			log.error(e, e);
		}
	}

	private void showNextPage() {
		try {
			// The index is advanced before the image is loaded. Staying in range depends on the
			// button enabling in updateButtons.
			curPage++;

			// The old image is disposed before the next page image replaces it.
			if (getView().getReportPreviewLabel().getImage() != null) {
				getView().getReportPreviewLabel().getImage().dispose();
			}
			getView().getReportPreviewLabel().setImage(getReport().getPageImage(curPage));

			updateButtons();
		} catch (Exception e) {
			log.error(e, e);
		}
	}

	private void showPreviousPage() {
		try {
			// The index is decremented before loading. The Previous button is enabled only when
			// curPage is above 0.
			curPage--;

			if (getView().getReportPreviewLabel().getImage() != null) {
				getView().getReportPreviewLabel().getImage().dispose();
			}
			getView().getReportPreviewLabel().setImage(getReport().getPageImage(curPage));

			updateButtons();
		} catch (Exception e) {
			log.error(e, e);
		}
	}
	
	/**
	 * Reports that support a CSV export should override and return true.  The default is 
	 * false and the UI will disable the export button.
	 */
	protected boolean hasCsvExporter() {
		return false;
	}
	
	/**
	 * Derived should return a {@link CSVExporter} for the given filename which will then
	 * be executed in a background task with progress UI display.
	 */
	@Nullable
	protected CSVExporter getCsvExporter(String filename) throws ReportNoPagesException {
		return null;
	}
	
	/**
	 * Handler for "apply" button events. 
	 */
	protected abstract void doApply();
	
	@Override
	public ReportsTab getView() {
	    return view;
	}
}
