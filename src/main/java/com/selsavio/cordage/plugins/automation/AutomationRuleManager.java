package com.selsavio.cordage.plugins.automation;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableMap;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.email.EmailSendActionFactoryProvider;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.orders.DeliveryConfirmationType;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.orders.OrderItem;
import com.selsavio.cordage.plugins.scripting.automation.AutomationPredicateLexer;
import com.selsavio.cordage.plugins.scripting.automation.AutomationPredicateParser;
import com.selsavio.cordage.plugins.scripting.model.ActionOperation;
import com.selsavio.cordage.plugins.scripting.model.BaseAutomationRuleNode;
import com.selsavio.cordage.plugins.scripting.model.OperationAutomationRuleNode;
import com.selsavio.cordage.plugins.scripting.model.PredicateAutomationRuleNode;
import com.selsavio.cordage.plugins.scripting.model.TriggerAutomationRuleNode;
import com.selsavio.cordage.shipping.CoreShipHandler;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBLength;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.data.OrderBuffer;
import com.selsavio.orders.OrderAddress;
import com.selsavio.orders.OrderSearchSet;
import com.selsavio.orders.OrderService;
import com.selsavio.orders.scripting.PredicateEditorBooleanProperty;
import com.selsavio.orders.scripting.PredicateEditorDynamicProperty;
import com.selsavio.orders.scripting.PredicateEditorEditableProperty;
import com.selsavio.orders.scripting.PredicateEditorIntegerProperty;
import com.selsavio.orders.scripting.PredicateEditorLengthProperty;
import com.selsavio.orders.scripting.PredicateEditorMoneyProperty;
import com.selsavio.orders.scripting.PredicateEditorWeightProperty;
import com.selsavio.orders.scripting.SHIP_TYPE;
import com.selsavio.orders.scripting.SHIP_VIA;
import com.selsavio.orders.scripting.box.DynamicBoxProperty;
import com.selsavio.orders.scripting.box.ReadOnlyBoxProperty;
import com.selsavio.orders.scripting.item.ReadOnlyItemProperty;
import com.selsavio.orders.scripting.item.ScriptingItemProperty;
import com.selsavio.plugins.automation.AutomationRulesList;
import com.selsavio.plugins.scripting.automation.AutomationSqlBuilderVisitor;
import com.selsavio.ui.messageconsole.MessageConsole;
import com.selsavio.util.Native;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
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
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

	/**
	 * The box properties rules can set.
	 */
	private static final List<String> BOX_PROPERTIES = Arrays.asList(
			DynamicBoxProperty.PACKAGE_TYPE.name(), ReadOnlyBoxProperty.DELIVERY_CONFIRMATION.name(),
			PredicateEditorWeightProperty.BOX_WEIGHT.name(), PredicateEditorLengthProperty.BOX_LENGTH.name(),
			PredicateEditorLengthProperty.BOX_WIDTH.name(), PredicateEditorLengthProperty.BOX_HEIGHT.name());

	/**
	 * The item properties rules can set.
	 */
	private static final List<String> ITEM_PROPERTIES = Arrays.asList(
			ScriptingItemProperty.PART_NUMBER.name(), ScriptingItemProperty.DESCRIPTION.name(),
			ScriptingItemProperty.QUANTITY.name(), ScriptingItemProperty.UNIT_PRICE.name(),
			ScriptingItemProperty.UNIT_WEIGHT.name(), ScriptingItemProperty.PICK_LOCATION.name(),
			ReadOnlyItemProperty.ORIGIN_COUNTRY.name());

	/** A typed amount in an item filter, for example MONEY('12.50 USD') or WEIGHT('2 lbs'). */
	private static final Pattern ITEM_AMOUNT = Pattern.compile("^(MONEY|WEIGHT)\\('([0-9.]+ [a-zA-Z]+)'\\)$");

	@Nullable
	private static AutomationRuleManager instance;

	/**
	 * Guarded by this object's lock; readers get copies.
	 */
	@NotNull
	private final List<AutomationRule> rules = new ArrayList<AutomationRule>();

	private AutomationRuleManager() {
	}

	@NotNull
	public static synchronized AutomationRuleManager getInstance() {
		// Lazily made once; the method's lock keeps two threads from making two managers.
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
		// Cleared first, so a missing or unreadable file leaves no rules in memory.
		rules.clear();
		File file = getRulesFile();
		if (!file.exists()) {
			return;
		}
		try {
			JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			for (int i = 0; i < array.length(); i++) {
				try {
					// A rule that fails to read is left out and the others still load.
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
		// A rule needs a name; without one it is left out.
		AutomationRule rule = new AutomationRule(stored.getString("name"));
		// A rule never run has 0 and sorts after the rules that have run.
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
			// A missing trigger means NONE; an unknown trigger name throws and the rule is left
			// out.
			node.setTrigger(AutomationTrigger.valueOf(stored.optString("trigger", AutomationTrigger.NONE.name())));
			return node;
		}
		if (PredicateAutomationRuleNode.FILTER_ORDERS.equals(type) || PredicateAutomationRuleNode.FILTER_ITEMS.equals(type)) {
			PredicateAutomationRuleNode node = new PredicateAutomationRuleNode(id, type);
			// A filter with no predicate keeps every object.
			node.setPredicate(stored.optString("predicate", "TRUEPREDICATE"));
			return node;
		}
		if ("send-email".equals(type)) {
			AutomationRuleStep step = createEmailStep(stored);
			// E-mail nodes are built by the e-mail step, which reads its own fields from the JSON.
			return (BaseAutomationRuleNode) step.getAutomationRuleNode();
		}
		// Any other type, an unknown one included, is kept; runRule stops when it reaches it.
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
			// A failed write is only logged; the rules in memory keep the change.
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
				// Later times first; Long.compare keeps large differences from overflowing as a
				// subtraction would.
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
			// Names match case-sensitively; a null name matches no rule.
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
				// Replaced in place, so the rule keeps its position in creation order.
				rules.set(rules.indexOf(old), rule);
			}
			writeRules();
		}
		// Posted after the lock is released.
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
			// The first free name wins: "X copy", then "X copy 2", "X copy 3" and so on.
			for (int n = 2; getRuleByName(name) != null; n++) {
				name = rule.getName() + " copy " + n;
			}
			try {
				JSONObject stored = rule.getJSONObject();
				stored.put("name", name);
				// The copy counts as never run.
				stored.put("lastUsed", 0);
				JSONArray nodes = stored.getJSONArray("nodes");
				for (int i = 0; i < nodes.length(); i++) {
					// The copy's steps get their own ids.
					nodes.getJSONObject(i).put("id", UUID.randomUUID().toString());
				}
				// Read back from JSON, so the copy shares no node objects with the original.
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
		// A deletion posts no rule name and isNew false.
		postRuleDidChange(null, false);
	}

	/**
	 * Runs the rule on the given orders at the user's request, in the background.
	 */
	public void executeRule(@NotNull final long[] ids, @NotNull final AutomationRule rule) {
		// Recorded and stored before the run starts, so the most-recently-used order is right even
		// when the run fails.
		rule.setLastUsed(System.currentTimeMillis());
		synchronized (this) {
			writeRules();
		}
		// Runs off the caller's thread; runRules by contrast runs on the calling thread.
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
		// The due rules are picked under the lock and run outside it, in creation order.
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
	 * folders, setting order, box and item properties, adding boxes, moving items and queuing
	 * orders for shipping. An item filter passes on the matching items of the orders; later order
	 * steps change their orders. A step the engine has no operation for stops the rule, with a
	 * message in the console.
	 */
	void runRule(@NotNull AutomationRule rule, @NotNull long[] ids) {
		trace.info("Running automation rule " + rule.getName() + " on " + ids.length + " order(s).");
		List<ActionObject> objects = new ArrayList<ActionObject>();
		for (long id : ids) {
			objects.add(new ActionObject(id));
		}
		for (BaseAutomationRuleNode node : rule.getNodes()) {
			// An empty list ends the rule, so no later step runs, e-mail and shipping included.
			if (objects.isEmpty()) {
				return;
			}
			try {
				// Trigger nodes only mark when the rule runs and do nothing here.
				if (node instanceof TriggerAutomationRuleNode) {
					continue;
				} else if (node instanceof PredicateAutomationRuleNode
						&& PredicateAutomationRuleNode.FILTER_ORDERS.equals(node.getType())) {
					objects = filterOrders(objects, ((PredicateAutomationRuleNode) node).getPredicate());
				} else if (PredicateAutomationRuleNode.FILTER_ITEMS.equals(node.getType())) {
					objects = filterItems(objects, ((PredicateAutomationRuleNode) node).getPredicate());
				} else if ("send-email".equals(node.getType())) {
					// The e-mail step is built anew from the node's JSON on each run. The objects
					// its outputs return, each once in first-seen order, are what the next steps
					// get.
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
					// Without a count one box is added; a count that isn't an integer throws and
					// stops the rule.
					addBoxes(objects, count != null ? Integer.parseInt(count.toString()) : 1);
				} else if (ActionOperation.BOX_UPDATE.getNodeType().equals(node.getType())) {
					Map<String, Object> parameters = ((OperationAutomationRuleNode) node).getParameters();
					updateBoxes(objects, (String) parameters.get("property"), (String) parameters.get("value"));
				} else if (ActionOperation.ITEM_UPDATE.getNodeType().equals(node.getType())) {
					Map<String, Object> parameters = ((OperationAutomationRuleNode) node).getParameters();
					updateItems(objects, (String) parameters.get("property"), (String) parameters.get("value"));
				} else if (ActionOperation.MOVE_ITEM_TO.getNodeType().equals(node.getType())) {
					moveItems(objects, (String) ((OperationAutomationRuleNode) node).getParameters().get("destination"));
				} else if (ActionOperation.SHIP.getNodeType().equals(node.getType())) {
					// Each order is queued once.
					for (long id : orderIds(objects)) {
						CoreShipHandler.setToShip(id, true);
					}
				} else {
					// A step the engine has no branch for stops the rule here; steps already run
					// keep their effects.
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
		// Checked before any order is locked, so an unknown folder changes nothing.
		if (!"On Hold".equals(folder) && !"My Orders".equals(folder) && !"Archived".equals(folder)) {
			throw new IllegalArgumentException("Unknown order folder '" + folder + "'.");
		}
		changeOrders(objects, order -> {
			// On Hold leaves the archived flag as it is, and Archived leaves the on-hold flag.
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
		// Checked before any order is locked, so a disallowed property changes nothing.
		if (!isUpdatableProperty(property)) {
			throw new IllegalArgumentException("The property " + property + " can't be set by a rule.");
		}
		changeOrders(objects, order -> setProperty(order, property, value));
	}

	/**
	 * Sets a property of every box of the orders to the value as the rule editor stores it: the
	 * package type and delivery confirmation by name, weights as "2 lbs", lengths as "10 in".
	 *
	 * @throws IllegalArgumentException the property can't be set on boxes by rules
	 */
	private static void updateBoxes(@NotNull List<ActionObject> objects, @Nullable String property, @Nullable String value) {
		if (!BOX_PROPERTIES.contains(property)) {
			throw new IllegalArgumentException("The box property " + property + " can't be set by a rule.");
		}
		changeOrders(objects, order -> {
			for (OrderBox box : order.getBoxes()) {
				setBoxProperty(box, property, value);
			}
		});
	}

	private static void setBoxProperty(@NotNull OrderBox box, @NotNull String property, @Nullable String value) {
		if (property.equals(DynamicBoxProperty.PACKAGE_TYPE.name())) {
			box.setPackageType(DBString.of(value, true));
		} else if (property.equals(ReadOnlyBoxProperty.DELIVERY_CONFIRMATION.name())) {
			// The value must equal a type's toString; when none does the box keeps its
			// confirmation.
			for (DeliveryConfirmationType type : DeliveryConfirmationType.values()) {
				if (type.toString().equals(value)) {
					box.getOptions().setConfirmationType(type);
				}
			}
		} else if (property.equals(PredicateEditorWeightProperty.BOX_WEIGHT.name())) {
			box.setWeight(DBWeight.of(String.valueOf(value)));
		} else if (property.equals(PredicateEditorLengthProperty.BOX_LENGTH.name())) {
			box.setContainerLength(DBLength.of(String.valueOf(value)));
		} else if (property.equals(PredicateEditorLengthProperty.BOX_WIDTH.name())) {
			box.setContainerWidth(DBLength.of(String.valueOf(value)));
		} else {
			// Only the height is left, since BOX_PROPERTIES allows nothing else here.
			box.setContainerHeight(DBLength.of(String.valueOf(value)));
		}
	}

	/**
	 * Sets a property of the items to the value as the rule editor stores it (quantities as
	 * "2", prices as "12.50 USD", weights as "2 lbs"); an order object stands for all its items.
	 *
	 * @throws IllegalArgumentException the property can't be set on items by rules
	 */
	private static void updateItems(@NotNull List<ActionObject> objects, @Nullable String property, @Nullable String value) {
		if (!ITEM_PROPERTIES.contains(property)) {
			throw new IllegalArgumentException("The item property " + property + " can't be set by a rule.");
		}
		changeItems(objects, (order, items) -> {
			for (OrderItem item : items) {
				setItemProperty(item, property, value);
			}
		});
	}

	private static void setItemProperty(@NotNull OrderItem item, @NotNull String property, @Nullable String value) {
		if (property.equals(ScriptingItemProperty.PART_NUMBER.name())) {
			item.setPartNumber(DBString.of(value, true));
		} else if (property.equals(ScriptingItemProperty.DESCRIPTION.name())) {
			item.setDescription(DBString.of(value, true));
		} else if (property.equals(ScriptingItemProperty.PICK_LOCATION.name())) {
			item.setPickLocation(DBString.of(value, true));
		} else if (property.equals(ReadOnlyItemProperty.ORIGIN_COUNTRY.name())) {
			item.setOriginCountryCode(DBString.of(value, true));
		} else if (property.equals(ScriptingItemProperty.QUANTITY.name())) {
			// The value is trimmed; text that isn't an integer throws and stops the rule.
			item.setQuantity(Integer.parseInt(String.valueOf(value).trim()));
		} else if (property.equals(ScriptingItemProperty.UNIT_PRICE.name())) {
			item.setUnitPrice(DBMoney.of(value));
		} else {
			// Only the unit weight is left, since ITEM_PROPERTIES allows nothing else here.
			item.setUnitWeight(DBWeight.of(String.valueOf(value)));
		}
	}

	/**
	 * Moves the items to "a new box" (one new box for each order), "the first box" or "the last
	 * box" of their order.
	 */
	private static void moveItems(@NotNull List<ActionObject> objects, @Nullable String destination) {
		if (!"a new box".equals(destination) && !"the first box".equals(destination) && !"the last box".equals(destination)) {
			throw new IllegalArgumentException("Unknown destination box '" + destination + "'.");
		}
		changeItems(objects, (order, items) -> {
			OrderBox[] boxes = order.getBoxes();
			OrderBox box;
			// With no boxes, "the first box" and "the last box" also get a new box.
			if ("a new box".equals(destination) || boxes.length == 0) {
				box = new OrderBox();
				order.addBox(box);
			} else {
				box = "the first box".equals(destination) ? boxes[0] : boxes[boxes.length - 1];
			}
			for (OrderItem item : items) {
				box.addItem(item);
			}
		});
	}

	/**
	 * Changes the items of each order while holding its lock: the items of its item objects, or
	 * all its items for an order object. The items are found before any of them changes.
	 */
	private static void changeItems(@NotNull List<ActionObject> objects, @NotNull BiConsumer<Order, List<OrderItem>> change) {
		changeOrders(objects, order -> {
			// The items are picked from one snapshot before the change runs, so indexes stay valid
			// while items are moved into other boxes.
			OrderItem[] all = order.getItems();
			List<OrderItem> items = new ArrayList<OrderItem>();
			for (ActionObject object : objects) {
				// Objects of other orders are skipped; the list holds the objects of every order.
				if (object.getOrderId() != order.getTrueIdLong()) {
					continue;
				}
				// A whole-order object takes all items and ends the search, so item objects of the
				// same order add nothing.
				if (object.getItemIndex() < 0) {
					items = new ArrayList<OrderItem>(Arrays.asList(all));
					break;
				}
				// An index past the current items is passed over.
				if (object.getItemIndex() < all.length) {
					items.add(all[object.getItemIndex()]);
				}
			}
			change.accept(order, items);
		});
	}

	/**
	 * Changes the order of each object (once for each order) while holding its lock; the lock's
	 * release saves the change. Orders that can't be loaded are passed over.
	 */
	private static void changeOrders(@NotNull List<ActionObject> objects, @NotNull Consumer<Order> change) {
		OrderBuffer buffer = OrderBuffer.getInstance();
		// Each order is locked and changed once, however many item objects it has.
		for (long id : orderIds(objects)) {
			// An order that can't be loaded and locked is passed over, with no message.
			Order order = buffer.getAndLockOrderByPk(id);
			if (order == null) {
				continue;
			}
			// The lock is released even when the change throws; the exception then reaches runRule
			// and stops the rule, and orders changed before it stay changed.
			try {
				change.accept(order);
			} finally {
				buffer.releaseOrderLock(order);
			}
		}
	}

	/**
	 * The true ids of the orders of the objects, each once, in the objects' order.
	 */
	@NotNull
	private static LinkedHashSet<Long> orderIds(@NotNull List<ActionObject> objects) {
		// Keeps the first place of each id and drops repeats.
		LinkedHashSet<Long> ids = new LinkedHashSet<Long>();
		for (ActionObject object : objects) {
			ids.add(object.getOrderId());
		}
		return ids;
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
			// An unset value gives a null id.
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
			// Only "true", in any case, sets the flag; any other text, or none, clears it.
			order.setOnHold(Boolean.parseBoolean(value));
		} else if (property.equals(PredicateEditorBooleanProperty.ARCHIVED.name())) {
			order.setArchived(Boolean.parseBoolean(value));
		} else {
			// What's left are the ship-to properties.
			setShipToProperty(order, property, text);
		}
	}

	private static void setShipToProperty(@NotNull Order order, @NotNull String property, @NotNull DBString text) {
		OrderAddress address = order.getShippingAddress();
		// A missing shipping address is created first, so a ship-to value always has a place to
		// go.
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
			// An unset value reads as false.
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
		// The database narrows the ids first; the in-memory predicate then checks only those.
		long[] matching = OrderBuffer.getInstance().filterOrders(ids, searchSet);

		Predicate<Order> memoryPredicate = searchSet.getPredicate();
		LinkedHashSet<Long> passing = new LinkedHashSet<Long>();
		for (long id : matching) {
			// With no in-memory predicate the database result decides alone.
			if (memoryPredicate != null) {
				Order order = OrderBuffer.getInstance().getOrderByPK(id);
				// An order that can't be loaded fails the in-memory check.
				if (order == null || !memoryPredicate.apply(order)) {
					continue;
				}
			}
			passing.add(id);
		}
		List<ActionObject> result = new ArrayList<ActionObject>();
		// Keeps the input objects in their order, item objects included, when their order passes.
		for (ActionObject object : objects) {
			if (passing.contains(object.getOrderId())) {
				result.add(object);
			}
		}
		return result;
	}

	/**
	 * The items of the objects that match the predicate format string of item properties, as item
	 * objects; an order object stands for all its items. Items are compared in memory.
	 */
	@NotNull
	private static List<ActionObject> filterItems(@NotNull List<ActionObject> objects, @NotNull String predicate) {
		AutomationPredicateParser.PredicateContext tree = new AutomationPredicateParser(
				new CommonTokenStream(new AutomationPredicateLexer(new ANTLRInputStream(predicate)))).start().predicate();
		List<ActionObject> result = new ArrayList<ActionObject>();
		for (ActionObject object : objects) {
			Order order = OrderBuffer.getInstance().getOrderByPK(object.getOrderId());
			if (order == null) {
				continue;
			}
			OrderItem[] items = order.getItems();
			for (int i = 0; i < items.length; i++) {
				// An object with a negative item index stands for the whole order and tests all
				// its items; an item object tests only its own index. Each match becomes its own
				// item object, and an order with no matching item drops out.
				if ((object.getItemIndex() < 0 || object.getItemIndex() == i) && itemMatches(tree, items[i])) {
					result.add(new ActionObject(object.getOrderId(), i));
				}
			}
		}
		return result;
	}

	private static boolean itemMatches(@NotNull AutomationPredicateParser.PredicateContext ctx, @NotNull OrderItem item) {
		if (ctx instanceof AutomationPredicateParser.ParaPredicateContext) {
			return itemMatches(((AutomationPredicateParser.ParaPredicateContext) ctx).predicate(), item);
		} else if (ctx instanceof AutomationPredicateParser.NotPredicateContext) {
			return !itemMatches(((AutomationPredicateParser.NotPredicateContext) ctx).predicate(), item);
		} else if (ctx instanceof AutomationPredicateParser.AndPredicateContext) {
			List<AutomationPredicateParser.PredicateContext> operands = ((AutomationPredicateParser.AndPredicateContext) ctx).predicate();
			// And and or take exactly two operands and stop at the first that decides.
			return itemMatches(operands.get(0), item) && itemMatches(operands.get(1), item);
		} else if (ctx instanceof AutomationPredicateParser.OrPredicateContext) {
			List<AutomationPredicateParser.PredicateContext> operands = ((AutomationPredicateParser.OrPredicateContext) ctx).predicate();
			return itemMatches(operands.get(0), item) || itemMatches(operands.get(1), item);
		} else if (ctx instanceof AutomationPredicateParser.ComparisonPredicateContext) {
			return itemComparisonHolds((AutomationPredicateParser.ComparisonPredicateContext) ctx, item);
		}
		// Any other node matches only when it is the true predicate.
		return ctx instanceof AutomationPredicateParser.TruePredicateContext;
	}

	/**
	 * Compares an item property with the value: numbers (quantity, unit price, unit weight in
	 * grams) by amount, texts as texts ([c] ignores case). A property items don't have matches
	 * no item.
	 */
	private static boolean itemComparisonHolds(@NotNull AutomationPredicateParser.ComparisonPredicateContext ctx, @NotNull OrderItem item) {
		Object value = itemValue(item, ctx.expression(0).getText());
		// An unset value or a name items don't have fails every operator, negations included.
		if (value == null) {
			return false;
		}
		// Any string option holding a c, upper or lower case, ignores case for text comparisons
		// and the text operations.
		boolean ignoreCase = ctx.stringOptions() != null && ctx.stringOptions().getText().toLowerCase().contains("c");
		AutomationPredicateParser.OperationContext operation = ctx.operation();
		AutomationPredicateParser.AggregateOperationContext aggregate = operation.aggregateOperation();
		AutomationPredicateParser.ExpressionContext rhs = ctx.expression(1);
		// IN takes a list or a single value and holds when any element compares equal; an element
		// that can't be compared is passed over.
		if (aggregate != null && aggregate.inOperation() != null) {
			List<AutomationPredicateParser.ExpressionContext> elements = rhs instanceof AutomationPredicateParser.ExprListContext
					? ((AutomationPredicateParser.ExprListContext) rhs).expression() : Collections.singletonList(rhs);
			for (AutomationPredicateParser.ExpressionContext element : elements) {
				Integer c = compareItemValue(value, literalOf(element), ignoreCase);
				if (c != null && c == 0) {
					return true;
				}
			}
			return false;
		}
		Object literal = literalOf(rhs);
		// The text operations compare the texts of both sides, numbers included: a quantity of 2
		// is "2", a price keeps its BigDecimal text such as "12.50".
		if (aggregate != null) {
			String text = ignoreCase ? value.toString().toLowerCase() : value.toString();
			String other = ignoreCase ? String.valueOf(literal).toLowerCase() : String.valueOf(literal);
			if (aggregate.beginswithOperation() != null) {
				return text.startsWith(other);
			} else if (aggregate.endswithOperation() != null) {
				return text.endsWith(other);
			} else if (aggregate.likeOperation() != null) {
				// Turns a like pattern into a regular expression: the text is quoted with \Q...\E
				// and each * or ? reopens the regex for .* or one character, so "ab*c" becomes
				// \Qab\E.*\Qc\E. String.matches needs the whole text to match, not a part.
				return text.matches(("\\Q" + other + "\\E").replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"));
			}
			// Any other text operation is taken as contains.
			return text.contains(other);
		}
		Integer c = compareItemValue(value, literal, ignoreCase);
		// A null here makes every operator false, the "not equal" one included, so a number
		// compared with text matches no item.
		if (c == null) {
			return false;
		} else if (operation.eqOperation() != null) {
			return c == 0;
		} else if (operation.notEqOperation() != null) {
			return c != 0;
		} else if (operation.LESS_THAN_OP() != null) {
			return c < 0;
		} else if (operation.LESS_THAN_OR_EQ_OP() != null) {
			return c <= 0;
		} else if (operation.GREATER_THAN_OP() != null) {
			return c > 0;
		}
		// Only greater-or-equal is left.
		return c >= 0;
	}

	/**
	 * The item's value of the property: a text, or a BigDecimal for numbers; null when unset or
	 * not an item property.
	 */
	@Nullable
	private static Object itemValue(@NotNull OrderItem item, @NotNull String property) {
		if (property.equals(ScriptingItemProperty.PART_NUMBER.name())) {
			// Unset texts read as empty, so they match an empty literal and are never null.
			return item.getPartNumber().toString("");
		} else if (property.equals(ScriptingItemProperty.DESCRIPTION.name())) {
			return item.getDescription().toString("");
		} else if (property.equals(ScriptingItemProperty.PICK_LOCATION.name())) {
			return item.getPickLocation().toString("");
		} else if (property.equals(ReadOnlyItemProperty.ORIGIN_COUNTRY.name())) {
			return item.getOriginCountryCode().toString("");
		} else if (property.equals(ScriptingItemProperty.QUANTITY.name())) {
			return item.getQuantity().isSet() ? BigDecimal.valueOf(item.getQuantity().intValue()) : null;
		} else if (property.equals(ScriptingItemProperty.UNIT_PRICE.name())) {
			return item.getUnitPrice().getAmount().isSet() ? item.getUnitPrice().getAmount().getValue() : null;
		} else if (property.equals(ScriptingItemProperty.UNIT_WEIGHT.name())) {
			// Grams, the unit literalOf gives weight amounts, so '2 lbs' and a unit weight in
			// kilograms compare by the same measure.
			return item.getUnitWeight().isSet() ? item.getUnitWeight().getValue(DBWeight.Unit.G) : null;
		}
		return null;
	}

	/**
	 * The value of a literal of a predicate: the text of a string (an amount such as
	 * MONEY('12.50 USD') or WEIGHT('2 lbs') as its number, weights in grams), or a number.
	 */
	@Nullable
	private static Object literalOf(@NotNull AutomationPredicateParser.ExpressionContext ctx) {
		// Numbers become BigDecimal; other expressions that aren't strings are taken as their raw
		// text.
		if (ctx instanceof AutomationPredicateParser.ExprNumberContext
				|| ctx instanceof AutomationPredicateParser.ExprNegativeNumberContext) {
			return new BigDecimal(ctx.getText());
		} else if (!(ctx instanceof AutomationPredicateParser.ExprStringContext)) {
			return ctx.getText();
		}
		String quoted = ctx.getText();
		// Drops the surrounding quotes and undoes backslash escapes, so the literal 'O\'Brien'
		// gives O'Brien.
		String text = quoted.substring(1, quoted.length() - 1).replaceAll("\\\\(.)", "$1");
		Matcher amount = ITEM_AMOUNT.matcher(text);
		if (!amount.matches()) {
			return text;
		}
		// Weights become grams so they compare with itemValue's grams; money keeps only the
		// number, so MONEY('12.50 USD') gives 12.50 and the currency is never compared.
		return "WEIGHT".equals(amount.group(1)) ? DBWeight.of(amount.group(2)).getValue(DBWeight.Unit.G)
				: new BigDecimal(amount.group(2).split(" ")[0]);
	}

	/**
	 * The order of the item's value against the literal; null when a number is compared with
	 * something that is not a number.
	 */
	@Nullable
	private static Integer compareItemValue(@NotNull Object value, @Nullable Object literal, boolean ignoreCase) {
		if (value instanceof BigDecimal) {
			try {
				// A literal that isn't a BigDecimal is trimmed and parsed, so ' 3 ' compares as 3;
				// text like 'abc' gives null, and the comparison then fails.
				return ((BigDecimal) value).compareTo(literal instanceof BigDecimal ? (BigDecimal) literal : new BigDecimal(String.valueOf(literal).trim()));
			} catch (NumberFormatException e) {
				return null;
			}
		}
		String other = String.valueOf(literal);
		return ignoreCase ? value.toString().compareToIgnoreCase(other) : value.toString().compareTo(other);
	}
}
