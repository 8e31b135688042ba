/*
 * Keeps one automation view in step with one selected AutomationPlugin through a single shared
 * controller. A view filter string is split by LinkHandler.headAndTail into an automator name and
 * a selection string. The name is looked up among AutomationManager's plugins, and a change of
 * plugin refills the labels, the switch, the help button and the settings area. The switch and
 * help button call back into the controller, which forwards to the selected plugin. A selection
 * can be set before any view exists, and getView then fills the new view from it.
 */
package com.selsavio.ui.automation;

import com.selsavio.cordage.plugins.automation.AutomationManager;
import com.selsavio.cordage.plugins.automation.AutomationPlugin;
import com.selsavio.plugins.PluginUI;
import com.selsavio.ui.FilterableViewController;
import com.selsavio.ui.help.HelpController;
import com.selsavio.ui.messageconsole.LinkHandler;
import com.selsavio.util.gui.ActionListener;

import java.util.Objects;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.Nullable;

public class AutomationController implements FilterableViewController {
	/**
	 * Created lazily on the first getInstance call and reused from then on.
	 */
	private static AutomationController instance;

	@Nullable
	private AutomationComposite view = null;
	/**
	 * Null means no automator is selected. Changed only by setSelectedPlugin, which refreshes the
	 * view.
	 */
	private AutomationPlugin selectedPlugin;

	private AutomationController() {
		// Singleton.
	}

	public static AutomationController getInstance() {
		if (instance == null)
			instance = new AutomationController();
		return instance;
	}

	/**
	 * Returns the existing live view regardless of the parent passed. The parent is used only when
	 * the view is missing or disposed and must be rebuilt.
	 */
	public Composite getView(Composite parent) {
		if (this.view != null && !view.isDisposed())
			return view;
		if (parent == null)
			throw new IllegalStateException("Automation view must have a parent.");

		// Setup the view.
		this.view = new AutomationComposite(parent, SWT.NONE);
		this.view.getAutomaticCheck().setActionListener(new ActionListener() {
			@Override
			public void userAction(Object sender) {
				// Runs on the switch's action listener, which copies the new switch state into the
				// selected plugin.
				handleAutomaticSelection();
			}
		});
		this.view.getHelpButton().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doHelp();
			}
		});
		// Fills the new view from the current selection, because updateSelectedAutomator returns
		// early while no live view exists.
		updateSelectedAutomator();

		return this.view;
	}

	private void doHelp() {
		if (selectedPlugin != null) {
			// The dialog title is the plugin name with " Help" appended, for example "Backup Help"
			// for a plugin named "Backup".
			HelpController.showHelpText(selectedPlugin.getName() + " Help", selectedPlugin.getHelpText());
		}
	}

	private void handleAutomaticSelection() {
		if (selectedPlugin != null) {
			selectedPlugin.setAutomatic(view.getAutomaticCheck().isOn());
		}
	}

	@Override
	public void setViewFilter(String viewfilter) {
		// Element 0 of the result is taken as the automator name and element 1 as the selection
		// within that automator.
		String[] automatorAndSelection = LinkHandler.headAndTail(viewfilter);
		setSelectedAutomator(automatorAndSelection[0], automatorAndSelection[1]);
	}

	public void setSelectedAutomator(String automatorName, String automatorSelection) {
		// An unknown name yields null, which clears the selection and resets the view to its empty
		// state.
		setSelectedPlugin(findAutomatorPluginByName(automatorName));
		// The selection is forwarded even when the plugin is unchanged, because setSelectedPlugin
		// returns early in that case without touching the plugin.
		if (selectedPlugin != null) {
			selectedPlugin.setViewSelection(automatorSelection);
		}
	}

	/**
	 * Does nothing while no live view exists; getView fills a new view from the current selection.
	 */
	private void updateSelectedAutomator() {
		if (this.view == null || this.view.isDisposed())
			return;

		// Clear out the children.
		for (Control c : view.getSettingsContainer().getChildren()) {
			c.dispose();
		}

		if (selectedPlugin == null) {
			view.getSelectedAutomatorLabel().setText("No automator selected");
			view.getPurposeLabel().setText("No automator has been selected.");
			view.getAutomaticCheck().setEnabled(false);
			view.getAutomaticCheck().setOn(false, false);
			view.getHelpButton().setEnabled(false);
		} else {
			view.getSelectedAutomatorLabel().setText(selectedPlugin.getName() + " - ");
			view.getPurposeLabel().setText(selectedPlugin.getDescription());
			view.getAutomaticCheck().setEnabled(true);
			view.getAutomaticCheck().setOn(selectedPlugin.isAutomatic(), false);
			view.getHelpButton().setEnabled(true);

			// The cast requires getPluginUI to return a PluginUI. Any other type throws
			// ClassCastException here, after the labels have already been updated.
			PluginUI pluginUI = (PluginUI) selectedPlugin.getPluginUI();
			pluginUI.createConfigurationView(view.getSettingsContainer());
		}

		// The label parents are laid out again so that new text widths take effect, then the whole
		// tree is laid out with all descendants marked changed.
		view.getSelectedAutomatorLabel().getParent().layout();
		view.getPurposeLabel().getParent().layout();
		view.layout(true, true);
	}

	private void setSelectedPlugin(AutomationPlugin selectedPlugin) {
		// Objects.equals treats two nulls as equal. Reselecting the same plugin therefore does
		// nothing, and its configuration widgets are kept rather than rebuilt.
		if (Objects.equals(selectedPlugin, this.selectedPlugin)) {
			return;
		}

		this.selectedPlugin = selectedPlugin;
		updateSelectedAutomator();
	}

	private AutomationPlugin findAutomatorPluginByName(final String selectedAutomatorName) {
		// Returns the first plugin whose name equals the argument exactly, case included. It
		// returns null when none matches, including when the argument is null.
		for (AutomationPlugin p : AutomationManager.getAutomationPlugins()) {
			if (p.getName().equals(selectedAutomatorName)) {
				return p;
			}
		}

		return null;
	}
}
