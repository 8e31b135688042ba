/*
 * Drives an ImportOrdersBrowser: it creates or embeds the view, binds a buffered order table model
 * to its table, and routes button and menu events to handler methods. View Orders runs a download
 * task from the start of the chosen date range inside a progress dialog; Import Selected runs an
 * import task for the selected row keys and afterwards selects the imported orders in the main
 * program. Rows come from a search set that limits the order buffer to the importer's shadow
 * namespace, optionally widened by a preference to orders already imported from the same source
 * and store. A volatile flag, written when a download starts and when it finishes and read by the
 * button-update runnable, disables View Orders and Import Selected while a download runs.
 */
package com.selsavio.orderbrowser;

import com.selsavio.autoimport.AutoImportConfiguration;
import com.selsavio.base.Application;
import com.selsavio.base.ErrorMessageDialogExceptionHandler;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.DoneMethod;
import com.selsavio.data.BufferedOrderTableModel;
import com.selsavio.data.OrderBuffer;
import com.selsavio.data.OrderTableColumn;
import com.selsavio.importing.GetNewOrdersTask;
import com.selsavio.importing.ImportExportModule;
import com.selsavio.importing.ImportSelectedOrdersTask;
import com.selsavio.importing.Importer;
import com.selsavio.orders.OrderSearchSet;
import com.selsavio.plugins.ModuleProgramInterface;
import com.selsavio.ui.orders.OrderSearchController;
import com.selsavio.util.gui.SStandardDialog;
import com.selsavio.util.gui.SwtAbstractTableModelBoltOn;
import com.selsavio.util.gui.SwtAbstractTmViewOptionsController;
import com.selsavio.util.gui.task.TaskProgressDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

public class ImportOrdersBrowserController implements OrderSearchController.SearchSetProvider
{
	private ImportOrdersBrowser view;
	private Importer importer;
	private BufferedOrderTableModel model;
	private SwtAbstractTableModelBoltOn tmbo;
	private OrderSearchController searchController;
	private SwtAbstractTmViewOptionsController viewOptions;
	/**
	 * Volatile because the download's done callback clears it and a runnable queued on the UI
	 * thread reads it.
	 */
	private volatile boolean isViewOrdersInProgress = false;

	public ImportOrdersBrowserController(Composite parent, Importer importer)
	{
		this.importer = importer;
		this.createView(parent);
	}

	protected void createView(Composite parent)
	{
		// A null or Shell parent gets a standalone window; any other composite gets the browser
		// embedded directly.
		if ( (parent instanceof Shell) || (parent == null) )
		{
			this.view = new ImportOrdersBrowser((Shell) parent, this.getOrdersName());
		}
		else
		{
			this.view = new ImportOrdersBrowser(parent, SWT.NONE);
		}

		this.view.setFocus();
		// refreshUI runs before bindData, so it touches only the view; bindData must precede
		// wireEvents, which registers a callback on tmbo.
		this.refreshUI();
		this.bindData();
		this.wireEvents();
	}

	public void doSelectionChanged()
	{
		this.refreshUI();
	}

	private void refreshUI()
	{
		this.view.setOrdersName(this.getOrdersName());
		this.updateButtons();
		this.updateMarkImportedMenuItem();
	}

	/**
	 * Gives the ordersName from the Importer
	 */
	private String getOrdersName()
	{
		return this.importer.getOrdersName();
	}

	private void updateMarkImportedMenuItem()
	{
		// Mark as Imported is enabled only while at least one table row is selected.
		this. view.markImportedMenuItem.setEnabled(this.view.orders.getSelection().length > 0);
	}

	public void doImportSelected()
	{
		// Keys are collected on the UI thread before the task is built, so the task works on a
		// fixed set even if the selection changes.
		final long[] ids = this.getSelectedOrderPKs();
		final ImportSelectedOrdersTask task = new ImportSelectedOrdersTask(this.importer, ids);
		final BackgroundTask bt = task.asBackgroundTask();
		bt.done = new DoneMethod()
		{
			@Override
			public void done()
			{
				// Runs once the task ends and selects the keys the task reports as imported.
				ModuleProgramInterface.getInstance().selectOrders(task.getImportedIds());
			}
		};
		TaskProgressDialog.execute(bt, false, new ErrorMessageDialogExceptionHandler(
				String.format("%s orders import error", this.importer.getOrdersName())));
	}

	public void doAutoImport()
	{
		AutoImportConfiguration autoImportConfiguration = this.importer.getAutoImportConfiguration();
		if (autoImportConfiguration == null)
		{
			return;
		}
		else
		{
			autoImportConfiguration.openInAutoImport();
		}
	}

	public void doViewOrders()
	{
		// Setting the flag before building the task disables the buttons at once; the catch block
		// resets it if task creation or the dialog throws.
		this.isViewOrdersInProgress = true;
		this.updateButtons();

		try
		{
			final GetNewOrdersTask getNewOrdersTask = new GetNewOrdersTask(this.importer,
					this.getDateRange().getStartDate());
			final BackgroundTask task = getNewOrdersTask.asBackgroundTask();

			// Save current time for updating last view import time if the ViewOrders task completes successfully
			final DateTime lastViewImportTime = new DateTime();
			task.done = new DoneMethod()
			{
				@Override
				public void done()
				{
					try
					{
						// The last-view time is saved, and the empty-result message shown, only
						// when the task reports completion.
						if (getNewOrdersTask.completed)
						{
							importer.setLastViewImportTime(lastViewImportTime);
							if (getNewOrdersTask.hasNoNewOrdersFound())
							{
								SStandardDialog.displayMessageDialog("No new orders found.", true);
							}
						}
					}
					finally
					{
						// The finally block clears the flag even if saving the time or showing the
						// dialog throws.
						isViewOrdersInProgress = false;
					}
					updateButtons();
				}
			};

			TaskProgressDialog.execute(task, false, new ErrorMessageDialogExceptionHandler(
					String.format("%s orders download error", this.importer.getOrdersName())));
		}
		catch (Exception e)
		{
			Application.getSharedApplication().displayErrorDialog(e.getMessage(), true);
			this.isViewOrdersInProgress = false;
		}
	}

	@NotNull
	public ImportExportModule.DateRange getDateRange()
	{
		// The combo index picks the range at the same position in the importer's list, because
		// bindData filled the combo from that list in order; bindData selects index 0 by default.
		return (ImportExportModule.DateRange) this.importer.getViewImportDateRanges().get(this.view.dateRangeCombo.getSelectionIndex());
	}

	private void handleTableReload()
	{
		this.refreshUI();
	}

	private void wireEvents()
	{
		this.view.orders.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				doSelectionChanged();
			}
		});

		this.view.importSelectedButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				doImportSelected();
			}
		});

		this.view.viewOrdersButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				doViewOrders();
			}
		});

		this.view.autoImportButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				doAutoImport();
			}
		});

		// After each table reload the description, buttons and menu item are refreshed to match
		// the new selection.
		this.tmbo.setOnReloadCallback(new Runnable()
		{
			@Override
			public void run()
			{
				handleTableReload();
			}
		});

		this.view.selectAllItem.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				doSelectAll();
			}
		});
		this.view.selectNoneItem.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				doSelectNone();
			}
		});
		this.view.invertSelectionItem.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				doSelectInvert();
			}
		});

		this.view.displayImportedItem.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				doDisplayImportedToggle();
			}
		});

		this.view.viewOptionsMenuItem.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				doShowViewOptions();
			}
		});

		this.view.markImportedMenuItem.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				doMarkOrdersAsImported();
			}
		});
	}

	public void doDisplayImportedToggle()
	{
		// Flips the stored preference, then rebuilds the search set so the table reflects the new
		// choice right away.
		Preferences.getInstance().setDisplayImportedOrders(!Preferences.getInstance().isDisplayImportedOrders());
		this.updateSearchSet();
	}

	private void updateSearchSet()
	{
		// Uses the search controller's set once it exists, and this class's own set before then.
		this.model.setUnsortedSearchSet(this.getFinalSearchSet());
	}

	public long[] getSelectedOrderPKs()
	{
		final ArrayList<Long> ids = new ArrayList<Long>();
		// syncExec lets this run from a worker thread while the table is read on the UI thread.
		SwtThread.syncExec(new Runnable()
		{
			@Override
			public void run()
			{
				int[] selections = view.orders.getSelectionIndices();
				if (selections.length == 0)
				{
					return;
				}

				for (int i = 0; i < selections.length; i++)
				{
					try
					{
						// A selection index the model cannot resolve is skipped, so the result can
						// be shorter than the selection.
						ids.add(model.getRowId(selections[i]));
					}
					catch (ArrayIndexOutOfBoundsException ignore) {}
				}
			}
		});
		return CoreUtil.toLong(ids);
	}

	private void bindData()
	{
		OrderBuffer b = OrderBuffer.getInstance();
		// searchController is still null here, so the model starts from getSearchSet directly.
		this.model = new BufferedOrderTableModel(b, this.getFinalSearchSet(), this.importer
				.getImportOrdersBrowserColumns());
		// Registers the model for OrderDidChangeNotification, with handleOrderDidSave as the
		// method to call on it.
		NotificationCenter.defaultCenter().addObserver(this.model, "handleOrderDidSave",
				"OrderDidChangeNotification", null);

		this.model.setActiveColumns(this.importer.getImportOrdersBrowserColumns());
		this.tmbo = new SwtAbstractTableModelBoltOn(this.importer.getOrdersName() + " Import Orders Browser",
				this.view.orders, this.model, false);
		this.tmbo.setDeletionCallback(new Runnable()
		{
			@Override
			public void run()
			{
			}
		});

		this.viewOptions = new SwtAbstractTmViewOptionsController(this.model);

		// set default sort order by order date
		int orderDateColumn = Arrays.asList(this.model.getActiveColumns()).indexOf(
				OrderTableColumn.ORDER_DATE.getColumnValue());
		List<Integer> indexes = new ArrayList<Integer>(1);
		indexes.add(orderDateColumn);
		List<Integer> d = new ArrayList<Integer>(1);
		d.add(0);
		this.model.setRetainedSortOrder(indexes, d);
		this.model.sort();

		// Items are listed in the same order that getDateRange uses to map the selected index back
		// to a range.
		this.view.dateRangeCombo.setItems(CoreUtil.toString(this.importer.getViewImportDateRanges().array()));
		this.view.dateRangeCombo.select(0);
		this.view.displayImportedItem.setSelection(this.isDisplayImported());

		// Created last and handed this object as its provider; from here on getFinalSearchSet
		// returns this controller's set.
		this.searchController = new OrderSearchController(this.view.searchText, null, this.model, this, this.view.orders);
	}

	public void doShowViewOptions()
	{
		this.viewOptions.setVisible(true);
	}

	private OrderSearchSet getFinalSearchSet()
	{
		return (this.searchController != null) ? this.searchController.getSearchSet() : this.getSearchSet();
	}

	@Override
	public OrderSearchSet getSearchSet()
	{
		// The preference picks between the shadow-only set and the wider set that also includes
		// imported orders.
		return this.isDisplayImported() ? this.createShadowAndImportedOrdersSearchSet()
				: this.createShadowOrdersSearchSet();
	}

	@NotNull
	private OrderSearchSet createShadowOrdersSearchSet()
	{
		OrderSearchSet s = OrderBuffer.SEARCH_SET_ALL_ORDERS_IN_ALL_NAMESPACES.copy();
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(this.importer.getShadowOrdersNamespace());
		// Excluding archived rows means orders flagged by MarkOrdersAsImportedTask drop out of
		// this view.
		s.addHorizontalAndSet("namespace = ? and archived = 0", params);
		return s;
	}

	@NotNull
	private OrderSearchSet createShadowAndImportedOrdersSearchSet()
	{
		OrderSearchSet s = OrderBuffer.SEARCH_SET_ALL_ORDERS_IN_ALL_NAMESPACES.copy();
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(this.importer.getShadowOrdersNamespace());
		params.add(this.importer.getOrdersSourceName());
		String storeIdSql = "";
		if (this.importer.getStoreId() != null)
		{
			params.add(this.importer.getStoreId());
			storeIdSql = " AND (store_id = ?)";
		}

		// Parameters bind left to right: with a store id, [shadow namespace, source name, store
		// id] fill the three placeholders; without one, only the first two are used, and archived
		// rows are not excluded here.
		s.addHorizontalAndSet("((namespace = ?) OR ((namespace = '') AND (source = ?)" + storeIdSql + "))", params);
		return s;
	}

	private boolean isDisplayImported()
	{
		return Preferences.getInstance().isDisplayImportedOrders();
	}

	protected void doSelectAll()
	{
		// Setting the selection in code fires no selection event, so doSelectionChanged is called
		// to update buttons and the menu item.
		this.view.orders.setSelection(0, this.model.getRowCount());
		this.doSelectionChanged();
	}

	protected void doSelectInvert()
	{
	}

	protected void doMarkOrdersAsImported()
	{
		// Runs in a progress dialog over the current selection, with no completion callback and no
		// error handler attached.
		TaskProgressDialog.execute(new MarkOrdersAsImportedTask(this.getSelectedOrderPKs()).asBackgroundTask(), false);
	}

	protected void doSelectNone()
	{
		// -1 is not a valid row index, so this clears the selection; the refresh that follows is
		// again done by hand.
		this.view.orders.setSelection(-1);
		this.doSelectionChanged();
	}

	private void updateButtons()
	{
		// asyncExec lets any thread call this; the disposal checks cover the window closing before
		// the runnable runs.
		SwtThread.asyncExec(new Runnable()
		{
			@Override
			public void run()
			{
				if ( (view != null) && !view.isDisposed())
				{
					if ( (view.viewOrdersButton != null)
							&& !view.viewOrdersButton.isDisposed())
					{
						view.viewOrdersButton
								.setEnabled(!isViewOrdersInProgress);
					}
					if ( (view.importSelectedButton != null)
							&& !view.importSelectedButton.isDisposed())
					{
						// Import needs no download in progress and at least one selected row.
						view.importSelectedButton
								.setEnabled(!isViewOrdersInProgress
										&& (view.orders.getSelectionCount() > 0));
					}
					if ( (view.autoImportButton != null)
							&& !view.autoImportButton.isDisposed())
					{
						// Depends only on whether the importer supports auto import, never on the
						// selection.
						view.autoImportButton
								.setEnabled(importer.hasAutoImportSupport());
					}
					return;
				}
			}
		});
	}
}
