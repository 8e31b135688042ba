package com.selsavio.plugins.modules.buycom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.cordage.orders.Order;
import com.selsavio.plugins.modules.StoreTestSteps;
import com.selsavio.plugins.modules.buycom.ui.BuyComAccountCreateView;
import com.selsavio.plugins.modules.ftp.LocalFtpServer;
import com.selsavio.registration.accounts.AccountCreateView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.apache.ftpserver.FtpServer;
import org.joda.time.LocalDate;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A Buy.com seller account set up through its add-account sheet against Apache FtpServer on
 * 127.0.0.1 (the account's FTP URL, at the FTP port), the orders of the last three days read
 * from the Orders folder with the module's map, and a shipment sent back to the Fulfillment
 * folder.
 */
public class BuyComStoreTest {

	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
	}

	@Test
	public void accountDownloadAndShipmentUpdate() throws Exception {
		File home = Files.createTempDirectory("buycom").toFile();
		new File(home, "Orders").mkdir();
		new File(home, "Fulfillment").mkdir();
		String orders = IOUtils.toString(BuyComStoreTest.class.getResourceAsStream("/buycom/orders.txt"), StandardCharsets.UTF_8);
		Files.write(new File(home, "Orders/orders.txt").toPath(), orders.replace("{recent}", LocalDate.now().toString("MM/dd/yyyy"))
				.replace("{old}", LocalDate.now().minusDays(10).toString("MM/dd/yyyy")).getBytes(StandardCharsets.UTF_8));
		FtpServer server = LocalFtpServer.start(21, "seller", "secret", home);
		try {
			BuyComAccount account = StoreTestSteps.addAccount(BuyComImportModule.getInstance(), BuyComAccount.class, new StoreTestSteps.Sheet() {
				public void fill(AccountCreateView view) {
					((BuyComAccountCreateView) view).getStoreUrl().setText("127.0.0.1");
					((BuyComAccountCreateView) view).getUsername().setText("seller");
					((BuyComAccountCreateView) view).getPassword().setText("secret");
				}
			});

			long id = StoreTestSteps.download(account, "the order of the last three days");
			Order order = StoreTestSteps.order(id, "70001", 2);
			assertEquals("Expedited", order.getShipType().toString());
			assertEquals("Lovelace", order.getShippingAddress().getNameLast().toString());
			assertEquals("Babbage", order.getBillingAddress().getNameLast().toString());
			assertEquals("12.00", order.getSubTotal().getAmountString());

			// Buy.com's answer files are not waited for: a minute in the program, and this server writes none.
			account.updateOrders = new BuyComUpdateOrders(account) {
				@Override
				public void sleep() {
				}
			};
			StoreTestSteps.shipAndSend(account, BuyComUpdateOrdersTask.class, id, "1Z777");
			File[] sent = new File(home, "Fulfillment").listFiles();
			assertEquals(1, sent.length);
			String update = new String(Files.readAllBytes(sent[0].toPath()), StandardCharsets.UTF_8);
			String date = LocalDate.now().toString("MM/dd/yyyy");
			assertTrue(update, update.startsWith("receipt-id\treceipt-item-id\tquantity\ttracking-type\ttracking-number\tShip-date\n"));
			assertTrue(update, update.contains("70001\t700011\t2\t1\t1Z777\t" + date + "\n70001\t700012\t1\t1\t1Z777\t" + date + "\n"));
		} finally {
			server.stop();
		}
	}
}
