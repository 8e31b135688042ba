package com.selsavio.cordage.plugins.automation;

import com.selsavio.cordage.plugins.Plugin;
import com.selsavio.ui.PageComposite;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A module that automates work on orders (an automator): it offers order actions, can be switched
 * to run automatically, and shows its settings on the automation page.
 */
public abstract class AutomationPlugin extends Plugin {

	/**
	 * The property (and setting) telling whether the automator runs automatically.
	 */
	public static final String IS_ENABLED = "IS_ENABLED";

	/**
	 * The order actions of the automator, filled by subclasses in initialize.
	 */
	@NotNull
	protected final List<OrderAction> actions = new ArrayList<OrderAction>();

	@NotNull
	private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

	/**
	 * Help on the automator, shown from the automation page.
	 */
	public abstract String getHelpText();

	/**
	 * Stores the automator's settings.
	 */
	public abstract void save() throws AutomationException;

	@Override
	public boolean initialize() {
		// Subclasses must fill actions before calling super.initialize, or their actions are never
		// registered.
		for (OrderAction action : actions) {
			AutomationManager.getInstance().registerOrderAction(action);
		}
		return super.initialize();
	}

	@Override
	public void deinitialize() {
		// The actions are unregistered before the superclass unloads, so they stop receiving
		// triggers.
		for (OrderAction action : actions) {
			AutomationManager.getInstance().unregisterOrderAction(action);
		}
		super.deinitialize();
	}

	/**
	 * The automator's order actions.
	 */
	@NotNull
	public List<OrderAction> getActions() {
		// This is the live list, not a copy. AutomationManager.trigger reads it to skip the
		// actions of automators switched off.
		return actions;
	}

	/**
	 * The automator's action that sends e-mail, or null for automators that send none.
	 */
	@Nullable
	public OrderAction getEmailSendAction() {
		return null;
	}

	/**
	 * Whether the automator's actions run at their trigger points.
	 */
	public boolean isAutomatic() {
		// An unset setting is false, so a new automator starts as manual.
		return Boolean.parseBoolean(getSetting(IS_ENABLED, "false"));
	}

	public void setAutomatic(boolean automatic) {
		// The old value is read before the write so listeners get both. firePropertyChange sends
		// nothing when the two are equal.
		boolean old = isAutomatic();
		setSetting(IS_ENABLED, String.valueOf(automatic));
		propertyChangeSupport.firePropertyChange(IS_ENABLED, old, automatic);
	}

	/**
	 * Shows the automator's settings on the automation page.
	 */
	public void displayConfigWindow() {
		PageComposite.setPageView(new PageComposite.Page(4, 0, getName()));
	}

	/**
	 * Selects a part of the automator's settings view (after the automator's name in an
	 * automation page link). Automators with a single view have nothing to select.
	 */
	public void setViewSelection(@Nullable String viewSelection) {
	}

	/**
	 * Listeners are kept per property name. IS_ENABLED changes are sent only by setAutomatic.
	 */
	public void addPropertyChangeListener(@NotNull String propertyName, @NotNull PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
	}

	public void removePropertyChangeListener(@NotNull String propertyName, @NotNull PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
	}
}
