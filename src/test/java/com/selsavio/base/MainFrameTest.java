/*
 * Checks on the SWT thread that the main window is visible, has a menu bar, holds the side bar and
 * holds the orders page in its page composite. It then saves an order and waits until the orders
 * controller lists the order's key. The program is started once through BehindLicenceCheck, so
 * later test classes of the same run find it already running.
 */
package com.selsavio.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.model.OrderPeer;
import com.selsavio.orders.OrderAddress;
import com.selsavio.ui.PageComposite;
import com.selsavio.ui.SideBarComposite;
import com.selsavio.ui.orders.OrdersController;

import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.widgets.Composite;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main window behind the licence check, and an order saved to the database in its orders
 * table.
 */
public class MainFrameTest {

	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
	}

	@Test
	public void mainWindowShowsASavedOrderInTheOrdersTable() throws Exception {
		// Widgets may only be read on the SWT thread, so the four checks are joined into one
		// string there and compared after syncExec returns; a failure shows which of the four
		// words is false.
		final AtomicReference<String> window = new AtomicReference<String>();
		SwtThread.syncExec(new Runnable() {
			public void run() {
				Composite ordersPage = PageComposite.getPageView(PageComposite.Page.ALL_UNARCHIVED_ORDERS);
				window.set(MainFrame.getShell().isVisible() + " " + (MainFrame.getShell().getMenuBar() != null)
						+ " " + (SideBarComposite.getInstance().getParent() == MainFrame.getShell())
						+ " " + (ordersPage.getParent() == MainFrame.getInstance().getPageComposite()));
			}
		});
		assertEquals("visible, menu, side bar, orders page", "true true true true", window.get());

		// The orders page is shown before the save, and the wait below reads the keys the orders
		// controller has visible.
		PageComposite.setPageView(PageComposite.Page.ALL_UNARCHIVED_ORDERS);
		Order order = new Order();
		order.addBox(new OrderBox());
		order.setId("T-1001");
		order.setOrderNumber(DBLong.of(1001L));
		OrderAddress shipTo = new OrderAddress();
		shipTo.setName(DBString.of("Ada Lovelace"));
		order.setShippingAddress(shipTo);
		long id = OrderPeer.saveOrder(order);

		// The key need not be visible at once, so the loop polls every 200 ms; after 30 000 ms the
		// assertion fails with the key in its message.
		long deadline = System.currentTimeMillis() + 30000;
		while (!contains(OrdersController.getInstance().getVisibleOrderPKs(), id)) {
			assertTrue("order " + id + " not in the orders table", System.currentTimeMillis() < deadline);
			Thread.sleep(200);
		}
	}

	/**
	 * Linear search over the keys; an empty array gives false.
	 */
	private static boolean contains(long[] ids, long id) {
		for (long each : ids)
			if (each == id)
				return true;
		return false;
	}
}
