/*
 * Supplies the plugin UI factory that gives every plugin the base PluginUI, whose hooks report no
 * tab, header image or menu items.
 */
package com.selsavio.plugins;

import com.selsavio.cordage.plugins.DefaultPluginUIFactory;
import com.selsavio.cordage.plugins.Plugin;
import com.selsavio.cordage.plugins.PluginUIManager;

import org.jetbrains.annotations.NotNull;

public class RS7DefaultPluginUIFactory extends DefaultPluginUIFactory {

    @NotNull
    public PluginUIManager makePluginUI(@NotNull Plugin plugin) {
        return new PluginUI(plugin);
    }
}
