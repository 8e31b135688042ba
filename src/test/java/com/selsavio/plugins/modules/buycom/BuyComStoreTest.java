package com.selsavio.plugins.modules.buycom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import buycomserver.BuyComFtpServer;

import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.util.CoreMessageConsole;
import com.selsavio.cordage.util.MessageConsoleProvider;
import com.selsavio.data.OrderBuffer;
import com.selsavio.importing.GetNewOrdersTask;
import com.selsavio.importing.UpdateOrdersTask;
import com.selsavio.plugins.modules.StoreTestSteps;
import com.selsavio.plugins.modules.buycom.ui.BuyComAccountCreateView;
import com.selsavio.registration.accounts.AccountCreateView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.ftpserver.FtpServer;
import org.joda.time.LocalDate;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A Buy.com seller account set up through its add-account sheet against Buy.com's stand-in on
 * 127.0.0.1 (the account's FTP URL, at the FTP port), the orders of the last three days read
 * from the Orders folder with the module's map, and two shipments sent back to the Fulfillment
 * folder, one without a tracking number, which Buy.com's answer refuses.
 */
public class BuyComStoreTest {

	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
	}

	@Test
	public void accountDownloadAndShipmentUpdate() throws Exception {
		File home = Files.createTempDirectory("buycom").toFile();
		String orders = IOUtils.toString(BuyComStoreTest.class.getResourceAsStream("/buycom/orders.txt"), StandardCharsets.UTF_8);
		FtpServer server = BuyComFtpServer.start(21, "seller", "secret", home);
		CoreMessageConsole shown = MessageConsoleProvider.getInstance().getMessageConsole();
		final List<String> console = new ArrayList<String>();
		try {
			Files.write(new File(home, "Orders/orders.txt").toPath(), orders.replace("{recent}", LocalDate.now().toString("MM/dd/yyyy"))
					.replace("{old}", LocalDate.now().minusDays(10).toString("MM/dd/yyyy")).getBytes(StandardCharsets.UTF_8));
			BuyComAccount account = StoreTestSteps.addAccount(BuyComImportModule.getInstance(), BuyComAccount.class, new StoreTestSteps.Sheet() {
				public void fill(AccountCreateView view) {
					((BuyComAccountCreateView) view).getStoreUrl().setText("127.0.0.1");
					((BuyComAccountCreateView) view).getUsername().setText("seller");
					((BuyComAccountCreateView) view).getPassword().setText("secret");
				}
			});

			GetNewOrdersTask download = new GetNewOrdersTask(account, null);
			download.call();
			long[] ids = download.getIds();
			assertEquals("the orders of the last three days", 2, ids.length);
			long id = "70001".equals(OrderBuffer.getInstance().getOrderByPK(ids[0]).getId()) ? ids[0] : ids[1];
			long untracked = id == ids[0] ? ids[1] : ids[0];
			Order order = StoreTestSteps.order(id, "70001", 2);
			StoreTestSteps.order(untracked, "70003", 1);
			assertEquals("Expedited", order.getShipType().toString());
			assertEquals("Lovelace", order.getShippingAddress().getNameLast().toString());
			assertEquals("Babbage", order.getBillingAddress().getNameLast().toString());
			assertEquals("12.00", order.getSubTotal().getAmountString());

			// Buy.com's answer is written as the upload ends, so the program's minute of waiting for it is left out.
			account.updateOrders = new BuyComUpdateOrders(account) {
				@Override
				public void sleep() {
				}
			};
			MessageConsoleProvider.getInstance().setMessageConsole(new CoreMessageConsole() {
				public void addMessage(String logTitle, String header, String line) {
					addMessage(logTitle, header, line, false);
				}

				public void addMessage(String logTitle, String header, String line, boolean urgent) {
					console.add(line);
					shown.addMessage(logTitle, header, line, urgent);
				}
			});
			StoreTestSteps.ship(id, "1Z777");
			StoreTestSteps.ship(untracked, "");
			((BuyComUpdateOrdersTask) account.createUpdateOrdersTask(UpdateOrdersTask.Input.SELECTED)).sendUpdateRequests(new long[] { id, untracked });
			File[] sent = new File(home, "Fulfillment").listFiles(File::isFile);
			assertEquals(1, sent.length);
			String update = new String(Files.readAllBytes(sent[0].toPath()), StandardCharsets.UTF_8);
			String date = LocalDate.now().toString("MM/dd/yyyy");
			assertTrue(update, update.startsWith("receipt-id\treceipt-item-id\tquantity\ttracking-type\ttracking-number\tShip-date\n"));
			assertTrue(update, update.contains("70001\t700011\t2\t1\t1Z777\t" + date + "\n70001\t700012\t1\t1\t1Z777\t" + date + "\n"));
			assertTrue(console.toString(), console.get(console.size() - 2).matches("Unable to update Order 70003 .*No tracking number\\."));
			assertEquals("1 Order(s) Updated successfully.", console.get(console.size() - 1));
		} finally {
			MessageConsoleProvider.getInstance().setMessageConsole(shown);
			server.stop();
		}
	}
}
