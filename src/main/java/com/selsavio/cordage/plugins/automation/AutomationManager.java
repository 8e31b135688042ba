package com.selsavio.cordage.plugins.automation;

import com.selsavio.base.Rs;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.notificationcenter.Notification;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.plugins.CorePluginManager;
import com.selsavio.cordage.plugins.Plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps the order actions of automators and recipes, and runs the automatic ones and the
 * automation rules at their trigger points: orders imported (the last import list changed) and an
 * order shipped.
 */
public class AutomationManager {
	private static Logger log = Logger.getLogger(AutomationManager.class);
	private static Logger trace = Logger.getLogger("trace");

	/**
	 * The instance is made lazily, under the lock of getInstance.
	 */
	@Nullable
	private static AutomationManager instance;

	@NotNull
	private final List<OrderAction> orderActions = new ArrayList<OrderAction>();

	private AutomationManager() {
		// The handler names are passed as strings, so they must match the handler methods below
		// exactly.
		NotificationCenter.defaultCenter().addObserver(this, "handleOrdersImported", "LastImportOrdersListDidChangeNotification", null);
		NotificationCenter.defaultCenter().addObserver(this, "handleOrderShipped", "OrderDidShipNotification", null);
	}

	@NotNull
	public static synchronized AutomationManager getInstance() {
		if (instance == null) {
			instance = new AutomationManager();
		}
		return instance;
	}

	/**
	 * The loaded automators.
	 */
	@NotNull
	public static List<AutomationPlugin> getAutomationPlugins() {
		List<AutomationPlugin> result = new ArrayList<AutomationPlugin>();
		for (Iterator<Plugin> it = CorePluginManager.pluginIterator(); it.hasNext(); ) {
			Plugin plugin = it.next();
			if (plugin instanceof AutomationPlugin) {
				result.add((AutomationPlugin) plugin);
			}
		}
		return result;
	}

	public synchronized void registerOrderAction(@NotNull OrderAction action) {
		// Registering an action twice has no effect. Duplicates are found with equals.
		if (!orderActions.contains(action)) {
			orderActions.add(action);
		}
	}

	public synchronized void unregisterOrderAction(@NotNull OrderAction action) {
		orderActions.remove(action);
	}

	/**
	 * The registered order actions, lowest priority value first.
	 */
	@NotNull
	public synchronized List<OrderAction> getOrderActions() {
		// The actions are sorted on a copy, so callers can use the list outside the lock. Equal
		// priorities keep their registration order, since Collections.sort is stable.
		List<OrderAction> result = new ArrayList<OrderAction>(orderActions);
		Collections.sort(result, new Comparator<OrderAction>() {
			@Override
			public int compare(OrderAction a, OrderAction b) {
				return Long.compare(a.getActionPriority(), b.getActionPriority());
			}
		});
		return result;
	}

	/**
	 * Runs what is due at the trigger point for the given orders: the actions of automators that
	 * are switched to automatic, the other registered actions, then the rules with this trigger.
	 */
	public void trigger(@NotNull AutomationTrigger triggerPoint, @NotNull long[] ids) {
		// No orders or a NONE trigger runs nothing, not even the rules.
		if (ids.length == 0 || triggerPoint == AutomationTrigger.NONE) {
			return;
		}
		trace.info("Automation trigger " + triggerPoint + " for " + ids.length + " order(s).");

		// Actions of automators switched off are skipped. Actions registered by anything other
		// than an automator always run.
		List<OrderAction> manualOnly = new ArrayList<OrderAction>();
		for (AutomationPlugin plugin : getAutomationPlugins()) {
			if (!plugin.isAutomatic()) {
				manualOnly.addAll(plugin.getActions());
			}
		}
		for (OrderAction action : getOrderActions()) {
			if (manualOnly.contains(action)) {
				continue;
			}
			// A runtime failure of one action is logged, and the remaining actions and the rules
			// still run.
			try {
				action.trigger(triggerPoint, ids);
			} catch (RuntimeException e) {
				log.error("Automatic action " + action.getName() + " failed.", e);
			}
		}

		// Rules run only after every action has run.
		AutomationRuleManager.getInstance().runRules(triggerPoint, ids);
	}

	/**
	 * Orders were imported (manually or automatically); the import point is triggered for the
	 * orders of the last import.
	 */
	public void handleOrdersImported(@NotNull Notification notification) {
		List<Long> ids = Rs.getInstance().getLastImportOrderTrueIds();
		// With no last import list, nothing is triggered.
		if (ids == null) {
			return;
		}
		long[] pks = new long[ids.size()];
		for (int i = 0; i < pks.length; i++) {
			pks[i] = ids.get(i);
		}
		triggerInBackground(AutomationTrigger.ON_ORDER_IMPORT, pks);
	}

	/**
	 * An order shipped; the notification's object is its true id.
	 */
	public void handleOrderShipped(@NotNull Notification notification) {
		Object id = notification.getObject();
		// Objects that are not a Long id are ignored.
		if (id instanceof Long) {
			triggerInBackground(AutomationTrigger.AFTER_SHIPPING, new long[] { (Long) id });
		}
	}

	/**
	 * Runs the trigger point on a background task, so the thread that posted the notification
	 * does not wait for the automation.
	 */
	private void triggerInBackground(@NotNull final AutomationTrigger triggerPoint, @NotNull final long[] ids) {
		new BackgroundTask<Void>("Automation " + triggerPoint) {
			@Override
			public Void call() throws Exception {
				trigger(triggerPoint, ids);
				return null;
			}
		}.start();
	}
}
