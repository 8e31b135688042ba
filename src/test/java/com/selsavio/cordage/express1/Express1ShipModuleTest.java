/*
 * Starts the program, looks the module up by its plugin id, and checks three things. The Shipping
 * menu must have a Get Discount Insurance item. The module's insurance type must be among the
 * registered insurance types. A box marked with that type must get two inspector rows.
 */
package com.selsavio.cordage.express1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.data.PerPackageOptionProviders;
import com.selsavio.cordage.insurance.InsuranceTypeProviders;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.plugins.CorePluginManager;
import com.selsavio.orders.CoreOrderBoxService;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.widgets.MenuItem;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Express 1 module: loaded with its menu, its insurance offered as an insurance type of boxes,
 * and the insurance rows of a box so insured shown among its shipping options.
 */
public class Express1ShipModuleTest {

	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
	}

	@Test
	public void insuranceOfferedWithItsBoxRows() {
		Express1ShipModule module = (Express1ShipModule) CorePluginManager.getPluginById("Express 1 Shipping Module 1");
		assertNotNull("Express 1 module loaded", module);
		// compareAndSet only moves false to true, so once a matching item is found, later items
		// cannot clear the flag; it ends true if any Shipping menu item matches.
		final AtomicBoolean discount = new AtomicBoolean();
		SwtThread.syncExec(new Runnable() {
			public void run() {
				for (MenuItem shipping : MainFrame.getShell().getMenuBar().getItems())
					if ("&Shipping".equals(shipping.getText()))
						for (MenuItem item : shipping.getMenu().getItems())
							discount.compareAndSet(false, "Get Discount Insurance".equals(item.getText()));
			}
		});
		assertTrue("Get Discount Insurance menu item", discount.get());
		assertTrue(InsuranceTypeProviders.getInstance().getInsuranceTypes().contains(Express1Insurance.INSURANCE_TYPE));

		Order order = new Order();
		OrderBox box = new OrderBox();
		// The box is added to the order before its custom value is set, and the rows are then read
		// through the order's boxes array.
		order.addBox(box);
		box.setCustom(CoreOrderBoxService.INSURANCE_TYPE_CUSTOM_NAME, Express1Insurance.INSURANCE_TYPE);
		// Exactly two rows must come back, summed over all registered providers, so a row added by
		// any other provider changes the count.
		assertEquals(2, PerPackageOptionProviders.getInstance().allInspectorBoxRowsFor(order.getBoxes()[0]).size());
	}
}
