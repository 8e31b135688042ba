package com.selsavio.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.data.OrderBuffer;
import com.selsavio.model.OrderPeer;
import com.selsavio.orders.OrderAddress;
import com.selsavio.shipping.ShipHandler;
import com.selsavio.ui.PDFSaver;

import java.io.File;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A shipped order printed automatically on its label form and saved as PDF through the form.
 */
public class PrintJobTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
	}

	@Test
	public void aShippedOrderIsPrintedAutomaticallyAndSavedAsPdf() throws Exception {
		Preferences.getInstance().setDontAutoPrint(false);
		Order order = new Order();
		order.addBox(new OrderBox());
		order.setId("P-4001");
		order.setOrderNumber(DBLong.of(4001L));
		order.setShipVia(DBString.of("Form Only"));
		OrderAddress shipTo = new OrderAddress();
		shipTo.setName(DBString.of("Katherine Johnson"));
		shipTo.setAddress1(DBString.of("3 Oak St"));
		shipTo.setCity(DBString.of("Hampton"));
		shipTo.setState(DBString.of("VA"));
		shipTo.setZip(DBString.of("23669"));
		order.setShippingAddress(shipTo);
		final long id = OrderPeer.saveOrder(order);

		SwtThread.syncExec(new Runnable() {
			public void run() {
				ShipHandler.setToShip(new long[] { id });
			}
		});
		long deadline = System.currentTimeMillis() + 30000;
		while (!OrderBuffer.getInstance().getOrderByPK(id).getPrintDate().isSet()) {
			assertTrue("order not printed", System.currentTimeMillis() < deadline);
			Thread.sleep(200);
		}

		new PDFSaver(folder.getRoot(), new long[] { id }).call();
		File[] pdfs = folder.getRoot().listFiles();
		assertEquals(1, pdfs.length);
		PdfReader reader = new PdfReader(pdfs[0].getPath());
		String text = new PdfTextExtractor(reader).getTextFromPage(1);
		assertTrue(text, text.contains("Katherine Johnson"));
		assertTrue(text, text.contains("ORDER #:4001"));
		assertTrue(text, text.contains("PACKAGE: 1 of 1"));
	}
}
