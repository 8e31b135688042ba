/*
 * Drives the settings pages and the tax rates dialog on the SWT thread by setting widget values
 * and firing the events their listeners handle, then checks what reached the settings file. The
 * first test changes the weight unit, adds a ship-from address, changes the form naming style,
 * adds a container and sets the default tax rate. It then reads the results back through a fresh
 * RS7Preferences. The second test picks a default carrier and ship type, overwrites both in the
 * running preferences, reloads, and checks that the page shows the stored values. Each test puts
 * back in finally the running values it touched.
 */
package com.selsavio.ui.settings;

import static org.junit.Assert.assertEquals;

import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.config.RS7Preferences;
import com.selsavio.cordage.config.FileSettings;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.upsonline.UPSOnlineShipModule;
import com.selsavio.cordage.usps.USPSShipModule;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.orders.OrderAddress;
import com.selsavio.orders.OriginDefinition;
import com.selsavio.ui.PageComposite;
import com.selsavio.ui.taxrate.TaxRateController;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The settings pages and the tax rates dialog, changed as the user does and kept
 * in the settings file.
 */
public class SettingsJobTest {

	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
	}

	@Test
	public void settingsChangedOnTheirPagesAndDialogsAreSaved() throws Exception {
		// Running values are read first, so finally can restore them however the test ends.
		Preferences running = Preferences.getInstance();
		Object weight = running.getValue(RegistryKey.WEIGHT_UNITS);
		Object formName = running.getValue(RegistryKey.SETTINGS_FORM_NAME);
		Object taxRate = running.getValue(RegistryKey.TAX_RATE_DEFAULT_RATE);
		List<OriginDefinition> origins = running.getShipOrigins();
		// Holds the number of rows the container button adds; filled on the UI thread and read
		// after.
		final AtomicInteger packages = new AtomicInteger();
		try {
			SwtThread.syncExec(new Runnable() {
				public void run() {
					// General: the weight unit
					SettingsGeneralComposite general = (SettingsGeneralComposite) MainFrame.getInstance().getPageComposite()
							.getSettingsComposite().getGeneralController().getView(null);
					general.weightUnitCombo.setText(DBWeight.Unit.KG.getDisplayName());
					// Modify is fired explicitly so the page's listener stores the new unit.
					general.weightUnitCombo.notifyListeners(SWT.Modify, new Event());

					// Ship from: a new address
					SettingsShipFromComposite shipFrom = (SettingsShipFromComposite) SettingsShipFromController.getInstance().getView(null);
					shipFrom.getPlusButton().notifyListeners(SWT.Selection, new Event());
					OrderAddress address = new OrderAddress(OrderAddress.FROM_ADDRESS_TYPE);
					address.setName(DBString.of("Back Dock"));
					shipFrom.getAddress().setAddress(address);
					// FocusOut follows setAddress so the field's listeners take the new name.
					shipFrom.getAddress().notifyListeners(SWT.FocusOut, new Event());

					// Labels and forms: how saved forms are named
					SettingsLabelsAndFormsTab forms = find(PageComposite.getPageView(PageComposite.Page.SETTINGS_LABELSANDFORMS), SettingsLabelsAndFormsTab.class);
					forms.formNameCombo.setText(Preferences.FormNamingStyle.PRIMARY_ID.toString());
					forms.formNameCombo.notifyListeners(SWT.Modify, new Event());

					// Packaging containers: a new one
					packages.set(PackageSizeTable.getInstance().getRowCount());
					// Row count is taken before and after the add; their difference must be 1.
					find(PageComposite.getPageView(PageComposite.Page.SETTINGS_PACKAGE), SettingsContainersTabView.class)
							.addContainer.notifyListeners(SWT.Selection, new Event());
					packages.set(PackageSizeTable.getInstance().getRowCount() - packages.get());

					// Tax rates: the default rate
					TaxRateController.open(MainFrame.getShell());
					// shell searches only the main shell's child shells for a visible one with
					// this title, so open must have shown the dialog by the time it returns.
					Shell tax = shell("Tax Rates");
					// The first Text found depth-first in the dialog is used as the rate field.
					find(tax, Text.class).setText("7.5");
					button(tax, "OK").notifyListeners(SWT.Selection, new Event());
				}
			});
			assertEquals(1, packages.get());
			// A new RS7Preferences loaded from FileSettings shows what was written to the settings
			// file, not the running copy.
			RS7Preferences saved = new RS7Preferences(new FileSettings());
			saved.load();
			assertEquals(DBWeight.Unit.KG, saved.getWeightUnits());
			List<OriginDefinition> savedOrigins = saved.getShipOrigins();
			// The added address is expected at the end of the stored origin list.
			assertEquals("Back Dock", savedOrigins.get(savedOrigins.size() - 1).getAddress().getName().toString(""));
			assertEquals(Preferences.FormNamingStyle.PRIMARY_ID, saved.getValue(RegistryKey.SETTINGS_FORM_NAME));
			// The rate typed as text 7.5 must be stored as the Double 7.5.
			assertEquals(Double.valueOf(7.5), saved.getTaxRateDefaultRate());
		} finally {
			// the other tests of this run find the settings as they were
			running.setValue(RegistryKey.WEIGHT_UNITS, weight);
			running.setValue(RegistryKey.SETTINGS_FORM_NAME, formName);
			running.setValue(RegistryKey.TAX_RATE_DEFAULT_RATE, taxRate);
			// Putting back the list read before the test drops the added address.
			running.setShipOrigins(origins);
		}
	}

	@Test
	public void aSettingsReloadKeepsTheStoredShipTypeOfTheStoredCarrier() throws Exception {
		final Preferences running = Preferences.getInstance();
		// Both defaults are read first so finally can restore them.
		Object via = running.getValue(RegistryKey.SETTINGS_DEFAULT_SHIP_VIA);
		Object type = running.getValue(RegistryKey.SETTINGS_DEFAULT_SHIP_TYPE);
		final AtomicReference<String> shown = new AtomicReference<String>();
		try {
			SwtThread.syncExec(new Runnable() {
				public void run() {
					// General: USPS Priority Mail as the default carrier and ship type
					SettingsGeneralComposite general = (SettingsGeneralComposite) MainFrame.getInstance().getPageComposite()
							.getSettingsComposite().getGeneralController().getView(null);
					// The carrier is set before the ship type, each followed by its own Modify
					// event.
					general.shipViaCombo.setText(USPSShipModule.SHIP_NAME);
					general.shipViaCombo.notifyListeners(SWT.Modify, new Event());
					general.shipTypeCombo.setText("Priority Mail");
					general.shipTypeCombo.notifyListeners(SWT.Modify, new Event());
				}
			});
			// the settings file now holds UPS Ground, and the settings are read again from it
			running.setValue(RegistryKey.SETTINGS_DEFAULT_SHIP_VIA, UPSOnlineShipModule.SHIP_NAME);
			running.setValue(RegistryKey.SETTINGS_DEFAULT_SHIP_TYPE, "UPS Ground");
			// load() rereads the settings after the two values are written; the page must then
			// show the stored carrier and type, not the ones picked above.
			running.load();
			SwtThread.syncExec(new Runnable() {
				public void run() {
					SettingsGeneralComposite general = (SettingsGeneralComposite) MainFrame.getInstance().getPageComposite()
							.getSettingsComposite().getGeneralController().getView(null);
					shown.set(general.shipViaCombo.getText() + " " + general.shipTypeCombo.getText());
				}
			});
			// Expected text is the carrier's ship name and the type, joined by a space.
			assertEquals("UPS UPS Ground", shown.get());
			// The reload must leave the stored ship type unchanged.
			assertEquals("UPS Ground", running.getValue(RegistryKey.SETTINGS_DEFAULT_SHIP_TYPE));
		} finally {
			// the other tests of this run find the settings as they were
			running.setValue(RegistryKey.SETTINGS_DEFAULT_SHIP_VIA, via);
			running.setValue(RegistryKey.SETTINGS_DEFAULT_SHIP_TYPE, type);
			// Reloaded after restoring, so the pages show the earlier values again.
			running.load();
		}
	}

	/**
	 * Throws AssertionError when no visible child shell has that title.
	 */
	private static Shell shell(String title) {
		for (Shell s : MainFrame.getShell().getShells())
			if (s.isVisible() && title.equals(s.getText()))
				return s;
		throw new AssertionError("No window " + title);
	}

	/**
	 * Depth-first over children; returns the first Button whose text equals the label, or null
	 * when none matches.
	 */
	private static Button button(Composite parent, String text) {
		for (Control c : parent.getChildren()) {
			if (c instanceof Button && text.equals(((Button) c).getText()))
				return (Button) c;
			if (c instanceof Composite) {
				Button b = button((Composite) c, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	/**
	 * Checks the control itself before its children, so a matching container is returned before
	 * anything inside it; returns null when nothing matches.
	 */
	private static <T> T find(Control control, Class<T> type) {
		if (type.isInstance(control))
			return type.cast(control);
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren()) {
				T found = find(child, type);
				if (found != null)
					return found;
			}
		return null;
	}
}
