/*
 * Saves orders and prints them through the system's default printer, which writes each job as a
 * PDF under HOME/PDF. It polls that folder until a PDF newer than the start time contains the
 * expected text. The first test ships an order with auto-print enabled, waits for its print date
 * and then saves it as a PDF through PDFSaver. The second test counts the threads named Print Job
 * while two print calls overlap, once with parallel printing disabled and once with it enabled.
 */
package com.selsavio.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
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

import javax.print.PrintServiceLookup;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Orders printed on their label form to the system's default printer, CUPS's PDF printer
 * (cups-pdf), which writes each job as a PDF in ~/PDF, and saved as PDF through the form.
 */
public class PrintJobTest {

	/**
	 * The folder is resolved from the HOME variable once, when the class loads.
	 */
	private static final File PRINTED = new File(System.getenv("HOME"), "PDF");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
	}

	/**
	 * Saves an order with one box, a full ship-to address and ship via "Form Only", and returns
	 * its database key. The shipped flag decides whether shipping it later still counts as a new
	 * shipment.
	 */
	private static long save(String id, long number, String name, boolean shipped) throws Exception {
		Order order = new Order();
		order.addBox(new OrderBox());
		order.setId(id);
		order.setOrderNumber(DBLong.of(number));
		order.setShipVia(DBString.of("Form Only"));
		OrderAddress shipTo = new OrderAddress();
		shipTo.setName(DBString.of(name));
		shipTo.setAddress1(DBString.of("3 Oak St"));
		shipTo.setCity(DBString.of("Hampton"));
		shipTo.setState(DBString.of("VA"));
		shipTo.setZip(DBString.of("23669"));
		order.setShippingAddress(shipTo);
		order.setShipped(shipped);
		return OrderPeer.saveOrder(order);
	}

	/**
	 * The first page's text of a PDF in the folder, written since the given time, that has the
	 * name, waiting up to 30 seconds for it.
	 */
	private static String text(File folder, long since, String name) throws Exception {
		// One deadline covers the whole polling loop: 30 seconds from the first call.
		long deadline = System.currentTimeMillis() + 30000;
		while (true) {
			File[] pdfs = folder.listFiles();
			for (int i = 0; pdfs != null && i < pdfs.length; i++) {
				try {
					// Files older than since yield "" and so never match. A file that is still
					// being written fails to parse, is skipped, and is read again on the next
					// pass.
					String text = pdfs[i].lastModified() < since ? ""
							: new PdfTextExtractor(new PdfReader(pdfs[i].getPath())).getTextFromPage(1);
					if (text.contains(name))
						return text;
				} catch (Exception e) {
					// not written whole yet
				}
			}
			// The check fails only after a full pass over the folder once the deadline has passed;
			// before that, the loop sleeps 200 ms and lists the folder again.
			assertTrue("no PDF with " + name + " in " + folder, System.currentTimeMillis() < deadline);
			Thread.sleep(200);
		}
	}

	@Test
	public void aShippedOrderIsPrintedAutomaticallyAndSavedAsPdf() throws Exception {
		assertNotNull("no default printer (CUPS with its PDF printer)", PrintServiceLookup.lookupDefaultPrintService());
		// The start time is set one second back, so a PDF stamped just before this point still
		// counts as written by this test.
		long start = System.currentTimeMillis() - 1000;
		// Auto-printing must be on, or shipping the order would not start a print job.
		Preferences.getInstance().setDontAutoPrint(false);
		final long id = save("P-4001", 4001L, "Katherine Johnson", false);

		SwtThread.syncExec(new Runnable() {
			public void run() {
				// Shipping runs on the SWT thread and starts the automatic print; the loop below
				// waits up to 30 seconds for the order's print date to be set.
				ShipHandler.setToShip(new long[] { id });
			}
		});
		long deadline = System.currentTimeMillis() + 30000;
		while (!OrderBuffer.getInstance().getOrderByPK(id).getPrintDate().isSet()) {
			assertTrue("order not printed", System.currentTimeMillis() < deadline);
			Thread.sleep(200);
		}
		// The returned text is not used; the call only proves the printer wrote a PDF with the
		// order's name.
		text(PRINTED, start, "Katherine Johnson");

		new PDFSaver(folder.getRoot(), new long[] { id }).call();
		// The temporary folder is empty at the start of each test, so exactly one file here means
		// PDFSaver wrote one PDF for the one order.
		assertEquals(1, folder.getRoot().list().length);
		// A since of 0 accepts any file in this folder.
		String text = text(folder.getRoot(), 0, "Katherine Johnson");
		assertTrue(text, text.contains("ORDER #:4001"));
		assertTrue(text, text.contains("PACKAGE: 1 of 1"));
	}

	/** The print job threads running, and the spool's when it is counted too. */
	private static int threads(boolean withSpool) {
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("Print Job") || withSpool && t.getName().equals("Print Spool"))
				n++;
		return n;
	}

	@Test
	public void printSetupsPrintInSequenceKeepsTheJobsFromRunningSideBySide() throws Exception {
		// Both orders are saved as already shipped, so printing them directly does not depend on
		// the shipping step.
		long first = save("P-4002", 4002L, "Dorothy Vaughan", true);
		long second = save("P-4003", 4003L, "Mary Jackson", true);
		// The same two print calls run under both settings: with parallel printing disabled at
		// most 1 job thread may run at a time, and with it enabled both jobs must overlap, so the
		// peak is 2.
		for (boolean inSequence : new boolean[] { true, false }) {
			Preferences.getInstance().setValue(RegistryKey.OPTIONS_DISABLE_PARALLEL_PRINT, inSequence);
			PrintHandler.printOrders(new long[] { first });
			long deadline = System.currentTimeMillis() + 30000;
			// The second print is only queued once the first job's thread is running, so the two
			// jobs can overlap if the setting allows it.
			while (threads(false) == 0) {
				assertTrue("first job started", System.currentTimeMillis() < deadline);
				Thread.sleep(5);
			}
			PrintHandler.printOrders(new long[] { second });
			int most = 0;
			// Samples the job thread count every 5 ms until no job or spool thread is left,
			// keeping the highest count seen. The deadline from the first wait still applies.
			while (threads(true) > 0) {
				most = Math.max(most, threads(false));
				assertTrue("jobs ended", System.currentTimeMillis() < deadline);
				Thread.sleep(5);
			}
			assertEquals("jobs side by side, in sequence " + inSequence, inSequence ? 1 : 2, most);
		}
	}
}
