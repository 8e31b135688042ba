package com.selsavio.cordage.plugins.automation;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableMap;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.email.EmailSendActionFactoryProvider;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.plugins.scripting.automation.AutomationPredicateLexer;
import com.selsavio.cordage.plugins.scripting.automation.AutomationPredicateParser;
import com.selsavio.cordage.plugins.scripting.model.ActionOperation;
import com.selsavio.cordage.plugins.scripting.model.BaseAutomationRuleNode;
import com.selsavio.cordage.plugins.scripting.model.OperationAutomationRuleNode;
import com.selsavio.cordage.plugins.scripting.model.PredicateAutomationRuleNode;
import com.selsavio.cordage.plugins.scripting.model.TriggerAutomationRuleNode;
import com.selsavio.data.OrderBuffer;
import com.selsavio.orders.OrderSearchSet;
import com.selsavio.plugins.automation.AutomationRulesList;
import com.selsavio.plugins.scripting.automation.AutomationSqlBuilderVisitor;
import com.selsavio.ui.messageconsole.MessageConsole;
import com.selsavio.util.Native;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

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
	 * Runs the steps of the rule in order on the orders. A step that can't run stops the rule,
	 * with a message in the console.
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
