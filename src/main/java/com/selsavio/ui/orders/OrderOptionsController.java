/*
 * Drives the order options panel for the selected order: a tree of its boxes and items, shipping
 * and box fields bound to inspector rows, a rates tab, an issues tab, and actions to add, remove
 * and split boxes, weigh a box on a scale, and configure a shipping account. Notification-center
 * callbacks and widget listeners mostly queue work on the SWT thread through asyncExec, and most
 * of it ends in refresh. refresh compares the current tree selection, selected order ids and
 * revision number with cached copies, and rebuilds the tree and bound fields only when something
 * moved or a caller forces it. The cached canAddBox, canRemoveBox and canUseScale flags are
 * recomputed on refresh, and a notification is posted only when one of them flips.
 */
package com.selsavio.ui.orders;

import com.google.common.collect.ImmutableList;
import com.selsavio.base.Application;
import com.selsavio.base.SwtThread;
import com.selsavio.base.WindowManager;
import com.selsavio.controllers.IEnableAddBox;
import com.selsavio.controllers.IEnableIdentifyAndRemoveBox;
import com.selsavio.controllers.IEnableUseScale;
import com.selsavio.controllers.ViewController;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.notificationcenter.Notification;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.orders.OrderItem;
import com.selsavio.cordage.plugins.ShippingModule;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.util.CallbackTarget;
import com.selsavio.cordage.util.DoneMethod;
import com.selsavio.cordage.util.ScaleReadout;
import com.selsavio.cordage.util.inspector.InspectorRowProvider;
import com.selsavio.cordage.util.inspector.OrderInspectorRow;
import com.selsavio.data.OrderBuffer;
import com.selsavio.orders.CreateSplitOrderTask;
import com.selsavio.orders.OrderService;
import com.selsavio.ui.PageComposite;
import com.selsavio.ui.messageconsole.MessageConsole;
import com.selsavio.util.gui.CustomTabView;
import com.selsavio.util.gui.SGuiUtil;
import com.selsavio.util.gui.SStandardDialog;
import com.selsavio.util.gui.task.TaskProgressDialog;
import com.selsavio.util.inspector.DragAndDropBoltOn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TreeItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OrderOptionsController extends ViewController implements DragAndDropBoltOn.DragAndDropFinder, IEnableAddBox,
		IEnableIdentifyAndRemoveBox, IEnableUseScale {

	/**
	 * Selected order ids seen by the last refresh; null until the first refresh, and compared with
	 * Arrays.equals so a new array with the same ids does not count as a change.
	 */
	private long[] lastIds;

	/**
	 * Batch revision number from the last refresh; a higher value with unchanged ids means the
	 * selected orders were edited and the view must be rebuilt.
	 */
	private long lastSumRev;

	/**
	 * Tree selection seen by the last refresh, kept so a click on the row already selected does
	 * not trigger a rebuild.
	 */
	@Nullable
	private Object lastSelected = null;

	private final OrderOptionsComposite view;

	private RatesController ratesController;

	private IssuesViewController issuesViewController;

	private InspectorRowBackedFieldController[] fieldControllers;

	/**
	 * initView must run before setView, because it wires the listeners, builds the field
	 * controllers and does the first refresh that the view needs before it is handed to the base
	 * class and registered with the window manager.
	 */
	public OrderOptionsController(OrderOptionsComposite view) {
		super("com.selsavio.ui.orders.OrderOptions");

		this.view = view;

		initView();

		setView(view);

		WindowManager.getInstance().addController(this);
	}

	/**
	 * Attaches content and label providers, button, tab and menu listeners and notification
	 * observers, then binds each options widget to an inspector row path. Because it ends with
	 * refresh(false), every field and helper controller must exist before that last line.
	 */
	protected void initView() {
		TreeViewerColumn mainColumn = new TreeViewerColumn(view.getBoxItemTable(), view.getBoxItemTable().getTree()
				.getColumn(0));

		view.getBoxItemTable().setContentProvider(new BoxItemContentProvider(this));
		mainColumn.setLabelProvider(new BoxItemColumnLabelProvider(this, 0));

		// box button listeners
		view.getAddBoxButton().addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event e) {
				doAddBox();
			}
		});
		view.getRemoveBoxButton().addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event e) {
				doRemoveBox();
			}
		});
		// A page change updates the add and remove buttons, because both depend on whether the new
		// page shows the orders table.
		NotificationCenter.defaultCenter().addObserver(this, "refreshBoxButtons", "PageDidChangeNotification", null);

		view.getBoxItemTable().getTree().addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				refreshIfNeeded();
			}
		});

		view.getOrderOptionsRightComposite()
				.getOrderBoxOptionsComposite().weighButton.addSelectionListener(new SelectionAdapter() {

					public void widgetSelected(SelectionEvent e) {
						doUseScale();
					}
				});

		view.getOrderOptionsRightComposite()
				.getOrderBoxOptionsComposite().currentAccountLink.addSelectionListener(new SelectionAdapter() {

					public void widgetSelected(SelectionEvent e) {
						doConfigureNewAccount();
					}
				});

		view.getOrderOptionsRightComposite().getCtv().setTabSelectionCallback(new Listener() {

			@Override
			public void handleEvent(Event event) {
				handleTabSelection();
			}
		});

		// Filters keystrokes in the override weight box to digits, backspace, period and comma, so
		// both decimal separators can be typed. A zero character, as SWT reports for text not
		// typed as a single key, is let through unchanged.
		view.getOrderOptionsRightComposite()
				.getOrderBoxOptionsComposite().overrideWeightText.addListener(SWT.Verify, new Listener() {

					public void handleEvent(Event event) {

						event.doit = (event.character == 0) || Character.isDigit(event.character)
								|| event.character == SWT.BS || event.character == '.' || event.character == ',';
					}
				});

		// box item popup menu
		Menu menu = new Menu(view.getShell(), SWT.POP_UP);
		view.getBoxItemTable().getTree().setMenu(menu);

		menu.addListener(SWT.Show, new Listener() {

			public void handleEvent(Event e) {
				handleOrderOptionsRightCompositePopupShow(e);
			}
		});

		// Part data changes, selection changes, container changes and preference changes each have
		// their own handler. Most handlers only queue a refresh on the SWT thread.
		NotificationCenter.defaultCenter().addObserver(this, "itemPartDataDidChange",
				"PartNumberDataDidCreateNotification", null);
		NotificationCenter.defaultCenter().addObserver(this, "itemPartDataDidChange",
				"PartNumberDataDidChangeNotification", null);
		NotificationCenter.defaultCenter().addObserver(this, "itemPartDataDidChange",
				"PartNumberDataDidDeleteNotification", null);
		NotificationCenter.defaultCenter().addObserver(this, "selectionStateDidChange",
				"OrderSelectionStateDidChangeNotification", null);
		NotificationCenter.defaultCenter().addObserver(this, "handleContainerNotification",
				"ContainerDidCreateNotification", null);
		NotificationCenter.defaultCenter().addObserver(this, "handleContainerNotification",
				"ContainerDidChangeNotification", null);
		NotificationCenter.defaultCenter().addObserver(this, "handleContainerNotification",
				"ContainerDidDeleteNotification", null);
		NotificationCenter.defaultCenter().addObserver(this, "handlePreferenceChanged",
				"PreferenceDidChangeNotification", null);

		NotificationCenter.defaultCenter()
				.addObserver(this, "forceRefresh", "PreferenceChangeDidAffectOrder", null);

		NotificationCenter.defaultCenter().addObserver(this, "handleOutlinePageChanged", "PageDidChangeNotification",
				null);

		// Every controller gets the same row set, and each path names the row it edits. Paths
		// under "/Boxes/Box 1" are retargeted to the selected box through setOrderBox during
		// refresh.
		OrderInspectorRow[] rowSet = new OrderInspectorRowSet().rows;
		fieldControllers = (new InspectorRowBackedFieldController[] {
				new InspectorRowBackedFieldController(
						view.getOrderOptionsRightComposite().getOrderBoxOptionsComposite().shipViaCombo, rowSet,
						"/Shipping/nature:Order.shipVia", view.getOrderOptionsRightComposite()
								.getOrderBoxOptionsComposite().shipViaLabel),
				new InspectorRowBackedFieldController(
						view.getOrderOptionsRightComposite().getOrderBoxOptionsComposite().shipTypeCombo, rowSet,
						"/Shipping/nature:Order.shipType", view.getOrderOptionsRightComposite()
								.getOrderBoxOptionsComposite().shipTypeLabel),
				new InspectorRowBackedFieldController(
						view.getOrderOptionsRightComposite().getOrderBoxOptionsComposite().referenceCombo, rowSet,
						"/Custom Values/name:Reference 1"),
				new InspectorRowBackedFieldController(
						view.getOrderOptionsRightComposite().getOrderBoxOptionsComposite().residentialAddressButton,
						rowSet, "/Ship To/class:OrderInspectorRowAddressLineResidential"),
				new InspectorRowBackedFieldController(view.getOrderOptionsRightComposite()
						.getOrderBoxOptionsComposite().calculatedWeightText, rowSet,
						"/Boxes/Box 1/class:OrderInspectorRowBoxCalculatedWeight"),
				new InspectorRowBackedFieldController(view.getOrderOptionsRightComposite()
						.getOrderBoxOptionsComposite().overrideWeightText, rowSet,
						"/Boxes/Box 1/class:OrderInspectorRowBoxActualWeight"),
				new InspectorRowBackedFieldController(view.getOrderOptionsRightComposite()
						.getOrderBoxOptionsComposite().insuranceValueText, rowSet,
						"/Boxes/Box 1/Shipping/nature:OrderBox.insuredValue", view.getOrderOptionsRightComposite()
								.getOrderBoxOptionsComposite().insuranceValueLabel),
				new InspectorRowBackedFieldController(view.getOrderOptionsRightComposite()
						.getOrderBoxOptionsComposite().insuranceTypeCombo, rowSet,
						"/Boxes/Box 1/Shipping/nature:OrderBox.insuranceType", view.getOrderOptionsRightComposite()
								.getOrderBoxOptionsComposite().insuranceTypeLabel),
				new InspectorRowBackedFieldController(view.getOrderOptionsRightComposite()
						.getOrderBoxOptionsComposite().packageTypeCombo, rowSet,
						"/Boxes/Box 1/Shipping/nature:OrderBox.packageType"),
				new InspectorRowBackedFieldController(view.getOrderOptionsRightComposite()
						.getOrderBoxOptionsComposite().packageSizeCombo, rowSet,
						"/Boxes/Box 1/Shipping/class:OrderInspectorRowBoxPackageSize"),
				new InspectorRowBackedFieldController(
						view.getOrderOptionsRightComposite().getOrderBoxOptionsComposite().codCheckbox, rowSet,
						"/Boxes/Box 1/Shipping/nature:OrderBoxShipOptions.cod"),
				new InspectorRowBackedFieldController(
						view.getOrderOptionsRightComposite().getOrderBoxOptionsComposite().codValueText, rowSet,
						"/Boxes/Box 1/Shipping/nature:OrderBoxShipOptions.codAmount"),
				new InspectorRowBackedFieldController(view.getOrderOptionsRightComposite()
						.getOrderBoxOptionsComposite().deliveryConfirmationCombo, rowSet,
						"/Boxes/Box 1/Shipping/nature:OrderBoxShipOptions.confirmationType"),
				new InspectorRowBackedFieldController(view.getOrderOptionsRightComposite()
						.getOrderBoxOptionsComposite().declaredValueText, rowSet,
						"/Boxes/Box 1/Shipping/nature:OrderBox.declaredValue"),
				new InspectorRowBackedFieldController(view.getOrderOptionsRightComposite()
						.getOrderBoxOptionsComposite().descriptionText, rowSet,
						"/Boxes/Box 1/Shipping/class:OrderInspectorRowBoxDescriptionOfGoods") });

		// Makes the box tree a drag source and drop target. getDragItem and getDropTarget below
		// decide what moves and where it may land.
		new DragAndDropBoltOn(view.getBoxItemTable().getTree(), this);

		ratesController = new RatesController(view.getOrderOptionsRightComposite().getRatesComposite());

		issuesViewController = new IssuesViewController(view.getOrderOptionsRightComposite().getIssuesView());

		refresh(false);
	}

	/**
	 * Rebuilds the popup menu each time it opens, disposing the old items first, so the one entry
	 * always matches the current selection. Only selected OrderBox rows count, and the split entry
	 * is offered only when at least one box is selected and the first box's order has not shipped.
	 */
	private void handleOrderOptionsRightCompositePopupShow(Event e) {
		Menu menu = (Menu) e.widget;
		MenuItem[] menuItems = menu.getItems();
		for (MenuItem menuItem : menuItems) {
			menuItem.dispose();
		}

		TreeSelection selection = (TreeSelection) view.getBoxItemTable().getSelection();
		final List<OrderBox> boxesSelection = new ArrayList<OrderBox>();
		for (final Object selectedItem : selection.toList()) {
			if (selectedItem instanceof OrderBox)
				boxesSelection.add((OrderBox) selectedItem);
		}

		if (boxesSelection.size() > 0 && !boxesSelection.get(0).getOrder().hasShipped()) {
			final Runnable action = new Runnable() {

				public void run() {

					// Runs the split as a background task behind a progress dialog. When it
					// finishes, the done callback selects the order the task produced, moving the
					// user to the new order.
					final CreateSplitOrderTask splitTask = new CreateSplitOrderTask(boxesSelection);
					splitTask.done = new DoneMethod() {

						@Override
						public void done() {
							OrdersController.getInstance().selectOrderFromTask(splitTask);
						}
					};
					TaskProgressDialog.execute(splitTask.asBackgroundTask());
				}
			};

			SelectionAdapter listener = new SelectionAdapter() {

				public void widgetSelected(SelectionEvent e) {
					action.run();
				}
			};
			SGuiUtil.addMenuItem(menu, "Split into new Order", true, false, listener);
		}
	}

	/**
	 * Removes this controller from every notification it observes, so the center no longer calls
	 * back into disposed widgets.
	 */
	public void dispose() {
		NotificationCenter.defaultCenter().removeObserver(this);
	}

	/**
	 * Observer for PreferenceChangeDidAffectOrder. The forced refresh rebuilds the view even when
	 * the selection and revision checks in refresh would find nothing new.
	 */
	@CallbackTarget
	public void forceRefresh() {
		SwtThread.asyncExec(new Runnable() {

			public void run() {
				refresh(true);
			}
		});
	}

	/**
	 * Preference keys whose change forces a redraw: the weight unit labels and the default ship
	 * type and carrier shown in the fields.
	 */
	@SuppressWarnings("nls")
	final static List<RegistryKey> SETTINGS_AFFECTING_VIEW = ImmutableList.of(RegistryKey.WEIGHT_UNITS,
			RegistryKey.SETTINGS_DEFAULT_SHIP_TYPE, RegistryKey.SETTINGS_DEFAULT_SHIP_VIA);

	@CallbackTarget
	public void handlePreferenceChanged(@NotNull  Notification notification) {
		if (SETTINGS_AFFECTING_VIEW.contains(notification.getObject())) {
			SwtThread.asyncExec(new Runnable() {

				public void run() {
					refresh(true);
				}
			});
		}
	}

	@SuppressWarnings("nls")
	@CallbackTarget
	public void handleOutlinePageChanged(Notification notification) {
		Object newPage = notification.getObject();
		if (PageComposite.Page.INCOMPLETE_ORDERS.equals(newPage)
				&& OrdersController.getInstance().getVisibleOrderPKs().length > 0) {
			openIssuesTab();
		} else if (view.getOrderOptionsRightComposite().isOptionsTabSelected()) {
			refreshIfNeeded();
		}
	}

	@SuppressWarnings("nls")
	public void openIssuesTab() {
		SwtThread.asyncExec(new Runnable() {

			public void run() {
				CustomTabView ctv = view.getOrderOptionsRightComposite().getCtv();
				// The issues tab is at index 2, so the call is skipped when fewer than three tabs
				// exist.
				if (ctv.items() > 2)
					ctv.selectTabItem(2);
			}
		});
	}

	public void resetViewBounds() {
		if (view == null || view.isDisposed()) {
			return;
		}

		view.resetWeights();
	}

	/**
	 * The rates controller only works while its tab is showing. On selection it is first pointed
	 * at the box picked in the tree, which may be null, and then activated.
	 */
	public void handleTabSelection() {
		if (view.getOrderOptionsRightComposite().isRatesTabSelected()) {
			ratesController.setInterestedBox(getSelectedOrderBox());
			ratesController.setActive();
		} else {
			ratesController.setNotActive();
		}
	}

	@CallbackTarget
	public void selectionStateDidChange(Notification aNotification) {
		if (view == null || view.isDisposed()) {
			return;
		}

		// The notification's SelectionChanged flag becomes the force argument of refresh, so a
		// real selection change always rebuilds even if the id comparison would not catch it.
		final boolean selectionChanged = (boolean) aNotification.getUserInfo().get("SelectionChanged");
		SwtThread.asyncExec(new Runnable() {

			public void run() {
				refresh(selectionChanged);
			}
		});

	}

	@CallbackTarget
	public void itemPartDataDidChange(Notification aNotification) {
		if (view == null || view.isDisposed()) {
			return;
		}

		// The box tree is only filled when exactly one order is selected, so part data changes are
		// ignored for zero or several selected orders.
		if (getOrderPKs().length == 1) {
			SwtThread.asyncExec(new Runnable() {

				public void run() {
					refresh(false);
				}
			});
		}
	}

	@CallbackTarget
	public void handleContainerNotification(Notification aNotification) {
		if (view == null || view.isDisposed()) {
			return;
		}

		// A container change only touches box-level data, so only the field controllers are
		// re-pointed and refreshed; the tree and account link stay as they are.
		SwtThread.asyncExec(new Runnable() {

			public void run() {
				refreshOrderBoxes();
			}
		});
	}

	private void refreshIfNeeded() {
		SwtThread.asyncExec(new Runnable() {

			public void run() {
				refresh(false);
			}

		});
	}

	/**
	 * The account link is updated on every call. Example: ids go from null to {42} at revision 7,
	 * so the tree is rebuilt. A later call with {42} at revision 8 rebuilds again. A call with
	 * {42} at revision 8 and the same tree selection does nothing unless forceRefresh is true.
	 */
	private void refresh(boolean forceRefresh) {
		refreshCurrentAccountLink();

		boolean needRefresh = false;

		IStructuredSelection selection = (IStructuredSelection) view.getBoxItemTable().getSelection();
		if (!selection.equals(lastSelected)) {
			needRefresh = true;
			lastSelected = selection;
		}

		OrderSelectionState selectionState = OrderSelectionState.getInstance();
		// Checked on every call so the tree input follows the selected ids; a changed id set also resets
		// the revision baseline so the revision check below cannot fire twice for one change.
		if (!Arrays.equals(selectionState.sortedSelectedIds, lastIds)) {
			needRefresh = true;
			lastIds = selectionState.sortedSelectedIds;
			lastSumRev = selectionState.batchableRevisionNumber;
		}
		if (!needRefresh && selectionState.batchableRevisionNumber > lastSumRev) {
			needRefresh = true;
		}

		// The baseline is stored even when nothing else changed, so the next call only reacts to a
		// newer revision.
		lastSumRev = selectionState.batchableRevisionNumber;

		if (needRefresh || forceRefresh) {
			if (Application.inShutDownState())
				return;

			// A selection of zero or several orders gives an empty tree, because the box view only
			// handles a single order.
			view.getBoxItemTable().setInput(lastIds == null || lastIds.length != 1 ? new long[0] : lastIds);
			view.getBoxItemTable().refresh();
			selection = (IStructuredSelection) view.getBoxItemTable().getSelection();
			// After the rebuild the first row is selected if nothing is, so the field controllers
			// and rates tab always have a box to show when the order has one.
			if (selection.isEmpty() && view.getBoxItemTable().getTree().getItemCount() > 0)
				view.getBoxItemTable().getTree().setSelection(view.getBoxItemTable().getTree().getItem(0));

			refreshBoxButtons();

			// Like the box buttons, the weigh button and its notification change only when the
			// computed value flips.
			boolean previousCanUseScale = canUseScale;
			canUseScale = _canUseScale();
			if (canUseScale != previousCanUseScale) {
				NotificationCenter.defaultCenter().postNotification("CanUseScaleDidChangeNotification", this);
				view.getOrderOptionsRightComposite().getOrderBoxOptionsComposite().weighButton.setEnabled(canUseScale);
			}

			String weightUnit = Preferences.getInstance().getWeightUnits().getAbbreviation();
			view.getOrderOptionsRightComposite().getOrderBoxOptionsComposite().calculatedWeightUnitLabel
					.setText(weightUnit);
			view.getOrderOptionsRightComposite()
					.getOrderBoxOptionsComposite().overrideWeightUnitLabel.setText(weightUnit);

			// The first controller's rows are shared with all of them, so every field reads one
			// row set. Each controller is then pointed at the selected box number, or at -1 when
			// no box or item is selected.
			InspectorRowProvider[] rows = fieldControllers[0].getRows();
			for (InspectorRowBackedFieldController controller : fieldControllers) {
				controller.setRows(rows);

				OrderBox box = getSelectedOrderBox();
				controller.setOrderBox(box == null ? -1 : box.getBoxNumber().intValue());
				controller.refresh();
			}

			ratesController.setInterestedBox(getSelectedOrderBox());

			issuesViewController.setOrders(OrderSelectionState.getInstance().sortedSelectedIds);
		}
	}

	@SuppressWarnings("nls")
	private void refreshCurrentAccountLink() {
		final Link currentAccountLink = view.getOrderOptionsRightComposite()
				.getOrderBoxOptionsComposite().currentAccountLink;
		final Combo shipViaCombo = view.getOrderOptionsRightComposite()
				.getOrderBoxOptionsComposite().shipViaCombo;
		long orderPKs[] = OrderSelectionState.getInstance().getSelectedOrderPKs();

		if (orderPKs.length != 0 && !"Form Only".equalsIgnoreCase(shipViaCombo.getText())) {
			if (shipViaCombo.isEnabled() && shipViaCombo.getText().isEmpty()) {
				currentAccountLink.setText(orderPKs.length == 1 ? "Please select a shipper." : "");
			} else {
				Order order = OrderBuffer.getInstance().getOrderByPK(orderPKs[0]);
				if (order != null) {
					ShippingModule shippingModule = OrderService.getShippingModule(order);
					if (order.hasShipped() && order.getShippedWithAccount().isSet()) {
						currentAccountLink.setText(getAcountIdText(order.getShippedWithAccount().toString(),
								OrderBoxOptionsComposite.ACCOUNT_TEXT_WIDTH));
					} else if (shippingModule.isUnknown()) {
						currentAccountLink.setText("Unknown shipper.");
					} else {
						currentAccountLink.setText(getAccountLinkText(shippingModule.getActiveAccount()));
					}
				} else {
					currentAccountLink.setText("");
				}
			}
		} else {
			currentAccountLink.setText("");
		}

		// Text length changes with each branch, so the parent is laid out again to resize the
		// link.
		currentAccountLink.getParent().layout();
	}

	@SuppressWarnings("nls")
	private String getAccountLinkText(Account account) {
		if (account.isConfigured()) {
			Combo shipViaCombo = view.getOrderOptionsRightComposite()
					.getOrderBoxOptionsComposite().shipViaCombo;
			if ("USPS".equals(shipViaCombo.getText())) {
				return "";
			}

			return getAcountIdText(account.getDescription(), OrderBoxOptionsComposite.ACCOUNT_TEXT_WIDTH);
		} else {
			return "<A>Configure account</A>";
		}
	}

	/**
	 * Measures with a GC on the link itself so the width uses the link's font. The GC is disposed
	 * in finally because it holds a native resource.
	 */
	private String getAcountIdText(String text, int width) {
		Link currentAccountLink = view.getOrderOptionsRightComposite()
				.getOrderBoxOptionsComposite().currentAccountLink;
		GC gc = new GC(currentAccountLink);
		try {
			return SGuiUtil.getTextWithEllipsis(gc, text, width);
		} finally {
			gc.dispose();
		}
	}

	public void refreshOrderBoxes() {
		for (InspectorRowBackedFieldController controller : fieldControllers) {
			OrderBox box = getSelectedOrderBox();
			controller.setOrderBox(box == null ? -1 : box.getBoxNumber().intValue());
			controller.refresh();
		}
	}

	/**
	 * Last computed states of the box and scale actions. They start true and are recomputed by
	 * refreshBoxButtons and refresh, and other parts read them through canAddBox, canRemoveBox and
	 * canUseScale.
	 */
	protected boolean canAddBox = true;

	protected boolean canRemoveBox = true;

	protected boolean canUseScale = true;

	@CallbackTarget
	public void refreshBoxButtons() {
		boolean previousCanAddBox = canAddBox;
		canAddBox = _canAddBox();
		if (previousCanAddBox != canAddBox) {
			NotificationCenter.defaultCenter().postNotification("CanAddBoxDidChangeNotification", this);
			SwtThread.asyncExec(new Runnable() {

				public void run() {
					view.getAddBoxButton().setEnabled(canAddBox);
				}
			});
		}
		boolean previousCanRemoveBox = canRemoveBox;
		canRemoveBox = _canRemoveBox();
		if (previousCanRemoveBox != canRemoveBox) {
			NotificationCenter.defaultCenter().postNotification("CanRemoveBoxDidChangeNotification", this);
			SwtThread.asyncExec(new Runnable() {

				public void run() {
					view.getRemoveBoxButton().setEnabled(canRemoveBox);
				}
			});
		}
	}

	public boolean canAddBox() {
		return canAddBox;
	}

	/**
	 * Adding needs editable selected orders, a page with the orders table, and at least one
	 * selected order. doAddBox applies to all of them.
	 */
	public boolean _canAddBox() {
		if (!isEditable()) {
			return false;
		}

		boolean pageVisible = PageComposite.getPage().isPageWithOrdersTable();

		return (pageVisible && OrderSelectionState.getInstance().getSelectedOrderPKs().length > 0);
	}

	public boolean canRemoveBox() {
		return canRemoveBox;
	}

	/**
	 * Removing also needs a selected row and more than one top-level tree row, so the order keeps
	 * at least one box.
	 */
	public boolean _canRemoveBox() {
		if (!canAddBox()) {
			return false;
		}

		boolean pageVisible = PageComposite.getPage().isPageWithOrdersTable();

		IStructuredSelection selection = (IStructuredSelection) view.getBoxItemTable().getSelection();
		return (pageVisible && !selection.isEmpty() && view.getBoxItemTable().getTree().getItemCount() > 1);
	}

	/**
	 * Returns the current orders. This will be an empty array unless exactly
	 * one order is selected.
	 */
	protected long[] getOrderPKs() {
		long[] pks = OrderSelectionState.getInstance().sortedSelectedIds;

		if (pks == null || pks.length != 1) {
			return new long[0];
		} else {
			return pks;
		}
	}

	/**
	 * Returns the OrderBox represented by the first selected row. This will
	 * return null if the selection is empty.
	 * 
	 * If the selection is an order item, the box containing that item is
	 * returned.
	 */
	protected OrderBox getSelectedOrderBox() {
		IStructuredSelection selection = (IStructuredSelection) view.getBoxItemTable().getSelection();
		Object selected = selection.getFirstElement();
		OrderBox source = null;
		if (selected instanceof OrderBox)
			source = (OrderBox) selected;
		else if (selected instanceof OrderItem)
			source = ((OrderItem) selected).getBox();
		return source;
	}

	/**
	 * Whether the selected orders can be edited.
	 */
	private boolean isEditable() {
		return OrdersController.getInstance().isSelectedOrdersEditable();
	}

	public void doAddBox() {
		if (!isEditable()) {
			return;
		}

		// A selection of more than 200 orders is ignored as a whole, with no box added and no
		// message. Each order is locked on its own, and a lock is always released in finally even
		// if addBox throws. An order that cannot be fetched is reported to the message console and
		// skipped, so the others still get their box.
		long[] ids = OrderSelectionState.getInstance().getSelectedOrderPKs();
		if (ids.length > 200) {
			return;
		}

		for (long id : ids) {
			OrderBuffer buffer = OrderBuffer.getInstance();
			Order order = buffer.getAndLockOrder(id);
			if (order == null) {
				MessageConsole.addLineToHeader("Other Messages", "Box Add Error", "Unable to add box to order "
						+ id + ".");
				continue;
			}
			try {
				order.addBox(new OrderBox());
			} finally {
				buffer.releaseOrderLock(order);
			}
		}
	}

	public void doRemoveBox() {
		// The button is disabled during the removal and re-enabled in finally on every exit path,
		// including the early returns.
		view.getRemoveBoxButton().setEnabled(false);

		try {
			if (!isEditable()) {
				return;
			}

			{
				OrderBox source = getSelectedOrderBox();
				if (source == null) {
					SStandardDialog.displayErrorDialog("No box selected.");
					return;
				}
				// The box must still be in its order's box list by identity. A box no longer
				// attached, or one with no order, is ignored silently, since the tree may be
				// showing data that is no longer current.
				Order order = source.getOrder();
				boolean boxNotFound = true;
				if (null != order) {
					for (OrderBox box : order.getBoxes()) {
						if (box == source) {
							boxNotFound = false;
							break;
						}
					}
				}
				if (boxNotFound) {
					return;
				}

				if (source.getOrder().getBoxes().length < 2) {
					SStandardDialog.displayErrorDialog("The last box can't be removed.");
				} else {
					OrderBuffer buffer = OrderBuffer.getInstance();
					// The order is locked again through the buffer and the returned instance is
					// used. The box's items stay in the order, because removeBoxKeepItems is used
					// instead of a plain removal.
					order = buffer.getAndLockOrder(order);
					try {
						order.removeBoxKeepItems(source);
					} finally {
						buffer.releaseOrderLock(order);
					}
				}
			}
		} finally {
			view.getRemoveBoxButton().setEnabled(true);
		}
	}

	/**
	 * Returns an OrderItem array only when every selected row is an item. A mixed selection, or
	 * one of boxes, drags just the first selected element, and an empty selection gives the null
	 * that getFirstElement returns when nothing is selected.
	 */
	public Object getDragItem(Event e) {
		IStructuredSelection selection = (IStructuredSelection) view.getBoxItemTable().getSelection();

		// if it's items, return items
		boolean allOrderItems = false;
		for (Object each : selection.toList()) {
			if (!(each instanceof OrderItem)) {
				allOrderItems = false;
				break;
			} else {
				allOrderItems = true;
			}
		}

		if (allOrderItems) {
			OrderItem[] items = new OrderItem[selection.size()];
			int i = 0;
			for (Object each : selection.toList()) {
				items[i++] = (OrderItem) each;
			}
			return items;
		}

		return selection.getFirstElement();
	}

	@SuppressWarnings("nls")
	public Object getDropTarget(Event e) {
		TreeItem item = (TreeItem) e.item;
		if (item == null) {
			return null;
		}

		Object targetRowWrapper = item.getData();
		if (targetRowWrapper instanceof OrderBox) {
			return targetRowWrapper;
		}
		return null;
	}

	public boolean activateEdit(String inspectorPath) {
		return false;
	}

	public boolean canUseScale() {
		return canUseScale;
	}

	/**
	 * Weighing needs the orders table page, editable orders and exactly one selected order,
	 * matching the case where the box tree is filled.
	 */
	public boolean _canUseScale() {
		boolean pageVisible = PageComposite.getPage().isPageWithOrdersTable();

		return (pageVisible && isEditable() && OrderSelectionState.getInstance().sortedSelectedIds.length == 1);
	}

	/**
	 * Only the first scale returned by the poll is used. Its weight goes to the selected box while
	 * the box's order is locked, and the lock is released in finally.
	 */
	public void doUseScale() {
		ScaleReadout scales[];
		scales = ScaleReadout.pollScales();

		if (scales.length == 0) {
			Application.getSharedApplication()
					.displayErrorDialog(
							"No compatible USB scale detected. Check that your scale is on the list of ReadyShipper compatible scales, connected and on.",
							false);
			return;
		}

		OrderBuffer buffer = OrderBuffer.getInstance();

		OrderBox box = getSelectedOrderBox();
		Order o = buffer.getAndLockOrder(box.getOrder());
		try {
			box.setWeight(scales[0].getWeight());
		} finally {
			buffer.releaseOrderLock(o);
		}
	}

	@SuppressWarnings("nls")
	private void doConfigureNewAccount() {
		String shipVia = view.getOrderOptionsRightComposite()
				.getOrderBoxOptionsComposite().shipViaCombo.getText();
		if (shipVia.isEmpty()) {
			return;
		}

		long[] selectedOrderPKs = OrderSelectionState.getInstance().getSelectedOrderPKs();
		if (selectedOrderPKs.length > 0) {
			Order order = OrderBuffer.getInstance().getOrderByPK(selectedOrderPKs[0]);
			if (order != null) {
				ShippingModule shippingModule = OrderService.getShippingModule(order);
				if (!shippingModule.isUnknown()) {
					shippingModule.showAccountSettings();
				}
			}
		}
	}

	protected TreeViewer getBoxItemTreeViewer() {
		return view.getBoxItemTable();
	}
}
