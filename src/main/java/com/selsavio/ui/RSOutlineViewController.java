/*
 * Builds and maintains the left-hand outline of order views, saved searches, products, reports,
 * automators and settings, keeping the `items` list in step with the tree shown by `OutlineView`.
 * The constructor fills every category and then wires events. After that, notifications from
 * `NotificationCenter` rebuild the saved-search and automator categories on the SWT thread, and
 * order and network notifications feed a delayed badge refresh. Orders dragged onto certain order
 * items are archived, unarchived, held, released or soft-locked through `OrderPeer`. Disposing the
 * view undoes the observer and plugin listener registrations.
 */
package com.selsavio.ui;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.selsavio.base.Application;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.automation.Rule;
import com.selsavio.cordage.notificationcenter.Notification;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.plugins.automation.AutomationManager;
import com.selsavio.cordage.plugins.automation.AutomationPlugin;
import com.selsavio.cordage.plugins.automation.AutomationRule;
import com.selsavio.cordage.plugins.automation.AutomationRuleManager;
import com.selsavio.cordage.plugins.automation.AutomationTrigger;
import com.selsavio.cordage.util.CallDelayer;
import com.selsavio.cordage.util.CallbackTarget;
import com.selsavio.data.OrderBuffer;
import com.selsavio.data.OrdersTransfer;
import com.selsavio.model.OrderPeer;
import com.selsavio.network.NetworkManager;
import com.selsavio.orders.OrderRef;
import com.selsavio.orders.OrderService;
import com.selsavio.orders.SearchDescription;
import com.selsavio.orders.SearchSet;
import com.selsavio.plugins.automation.AutomationRulesList;
import com.selsavio.plugins.scripting.automation.SmartSearch;
import com.selsavio.plugins.scripting.automation.SmartSearchEditorController;
import com.selsavio.plugins.scripting.automation.SmartSearchManager;
import com.selsavio.plugins.scripting.automation.SmartSearchNotificationData;
import com.selsavio.ui.orders.OrdersController;
import com.selsavio.util.gui.SStandardDialog;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RSOutlineViewController {
	private static final Logger trace = Logger.getLogger("trace");

	/** item name which is never visualized as a business object,
	 * used to make an otherwise empty category visible
	 */
	public static final String PLACE_HOLDER_ITEM_NAME = "placeHolderItem***";
	/**
	 * Used by getCurrentRuleItems to tell plugin automator items apart from rule items in the
	 * AUTOMATORS category; a rule whose name equals one of these labels would be excluded too.
	 */
	public static final Set<String> LEGACY_AUTOMATOR_LABELS = ImmutableSet.of("Address Validation", "Auto Import", "Auto Emailer", "Ship Type Converter");

	private final OutlineView view;
	/**
	 * Created in wireEvents; order and network notifications call callSoon on it instead of
	 * updating badges directly, so the badge refresh goes through the delayer rather than running
	 * once per notification.
	 */
	private CallDelayer updateSourceBadgesCaller;
	/**
	 * Assigned in fillItems; five of these six references are compared with equals against a tree
	 * item's data in dragOver and handleDrop to recognise drop targets.
	 */
	private OutlineItem lastImport;
	private OutlineItem allUnarchived;
	private OutlineItem archivedOrders;
	private OutlineItem onHold;
	private OutlineItem myOrders;
	private OutlineItem unShipped;

	/** list on left with item locations */
	private final List<OutlineItem> items = new ArrayList<OutlineItem>();

	/**
	 * Creates an OutlineView in parent with no style bits and delegates to the view constructor.
	 */
	public RSOutlineViewController(final Composite parent) {
		this(createView(parent));
	}

	private static OutlineView createView(final Composite parent) {
		return new OutlineView(parent, SWT.NONE);
	}

	/**
	 * Redraw is off and layout is deferred while many tree items are added, so the tree is laid
	 * out once at the end. fillItems must run before wireEvents, because wireEvents requests a
	 * badge refresh over the filled items and attaches drop support to the tree.
	 */
	public RSOutlineViewController(final OutlineView view) {
		this.view = view;
		view.setRedraw(false);
		view.setLayoutDeferred(true);
		fillItems();
		wireEvents();
		view.setLayoutDeferred(false);
		view.setRedraw(true);
	}

	public OutlineView getView() {
		return view;
	}

	/**
	 * Clears both the list and the view before rebuilding, so a repeated call does not duplicate
	 * entries. Items are appended in display order: orders, saved searches, products and reports,
	 * automators, then settings.
	 */
	private void fillItems() {
		items.clear();
		view.removeAll();

		// Items with a badge get a provider that counts orders matching a search set; here the set
		// selects unarchived orders.
		allUnarchived = new OutlineItem("ORDERS", "All Unarchived", "fugue/box.png", PageComposite.Page.ALL_UNARCHIVED_ORDERS).setHasBadge(true).
		setBadgeLabelProvider(new OrderBadgeLabelProvider(new SearchDescription().unarchived().buildCountSearchSet()));

		final OutlineItem[] orderItems = {allUnarchived,
		lastImport = new OutlineItem("ORDERS", "Last Import", "fugue/clock.png", PageComposite.Page.LAST_IMPORT_ORDERS),
		myOrders = new OutlineItem("ORDERS", "My Orders", "fugue/briefcase.png", PageComposite.Page.MY_LOCKED_ORDERS),
		unShipped = new OutlineItem("ORDERS", "Unshipped", "fugue/smiley-sleep.png", PageComposite.Page.UNSHIPPED_ORDERS).setHasBadge(true).
			setBadgeLabelProvider(new OrderBadgeLabelProvider(new SearchDescription().unshipped().notOnHold().buildCountSearchSet())),
		onHold = new OutlineItem("ORDERS", "On Hold", "fugue/on-hold.png", PageComposite.Page.ON_HOLD).setHasBadge(true)
			.setBadgeLabelProvider(new OrderBadgeLabelProvider(new SearchDescription().unshipped().onHold().buildCountSearchSet())),
		new OutlineItem("ORDERS", "Shipping Genie", "fugue/exclamation.png", PageComposite.Page.INCOMPLETE_ORDERS)
			.setHasBadge(true).setBadgeLabelProvider(new OrderBadgeLabelProvider(new SearchDescription().unshipped().incomplete().buildCountSearchSet())),
		archivedOrders = new OutlineItem("ORDERS", "Archived", "fugue/drawer.png", PageComposite.Page.ARCHIVED_ORDERS)};

		final OutlineItem[] generalItems = {
		new OutlineItem("PRODUCTS", "All", "fugue/price-tag-label.png", PageComposite.Page.ALL_SHIPPING_PRODUCT),
		new OutlineItem("PRODUCTS", "Most Recent", "price-tag-label-recent.png", PageComposite.Page.MOST_RECENT_SHIPPING_PRODUCT),
		new OutlineItem("REPORTS", "Carrier Report", "carrier-report-icon.png", PageComposite.Page.REPORTS_CARRIER),
		new OutlineItem("REPORTS", "Order Report", "order-report-icon.png", PageComposite.Page.REPORTS_ORDER),
		new OutlineItem("REPORTS", "Pick Report", "fugue/document-task.png", PageComposite.Page.REPORTS_PICK),
		new OutlineItem("REPORTS", "Ship Manifest", "ship-manifest-report-icon.png", PageComposite.Page.REPORTS_SHIPMANIFEST),
		new OutlineItem("REPORTS", "Packing Slip", "packingslip-report-icon.png", PageComposite.Page.REPORTS_PACKINGSLIP)
		};
		final OutlineItem[] settingsItems = {
		new OutlineItem("SETTINGS", "Settings", "fugue/switch.png", PageComposite.Page.SETTINGS_OPTIONS),
		new OutlineItem("SETTINGS", "Shipper Accounts", "fugue/box-label.png", PageComposite.Page.SETTINGS_ACCOUNTS),
		new OutlineItem("SETTINGS", "Stores", "store.png", PageComposite.Page.SETTINGS_STORES),
		new OutlineItem("SETTINGS", "Labels & Forms", "create-label-icon.png", PageComposite.Page.SETTINGS_LABELSANDFORMS),
		new OutlineItem("SETTINGS", "Packaging", "fugue/ruler.png", PageComposite.Page.SETTINGS_PACKAGE),
		new OutlineItem("SETTINGS", "Ship From", "fugue/marker.png", PageComposite.Page.SETTINGS_SHIP_FROM_ADDRESS),
		new OutlineItem("SETTINGS", "Networking", "network-settings.png", PageComposite.Page.SETTINGS_NETWORKING)
				.setHasBadge(true).setBadgeEnabled(false).setBadgeLabelProvider(new NetworkNodesBadgeLabelProvider())
		};

		items.addAll(Arrays.asList(orderItems));

		// When there are no smart searches, a placeholder item is added only so that the SAVED
		// SEARCHES category exists in the view and later additions have a category to go into.
		final List<OutlineItem> smartSearchItems = createSmartSearchItems();
		if (smartSearchItems.isEmpty()) {
			//create an item to make a category visible, it will be removed later
			smartSearchItems.add(new OutlineItem("SAVED SEARCHES", PLACE_HOLDER_ITEM_NAME, null, null));
		}
		items.addAll(smartSearchItems);

		items.addAll(Arrays.asList(generalItems));

		// Besides building items, this registers automatorPropertyListener on every automation
		// plugin.
		final OutlineItem[] automatorItems = getAutomatorItems();

		items.addAll(Arrays.asList(automatorItems));
		items.addAll(Arrays.asList(settingsItems));

		// The placeholder only creates its category with index 1, the same group index that
		// handleSmartSearchChange later passes to addItems; every other item is added as a visible
		// row.
		for (final OutlineItem item : items) {
			if (PLACE_HOLDER_ITEM_NAME.equals(item.name)) {
				//creates a category if new
				view.getOrCreateCategory(item, 1);
			} else {
				view.addItem(item);
			}
		}

		//remove the place holder items again
		Iterables.removeIf(items, new Predicate<OutlineItem>() {
			@Override
			public boolean apply(@NotNull final OutlineItem outlineItem) {
				return PLACE_HOLDER_ITEM_NAME.equals(outlineItem.name);
			}
		});

		view.expandAllCategories();
		view.layout(true, true);

	}

	@NotNull
	private List<OutlineItem> createSmartSearchItems() {
		// Lists.transform returns a lazy view that would create new OutlineItem objects on every
		// access. Copying it into an ArrayList fixes the instances and gives fillItems a mutable
		// list it can add a placeholder to. Each item links to a page named "smartsearch:" plus
		// the search name and keeps the raw name as data, which handleSmartSearchChange matches
		// against.
		return new ArrayList<OutlineItem>(Lists.transform(SmartSearchManager.getInstance().getSmartSearches(),
				new Function<SmartSearch, OutlineItem>() {
					public OutlineItem apply(final SmartSearch smartSearch) {
						return new OutlineItem("SAVED SEARCHES", smartSearch.getDisplayName(), "folder-magnifier.png",
								new PageComposite.Page(0, 0, "smartsearch:" + smartSearch.getName()), smartSearch.getName());
					}
				}));
	}

	@NotNull
	private List<OutlineItem> createAutomationRuleItems() {
		// Each rule is cast to AutomationRule and shown under its name; its item is disabled when
		// the rule's trigger is AutomationTrigger.NONE. The list is copied for the same reason as
		// in createSmartSearchItems.
		final AutomationRulesList rules = AutomationRuleManager.getInstance().getRules();
		return new ArrayList<OutlineItem>(Lists.transform(rules, new Function<Rule, OutlineItem>() {
			@Override
			public OutlineItem apply(@NotNull final Rule rule) {
				final OutlineItem outlineItem = new OutlineItem("AUTOMATORS", ((AutomationRule)rule).getName(), "wand.png", new PageComposite.Page(17, 0, ((AutomationRule)rule).getName()), ((AutomationRule)rule).getName());
				outlineItem.setEnabled(!((AutomationRule)rule).getTrigger().equals(AutomationTrigger.NONE));
				return outlineItem;
			}
		}));
	}
	
	/**
	 * Plugin items come first, then rule items. Each call adds automatorPropertyListener to every
	 * plugin again, so any code that rebuilds through this method must first remove the listener,
	 * as handleSettingsReload does.
	 */
	private OutlineItem[] getAutomatorItems() {

		final List<OutlineItem> list = new ArrayList<OutlineItem>();

		for (AutomationPlugin p : AutomationManager.getAutomationPlugins()) {
			p.addPropertyChangeListener("IS_ENABLED", automatorPropertyListener);
			final OutlineItem item = new OutlineItem("AUTOMATORS", p.getName(), "wand.png",
					new PageComposite.Page(4, 0, p.getName()))
					.setEnabled(p.isAutomatic());
			list.add(item);
		}

		list.addAll(createAutomationRuleItems());

		return list.toArray(new OutlineItem[list.size()]);
	}

	/**
	 * clicks will notify others of view switch and reaction to drag and drop
	 */
	private void wireEvents() {
		// Clicking an item whose link is a PageComposite.Page switches the page view; links of any
		// other type are ignored.
		view.linkHandler = new OutlineView.LinkHandler() {
			public void handleLink(final Object link) {
				if (link instanceof PageComposite.Page) {
					PageComposite.setPageView((PageComposite.Page)link);
				}
			}
		};

		updateSourceBadgesCaller = new CallDelayer("updateSourceBadges", new Runnable() {
			public void run() {
				updateSourceBadges();
			}
		}, 500, 1500);

		// Observers are registered by method name, so renaming handlePageChange,
		// handleSmartSearchChange or the other targets requires changing these strings.
		NotificationCenter.defaultCenter().addObserver(updateSourceBadgesCaller, "callSoon", "OrderDidSaveNotification", null);
		NotificationCenter.defaultCenter().addObserver(updateSourceBadgesCaller, "callSoon", "OrderDidChangeNotification", null);
		NotificationCenter.defaultCenter().addObserver(updateSourceBadgesCaller, "callSoon", "OrderDidDeleteNotification", null);
		NotificationCenter.defaultCenter().addObserver(updateSourceBadgesCaller, "callSoon", "NetworkClientDidConnectNotification", null);
		NotificationCenter.defaultCenter().addObserver(updateSourceBadgesCaller, "callSoon", "NetworkClientDidDisconnectNotification", null);

		NotificationCenter.defaultCenter().addObserver(this, "handlePageChange", "PageDidChangeNotification", null);
		NotificationCenter.defaultCenter().addObserver(this, "handlePluginReload", "PluginDidReloadNotification", null);
		NotificationCenter.defaultCenter().addObserver(this, "handleSettingsReload", "SettingsDidReloadNotification", null);

		NotificationCenter.defaultCenter().addObserver(this, "handleSmartSearchChange", "SmartSearchDidChangeNotification", null);
		NotificationCenter.defaultCenter().addObserver(this, "handleAutomationRuleChange", "AutomationRuleDidChangeNotification", null);

		createDropSupport();
		// Requests the first badge refresh now that the items exist.
		updateSourceBadgesCaller.callSoon();

		view.addListener(SWT.Dispose, new Listener() {
			@Override
			public void handleEvent(final Event e) {
				handleViewDispose();
			}
		});
	}

	/**
	 * Undoes every registration made in wireEvents and getAutomatorItems, so that notifications
	 * and plugin events no longer reach a controller whose view is gone.
	 */
	private void handleViewDispose() {
		NotificationCenter.defaultCenter().removeObserver(updateSourceBadgesCaller);
		NotificationCenter.defaultCenter().removeObserver(this);

		for (AutomationPlugin p : AutomationManager.getAutomationPlugins()) {
			p.removePropertyChangeListener("IS_ENABLED", automatorPropertyListener);
		}
	}

	@CallbackTarget
	public void handlePluginReload() {
		// Ignored during shutdown. The reload touches SWT widgets, which must run on the UI
		// thread, so asyncExec queues it there.
		if (Application.inShutDownState()) return;
		SwtThread.asyncExec(new Runnable() {
			@Override
			public void run() {
				reloadAutomatorItems();
			}
		});
	}

	/**
	 * Removes the existing AUTOMATORS items and re-adds the same OutlineItem objects. They go to
	 * the end of items and into the view with SWT.DEFAULT as group index, so names and enabled
	 * states are not recomputed.
	 */
	private void reloadAutomatorItems() {
		final List<OutlineItem> currentAutomatorItems = getCurrentAutomatorItems();
		for (OutlineItem item : currentAutomatorItems) {
			removeItem(item);
		}
		addItems(currentAutomatorItems);
	}

	/**
	 * Reacts only to IS_ENABLED changes from an AutomationPlugin. It updates the first AUTOMATORS
	 * item whose name equals the plugin name so that it is enabled exactly when the plugin is
	 * automatic, then stops searching.
	 */
	private final PropertyChangeListener automatorPropertyListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(final PropertyChangeEvent evt) {
			if ("IS_ENABLED".equals(evt.getPropertyName()) && evt.getSource() instanceof AutomationPlugin) {
				final List<OutlineItem> currentAutomatorItems = getCurrentAutomatorItems();
				final AutomationPlugin p = (AutomationPlugin) evt.getSource();
				for (OutlineItem item : currentAutomatorItems) {
					if (p.getName().equals(item.name)) {
						item.setEnabled(p.isAutomatic());
						return;
					}
				}
			}
		}
	};

	private void addItems(List<OutlineItem> theItems) {
		addItems(theItems, SWT.DEFAULT);
	}

	/**
	 * The list is extended before the view so the two stay in step. Redraw is off during the loop,
	 * so the tree repaints once after all items are in place.
	 */
	private void addItems(List<OutlineItem> theItems, int groupIndex) {
		view.setRedraw(false);
		items.addAll(theItems);
		if (view != null && !view.isDisposed()) {
			for (final OutlineItem item : theItems) {
				view.addItem(item, groupIndex);
			}
		}
		view.setRedraw(true);
	}

	/**
	 * The item is removed from the list by equals even when the view is already disposed.
	 */
	private void removeItem(final OutlineItem item) {
		items.remove(item);
		if (view != null && !view.isDisposed()) {
			view.removeItem(item);
		}
	}

	private void removeItems(List<OutlineItem> items) {
		for (OutlineItem item : items) {
			removeItem(item);
		}
	}

	@NotNull
	private List<OutlineItem> getCurrentAutomatorItems() {
		return getCurrentCategoryItems("AUTOMATORS");
	}

	@NotNull
	private List<OutlineItem> getCurrentSmartSearchItems() {
		return getCurrentCategoryItems("SAVED SEARCHES");
	}

	/**
	 * Keeps the AUTOMATORS items that are not plugin automators. For example, items "Auto Import"
	 * and "Nightly Rule" yield only "Nightly Rule".
	 */
	private List<OutlineItem> getCurrentRuleItems() {
		final List<OutlineItem> automators = getCurrentCategoryItems("AUTOMATORS");
		return Lists.newArrayList(Iterables.filter(automators, new Predicate<OutlineItem>() {
			@Override
			public boolean apply(@NotNull final OutlineItem automator) {
				return !LEGACY_AUTOMATOR_LABELS.contains(automator.getName());
			}
		}));
	}

	@NotNull
	private List<OutlineItem> getCurrentCategoryItems(@NotNull final String category) {
		ArrayList<OutlineItem> found = new ArrayList<OutlineItem>();
		for (OutlineItem i : items) {
			if (i.category.equals(category)) {
				found.add(i);
			}
		}
		return found;
	}

	/**
	 * The tree accepts only OrdersTransfer data and only as a move. dragOver allows a drop on
	 * Archived, All Unarchived, On Hold and My Orders, and on Unshipped only while On Hold is the
	 * current selection; rows without data, such as category headers, refuse it.
	 */
	private void createDropSupport() {
		final Tree outlineViewTree = view.getTree();
		final DropTarget dropTarget = new DropTarget(outlineViewTree, DND.DROP_MOVE);
		dropTarget.setTransfer(new Transfer[] {OrdersTransfer.getInstance()});
		dropTarget.addDropListener(new DropTargetAdapter() {
			public void dragOver(final DropTargetEvent typedEvent) {
				if (typedEvent.item != null) {
					final TreeItem treeItem = (TreeItem)typedEvent.item;
					if(treeItem.getData() == null) {
						typedEvent.detail = DND.DROP_NONE;
						return;
					}
					final OutlineItem outlineItem = (OutlineItem) treeItem.getData();
					if (outlineItem != null && (outlineItem.equals(archivedOrders) || outlineItem.equals(allUnarchived) ||
							outlineItem.equals(onHold) || outlineItem.equals(myOrders) ||
							(onHold.equals(view.getSelection()) && outlineItem.equals(unShipped)))) {
						typedEvent.feedback |= DND.FEEDBACK_SELECT;
						typedEvent.detail = DND.DROP_MOVE;
					} else {
						typedEvent.detail = DND.DROP_NONE;
					}
				}
			}
		});
		dropTarget.addListener(DND.Drop, new Listener() {
			@Override
			public void handleEvent(final Event event) {
				handleDrop(event);
			}
		});
	}

	/**
	 * Repeats the dragOver target check on the actual drop. Missing data or a missing target item
	 * rejects the drop.
	 */
	private void handleDrop(final Event e) {
		if(e.data == null) {
			e.detail = DND.DROP_NONE;
			return;
		}
		if(e.item == null) {
			e.detail = DND.DROP_NONE;
			return;
		}
		final TreeItem treeItem = (TreeItem) e.item;
		final OutlineItem outlineItem = (OutlineItem)treeItem.getData();

		if (outlineItem != null && (outlineItem.equals(archivedOrders) || outlineItem.equals(allUnarchived) ||
				outlineItem.equals(onHold) || outlineItem.equals(myOrders) ||
				(onHold.equals(view.getSelection()) && outlineItem.equals(unShipped)))) {
			// The dropped data is copied into a mutable list so that refs whose order is no longer
			// in OrderBuffer can be removed; if none are left, the drop is rejected.
			final List<OrderRef> orderRefs = new ArrayList<OrderRef>(Arrays.asList((OrderRef[])e.data));
			boolean hasLockedOrders = false;
			for (Iterator<OrderRef> refIterator = orderRefs.iterator(); refIterator.hasNext(); ) {
				final Order order = OrderBuffer.getInstance().getOrderByPK(refIterator.next().trueid);
				if (order == null) {
					refIterator.remove();
					continue;
				}
				// Only the My Orders branch uses this flag.
				if (OrderService.isSoftLockedBySomeOtherNode(order)) hasLockedOrders = true;
			}
			if(orderRefs.isEmpty()) {
				e.detail = DND.DROP_NONE;
				return;
			}
			final OrderRef[] refs = orderRefs.toArray(new OrderRef[orderRefs.size()]);
			// Each branch passes the true ids to an OrderPeer operation together with a callback
			// that tells OrdersController the operation is done.
			if (outlineItem.equals(archivedOrders)) {
				OrderPeer.archive(OrderBuffer.getInstance(), OrderRef.toTrueids(refs), new Runnable() {
					public void run() {
                        OrdersController.getInstance().handleArchiveDone();
                    }
				});
			} else if (outlineItem.equals(allUnarchived)) {
				// Dropping onto All Unarchived first undoes the state of the page being viewed and
				// then always unarchives. For example, from On Hold both releaseHold and unarchive
				// run; from My Orders both unlockSoft and unarchive run.
				if (onHold.equals(view.getSelection())) {
					OrderPeer.releaseHold(OrderBuffer.getInstance(), OrderRef.toTrueids(refs), new Runnable() {
						public void run() {
                            OrdersController.getInstance().handleReleaseHoldDone();
                        }
					});
				}
				if (myOrders.equals(view.getSelection())) {
					OrderPeer.unlockSoft(OrderBuffer.getInstance(), OrderRef.toTrueids(refs), new Runnable() {
						public void run() {
							OrdersController.getInstance().handleSoftLockDone();
						}
					});
				}
				OrderPeer.unarchive(OrderBuffer.getInstance(), OrderRef.toTrueids(refs), new Runnable() {
					public void run() {
						OrdersController.getInstance().handleUnarchiveDone();
					}
				});
			} else if (outlineItem.equals(onHold)) {
				OrderPeer.putOnHold(OrderBuffer.getInstance(), OrderRef.toTrueids(refs), new Runnable() {
					public void run() {
						OrdersController.getInstance().handleOnHoldDone();
					}
				});
			} else if (outlineItem.equals(myOrders)) {
				// Confirmation is asked only when at least one order is soft-locked by another
				// node; otherwise the lock is taken directly.
				if (!hasLockedOrders || SWT.YES == SStandardDialog.displayConfirmDialog("Some of the selected orders belong to another user's 'My Orders'. Are you sure you want to move these orders to your own 'My Orders'?")) {
					OrderPeer.lockSoft(OrderBuffer.getInstance(), OrderRef.toTrueids(refs), new Runnable() {
						public void run() {
							OrdersController.getInstance().handleSoftLockDone();
						}
					});
				}
			} else if (outlineItem.equals(unShipped) && onHold.equals(view.getSelection())) {
				OrderPeer.releaseHold(OrderBuffer.getInstance(), OrderRef.toTrueids(refs), new Runnable() {
					public void run() {
						OrdersController.getInstance().handleReleaseHoldDone();
					}
				});
			}
			e.detail = DND.DROP_MOVE;
		} else {
			e.detail = DND.DROP_NONE;
		}
	}

	/**
	 * Iterates over a snapshot, so additions to or removals from items while badges refresh do not
	 * disturb this loop. Only items created with a badge are refreshed.
	 */
	private void updateSourceBadges() {
		final List<OutlineItem> wrappedItems = new ArrayList<OutlineItem>(items);
		for (final OutlineItem item : wrappedItems) {
			if (item.hasBadge()) item.updateSourceBadge();
		}
	}

	@CallbackTarget
	public void handlePageChange(@NotNull Notification notification) {
		for(final OutlineItem item : items) {
			if (Preconditions.checkNotNull(notification.getObject()).equals(item.link)) {
				SwtThread.asyncExec(new Runnable() {
					@Override
					public void run() {
						view.setSelection(item);
					}
				});
			}
		}
	}

	@CallbackTarget
	public void handleSettingsReload() {
		SwtThread.asyncExec(new Runnable() {
			@Override
			public void run() {
				for (AutomationPlugin p : AutomationManager.getAutomationPlugins()) {
					p.removePropertyChangeListener("IS_ENABLED", automatorPropertyListener);
				}
				removeItems(getCurrentAutomatorItems());
				addItems(Arrays.asList(getAutomatorItems()));
			}
		});
	}

	@CallbackTarget
	public void handleSmartSearchChange(final Notification notification) {
		SwtThread.asyncExec(new Runnable() {
			@Override
			public void run() {
				if (view != null && !view.isDisposed() && !Application.inShutDownState()) {
					removeItems(getCurrentSmartSearchItems());
					final List<OutlineItem> smartSearchItems = createSmartSearchItems();
					addItems(smartSearchItems, 1);

					SmartSearchNotificationData data = (SmartSearchNotificationData) notification.getObject();
					if (data != null) {
						for (OutlineItem item : smartSearchItems) {
							if (data.smartSearchName.equalsIgnoreCase((String)item.data)) {
								view.linkHandler.handleLink(item.link);
								OrdersController.getInstance().clearSearchText();
								view.getTree().setFocus();

								openItemInEditorIfNeeded(data, item);

								return;
							}
						}
					} else {
						if (smartSearchItems.isEmpty()) {
							view.linkHandler.handleLink(PageComposite.Page.ALL_UNARCHIVED_ORDERS);
						} else {
							view.linkHandler.handleLink(smartSearchItems.get(0).link);
						}
					}
				}
			}

			// Runs only when the notification asks for the editor; the popover is placed using the
			// bounds of the tree item shown for the search.
			private void openItemInEditorIfNeeded(@NotNull final SmartSearchNotificationData data, @NotNull OutlineItem item) {
				if (!data.openInEditor) return;
				SmartSearch smartSearch = SmartSearchManager.getInstance().getSmartSearch(data.smartSearchName);
				final TreeItem treeItem = view.findTreeItemByItem(item);
				SmartSearchEditorController.edit(smartSearch, view.getSmartSearchItemBoundsForPopover(treeItem));
			}
		});
	}

	@CallbackTarget
	public void handleAutomationRuleChange(final Notification notification) {
		SwtThread.asyncExec(new Runnable() {
			@Override
			public void run() {
				if (view != null && !view.isDisposed() && !Application.inShutDownState()) {
					removeItems(getCurrentRuleItems());
					final List<OutlineItem> items = createAutomationRuleItems();
					addItems(items, 4);
					final String ruleName = (String)notification.getObject();
					ImmutableMap<String, ?> userInfo = notification.getUserInfo();
					final Boolean isNew = (Boolean) userInfo.get("isNew");
					if (ruleName != null) {
						for (OutlineItem item : items) {
							if (item.getName().equals(ruleName)) {
								view.setSelection(item);
								view.doTreeSelected();
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Shows the number of connected client nodes, or no label when there are none. Any exception
	 * is logged and also yields no label.
	 */
	private class NetworkNodesBadgeLabelProvider implements OutlineItem.IBadgeLabelProvider {
		public String getLabel() {
			try {
				int count = NetworkManager.getSharedNetworkManager().getClientNodes().size();
				return count > 0 ? Integer.toString(count) : null;
			} catch (Exception e) {
				trace.error("Exception in badge label provider.", e);
				return null;
			}
		}
	}

	/**
	 * Counts orders in the search set from the counts table. Zero or less gives null, below 1000
	 * the plain number, and otherwise whole thousands with "k", truncated by integer division: 999
	 * gives "999", 1000 gives "1k" and 2599 gives "2k".
	 */
	public static class OrderBadgeLabelProvider implements OutlineItem.IBadgeLabelProvider {
		private final SearchSet searchSet;

		public OrderBadgeLabelProvider(SearchSet searchSet) {
			this.searchSet = searchSet;
		}

		@Nullable
		public String getLabel() {
			try {
				int count = OrderPeer.getInstance().countFromCountsTable(searchSet);
				if (count <= 0) return null;
				else if (count < 1000) return String.valueOf(count);
				else return String.valueOf(count / 1000) + "k";
			} catch (Exception e) {
				trace.error("Exception in badge label provider.", e);
				return null;
			}
		}
	}
}
