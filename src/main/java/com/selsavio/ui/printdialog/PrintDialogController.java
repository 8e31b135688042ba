/*
 * Opens the print dialog for an array of order primary keys and fills its table in the background.
 * The static open creates a controller, stores the keys, builds the view on first access, shows it
 * and then starts an OrderExaminer task through ActivityDisplayTaskProgress. That task looks up
 * each order, works out a note saying why it may not print, and posts a single runnable to the UI
 * thread that adds all the rows and packs the columns. Every button closes the dialog. Print and
 * Save to PDF then pass the same key array to PrintHandler.
 */
package com.selsavio.ui.printdialog;

import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.orders.Order;
import com.selsavio.data.OrderBuffer;
import com.selsavio.orders.OrderService;
import com.selsavio.printing.PrintHandler;
import com.selsavio.ui.activity.ActivityDisplayTaskProgress;
import com.selsavio.util.gui.SGuiUtil;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.jetbrains.annotations.NotNull;

/**
 * Controls the Print Dialog.
 */
public class PrintDialogController {
	private PrintDialog view;
	/**
	 * The caller's array is stored as-is and later passed to PrintHandler, so it must not change
	 * while the dialog is open.
	 */
	private long[] collectionToPrint;

	/**
	 * The constructor is private, so controllers are only made through the static open method.
	 */
	private PrintDialogController() {
	}

	/**
	 * Builds the view lazily, so initView runs at most once for each controller.
	 */
	private PrintDialog getView() {
		if (view == null)
			initView();
		return view;
	}

	public static void open(final long[] collectionToPrint) {
		PrintDialogController controller = new PrintDialogController();
		controller.setPrintList(collectionToPrint);
		PrintDialog view = controller.getView();
		view.open();
		// The rows are loaded after the view exists and is visible, and loadOrders reads the view
		// field that getView has already set.
		controller.loadOrders();
	}

	private class OrderExaminer extends BackgroundTask {

		private final Table table;
		private final long[] collectionToPrint;
		private int workDone;

		public OrderExaminer(final Table table, final long[] collectionToPrint, final String name) {
			super(name);
			this.table = table;
			this.collectionToPrint = collectionToPrint;
			workDone = 0;
		}

		@Override
		public Object call() {
			// Three parallel lists, one entry per key, are built without touching any widget.
			// Widgets are only touched inside the runnable posted to the UI thread.
			final ArrayList<String> ids = new ArrayList<>();
			final ArrayList<String> idnos = new ArrayList<>();
			final ArrayList<String> notes = new ArrayList<>();
			OrderBuffer buffer = OrderBuffer.getInstance();

			for (long id : collectionToPrint) {
				Order o = buffer.getOrderByPK(id);
				String note = "";
				// The notes are checked in order. An unshipped order only gets the not-shipped
				// note, even if it is also past the print limit. A shipped order that printing is
				// not allowed for gets the time-limit note. Any other order gets an empty note.
				if (!o.hasShipped())
					note = "Order has not been shipped.";
				else if (!OrderService.isPrintAllowed(o))
					note = "Order is past the 24 hour print time limit.";

				ids.add(o.getId());
				idnos.add(o.getOrderNumberEffective().toString());
				notes.add(note);
				// Counts processed orders for progress against getTotalWork. For example, with
				// five keys, three orders done reports 3 of 5.
				workDone++;
			}

			SwtThread.asyncExec(new Runnable() {
				@Override
				public void run() {
					if (table == null || table.isDisposed())
						return; // The print window has been closed

					for (int i = 0; i < ids.size(); i++) {
						TableItem item = new TableItem(table, SWT.NONE);
						item.setText(new String[] { ids.get(i), idnos.get(i), notes.get(i) });
					}
					// Packing resizes each column to fit its new contents, replacing the 100-pixel
					// widths the view started with.
					table.getColumn(0).pack();
					table.getColumn(1).pack();
					table.getColumn(2).pack();
				}
			});

			// The task has no result value, because its output goes straight into the table.
			return null;
		}

		@Override
		public long getTotalWork() {
			return collectionToPrint.length;
		}

		public long getWorkDone() {
			return workDone;
		}

		@Override
		@NotNull
		public String getWorkTask() {
			return "Examining orders...";
		}
	}

	private void loadOrders() {
		ActivityDisplayTaskProgress.execute(new OrderExaminer(view.getTable(), collectionToPrint, "Preparing to print..."));
	}

	private void initView() {
		// PRIMARY_MODAL blocks input to the main window, which is the parent, while the dialog is
		// open.
		view = new PrintDialog(MainFrame.getShell(), SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL);
		SGuiUtil.centerShellRelative(view.getShell(), MainFrame.getShell());
		SGuiUtil.remember("com.selsavio.ui.printdialog.PrintDialog", view.getShell());
		view.getTable().clearAll(); // Since we don't store the controller anywhere, this is the first time this has been called.

		view.getCancelButton().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				cancelPressed();
			}
		});
		view.getPrintButton().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				printPressed();
			}
		});
		view.getSaveToPdfButton().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				pdfPressed();
			}
		});
	}

	public void open() {

	}

	private void setPrintList(long[] oc) {
		collectionToPrint = oc;
	}

	/**
	 * The dialog is disposed first, then the stored keys are handed to PrintHandler.
	 */
	private void pdfPressed() {
		view.close();
		PrintHandler.exportOrderPdfs(collectionToPrint);
	}

	private void printPressed() {
		view.close();
		PrintHandler.printOrders(collectionToPrint);
	}

	private void cancelPressed() {
		view.close();
	}
}
