/*
 * Plugin UI for an EndiciaShipModule. It reports that it has menu items, builds its menu by
 * creating an EndiciaMenu under the given parent and returning that menu's drop-down, and lists a
 * single PluginMenu entry tied to the module.
 */
package com.selsavio.endicia;

import com.selsavio.cordage.endicia.EndiciaShipModule;
import com.selsavio.plugins.PluginMenu;
import com.selsavio.plugins.PluginUI;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Menu;
import org.jetbrains.annotations.NotNull;

public class EndiciaPluginUI extends PluginUI {

	public EndiciaPluginUI( @NotNull EndiciaShipModule _plugin ) {
		super( _plugin );
	}
	
	@Override
	public boolean hasMenuItems() { return true; }
	
	@Override
	public Menu buildMenu(Menu parent, ArrayList<PluginUI.MenuDescriptor> adMenus)
	{
		// The cast relies on the plugin being the EndiciaShipModule passed to the constructor;
		// adMenus is not used.
		return new EndiciaMenu( parent, (EndiciaShipModule)plugin ).getMenu();
	}

	@Override
    public PluginMenu[] getMenuItems() {
		return new PluginMenu[] { new PluginMenu( 4021, (EndiciaShipModule)plugin ) };
	}

}
