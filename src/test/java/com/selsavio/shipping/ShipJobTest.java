/*
 * Ships one saved order through ShipHandler and then voids it through VoidingProcess, checking the
 * order's shipped state, its ship time and the last-shipped list in between. Shipping is started
 * on the UI thread and polled from the test thread. Voiding runs on its own thread because it
 * stops at a dialog, and pressInDialog answers that dialog by pressing one of its buttons on the
 * UI thread.
 */
package com.selsavio.shipping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.base.Rs;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.data.OrderBuffer;
import com.selsavio.model.OrderPeer;
import com.selsavio.orders.OrderAddress;
import com.selsavio.voiding.VoidingProcess;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An order shipped with the Form Only module from the program's ship action, then voided.
 */
public class ShipJobTest {

	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
		// The last-shipped list is made only if it is missing, so the assertion on its first entry
		// has a list to read.
		if (Rs.getInstance().getLastShippedOrders() == null)
			Rs.getInstance().setLastShippedOrders(new LastShippedOrders());
	}

	@Test
	public void aFormOnlyOrderShipsIsListedLastShippedAndIsVoided() throws Exception {
		Order order = new Order();
		OrderBox box = new OrderBox();
		// Set so that the void's rewrite of the tracking number can be checked at the end.
		box.setTrackingNumber(DBString.of("1Z999"));
		order.addBox(box);
		order.setId("S-2001");
		order.setOrderNumber(DBLong.of(2001L));
		order.setShipVia(DBString.of("Form Only"));
		OrderAddress shipTo = new OrderAddress();
		shipTo.setName(DBString.of("Grace Hopper"));
		order.setShippingAddress(shipTo);
		// Final so the UI-thread runnable can read the key.
		final long id = OrderPeer.saveOrder(order);

		SwtThread.syncExec(new Runnable() {
			public void run() {
				ShipHandler.setToShip(new long[] { id });
			}
		});
		// Polls the buffered order every 200 ms for up to 30 seconds until it reads as shipped.
		long deadline = System.currentTimeMillis() + 30000;
		while (!OrderBuffer.getInstance().getOrderByPK(id).hasShipped()) {
			assertTrue("order not shipped", System.currentTimeMillis() < deadline);
			Thread.sleep(200);
		}
		Order shipped = OrderBuffer.getInstance().getOrderByPK(id);
		assertFalse(shipped.hasToShip());
		assertTrue(shipped.getShipTime().isSet());
		// The list's first entry must be this order's key.
		assertEquals(id, Rs.getInstance().getLastShippedOrders().getLastShippedOrders()[0]);

		// Form Only has no carrier account, so voiding asks to reset the order without a carrier
		FutureTask<Object> voiding = new FutureTask<Object>(new VoidingProcess(new long[] { id }));
		// The void runs on another thread because it waits on the dialog that the test thread
		// answers next; get then waits at most 30 seconds and throws TimeoutException past that.
		new Thread(voiding).start();
		pressInDialog("Reset order void", "Reset without voiding");
		voiding.get(30, TimeUnit.SECONDS);
		Order voided = OrderBuffer.getInstance().getOrderByPK(id);
		assertFalse(voided.hasShipped());
		assertFalse(voided.getShipTime().isSet());
		// The box keeps its tracking number, now prefixed with "(VOID) ".
		assertEquals("(VOID) 1Z999", voided.getBoxes()[0].getTrackingNumber().toString());
	}

	private static void pressInDialog(final String title, final String button) throws Exception {
		// A one-element array, since the runnable can't assign a local. It is set from press's
		// result, so a dialog without the button keeps the loop going until the deadline.
		final boolean[] pressed = new boolean[1];
		long deadline = System.currentTimeMillis() + 30000;
		while (!pressed[0]) {
			assertTrue("no dialog " + title, System.currentTimeMillis() < deadline);
			// Sleeping before each look gives the voiding thread time to open the dialog.
			Thread.sleep(200);
			SwtThread.syncExec(new Runnable() {
				public void run() {
					for (Shell shell : SwtThread.getDisplay().getShells())
						if (title.equals(shell.getText()) && shell.isVisible())
							pressed[0] = press(shell, button);
				}
			});
		}
	}

	/**
	 * Depth-first search of the parent's children; it selects the first button whose text matches,
	 * stops there, and gives true only when a button was pressed.
	 */
	private static boolean press(Composite parent, String text) {
		for (Control c : parent.getChildren()) {
			if (c instanceof Button && text.equals(((Button) c).getText())) {
				c.notifyListeners(SWT.Selection, null);
				return true;
			}
			if (c instanceof Composite && press((Composite) c, text))
				return true;
		}
		return false;
	}
}
