package com.selsavio.plugins.modules.autoimport;

import com.selsavio.autoimport.AutoImportConfiguration;
import com.selsavio.util.gui.SGuiUtil;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Builds the configurations view, fills it, opens the first entry and then wires listeners. A
 * Shell parent gets a standalone window with the checkbox row, opened last; any other parent gets
 * an embedded view without it.
 */
public class AutoImportConfigurationsViewController {
    private List<AutoImportConfiguration> configurations;
    private Composite parent;
    private AutoImportConfigurationsView configurationsView;

    public AutoImportConfigurationsViewController(List<AutoImportConfiguration> configurations, Composite parent) {
        this.configurations = configurations;
        this.parent = parent;
        init();
    }

    private void init() {
        if (parent instanceof Shell) {
            configurationsView = AutoImportConfigurationsView.createInShell((Shell) parent);
        } else {
            configurationsView = new AutoImportConfigurationsView(parent, SWT.NONE, false);
        }

        // The list is loaded before opening the first entry because selection is done by name
        // against the combo items.
        updateConfigurationsList();
        openFirstConfiguration();
        // Listeners are added last, so the programmatic selection above does not also fire
        // doSelectConfiguration.
        wireEvents();
        // The shell is packed again, since the first entry's pane was added after createInShell.
        if (parent instanceof Shell) {
            configurationsView.getShell().pack();
            configurationsView.getShell().open();
        }
    }

    protected void wireEvents() {
        configurationsView.getConfigurationCombo().addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doSelectConfiguration();
            }
        });
        if (configurationsView.getEnableAutoImport() != null) {
            new EnableAutoImportButtonController(configurationsView.getEnableAutoImport());
        }
    }

    /**
     * An empty list leaves the holder empty instead of opening a null configuration.
     */
    private void openFirstConfiguration() {
        if (configurations.size() > 0) {
            openConfiguration(configurations.get(0).getName());
        }
    }

    /**
     * Reloads the names first so a configuration added since the last call can be selected. The
     * name goes to SGuiUtil.select, then the pane opens for whatever the combo text is.
     */
    public void openConfiguration(String name) {
        updateConfigurationsList();
        SGuiUtil.select(configurationsView.getConfigurationCombo(), name, true);
        configurationsView.openSelectedConfiguration();
    }

    private void doSelectConfiguration() {
        configurationsView.openSelectedConfiguration();
    }

    private void updateConfigurationsList() {
        configurationsView.setConfigurations(configurations);
    }
}
