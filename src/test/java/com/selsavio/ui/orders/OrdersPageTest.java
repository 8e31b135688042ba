/*
 * Drives the shared OrdersController, its tool view, tables and inspectors from the test thread.
 * Widget calls go to the SWT thread through ui or syncExec, and waitFor polls because the table
 * refreshes on its own time. Orders saved through save, and some built inline, are listed in
 * created. visible compares only those with what the table shows, so orders left by other tests do
 * not upset the check; untracked orders stay out of that list. The tests cover search, next and
 * previous, inspector edits, archiving, void and delete, smart searches, several orders in one
 * inspector, custom-field sorting, date words in the search, and the rates view.
 */
package com.selsavio.ui.orders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.base.SwtThread;
import com.selsavio.base.WindowManager;
import com.selsavio.controllers.IEnableAddBox;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.orders.Rate;
import com.selsavio.cordage.orders.ShipType;
import com.selsavio.cordage.util.inspector.InspectorRowProviderWrapper;
import com.selsavio.cordage.util.inspector.OrderInspectorBoxRow;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.data.BufferedOrderTableModel;
import com.selsavio.data.OrderBuffer;
import com.selsavio.data.OrderTableColumn;
import com.selsavio.data.SemiAbstractTableColumn;
import com.selsavio.model.ContainerBuffer;
import com.selsavio.model.OrderPeer;
import com.selsavio.orders.OrderAddress;
import com.selsavio.orders.OrderRates;
import com.selsavio.orders.OrderSearchSet;
import com.selsavio.orders.OrderService;
import com.selsavio.plugins.scripting.automation.SmartSearch;
import com.selsavio.plugins.scripting.automation.SmartSearchManager;
import com.selsavio.ui.PageComposite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.joda.time.DateTime;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The orders page as its menus and tool bar drive it.
 */
public class OrdersPageTest {

	/**
	 * Static and never cleared, so it holds every key tracked by any test of the class in this
	 * run.
	 */
	private static final List<Long> created = new ArrayList<Long>();

	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
	}

	/**
	 * Saves a one-box order with the ship-to name and shipped flag given, and records its key in
	 * created.
	 */
	private static long save(String id, String name, boolean shipped) throws Exception {
		Order order = new Order();
		order.addBox(new OrderBox());
		order.setId(id);
		OrderAddress shipTo = new OrderAddress();
		shipTo.setName(DBString.of(name));
		order.setShippingAddress(shipTo);
		order.setShipped(shipped);
		long trueid = OrderPeer.saveOrder(order);
		created.add(trueid);
		return trueid;
	}

	/**
	 * Polls every 200 ms and fails after 20 seconds, with the visible keys in the failure message.
	 */
	private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue(what + " " + Arrays.toString(OrdersController.getInstance().getVisibleOrderPKs()), System.currentTimeMillis() < deadline);
			Thread.sleep(200);
		}
	}

	/** The orders of this test shown in the orders table, among any that other tests left. */
	private static Callable<Boolean> visible(final long... ids) {
		return new Callable<Boolean>() {
			public Boolean call() {
				long[] all = OrdersController.getInstance().getVisibleOrderPKs();
				final int[] rows = new int[1];
				SwtThread.syncExec(new Runnable() { public void run() { rows[0] = OrdersController.getInstance().getTable().getItemCount(); } });
				ArrayList<Long> shown = new ArrayList<Long>();
				for (long id : all)
					if (created.contains(id))
						shown.add(id);
				Collections.sort(shown);
				ArrayList<Long> want = new ArrayList<Long>();
				for (long id : ids)
					want.add(id);
				Collections.sort(want);
				// Besides the tracked keys matching, the table's row count must equal the number
				// of visible keys, which shows the table has caught up with them.
				return shown.equals(want) && rows[0] == all.length;
			}
		};
	}

	/**
	 * Sets the selection again on each poll and passes once reading it back gives exactly this
	 * order.
	 */
	private static void select(final long id) throws Exception {
		waitFor("selected " + id, new Callable<Boolean>() {
			public Boolean call() {
				OrdersController.getInstance().setSelectedOrders(new long[] { id }, false);
				return Arrays.equals(OrdersController.getInstance().getSelectedOrderPKs(), new long[] { id });
			}
		});
	}

	private static void ui(Runnable r) {
		SwtThread.syncExec(r);
	}

	@Test
	public void searchSelectEditArchiveAndDelete() throws Exception {
		final OrdersController oc = OrdersController.getInstance();
		final long lovelace = save("S-1", "Ada Lovelace", false);
		final long babbage = save("S-2", "Charles Babbage", true);
		// Both orders must be shown before the search narrows them.
		waitFor("both shown", visible(lovelace, babbage));

		// search
		ui(new Runnable() { public void run() { oc.toolView.getSearchText().setText("Lovelace"); } });
		waitFor("search", visible(lovelace));
		ui(new Runnable() { public void run() { oc.toolView.getSearchText().setText(""); } });
		waitFor("search cleared", visible(lovelace, babbage));

		// next and previous
		final AtomicReference<String> moved = new AtomicReference<String>("");
		ui(new Runnable() { public void run() {
			// setSelection sends no event, so doSelectionChanged brings the controller's selection
			// in line with row 0.
			oc.getTable().setSelection(0);
			oc.doSelectionChanged();
			long first = oc.getSelectedOrderPKs()[0];
			oc.doSelectNextOrder();
			long second = oc.getSelectedOrderPKs()[0];
			oc.doSelectPreviousOrder();
			// "true true" means next moved to another order and previous came back to the first
			// one.
			moved.set((first != second) + " " + (oc.getSelectedOrderPKs()[0] == first));
		} });
		assertEquals("next, previous", "true true", moved.get());

		// the inspector: a box added, the message edited
		select(lovelace);
		ui(new Runnable() { public void run() {
			oc.openNewInspector(true);
			((IEnableAddBox) WindowManager.getInstance().getBestController(IEnableAddBox.class)).doAddBox();
			oc.activateEditor(lovelace, "name:Message");
			// The cast relies on activateEditor having moved focus into a Text cell editor.
			Text editor = (Text) SwtThread.getDisplay().getFocusControl();
			editor.setText("Ring at the back");
			// DefaultSelection commits the edit as pressing Enter would.
			editor.notifyListeners(SWT.DefaultSelection, null);
		} });
		waitFor("edited", new Callable<Boolean>() { public Boolean call() {
			Order o = OrderBuffer.getInstance().getOrderByPK(lovelace);
			// Two boxes: the one the order was saved with plus the one added above.
			return o.getBoxes().length == 2 && "Ring at the back".equals(o.getMessage().toString());
		} });

		// archive the shipped order, unarchive it from the archived page
		select(babbage);
		ui(new Runnable() { public void run() { oc.doArchiveOrder(); } });
		waitFor("archived", visible(lovelace));
		PageComposite.setPageView(PageComposite.Page.ARCHIVED_ORDERS);
		waitFor("archived page", visible(babbage));
		select(babbage);
		ui(new Runnable() { public void run() { oc.doUnarchiveOrder(); } });
		PageComposite.setPageView(PageComposite.Page.ALL_UNARCHIVED_ORDERS);
		waitFor("unarchived", visible(lovelace, babbage));

		// a shipped order can be voided, an unshipped one deleted
		select(babbage);
		// The shipped order must allow Void but not Ship.
		waitFor("can void", new Callable<Boolean>() { public Boolean call() {
			final boolean[] can = new boolean[1];
			ui(new Runnable() { public void run() { can[0] = oc.canVoidOrder() && !oc.canShipOrder(); } });
			return can[0];
		} });
		select(lovelace);
		waitFor("can delete", new Callable<Boolean>() { public Boolean call() {
			final boolean[] can = new boolean[1];
			ui(new Runnable() { public void run() { can[0] = oc.canDeleteOrder(); } });
			return can[0];
		} });
		// what Delete runs once its question is answered yes
		new OrderDeletedThread(oc, oc.getModel(), oc.getSelectedOrderPKs()).call();
		waitFor("deleted", visible(babbage));
		assertTrue(!OrderBuffer.getInstance().orderExistsWithId("S-1"));

		final long hopper = save("S-3", "Grace Hopper", false);
		waitFor("third shown", visible(babbage, hopper));
		ui(new Runnable() { public void run() { oc.toolView.getSearchText().setText("Babbage"); } });
		waitFor("search again", visible(babbage));
		// the search saved as a smart search, which opens in place of the search
		ui(new Runnable() { public void run() { oc.toolView.getSaveSearchButton().notifyListeners(SWT.Selection, null); } });
		// Gives the save of the search time to finish before the search text is cleared.
		Thread.sleep(500);
		ui(new Runnable() { public void run() { oc.toolView.getSearchText().setText(""); } });
		// With the search text empty, the saved smart search still shows only the matching order.
		waitFor("smart search", visible(babbage));
		// removing it brings back all unarchived orders
		for (SmartSearch search : SmartSearchManager.getInstance().getSmartSearches())
			if (search.getRawSearchText().contains("Babbage"))
				SmartSearchManager.getInstance().removeSmartSearch(search.getName());
		waitFor("all again", visible(babbage, hopper));
	}

	@Test
	public void removingABoxOfSeveralOrdersInTheInspectorLeavesEachOrderABox() throws Exception {
		Order order = new Order();
		order.addBox(new OrderBox());
		order.addBox(new OrderBox());
		order.setId("R-1");
		final long twoBoxes = OrderPeer.saveOrder(order);
		created.add(twoBoxes);
		final long oneBox = save("R-2", "Alan Turing", false);
		final long[] both = { twoBoxes, oneBox };
		// Sorted, because inspectorOn compares the inspector's input with this array.
		Arrays.sort(both);
		final OrderInspector inspector = inspectorOn(both);
		// a row of Box 1, which both orders have, selected and the box removed
		ui(new Runnable() { public void run() {
			TreeViewer viewer = inspector.getTreeViewer();
			viewer.expandAll();
			// Box 1 is a box that both orders have; the order saved with one box must keep it.
			Object boxRow = firstBoxRow(viewer.getTree().getItems());
			viewer.setSelection(new StructuredSelection(boxRow));
			inspector.doRemoveBox();
			inspector.setVisible(false);
		} });
		assertEquals(1, OrderBuffer.getInstance().getOrderByPK(oneBox).getBoxes().length);
	}

	@Test
	public void packageSizeOfOrdersOfDifferentSizesIsEditedInTheInspector() throws Exception {
		final long[] both = new long[2];
		for (int i = 0; i < 2; i++) {
			Order order = new Order();
			order.addBox(new OrderBox());
			order.setId("P-" + i);
			// Each order gets its own container, "Size 0" or "Size 1", which is created if
			// missing, so the two values differ.
			order.getBoxes()[0].setContainerID(ContainerBuffer.getInstance().getContainerByNameOrAdd("Size " + i).getPk());
			both[i] = OrderPeer.saveOrder(order);
			created.add(both[i]);
		}
		Arrays.sort(both);
		final OrderInspector inspector = inspectorOn(both);
		// the Package Size row, whose value the two orders do not share, clicked for editing
		final AtomicReference<String> shown = new AtomicReference<String>();
		ui(new Runnable() { public void run() {
			TreeViewer viewer = inspector.getTreeViewer();
			viewer.expandAll();
			// Opens the cell editor of column 1 on the Package Size row.
			viewer.editElement(rowNamed(viewer.getTree().getItems(), "Package Size"), 1);
			// The open editor is taken to be the visible composite whose first child is a Combo.
			for (Control editor : viewer.getTree().getChildren())
				if (editor.isVisible() && editor instanceof Composite && ((Composite) editor).getChildren()[0] instanceof Combo)
					shown.set(((Combo) ((Composite) editor).getChildren()[0]).getText());
			inspector.setVisible(false);
		} });
		// Orders whose values differ make the combo show "<not set>".
		assertEquals("<not set>", shown.get());
		// leaving the row as it was keeps each order's size
		for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(200))
			for (long id : both)
				assertTrue(OrderBuffer.getInstance().getOrderByPK(id).getBoxes()[0].getContainerID().isSet());
	}

	@Test
	public void sortingByTheFirstCustomFieldSortsByWhatItsColumnShows() throws Exception {
		long[] ids = new long[2];
		for (int i = 0; i < 2; i++) {
			Order order = new Order();
			order.addBox(new OrderBox());
			order.setId("C-" + i);
			// The first order gets "b" and the second "a", so an ascending sort puts the second
			// first.
			order.setNumericCustomField(0, DBString.of(i == 0 ? "b" : "a"));
			ids[i] = OrderPeer.saveOrder(order);
		}
		BufferedOrderTableModel model = new BufferedOrderTableModel(OrderBuffer.getInstance(),
				new OrderSearchSet("orders.trueid IN (" + ids[0] + "," + ids[1] + ")"), new SemiAbstractTableColumn[0]);
		model.setActiveColumns(new SemiAbstractTableColumn[] { OrderTableColumn.CUSTOM_FIELD_1.getColumnValue() });
		// Sorts on active column 0, the first custom field; the expected result is ids[1] ("a")
		// before ids[0] ("b").
		model.setRetainedSortOrder(Arrays.asList(0), Arrays.asList(0));
		long[] sorted = model.getRowIds();
		// Disposed once the row keys are read, before the assertion.
		model.dispose();
		assertArrayEquals(new long[] { ids[1], ids[0] }, sorted);
	}

	@Test
	public void todayAndYesterdayInTheSearchRunFromMidnightToMidnight() throws Exception {
		final OrdersController oc = OrdersController.getInstance();
		// Untracked, so the visible checks of other tests ignore it.
		final long order = untracked("D-1");
		ui(new Runnable() { public void run() { oc.toolView.getSearchText().setText("date:today"); } });
		waitFor("imported today", shown(order, true));
		// an order dated yesterday with no time of day
		Order dated = OrderBuffer.getInstance().getOrderByPK(untracked("D-2"));
		// Midnight at the start of yesterday tests the lower edge of the yesterday range.
		dated.setOrderDate(new DateTime().withTimeAtStartOfDay().minusDays(1));
		final long yesterdays = OrderPeer.saveOrder(dated);
		ui(new Runnable() { public void run() { oc.toolView.getSearchText().setText("date:yesterday"); } });
		// The order saved now must drop out of the yesterday search, and the one dated yesterday
		// must show.
		waitFor("not yesterday", shown(order, false));
		waitFor("dated yesterday", shown(yesterdays, true));
		// Clears the search so that later tests see all unarchived orders.
		ui(new Runnable() { public void run() { oc.toolView.getSearchText().setText(""); } });
	}

	@Test
	public void orderAndBoxRatesShownStayOfOneOrderWhileTheViewIsHidden() throws Exception {
		final Order a = OrderBuffer.getInstance().getOrderByPK(untracked("Q-1"));
		final Order b = OrderBuffer.getInstance().getOrderByPK(untracked("Q-2"));
		final RatesComposite[] view = new RatesComposite[1];
		ui(new Runnable() { public void run() {
			view[0] = new RatesComposite(new Shell(SwtThread.getDisplay()), SWT.NONE);
			RatesController rates = new RatesController(view[0]);
			view[0].getShell().open();
			OrderService.setOrderRates(a, ratesNamed("Rate A"));
			rates.setInterestedBox(a.getBoxes()[0]);
			// The view is made active for box a and then hidden. Box b is set and its order's
			// rates changed while hidden, and the view must still show A.
			rates.setActive();
			view[0].setVisible(false);
			rates.setInterestedBox(b.getBoxes()[0]);
			OrderService.setOrderRates(b, ratesNamed("Rate B"));
		} });
		final String[] shown = new String[1];
		ui(new Runnable() { public void run() {
			shown[0] = view[0].getOrderRates().getItem(0).getText();
			view[0].getShell().dispose();
		} });
		assertEquals("Rate A", shown[0]);
	}

	/**
	 * True once the order's presence among the visible keys matches wanted; absent counts as true
	 * when wanted is false.
	 */
	private static Callable<Boolean> shown(final long order, final boolean wanted) {
		return new Callable<Boolean>() { public Boolean call() {
			boolean found = false;
			for (long id : OrdersController.getInstance().getVisibleOrderPKs())
				found |= id == order;
			return found == wanted;
		} };
	}

	/** A new order that the other tests here leave out of what they count as shown. */
	private static long untracked(String id) throws Exception {
		Order order = new Order();
		order.addBox(new OrderBox());
		order.setId(id);
		return OrderPeer.saveOrder(order);
	}

	private static OrderRates ratesNamed(String name) {
		// A single rate, 1.00 USD, whose ship type carries the name given.
		return new OrderRates(Arrays.asList(new Rate(new ShipType(name), DBString.of(""), DBMoney.of("1.00", "USD"),
				DBMoney.of("0.00", "USD"), DBMoney.of("1.00", "USD"), DBString.of(""), null)), "", "");
	}

	/** The inspector that the orders page opens on the orders given (sorted), once they are selected. */
	private static OrderInspector inspectorOn(final long[] both) throws Exception {
		final OrdersController oc = OrdersController.getInstance();
		waitFor("both selected", new Callable<Boolean>() { public Boolean call() {
			// A copy is passed on each poll, so both stays as it is for the comparison.
			oc.setSelectedOrders(both.clone(), false);
			long[] selected = oc.getSelectedOrderPKs();
			// Sorted before comparing, so only the set of selected keys counts, not their order.
			Arrays.sort(selected);
			return Arrays.equals(selected, both);
		} });
		ui(new Runnable() { public void run() { oc.openNewInspector(true); } });
		final AtomicReference<OrderInspector> inspector = new AtomicReference<OrderInspector>();
		waitFor("inspector on both", new Callable<Boolean>() { public Boolean call() {
			ui(new Runnable() { public void run() {
				// Picks a visible inspector whose tree input equals the sorted keys.
				for (OrderInspector each : oc.inspectors)
					if (each.isVisible() && Arrays.equals((long[]) each.getTreeViewer().getInput(), both))
						inspector.set(each);
			} });
			return inspector.get() != null;
		} });
		return inspector.get();
	}

	/** The data of the first inspector row of the name, looked for through the rows given and their children. */
	private static Object rowNamed(TreeItem[] items, String name) {
		for (TreeItem item : items) {
			// Checks each row and then its children depth-first, so the first match in tree order
			// is returned.
			if (item.getData() instanceof InspectorRowProviderWrapper && name.equals(((InspectorRowProviderWrapper) item.getData()).getName()))
				return item.getData();
			Object inside = rowNamed(item.getItems(), name);
			if (inside != null)
				return inside;
		}
		return null;
	}

	/** The data of the first inspector row that belongs to a box, looked for through the rows given and their children. */
	private static Object firstBoxRow(TreeItem[] items) {
		for (TreeItem item : items) {
			// A row belongs to a box when its first underlying row is an OrderInspectorBoxRow;
			// rows with no underlying rows are skipped.
			if (item.getData() instanceof InspectorRowProviderWrapper
					&& !((InspectorRowProviderWrapper) item.getData()).getActual().isEmpty()
					&& ((InspectorRowProviderWrapper) item.getData()).getActual().get(0) instanceof OrderInspectorBoxRow)
				return item.getData();
			Object inside = firstBoxRow(item.getItems());
			if (inside != null)
				return inside;
		}
		return null;
	}
}

