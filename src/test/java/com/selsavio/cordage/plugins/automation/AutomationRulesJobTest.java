/*
 * Builds automation rules from nodes (a trigger, order or item filters, operations, an email step)
 * and saves them with AutomationRuleManager. Some tests check what the rule editor writes back;
 * others check what a rule does to stored orders. Rules started by an import or by executeRule are
 * awaited by polling OrderBuffer every 200 ms for up to 30 s. Editor work runs on the SWT thread
 * through SwtThread.syncExec, and editor shells are found by their title in editors(). Every test
 * uses its own rule name, because the manager's rules are shared by all tests.
 */
package com.selsavio.cordage.plugins.automation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.base.Rs;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.orders.OrderItem;
import com.selsavio.cordage.plugins.scripting.model.ActionOperation;
import com.selsavio.cordage.plugins.scripting.model.BaseAutomationRuleNode;
import com.selsavio.cordage.plugins.scripting.model.OperationAutomationRuleNode;
import com.selsavio.cordage.plugins.scripting.model.PredicateAutomationRuleNode;
import com.selsavio.cordage.plugins.scripting.model.TriggerAutomationRuleNode;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.data.OrderBuffer;
import com.selsavio.email.EmailerSettingsView;
import com.selsavio.model.OrderPeer;
import com.selsavio.orders.OrderAddress;
import com.selsavio.plugins.scripting.automation.ui.CreateAutomationRuleShellController;
import com.selsavio.plugins.scripting.model.EmailAutomationRuleNode;
import com.selsavio.shipping.SetToShipTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.PredicateText;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An automation rule opened and saved in the rule editor, then run by the program when orders
 * are imported: its filter picks the orders, its actions change them.
 */
public class AutomationRulesJobTest {

	/**
	 * Starts the program once for the class, then loads the stored rules into the manager, so
	 * later saveRule and getRuleByName calls see the whole set.
	 */
	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
		AutomationRuleManager.getInstance().loadRules();
	}

	/**
	 * Saves an order with one empty box, the id "R-" + lastName and a ship-to address holding only
	 * that last name. It returns the key that getOrderByPK takes later.
	 */
	private static long saveOrder(String lastName) throws Exception {
		Order order = new Order();
		// The box is needed because the tests read getBoxes()[0], and the BOX_UPDATE step sets
		// that box's weight.
		order.addBox(new OrderBox());
		order.setId("R-" + lastName);
		OrderAddress shipTo = new OrderAddress();
		shipTo.setNameLast(DBString.of(lastName));
		order.setShippingAddress(shipTo);
		return OrderPeer.saveOrder(order);
	}

	@Test
	public void aRuleSavedInTheEditorRunsOnImportedOrders() throws Exception {
		TriggerAutomationRuleNode trigger = new TriggerAutomationRuleNode();
		// This rule runs when the orders' keys are handed over as the last import, further down.
		trigger.setTrigger(AutomationTrigger.ON_ORDER_IMPORT);
		PredicateAutomationRuleNode filter = new PredicateAutomationRuleNode(PredicateAutomationRuleNode.FILTER_ORDERS);
		// Written without [cd] or OR FALSEPREDICATE; the assertion on the saved nodes shows the
		// editor adds both.
		filter.setPredicate("SHIP_TO_LAST_NAME == \"Rule_Test\"");
		OperationAutomationRuleNode message = new OperationAutomationRuleNode(ActionOperation.UPDATE.getNodeType());
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("property", "MESSAGE");
		parameters.put("value", "set by rule");
		message.setParameters(parameters);
		OperationAutomationRuleNode hold = new OperationAutomationRuleNode(ActionOperation.MOVE_TO.getNodeType());
		parameters = new HashMap<String, Object>();
		parameters.put("folder", "On Hold");
		hold.setParameters(parameters);
		OperationAutomationRuleNode weight = new OperationAutomationRuleNode(ActionOperation.BOX_UPDATE.getNodeType());
		parameters = new HashMap<String, Object>();
		parameters.put("property", "BOX_WEIGHT");
		parameters.put("value", "2 lbs");
		weight.setParameters(parameters);
		AutomationRule rule = new AutomationRule("On import");
		// The node positions matter: the trigger is at 0, filter 1, message 2, hold 3, weight 4.
		// The JSON checks below read the nodes by these indexes.
		rule.setNodes(Arrays.<BaseAutomationRuleNode>asList(trigger, filter, message, hold, weight));
		AutomationRuleManager.getInstance().saveRule(rule);

		// syncExec blocks until the editor has opened and saved the rule, so the getRuleByName
		// call that follows sees the editor's version.
		SwtThread.syncExec(new Runnable() {
			public void run() {
				CreateAutomationRuleShellController.getInstance().openWindow("On import");
				CreateAutomationRuleShellController.getInstance().saveRule();
			}
		});
		AutomationRule saved = AutomationRuleManager.getInstance().getRuleByName("On import");
		assertEquals(AutomationTrigger.ON_ORDER_IMPORT, saved.getTrigger());
		JSONArray nodes = saved.getJSONObject().getJSONArray("nodes");
		// Five nodes went in and five must come back, so the editor neither dropped nor added a
		// step.
		assertEquals(5, nodes.length());
		assertEquals("(SHIP_TO_LAST_NAME ==[cd] \"Rule_Test\" OR FALSEPREDICATE )", nodes.getJSONObject(1).getString("predicate"));
		assertEquals("set by rule", nodes.getJSONObject(2).getJSONObject("parameters").getString("value"));
		assertEquals("On Hold", nodes.getJSONObject(3).getJSONObject("parameters").getString("folder"));
		assertEquals("2 lbs", nodes.getJSONObject(4).getJSONObject("parameters").getString("value"));

		// The second name differs from "Rule_Test" by one character, so only the first order
		// passes the filter.
		long matching = saveOrder("Rule_Test");
		long other = saveOrder("RuleXTest");
		// Handing the two keys over as the last imported orders is what starts the ON_ORDER_IMPORT
		// rule.
		Rs.getInstance().setLastImportOrderTrueIds(Arrays.asList(matching, other), false);

		// With a 200 ms sleep each pass, the loop checks about 150 times before the deadline fails
		// the test.
		long deadline = System.currentTimeMillis() + 30000;
		// the rule's steps are saved one by one, and the box weight is the last of them
		while (!OrderBuffer.getInstance().getOrderByPK(matching).isOnHold()
				|| !OrderBuffer.getInstance().getOrderByPK(matching).getBoxes()[0].getWeight().isSet()) {
			assertTrue("the rule did not run", System.currentTimeMillis() < deadline);
			Thread.sleep(200);
		}
		assertEquals("set by rule", OrderBuffer.getInstance().getOrderByPK(matching).getMessage().toString(""));
		assertEquals(DBWeight.of(2, DBWeight.Unit.LBS), OrderBuffer.getInstance().getOrderByPK(matching).getBoxes()[0].getWeight());
		// The unmatched order is checked only after the matching one finished, by then the rule
		// has run over both.
		Order unmatched = OrderBuffer.getInstance().getOrderByPK(other);
		assertEquals("", unmatched.getMessage().toString(""));
		assertTrue(!unmatched.isOnHold());
	}

	@Test
	public void aRuleChangesAndMovesTheItemsItsItemFilterPicks() throws Exception {
		PredicateAutomationRuleNode filter = new PredicateAutomationRuleNode(PredicateAutomationRuleNode.FILTER_ITEMS);
		// BIG-1 (quantity 2) passes. small-1 fails the prefix test, and big-2 fails because its
		// quantity 1 is not greater than 1. So exactly one item is picked.
		filter.setPredicate("(PART_NUMBER BEGINSWITH[cd] \"big\" AND ITEM_QUANTITY > 1) OR FALSEPREDICATE");
		OperationAutomationRuleNode location = new OperationAutomationRuleNode(ActionOperation.ITEM_UPDATE.getNodeType());
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("property", "ITEM_PICK_LOCATION");
		parameters.put("value", "Shelf 9");
		location.setParameters(parameters);
		OperationAutomationRuleNode move = new OperationAutomationRuleNode(ActionOperation.MOVE_ITEM_TO.getNodeType());
		parameters = new HashMap<String, Object>();
		parameters.put("destination", "a new box");
		move.setParameters(parameters);
		AutomationRule rule = new AutomationRule("Big items");
		// A trigger node with no trigger set; this rule is run directly with executeRule rather
		// than by an event.
		rule.setNodes(Arrays.<BaseAutomationRuleNode>asList(new TriggerAutomationRuleNode(), filter, location, move));
		AutomationRuleManager.getInstance().saveRule(rule);

		Order order = new Order();
		OrderBox box = new OrderBox();
		order.addBox(box);
		order.setId("R-items");
		for (String partNumber : new String[] { "BIG-1", "small-1", "big-2" }) {
			OrderItem item = new OrderItem();
			item.setPartNumber(DBString.of(partNumber));
			// Quantities are BIG-1 2, small-1 2, big-2 1, which decide the filter result traced
			// above.
			item.setQuantity(partNumber.equals("big-2") ? 1 : 2);
			box.addItem(item);
		}
		long id = OrderPeer.saveOrder(order);
		AutomationRuleManager.getInstance().executeRule(new long[] { id }, "Big items");

		long deadline = System.currentTimeMillis() + 30000;
		// A second box appears only once the move step has run, so it marks the end of the rule.
		while (OrderBuffer.getInstance().getOrderByPK(id).getBoxes().length < 2) {
			assertTrue("the rule did not run", System.currentTimeMillis() < deadline);
			Thread.sleep(200);
		}
		OrderBox[] boxes = OrderBuffer.getInstance().getOrderByPK(id).getBoxes();
		// small-1 and big-2 stay behind in the first box.
		assertEquals(2, boxes[0].getItems().length);
		OrderItem moved = boxes[1].getItems()[0];
		// The moved item carries Shelf 9, so the location step changed the same item the move step
		// then took.
		assertEquals("BIG-1 Shelf 9", moved.getPartNumber().toString("") + " " + moved.getPickLocation().toString(""));
	}

	@Test
	public void anOrderFilterAfterAnItemFilterKeepsTheItemsItPicked() throws Exception {
		PredicateAutomationRuleNode items = new PredicateAutomationRuleNode(PredicateAutomationRuleNode.FILTER_ITEMS);
		// The item filter keeps only BIG-7. The order filter that follows matches the order's last
		// name, and the location step must still act on BIG-7 alone.
		items.setPredicate("(PART_NUMBER BEGINSWITH[cd] \"big\") OR FALSEPREDICATE");
		PredicateAutomationRuleNode orders = new PredicateAutomationRuleNode(PredicateAutomationRuleNode.FILTER_ORDERS);
		orders.setPredicate("(SHIP_TO_LAST_NAME ==[cd] \"Item_Order\" OR FALSEPREDICATE )");
		OperationAutomationRuleNode location = new OperationAutomationRuleNode(ActionOperation.ITEM_UPDATE.getNodeType());
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("property", "ITEM_PICK_LOCATION");
		parameters.put("value", "Shelf 7");
		location.setParameters(parameters);
		AutomationRule rule = new AutomationRule("Big items of one order");
		rule.setNodes(Arrays.<BaseAutomationRuleNode>asList(new TriggerAutomationRuleNode(), items, orders, location));
		AutomationRuleManager.getInstance().saveRule(rule);

		Order order = new Order();
		OrderBox box = new OrderBox();
		order.addBox(box);
		order.setId("R-item-order");
		OrderAddress shipTo = new OrderAddress();
		shipTo.setNameLast(DBString.of("Item_Order"));
		order.setShippingAddress(shipTo);
		for (String partNumber : new String[] { "BIG-7", "small-7" }) {
			OrderItem item = new OrderItem();
			item.setPartNumber(DBString.of(partNumber));
			item.setQuantity(1);
			box.addItem(item);
		}
		long id = OrderPeer.saveOrder(order);
		AutomationRuleManager.getInstance().executeRule(new long[] { id }, "Big items of one order");

		long deadline = System.currentTimeMillis() + 30000;
		// Waits on item 0, which is BIG-7, as added first below.
		while (OrderBuffer.getInstance().getOrderByPK(id).getBoxes()[0].getItems()[0].getPickLocation().toString("").isEmpty()) {
			assertTrue("the rule did not run", System.currentTimeMillis() < deadline);
			Thread.sleep(200);
		}
		OrderItem[] changed = OrderBuffer.getInstance().getOrderByPK(id).getBoxes()[0].getItems();
		// small-7 keeps an empty pick location, hence the trailing space in the expected text.
		assertEquals("BIG-7 Shelf 7, small-7 ", changed[0].getPartNumber().toString("") + " " + changed[0].getPickLocation().toString("")
				+ ", " + changed[1].getPartNumber().toString("") + " " + changed[1].getPickLocation().toString(""));
	}

	@Test
	public void aRuleOfTheBeforeShippingTriggerRunsWhenAnOrderIsSetToShip() throws Exception {
		TriggerAutomationRuleNode trigger = new TriggerAutomationRuleNode();
		trigger.setTrigger(AutomationTrigger.BEFORE_SHIPPING);
		OperationAutomationRuleNode message = new OperationAutomationRuleNode(ActionOperation.UPDATE.getNodeType());
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("property", "MESSAGE");
		parameters.put("value", "checked before shipping");
		message.setParameters(parameters);
		AutomationRule rule = new AutomationRule("Before shipping");
		rule.setNodes(Arrays.<BaseAutomationRuleNode>asList(trigger, message));
		AutomationRuleManager.getInstance().saveRule(rule);

		long id = saveOrder("Ship_Rule");
		// There is no polling here: the message is checked as soon as call() returns, so the
		// before-shipping rule has run by then.
		new SetToShipTask(new long[] { id }).call();

		assertEquals("checked before shipping", OrderBuffer.getInstance().getOrderByPK(id).getMessage().toString(""));
	}

	@Test
	public void aSubjectTypedInTheEmailStepIsSavedWithTheRule() throws Exception {
		EmailAutomationRuleNode email = new EmailAutomationRuleNode();
		// The rule is saved with this subject, and the editor then replaces it by typing in the
		// field.
		email.setEmailSubject("Your order");
		AutomationRule rule = new AutomationRule("Mail on import");
		rule.setNodes(Arrays.<BaseAutomationRuleNode>asList(new TriggerAutomationRuleNode(), email));
		AutomationRuleManager.getInstance().saveRule(rule);

		SwtThread.syncExec(new Runnable() {
			public void run() {
				CreateAutomationRuleShellController.getInstance().openWindow("Mail on import");
				// There is no explicit save: the read after syncExec shows that setting the
				// field's text alone wrote the new subject into the stored rule.
				emailView(editors().get(0)).getSubjectField().setText("Your order has shipped");
			}
		});
		JSONArray nodes = AutomationRuleManager.getInstance().getRuleByName("Mail on import").getJSONObject().getJSONArray("nodes");
		// Index 1 is the email node, since the trigger is at 0.
		assertEquals("Your order has shipped", nodes.getJSONObject(1).getString("emailSubject"));
	}

	/**
	 * Searches the control tree depth first and returns the first EmailerSettingsView found, or
	 * null when none is there.
	 */
	private static EmailerSettingsView emailView(Composite parent) {
		for (Control c : parent.getChildren()) {
			if (c instanceof EmailerSettingsView)
				return (EmailerSettingsView) c;
			if (c instanceof Composite && emailView((Composite) c) != null)
				return emailView((Composite) c);
		}
		return null;
	}

	@Test
	public void keysTypedInTheRuleNameKeepItsOneEditor() throws Exception {
		// One-element arrays let the anonymous Runnables hand values back to the test thread.
		final Text[] name = new Text[1];
		SwtThread.syncExec(new Runnable() {
			public void run() {
				// A rule named "Austin to hold" is not saved by this test before its editor is
				// opened.
				CreateAutomationRuleShellController.getInstance().openWindow("Austin to hold");
				name[0] = (Text) editors().get(0).getChildren()[1];
				// The shell is activated and the field focused so the posted key events reach it,
				// and the caret is moved to the end so the typed text is appended.
				name[0].getShell().forceActive();
				name[0].setFocus();
				name[0].setSelection(name[0].getCharCount());
			}
		});
		// Types a space, a capital T and a capital X. The 300 ms pause lets the display handle
		// each posted pair before the next.
		for (char c : " TX".toCharArray()) {
			key(SWT.KeyDown, c);
			key(SWT.KeyUp, c);
			Thread.sleep(300);
		}

		final String[] seen = new String[1];
		SwtThread.syncExec(new Runnable() {
			public void run() {
				// Joins the editor count, whether the original field is disposed, and the current
				// name, so one assertion checks all three.
				seen[0] = editors().size() + " " + name[0].isDisposed() + " " + ((Text) editors().get(0).getChildren()[1]).getText();
			}
		});
		// A rename must keep the same single editor and field rather than reopen or replace them.
		assertEquals("1 false Austin to hold TX", seen[0]);
		assertTrue(AutomationRuleManager.getInstance().getRuleByName("Austin to hold TX") != null);
	}

	@Test
	public void aNameTypedOnTheWayToAnotherKeepsTheRuleOfThatName() throws Exception {
		TriggerAutomationRuleNode trigger = new TriggerAutomationRuleNode();
		trigger.setTrigger(AutomationTrigger.BEFORE_SHIPPING);
		// An existing rule with a BEFORE_SHIPPING trigger, so the check at the end can tell it
		// apart from a rule the editor might create under its name.
		AutomationRule other = new AutomationRule("Rush TX");
		other.setNodes(Arrays.<BaseAutomationRuleNode>asList(trigger));
		AutomationRuleManager.getInstance().saveRule(other);

		SwtThread.syncExec(new Runnable() {
			public void run() {
				CreateAutomationRuleShellController.getInstance().openWindow("Rush");
				Text name = (Text) editors().get(0).getChildren()[1];
				// The name passes through "Rush TX", the name of the rule saved above, before
				// settling on "Rush TX2". The existing rule must survive with its trigger.
				name.setText("Rush TX");
				name.setText("Rush TX2");
			}
		});

		assertTrue(AutomationRuleManager.getInstance().getRuleByName("Rush TX2") != null);
		AutomationRule kept = AutomationRuleManager.getInstance().getRuleByName("Rush TX");
		assertTrue("the rule Rush TX is gone", kept != null);
		assertEquals(AutomationTrigger.BEFORE_SHIPPING, kept.getTrigger());
	}

	@Test
	public void aWeightTypedWithADecimalCommaInTheFilterIsSavedAsThatWeight() throws Exception {
		// The value 2 is replaced by "1,5". The comma is read as a decimal mark and saved as 1.5
		// lbs in the WEIGHT('...') form.
		assertEquals("(BOX_WEIGHT > \"WEIGHT('1.5 lbs')\" OR FALSEPREDICATE )",
				filterSavedAfterTyping("Heavy boxes", "BOX_WEIGHT > \"WEIGHT('2 lbs')\"", "1,5"));
	}

	@Test
	public void aLongOrderNumberTypedInTheFilterIsSavedAsThatNumber() throws Exception {
		// 11223344556 is larger than the int maximum 2147483647, yet it must be saved with no
		// digit lost.
		assertEquals("(ORDER_NUMBER == 11223344556 OR FALSEPREDICATE )",
				filterSavedAfterTyping("One order", "ORDER_NUMBER == 5", "11223344556"));
	}

	/**
	 * Saves a rule of the filter given, opens it in the rule editor, types the text in the filter's
	 * value field and leaves the field; the filter of the rule as the editor then saved it.
	 */
	private static String filterSavedAfterTyping(final String ruleName, String predicate, final String text) throws Exception {
		// The filter is node 1 after the trigger, which is the index read back at the end.
		PredicateAutomationRuleNode filter = new PredicateAutomationRuleNode(PredicateAutomationRuleNode.FILTER_ORDERS);
		filter.setPredicate(predicate);
		AutomationRule rule = new AutomationRule(ruleName);
		rule.setNodes(Arrays.<BaseAutomationRuleNode>asList(new TriggerAutomationRuleNode(), filter));
		AutomationRuleManager.getInstance().saveRule(rule);

		SwtThread.syncExec(new Runnable() {
			public void run() {
				CreateAutomationRuleShellController.getInstance().openWindow(ruleName);
				// Takes the first PredicateText in the editor's control tree as the filter's value
				// field.
				Text value = find(editors().get(0), PredicateText.class);
				value.setText(text);
				// FocusOut is sent by hand because the field never had focus; this is the event
				// that makes the editor take the typed value.
				value.notifyListeners(SWT.FocusOut, new Event());
			}
		});
		// the editor's pending events run before the rule is read
		SwtThread.syncExec(new Runnable() {
			public void run() {
			}
		});
		return AutomationRuleManager.getInstance().getRuleByName(ruleName).getJSONObject().getJSONArray("nodes")
				.getJSONObject(1).getString("predicate");
	}

	/**
	 * Searches the control tree depth first, checking each child before its descendants, and
	 * returns the first control of the given type, or null.
	 */
	private static <T extends Control> T find(Composite parent, Class<T> type) {
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c))
				return type.cast(c);
			T found = c instanceof Composite ? find((Composite) c, type) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/** Posts a key as the keyboard does, with Shift held for a capital letter. */
	private static void key(int type, char c) {
		Event key = new Event();
		key.type = type;
		// The character is always sent in lower case; a capital comes from Shift. For 'T': Shift
		// down, t down, t up, Shift up.
		key.character = Character.toLowerCase(c);
		Event shift = new Event();
		shift.type = type;
		// The Shift event carries only the key code and no character.
		shift.keyCode = SWT.SHIFT;
		if (Character.isUpperCase(c) && type == SWT.KeyDown)
			SwtThread.getDisplay().post(shift);
		SwtThread.getDisplay().post(key);
		if (Character.isUpperCase(c) && type == SWT.KeyUp)
			SwtThread.getDisplay().post(shift);
	}

	/**
	 * Lists every undisposed shell titled "Automation Rule", in the order the display returns
	 * them; the tests use the first.
	 */
	private static List<Shell> editors() {
		List<Shell> editors = new ArrayList<Shell>();
		for (Shell shell : SwtThread.getDisplay().getShells())
			if ("Automation Rule".equals(shell.getText()) && !shell.isDisposed())
				editors.add(shell);
		return editors;
	}
}
