/*
 * Drives the create-order window on the SWT thread as a user would: it fills the primary id,
 * ship-to name, city and weight, picks the last ship type, adds one item through the part number
 * window, and presses create-and-close. Values leave the UI thread through atomic references and
 * are checked on the test thread once syncExec returns. The saved order is found by loading each
 * key that an unfiltered search returns. The test then polls until the orders page shows only that
 * order's key, and switches back to the unarchived-orders page.
 */
package com.selsavio.ui.createorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderItem;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.data.OrderBuffer;
import com.selsavio.model.OrderPeer;
import com.selsavio.orders.SearchDescription;
import com.selsavio.ui.PageComposite;
import com.selsavio.ui.orders.OrdersController;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * File > New Label: an order made in the create-order window, with an item picked by part number,
 * is saved to the database and shown as the last import when the window closes.
 */
public class CreateOrderTest {

	@BeforeClass
	public static void start() throws Exception {
		// Called once for the class, before any SWT or database work in the test.
		BehindLicenceCheck.start();
	}

	@Test
	public void newLabelWindowCreatesTheOrder() throws Exception {
		// Filled inside the syncExec block and read after it returns; AtomicReference carries the
		// values from the UI thread to the test thread.
		final AtomicReference<String> shown = new AtomicReference<String>();
		final AtomicReference<String> shipType = new AtomicReference<String>();
		SwtThread.syncExec(new Runnable() {
			public void run() {
				CreateOrderController controller = CreateOrderController.getInstance();
				controller.setVisible(true);
				CreateOrderShell view = (CreateOrderShell) controller.getView();
				view.getPrimaryIdText().setText("MK-1");
				view.getToAddress().getFirstNameField().setText("Grace");
				view.getToAddress().getLastNameField().setText("Hopper");
				view.getToAddress().getCityField().setText("Arlington");
				view.getWeightText().setText("2");
				// the ship type, kept through its inspector row
				view.getShipTypeCombo().select(view.getShipTypeCombo().getItemCount() - 1);
				// In SWT, select alone fires no Selection event, so the listeners are notified by
				// hand for the controller to pick up the new ship type.
				view.getShipTypeCombo().notifyListeners(SWT.Selection, null);
				shipType.set(view.getShipTypeCombo().getText());
				// the part number window: one item added, then the next window left empty
				SwtThread.asyncExec(new Runnable() {
					public void run() {
						// This runnable can run only when the UI thread reads its event queue
						// again, which, while the outer block is still running, happens during the
						// custom add-item press below.
						for (Shell shell : SwtThread.getDisplay().getShells())
							if (shell instanceof SelectPartNumberShell && !shell.isDisposed()) {
								SelectPartNumberShell part = (SelectPartNumberShell) shell;
								part.getPartNumberText().setText("widget-9");
								part.getQuantitySpinner().setSelection(3);
								// Quantity 3 set here is the quantity the saved item is expected
								// to have.
								part.getAddItemButton().notifyListeners(SWT.Selection, null);
							}
						// Queued from inside the first runnable, so it runs after the fill; it
						// disposes every part-number window still present.
						SwtThread.asyncExec(new Runnable() {
							public void run() {
								for (Shell shell : SwtThread.getDisplay().getShells())
									if (shell instanceof SelectPartNumberShell)
										shell.dispose();
							}
						});
					}
				});
				view.getAddItemCustomButton().notifyListeners(SWT.Selection, null);
				// Row count and first cell joined as one string, e.g. "1 widget-9" for one row
				// with that part number.
				shown.set(view.getTableViewer().getTable().getItemCount() + " "
						+ view.getTableViewer().getTable().getItem(0).getText(0));
				view.getCreateAndCloseButton().notifyListeners(SWT.Selection, null);
			}
		});
		assertEquals("items shown", "1 widget-9", shown.get());
		assertTrue("closed", !CreateOrderController.getInstance().isVisible());
		assertTrue(OrderBuffer.getInstance().orderExistsWithId("MK-1"));

		// saved stays null when no key loads an order with id MK-1, and the next statement then
		// throws; with several matches the last one wins.
		long[] ids = OrderPeer.selectPKs(new SearchDescription().buildSearchSet());
		Order saved = null;
		long savedId = 0;
		for (long id : ids) {
			Order o = OrderBuffer.getInstance().getOrderByPK(id);
			if ("MK-1".equals(o.getId())) {
				saved = o;
				savedId = id;
			}
		}
		OrderItem item = saved.getItems()[0];
		// The weight typed as 2 must read back as 2.00 in pounds, and the item keeps quantity 3.
		assertEquals("Grace Hopper Arlington widget-9 3 2.00",
				saved.getShippingAddress().getNameFirst() + " " + saved.getShippingAddress().getNameLast()
						+ " " + saved.getShippingAddress().getCity() + " " + item.getPartNumber() + " "
						+ item.getQuantity() + " " + saved.getBoxes()[0].getWeight().toString(DBWeight.Unit.LBS));

		assertTrue(shipType.get().length() > 0);
		// The text captured from the combo must equal the saved order's ship type string.
		assertEquals(shipType.get(), saved.getShipType().toString());

		// closing the window shows the orders it made as the last import
		long deadline = System.currentTimeMillis() + 20000;
		// Polls every 200 ms for up to 20 seconds; the orders page must show exactly the one saved
		// key.
		while (!Arrays.equals(OrdersController.getInstance().getVisibleOrderPKs(), new long[] { savedId })) {
			assertTrue("last import page", System.currentTimeMillis() < deadline);
			Thread.sleep(200);
		}
		// Puts the main window back on the unarchived orders page for the tests that run after.
		PageComposite.setPageView(PageComposite.Page.ALL_UNARCHIVED_ORDERS);
	}
}
