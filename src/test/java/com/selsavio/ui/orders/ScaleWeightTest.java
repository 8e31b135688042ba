/*
 * Lays out a scale reading of 2.35 in a temporary folder, points the scale.root system property at
 * it, saves a one-box order, and selects it on the orders page. It retries until the selection
 * holds and the best scale-enabled controller is the order options controller and reports that it
 * can use the scale. It then fires each main-menu item titled Take Scale Weight. The order's first
 * box must then weigh 2.35 in pounds.
 */
package com.selsavio.ui.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.base.WindowManager;
import com.selsavio.controllers.IEnableUseScale;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.data.OrderBuffer;
import com.selsavio.model.OrderPeer;
import com.selsavio.ui.PageComposite;

import java.math.BigDecimal;
import java.util.Arrays;

import hidscale.HidScale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MenuItem;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * File > Take Scale Weight on the orders page, with the scale stand-in laid out where the system
 * property scale.root points.
 */
public class ScaleWeightTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
	}

	@Test
	public void takeScaleWeightPutsTheWeightInTheSelectedBox() throws Exception {
		HidScale.lay(folder.getRoot(), new BigDecimal("2.35"));
		// Set before the menu item fires, so the scale reading comes from the folder just laid
		// out.
		System.setProperty("scale.root", folder.getRoot().getPath());
		PageComposite.setPageView(PageComposite.Page.ALL_UNARCHIVED_ORDERS);
		Order order = new Order();
		// The box is required because the weight is read back from getBoxes()[0].
		order.addBox(new OrderBox());
		order.setId("W-1");
		final long id = OrderPeer.saveOrder(order);

		// An array, so the anonymous Runnable can set the flag that the loop reads.
		final boolean[] can = new boolean[1];
		long deadline = System.currentTimeMillis() + 20000;
		while (!can[0]) {
			assertTrue("order selected for the scale", System.currentTimeMillis() < deadline);
			Thread.sleep(200);
			SwtThread.syncExec(new Runnable() {
				public void run() {
					// Selection is set again on each try, until the page reports exactly this key
					// as selected.
					OrdersController.getInstance().setSelectedOrders(new long[] { id }, false);
					IEnableUseScale vc = (IEnableUseScale) WindowManager.getInstance().getBestController(IEnableUseScale.class);
					// All three checks must hold at once; while any fails, the loop keeps going
					// until the 20-second deadline fails the test.
					can[0] = Arrays.equals(OrdersController.getInstance().getSelectedOrderPKs(), new long[] { id })
							&& vc instanceof OrderOptionsController && vc.canUseScale();
				}
			});
		}
		SwtThread.syncExec(new Runnable() {
			public void run() {
				for (MenuItem menu : MainFrame.getShell().getMenuBar().getItems())
					for (MenuItem item : menu.getMenu().getItems())
						if ("Take Scale Weight".equals(item.getText()))
							item.notifyListeners(SWT.Selection, null);
			}
		});
		assertEquals("2.35", OrderBuffer.getInstance().getOrderByPK(id).getBoxes()[0].getWeight().toString(DBWeight.Unit.LBS));
	}
}
