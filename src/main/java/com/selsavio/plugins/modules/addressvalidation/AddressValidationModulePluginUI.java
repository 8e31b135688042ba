/*
 * Plugin UI for the address validation module: it places the module under the automation menu,
 * fills that menu with the validate-address action and the review-updates item, and builds the
 * configuration page through SettingsViewController. Each method casts the generic plugin field
 * back to AddressValidationModule.
 */
package com.selsavio.plugins.modules.addressvalidation;

import com.selsavio.plugins.PluginMenu;
import com.selsavio.plugins.PluginUI;
import com.selsavio.util.gui.SGuiUtil;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.jetbrains.annotations.NotNull;

public class AddressValidationModulePluginUI extends PluginUI
{
	public AddressValidationModulePluginUI(@NotNull AddressValidationModule plugin)
	{
		super(plugin);
	}
	@Override
	public boolean hasMenuItems()
	{
		return true;
	}
	@Override
	public PluginMenu[] getMenuItems()
	{
		return new PluginMenu[]{new PluginMenu(PluginMenu.AUTOMATION_MENU, ((AddressValidationModule) plugin))};
	}

	@Override
	public Menu buildMenu(Menu parent, final ArrayList<MenuDescriptor> adMenus)
	{
		SGuiUtil.buildMenu(parent, ((AddressValidationModule) plugin).getValidateAddressAction());
		((AddressValidationModule) plugin).createAddressVerificationMenuItem(parent);
		return parent;
	}

	@Override
	public void createConfigurationView(@NotNull Composite parent)
	{
		new SettingsViewController(((AddressValidationModule) plugin), parent);
	}
}
