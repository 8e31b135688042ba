/*
 * Hooks the auto-import plugin into the plugin UI by building its configuration view controller on
 * request.
 */
package com.selsavio.plugins.modules.autoimport;

import com.selsavio.base.Application;
import com.selsavio.plugins.PluginUI;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

public class AutoImportPluginPluginUI extends PluginUI {
    public AutoImportPluginPluginUI(AutoImportPlugin autoImportPlugin) {
        super(autoImportPlugin);
    }

    /**
     * The controller is stored on the plugin so that setViewSelection can open a configuration
     * later.
     */
    public void createConfigurationView(@NotNull Composite parent) {
        ((AutoImportPlugin) plugin).autoImportConfigurationsViewController =
                new AutoImportConfigurationsViewController(Application.getAutoImportConfigurations(), parent);
    }
}
