/*
 * Drives the OrderMotion module through its dialogs against a local OrderMotionUdiServer that
 * holds shipments and records the tracking numbers it is sent. The ordermotion.url system property
 * points the module at that server and is cleared at the end. Dialogs run their own event loops,
 * so open starts them with asyncExec and polls for their titles, and enter types and presses
 * buttons through syncExec. After the keyed import, the test waits for the order to appear in the
 * order buffer, marks it shipped, sends tracking back and reads it on the server. It then expects
 * the parse of a pending shipment to fail.
 */
package com.selsavio.plugins.modules.ordermotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.orders.Order;
import com.selsavio.data.OrderBuffer;
import com.selsavio.importing.UpdateOrdersTask;
import com.selsavio.orders.SearchDescription;
import com.selsavio.plugins.modules.StoreTestSteps;

import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.BeforeClass;
import org.junit.Test;

import ordermotionserver.OrderMotionUdiServer;

/**
 * OrderMotion's HTTPBizID entered in its settings dialog, a shipment imported from the UDI
 * endpoint's stand-in through the keyed import dialog, its tracking number sent back, and a
 * pending order's shipment refused.
 */
public class OrderMotionStoreTest {

	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
	}

	@Test
	public void settingsKeyedImportAndShipmentUpdate() throws Exception {
		// Port 0 picks a free port; "HB-77" is the same ID typed into the settings dialog below.
		OrderMotionUdiServer udi = new OrderMotionUdiServer(0, "HB-77");
		System.setProperty("ordermotion.url", udi.getUrl());
		try {
			udi.addShipment(shipment("S-7501", "7501", 1));
			// This shipment gets status code 0, which the final step expects to be refused as
			// Pending; the first one gets code 1.
			udi.addShipment(shipment("S-7502", "7502", 0));

			// Settings, as its menu item opens the dialog
			Shell settings = open(new Runnable() {
				public void run() {
					OrderMotionExportModule.getInstance().openSettings();
				}
			}, "OrderMotion Account Settings");
			enter(settings, "HB-77", "OK");
			assertEquals("HB-77", OrderMotionSettings.getHTTPBizId());
			// The imported-weight setting is expected to be on without the test setting it.
			assertTrue("imported box weight kept on", OrderMotionSettings.doesUseImportedWeight());

			// Import Orders: the keyed import dialog with the shipment number
			Shell keyed = open(new Runnable() {
				public void run() {
					new OrderMotionKeyedInputDialog(MainFrame.getShell()).open();
				}
			}, "OrderMotion Keyed Import");
			enter(keyed, "S-7501", "Import");
			long key = imported("S-7501");
			// A null text only presses Close and types nothing.
			enter(keyed, null, "Close");
			Order order = StoreTestSteps.order(key, "S-7501", 2);
			assertEquals("Lovelace", order.getShippingAddress().getNameLast().toString(""));

			// Update Orders, All Shipped
			StoreTestSteps.ship(key, "1Z777");
			// Runs the update synchronously; by the time it returns, the server must hold the
			// tracking number set just above.
			new OrderMotionUpdateOrdersTask(UpdateOrdersTask.Input.ALLSHIPPED_OUTDATED).call();
			assertEquals("1Z777", udi.getTrackingNumber("S-7501"));

			// a shipment of a pending order is refused
			OrderMotionInformationRequest.Mode mode = OrderMotionInformationRequest.Mode.SHIPMENT;
			try {
				// makeQuery fetches the shipment from the server, and parseOrder must throw before
				// any order is built.
				OrderMotionParser.parseOrder(new OrderMotionInformationRequest(mode, "S-7502").makeQuery(), mode);
				fail("pending order imported");
			} catch (OrderMotionParseException e) {
				assertEquals("The order 7502 is in Pending status and cannot be imported", e.getMessage());
			}
		} finally {
			udi.stop();
			// Cleared so that later tests in the same JVM do not address the stopped server.
			System.clearProperty("ordermotion.url");
		}
	}

	/**
	 * Builds the shipment XML with the status in the statusCode attribute and the same address for
	 * BillTo and ShipTo. The one line item is 2 × 4.50 = 9.00, and 5.00 shipping makes the 14.00
	 * total.
	 */
	private static String shipment(String number, String orderNumber, int status) {
		String address = "<Firstname>Ada</Firstname><Lastname>Lovelace</Lastname><Address1>12 St James's Sq</Address1><City>London</City><Country>GB</Country>";
		return "<OrderHeader><OrderNumber>" + orderNumber + "</OrderNumber><OrderDate>2026-01-05T10:30:00</OrderDate><OrderStatus statusCode=\"" + status
				+ "\"/><Tax>0.00</Tax><TotalAmount>14.00</TotalAmount></OrderHeader><Customer number=\"C-9\"><Address type=\"BillTo\">" + address
				+ "</Address></Customer><Payment type=\"1\"/><ShippingInformation><Method carrierName=\"UPS\">UPS Ground</Method><ShippingAmount>5.00</ShippingAmount>"
				+ "<Shipment><ShipmentNumber>" + number + "</ShipmentNumber><TotalWeight>1.5</TotalWeight></Shipment><Address type=\"ShipTo\">" + address
				+ "</Address></ShippingInformation><OrderDetail><LineItem><ItemCode>W-1</ItemCode><ProductName>Widget</ProductName><Quantity>2</Quantity>"
				+ "<Price>4.50</Price><LineDiscount>0</LineDiscount><TotalPrice>9.00</TotalPrice></LineItem></OrderDetail>";
	}

	/** Opens a dialog that runs its own event loop and gives its window once it shows. */
	private static Shell open(Runnable opener, final String title) throws InterruptedException {
		// asyncExec, because the dialog's open does not return until the dialog closes, and
		// syncExec would block here.
		SwtThread.asyncExec(opener);
		final AtomicReference<Shell> found = new AtomicReference<Shell>();
		// At most 150 polls of 200 ms, about 30 seconds, before the assertion below fails with the
		// title.
		for (int i = 0; i < 150 && found.get() == null; i++) {
			Thread.sleep(200);
			SwtThread.syncExec(new Runnable() {
				public void run() {
					// Only child shells of the main shell are searched, so a dialog parented
					// elsewhere is not found.
					for (Shell shell : MainFrame.getShell().getShells())
						if (title.equals(shell.getText()) && !shell.isDisposed() && shell.isVisible())
							found.set(shell);
				}
			});
		}
		assertTrue(title, found.get() != null);
		return found.get();
	}

	/** Types the text (if any) into the window's text field and presses the button. */
	private static void enter(final Shell shell, final String text, final String button) {
		SwtThread.syncExec(new Runnable() {
			public void run() {
				if (text != null)
					((Text) StoreTestSteps.texts(shell).get(0)).setText(text);
				// A button label not found gives null and a NullPointerException here.
				button(shell, button).notifyListeners(SWT.Selection, null);
			}
		});
	}

	/**
	 * Searches depth-first through nested composites for the first button of the label; a hit
	 * inside a composite is searched for a second time to return it.
	 */
	private static Button button(Composite parent, String text) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Button && text.equals(((Button) child).getText()))
				return (Button) child;
			if (child instanceof Composite && button((Composite) child, text) != null)
				return button((Composite) child, text);
		}
		return null;
	}

	/** Waits for the import to save the order with the id; gives its key. */
	private static long imported(String id) throws Exception {
		for (int i = 0; i < 150; i++) {
			// Each pass re-queries the orders of source OrderMotion and compares their ids, for
			// about 30 seconds in all.
			for (long key : OrderBuffer.getInstance().getOrderIds(new SearchDescription().withSource("OrderMotion").buildSearchSet()))
				if (id.equals(OrderBuffer.getInstance().getOrderByPK(key).getId()))
					return key;
			Thread.sleep(200);
		}
		throw new AssertionError("order " + id + " not imported");
	}
}
