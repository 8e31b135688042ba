/*
 * Exercises recipes through the recipe editor controller on the SWT thread. The first test types a
 * Jython script into the editor and presses Save, checks the recipe file, finds the order action
 * of the same name and runs it on a new order. It then reads the order's message back from the
 * buffer. The second test puts a directory where a renamed recipe's file would go, so the save
 * fails, and checks that the old file and the registration remain. Both tests use the
 * RecipeManager singleton, loaded once for the class.
 */
package com.selsavio.plugins.scripting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.plugins.automation.AutomationManager;
import com.selsavio.cordage.plugins.automation.OrderAction;
import com.selsavio.data.OrderBuffer;
import com.selsavio.model.OrderPeer;

import java.io.File;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A Jython recipe written and saved in the recipe editor, stored in the recipe folder, offered
 * among the order actions and run on an order from the orders menu.
 */
public class RecipesJobTest {

	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
		// Loads the saved recipes once, before any test saves or lists them.
		RecipeManager.getInstance().loadRecipes();
	}

	@Test
	public void aSavedRecipeRunsOnTheSelectedOrder() throws Exception {
		final Recipe recipe = new Recipe("Mark Message", "");
		SwtThread.syncExec(new Runnable() {
			public void run() {
				RecipeEditorController editor = RecipeEditorController.getInstance();
				editor.setRecipe(recipe);
				editor.setVisible(true);
				// The script's lines end in \r. It assigns ORDER_FUNCTION, the function the action
				// runs on each order, and builds the message from PLATFORM['recipe_name'], so the
				// expected text is "recipe Mark Message".
				editor.view.getSourceText().setText("from com.selsavio.cordage.util.dbtypes import DBString\r"
						+ "def mark(order):\r"
						+ "    order.setMessage(DBString.of('recipe ' + PLATFORM['recipe_name']))\r"
						+ "ORDER_FUNCTION = mark\r");
				editor.view.getSaveButton().notifyListeners(SWT.Selection, null);
			}
		});
		// The file name is the recipe name without spaces plus .rsrec, so "Mark Message" gives
		// MarkMessage.rsrec.
		assertTrue(new File(RecipeManager.getInstance().getRecipePath(), "MarkMessage.rsrec").isFile());

		Order order = new Order();
		order.addBox(new OrderBox());
		order.setId("RECIPE-1");
		long id = OrderPeer.saveOrder(order);

		OrderAction action = null;
		// The last action named "Mark Message" wins; if none is found, action stays null and
		// perform throws NullPointerException.
		for (OrderAction each : AutomationManager.getInstance().getOrderActions())
			if ("Mark Message".equals(each.getName()))
				action = each;
		action.perform(new long[] { id });

		assertEquals("recipe Mark Message", OrderBuffer.getInstance().getOrderByPK(id).getMessage().toString(""));
	}

	@Test
	public void aRecipeThatCannotBeSavedUnderItsNewNameKeepsItsFile() throws Exception {
		final Recipe recipe = new Recipe("Kept", "");
		// Saving first makes Kept.rsrec exist before the rename is tried.
		RecipeManager.getInstance().saveRecipe(recipe);
		// a folder stands where the renamed recipe's file would be written
		assertTrue(new File(RecipeManager.getInstance().getRecipePath(), "KeptToo.rsrec").mkdir());
		SwtThread.syncExec(new Runnable() {
			public void run() {
				RecipeEditorController editor = RecipeEditorController.getInstance();
				editor.setRecipe(recipe);
				editor.setVisible(true);
				// "Kept Too" maps to KeptToo.rsrec, the path the directory already holds, so
				// writing it fails.
				editor.view.getNameTextWithoutWarning().setText("Kept Too");
				editor.view.getSaveButton().notifyListeners(SWT.Selection, null);
			}
		});
		assertTrue(new File(RecipeManager.getInstance().getRecipePath(), "Kept.rsrec").isFile());
		assertTrue(Arrays.asList(RecipeManager.getInstance().getRecipes()).contains(recipe));
	}
}
