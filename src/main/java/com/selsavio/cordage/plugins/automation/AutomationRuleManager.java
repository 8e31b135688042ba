package com.selsavio.cordage.plugins.automation;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableMap;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.email.EmailSendActionFactoryProvider;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.plugins.scripting.automation.AutomationPredicateLexer;
import com.selsavio.cordage.plugins.scripting.automation.AutomationPredicateParser;
import com.selsavio.cordage.plugins.scripting.model.ActionOperation;
import com.selsavio.cordage.plugins.scripting.model.BaseAutomationRuleNode;
import com.selsavio.cordage.plugins.scripting.model.OperationAutomationRuleNode;
import com.selsavio.cordage.plugins.scripting.model.PredicateAutomationRuleNode;
import com.selsavio.cordage.plugins.scripting.model.TriggerAutomationRuleNode;
import com.selsavio.cordage.shipping.CoreShipHandler;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.data.OrderBuffer;
import com.selsavio.orders.OrderAddress;
import com.selsavio.orders.OrderSearchSet;
import com.selsavio.orders.OrderService;
import com.selsavio.orders.scripting.PredicateEditorBooleanProperty;
import com.selsavio.orders.scripting.PredicateEditorDynamicProperty;
import com.selsavio.orders.scripting.PredicateEditorEditableProperty;
import com.selsavio.orders.scripting.PredicateEditorIntegerProperty;
import com.selsavio.orders.scripting.PredicateEditorMoneyProperty;
import com.selsavio.orders.scripting.SHIP_TYPE;
import com.selsavio.orders.scripting.SHIP_VIA;
import com.selsavio.plugins.automation.AutomationRulesList;
import com.selsavio.plugins.scripting.automation.AutomationSqlBuilderVisitor;
import com.selsavio.ui.messageconsole.MessageConsole;
import com.selsavio.util.Native;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the automation rules (stored as JSON in the writeable data folder) and runs them: on the
 * orders the user picks, or at their trigger point. A rule's steps run in order; each filter
 * narrows the orders the following steps get.
 */
public class AutomationRuleManager {
	private static Logger log = Logger.getLogger(AutomationRuleManager.class);
	private static Logger trace = Logger.getLogger("trace");

	public static final String AutomationRuleDidChangeNotification = "AutomationRuleDidChangeNotification";

	private static final String RULES_FILE = "automation-rules.json";

	/**
	 * The order properties rules can set.
	 */
	private static final List<String> UPDATABLE_PROPERTIES = Arrays.asList(
			SHIP_VIA.instance().name(), SHIP_TYPE.instance().name(),
			PredicateEditorEditableProperty.PRIMARY_ID.name(), PredicateEditorEditableProperty.SOURCE.name(),
			PredicateEditorEditableProperty.MESSAGE.name(), PredicateEditorIntegerProperty.ORDER_NUMBER.name(),
			PredicateEditorEditableProperty.SHIP_TO_COMPANY.name(), PredicateEditorEditableProperty.SHIP_TO_FIRST_NAME.name(),
			PredicateEditorEditableProperty.SHIP_TO_LAST_NAME.name(), PredicateEditorEditableProperty.SHIP_TO_ADDRESS.name(),
			PredicateEditorEditableProperty.SHIP_TO_CITY.name(), PredicateEditorEditableProperty.SHIP_TO_STATE.name(),
			PredicateEditorEditableProperty.SHIP_TO_ZIP.name(), PredicateEditorDynamicProperty.SHIP_TO_COUNTRY.name(),
			PredicateEditorEditableProperty.SHIP_TO_EMAIL.name(), PredicateEditorEditableProperty.SHIP_TO_PHONE.name(),
			PredicateEditorBooleanProperty.SHIP_TO_RESIDENTIAL.name(),
			PredicateEditorMoneyProperty.SUBTOTAL.name(), PredicateEditorMoneyProperty.TAX.name(),
			PredicateEditorMoneyProperty.SHIPPING.name(), PredicateEditorMoneyProperty.TOTAL.name(),
			PredicateEditorBooleanProperty.ON_HOLD.name(), PredicateEditorBooleanProperty.ARCHIVED.name());

	@Nullable
	private static AutomationRuleManager instance;

	@NotNull
	private final List<AutomationRule> rules = new ArrayList<AutomationRule>();

	private AutomationRuleManager() {
	}

	@NotNull
	public static synchronized AutomationRuleManager getInstance() {
		if (instance == null) {
			instance = new AutomationRuleManager();
		}
		return instance;
	}

	@NotNull
	private static File getRulesFile() {
		return new File(Native.getWriteableDataFolder(), RULES_FILE);
	}

	/**
	 * Reads the stored rules, replacing those in memory. Rules that can't be read are logged and
	 * left out.
	 */
	public synchronized void loadRules() {
		// Rules with a trigger run from the automation manager's trigger points.
		AutomationManager.getInstance();
		rules.clear();
		File file = getRulesFile();
		if (!file.exists()) {
			return;
		}
		try {
			JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			for (int i = 0; i < array.length(); i++) {
				try {
					rules.add(readRule(array.getJSONObject(i)));
				} catch (Exception e) {
					log.error("Unable to read automation rule " + i, e);
				}
			}
		} catch (Exception e) {
			log.error("Unable to read " + file, e);
		}
	}

	@NotNull
	private static AutomationRule readRule(@NotNull JSONObject stored) throws Exception {
		AutomationRule rule = new AutomationRule(stored.getString("name"));
		rule.setLastUsed(stored.optLong("lastUsed", 0));
		JSONArray nodes = stored.optJSONArray("nodes");
		List<BaseAutomationRuleNode> result = new ArrayList<BaseAutomationRuleNode>();
		if (nodes != null) {
			for (int i = 0; i < nodes.length(); i++) {
				result.add(readNode(nodes.getJSONObject(i)));
			}
		}
		rule.setNodes(result);
		return rule;
	}

	@NotNull
	private static BaseAutomationRuleNode readNode(@NotNull JSONObject stored) throws Exception {
		String id = stored.getString("id");
		String type = stored.getString("type");
		if (TriggerAutomationRuleNode.TYPE.equals(type)) {
			TriggerAutomationRuleNode node = new TriggerAutomationRuleNode(id);
			node.setTrigger(AutomationTrigger.valueOf(stored.optString("trigger", AutomationTrigger.NONE.name())));
			return node;
		}
		if (PredicateAutomationRuleNode.FILTER_ORDERS.equals(type) || PredicateAutomationRuleNode.FILTER_ITEMS.equals(type)) {
			PredicateAutomationRuleNode node = new PredicateAutomationRuleNode(id, type);
			node.setPredicate(stored.optString("predicate", "TRUEPREDICATE"));
			return node;
		}
		if ("send-email".equals(type)) {
			AutomationRuleStep step = createEmailStep(stored);
			return (BaseAutomationRuleNode) step.getAutomationRuleNode();
		}
		OperationAutomationRuleNode node = new OperationAutomationRuleNode(id, type);
		node.loadParameters(stored.optJSONObject("parameters"));
		return node;
	}

	@NotNull
	private static AutomationRuleStep createEmailStep(@NotNull JSONObject stored) throws Exception {
		AutomationRuleStep step = EmailSendActionFactoryProvider.getInstance().getFactory().createEmailSendAction();
		step.load(stored);
		return step;
	}

	private synchronized void writeRules() {
		try {
			JSONArray array = new JSONArray();
			for (AutomationRule rule : rules) {
				array.put(rule.getJSONObject());
			}
			Files.write(getRulesFile().toPath(), array.toString(2).getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			log.error("Unable to store automation rules", e);
		} catch (IOException e) {
			log.error("Unable to store automation rules", e);
		}
	}

	private void postRuleDidChange(@Nullable String ruleName, boolean isNew) {
		NotificationCenter.defaultCenter().postNotification(AutomationRuleDidChangeNotification, ruleName,
				ImmutableMap.of("isNew", isNew));
	}

	/**
	 * The rules in the order they were made.
	 */
	@NotNull
	public synchronized AutomationRulesList getRules() {
		AutomationRulesList list = new AutomationRulesList();
		list.addAll(rules);
		return list;
	}

	/**
	 * The rules, the most recently run first.
	 */
	@NotNull
	public synchronized AutomationRulesList getRulesSortedByLastUsedDate() {
		List<AutomationRule> sorted = new ArrayList<AutomationRule>(rules);
		Collections.sort(sorted, new Comparator<AutomationRule>() {
			@Override
			public int compare(AutomationRule a, AutomationRule b) {
				return Long.compare(b.getLastUsed(), a.getLastUsed());
			}
		});
		AutomationRulesList list = new AutomationRulesList();
		list.addAll(sorted);
		return list;
	}

	@Nullable
	public synchronized AutomationRule getRuleByName(@Nullable String name) {
		for (AutomationRule rule : rules) {
			if (rule.getName().equals(name)) {
				return rule;
			}
		}
		return null;
	}

	/**
	 * Stores the rule, replacing a stored rule of the same name.
	 */
	public void saveRule(@NotNull AutomationRule rule) {
		boolean isNew;
		synchronized (this) {
			AutomationRule old = getRuleByName(rule.getName());
			isNew = old == null;
			if (isNew) {
				rules.add(rule);
			} else {
				rules.set(rules.indexOf(old), rule);
			}
			writeRules();
		}
		postRuleDidChange(rule.getName(), isNew);
	}

	/**
	 * Stores a copy of the rule under a new name ("name copy", "name copy 2", ...).
	 */
	@NotNull
	public AutomationRule duplicateRule(@NotNull AutomationRule rule) {
		AutomationRule copy;
		synchronized (this) {
			String name = rule.getName() + " copy";
			for (int n = 2; getRuleByName(name) != null; n++) {
				name = rule.getName() + " copy " + n;
			}
			try {
				JSONObject stored = rule.getJSONObject();
				stored.put("name", name);
				stored.put("lastUsed", 0);
				JSONArray nodes = stored.getJSONArray("nodes");
				for (int i = 0; i < nodes.length(); i++) {
					// The copy's steps get their own ids.
					nodes.getJSONObject(i).put("id", UUID.randomUUID().toString());
				}
				copy = readRule(stored);
			} catch (Exception e) {
				throw new IllegalStateException("Unable to copy rule " + rule.getName(), e);
			}
		}
		saveRule(copy);
		return copy;
	}

	public void deleteRule(@NotNull AutomationRule rule) {
		synchronized (this) {
			rules.remove(rule);
			writeRules();
		}
		postRuleDidChange(null, false);
	}

	/**
	 * Runs the rule on the given orders at the user's request, in the background.
	 */
	public void executeRule(@NotNull final long[] ids, @NotNull final AutomationRule rule) {
		rule.setLastUsed(System.currentTimeMillis());
		synchronized (this) {
			writeRules();
		}
		new BackgroundTask<Void>("Automation rule " + rule.getName()) {
			@Override
			public Void call() throws Exception {
				runRule(rule, ids);
				return null;
			}
		}.start();
	}

	/**
	 * Runs the rule with the given name on the given orders at the user's request; nothing
	 * happens when no rule has the name.
	 */
	public void executeRule(@NotNull long[] ids, @Nullable String ruleName) {
		AutomationRule rule = getRuleByName(ruleName);
		if (rule != null) {
			executeRule(ids, rule);
		}
	}

	/**
	 * Runs the rules that have the given trigger on the given orders.
	 */
	public void runRules(@NotNull AutomationTrigger trigger, @NotNull long[] ids) {
		List<AutomationRule> due = new ArrayList<AutomationRule>();
		synchronized (this) {
			for (AutomationRule rule : rules) {
				if (rule.getTrigger() == trigger) {
					due.add(rule);
				}
			}
		}
		for (AutomationRule rule : due) {
			runRule(rule, ids);
		}
	}

	/**
	 * Runs the steps of the rule in order on the orders: filters, e-mail, moving orders between
	 * folders, setting order properties, adding boxes and queuing them for shipping. A step the
	 * engine has no operation for (changing boxes or items) stops the rule, with a message in the
	 * console.
	 */
	void runRule(@NotNull AutomationRule rule, @NotNull long[] ids) {
		trace.info("Running automation rule " + rule.getName() + " on " + ids.length + " order(s).");
		List<ActionObject> objects = new ArrayList<ActionObject>();
		for (long id : ids) {
			objects.add(new ActionObject(id));
		}
		for (BaseAutomationRuleNode node : rule.getNodes()) {
			if (objects.isEmpty()) {
				return;
			}
			try {
				if (node instanceof TriggerAutomationRuleNode) {
					continue;
				} else if (node instanceof PredicateAutomationRuleNode
						&& PredicateAutomationRuleNode.FILTER_ORDERS.equals(node.getType())) {
					objects = filterOrders(objects, ((PredicateAutomationRuleNode) node).getPredicate());
				} else if ("send-email".equals(node.getType())) {
					AutomationRuleStep step = createEmailStep(node.getJSONObject());
					LinkedHashSet<ActionObject> next = new LinkedHashSet<ActionObject>();
					for (ActionOutput output : step.performOnObjects(objects)) {
						next.addAll(output.getObjects());
					}
					objects = new ArrayList<ActionObject>(next);
				} else if (ActionOperation.MOVE_TO.getNodeType().equals(node.getType())) {
					moveOrders(objects, (String) ((OperationAutomationRuleNode) node).getParameters().get("folder"));
				} else if (ActionOperation.UPDATE.getNodeType().equals(node.getType())) {
					Map<String, Object> parameters = ((OperationAutomationRuleNode) node).getParameters();
					updateOrders(objects, (String) parameters.get("property"), (String) parameters.get("value"));
				} else if (ActionOperation.ADD_BOX.getNodeType().equals(node.getType())) {
					Object count = ((OperationAutomationRuleNode) node).getParameters().get("count");
					addBoxes(objects, count != null ? Integer.parseInt(count.toString()) : 1);
				} else if (ActionOperation.SHIP.getNodeType().equals(node.getType())) {
					for (ActionObject object : objects) {
						CoreShipHandler.setToShip(object.getOrderId(), true);
					}
				} else {
					ActionOperation operation = ActionOperation.forNodeType(node.getType());
					String step = operation != null ? operation.getDescription() : node.getType();
					MessageConsole.addLineToHeader("Other Messages", "Automation Rule Error",
							"Rule '" + rule.getName() + "' stopped: the step '" + step + "' can't be run automatically.");
					return;
				}
			} catch (Exception e) {
				log.error("Automation rule " + rule.getName() + " failed.", e);
				MessageConsole.addLineToHeader("Other Messages", "Automation Rule Error",
						"Rule '" + rule.getName() + "' stopped: " + e.getMessage());
				return;
			}
		}
	}

	/**
	 * Moves the orders to a folder of the orders list: "On Hold", "My Orders" (neither on hold nor
	 * archived) or "Archived".
	 */
	private static void moveOrders(@NotNull List<ActionObject> objects, @Nullable String folder) {
		if (!"On Hold".equals(folder) && !"My Orders".equals(folder) && !"Archived".equals(folder)) {
			throw new IllegalArgumentException("Unknown order folder '" + folder + "'.");
		}
		changeOrders(objects, order -> {
			if ("On Hold".equals(folder)) {
				order.setOnHold(true);
			} else if ("Archived".equals(folder)) {
				order.setArchived(true);
			} else {
				order.setOnHold(false);
				order.setArchived(false);
			}
		});
	}

	/**
	 * Adds the given number of empty boxes to each order.
	 */
	private static void addBoxes(@NotNull List<ActionObject> objects, int count) {
		changeOrders(objects, order -> {
			for (int i = 0; i < count; i++) {
				order.addBox(new OrderBox());
			}
		});
	}

	/**
	 * Sets an order property of the orders to the value as the rule editor stores it (text;
	 * money as "12.50 USD", flags as "true" or "false").
	 *
	 * @throws IllegalArgumentException the property can't be set by rules
	 */
	private static void updateOrders(@NotNull List<ActionObject> objects, @Nullable String property, @Nullable String value) {
		if (!isUpdatableProperty(property)) {
			throw new IllegalArgumentException("The property " + property + " can't be set by a rule.");
		}
		changeOrders(objects, order -> setProperty(order, property, value));
	}

	/**
	 * Changes the order of each object while holding its lock; the lock's release saves the
	 * change. Orders that can't be loaded are passed over.
	 */
	private static void changeOrders(@NotNull List<ActionObject> objects, @NotNull Consumer<Order> change) {
		OrderBuffer buffer = OrderBuffer.getInstance();
		for (ActionObject object : objects) {
			Order order = buffer.getAndLockOrderByPk(object.getOrderId());
			if (order == null) {
				continue;
			}
			try {
				change.accept(order);
			} finally {
				buffer.releaseOrderLock(order);
			}
		}
	}

	private static boolean isUpdatableProperty(@Nullable String property) {
		return UPDATABLE_PROPERTIES.contains(property);
	}

	private static void setProperty(@NotNull Order order, @NotNull String property, @Nullable String value) {
		DBString text = DBString.of(value, true);
		if (property.equals(SHIP_VIA.instance().name())) {
			OrderService.setEffectiveShipVia(order, text);
		} else if (property.equals(SHIP_TYPE.instance().name())) {
			OrderService.setEffectiveShipType(order, text);
		} else if (property.equals(PredicateEditorEditableProperty.PRIMARY_ID.name())) {
			order.setId(text.toString(null));
		} else if (property.equals(PredicateEditorEditableProperty.SOURCE.name())) {
			order.setSource(text);
		} else if (property.equals(PredicateEditorEditableProperty.MESSAGE.name())) {
			order.setMessage(text);
		} else if (property.equals(PredicateEditorIntegerProperty.ORDER_NUMBER.name())) {
			order.setOrderNumber(DBLong.of(value, true));
		} else if (property.equals(PredicateEditorMoneyProperty.SUBTOTAL.name())) {
			order.setSubTotal(DBMoney.of(value));
		} else if (property.equals(PredicateEditorMoneyProperty.TAX.name())) {
			order.setTax(DBMoney.of(value));
		} else if (property.equals(PredicateEditorMoneyProperty.SHIPPING.name())) {
			order.setBilledShipCost(DBMoney.of(value));
		} else if (property.equals(PredicateEditorMoneyProperty.TOTAL.name())) {
			order.setTotal(DBMoney.of(value));
		} else if (property.equals(PredicateEditorBooleanProperty.ON_HOLD.name())) {
			order.setOnHold(Boolean.parseBoolean(value));
		} else if (property.equals(PredicateEditorBooleanProperty.ARCHIVED.name())) {
			order.setArchived(Boolean.parseBoolean(value));
		} else {
			setShipToProperty(order, property, text);
		}
	}

	private static void setShipToProperty(@NotNull Order order, @NotNull String property, @NotNull DBString text) {
		OrderAddress address = order.getShippingAddress();
		if (address == null) {
			address = new OrderAddress(OrderAddress.SHIPPING_ADDRESS_TYPE);
			order.setShippingAddress(address);
		}
		if (property.equals(PredicateEditorEditableProperty.SHIP_TO_COMPANY.name())) {
			address.setCompany(text);
		} else if (property.equals(PredicateEditorEditableProperty.SHIP_TO_FIRST_NAME.name())) {
			address.setNameFirst(text);
		} else if (property.equals(PredicateEditorEditableProperty.SHIP_TO_LAST_NAME.name())) {
			address.setNameLast(text);
		} else if (property.equals(PredicateEditorEditableProperty.SHIP_TO_ADDRESS.name())) {
			address.setAddress1(text);
		} else if (property.equals(PredicateEditorEditableProperty.SHIP_TO_CITY.name())) {
			address.setCity(text);
		} else if (property.equals(PredicateEditorEditableProperty.SHIP_TO_STATE.name())) {
			address.setState(text);
		} else if (property.equals(PredicateEditorEditableProperty.SHIP_TO_ZIP.name())) {
			address.setZip(text);
		} else if (property.equals(PredicateEditorDynamicProperty.SHIP_TO_COUNTRY.name())) {
			address.setCountryString(text);
		} else if (property.equals(PredicateEditorEditableProperty.SHIP_TO_EMAIL.name())) {
			address.setEmail(text);
		} else if (property.equals(PredicateEditorEditableProperty.SHIP_TO_PHONE.name())) {
			address.setPhone(text);
		} else if (property.equals(PredicateEditorBooleanProperty.SHIP_TO_RESIDENTIAL.name())) {
			address.setResidential(DBBoolean.of(Boolean.parseBoolean(text.toString("false"))));
		}
	}

	/**
	 * The objects whose orders match the predicate format string: the SQL part selects in the
	 * database, and what SQL can't express is checked on each order.
	 */
	@SuppressWarnings("unchecked")
	@NotNull
	private static List<ActionObject> filterOrders(@NotNull List<ActionObject> objects, @NotNull String predicate) {
		AutomationPredicateParser parser = new AutomationPredicateParser(
				new CommonTokenStream(new AutomationPredicateLexer(new ANTLRInputStream(predicate))));
		AutomationPredicateParser.StartContext start = parser.start();
		AutomationSqlBuilderVisitor visitor = new AutomationSqlBuilderVisitor();
		visitor.visit(start);
		// The SQL is built on the predicate nodes, the start node holds none.
		OrderSearchSet searchSet = visitor.getSearchSet(start.predicate());

		long[] ids = new long[objects.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = objects.get(i).getOrderId();
		}
		long[] matching = OrderBuffer.getInstance().filterOrders(ids, searchSet);

		Predicate<Order> memoryPredicate = searchSet.getPredicate();
		List<ActionObject> result = new ArrayList<ActionObject>();
		for (long id : matching) {
			if (memoryPredicate != null) {
				Order order = OrderBuffer.getInstance().getOrderByPK(id);
				if (order == null || !memoryPredicate.apply(order)) {
					continue;
				}
			}
			result.add(new ActionObject(id));
		}
		return result;
	}
}
