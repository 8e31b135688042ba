package com.selsavio.ui.settings;

import static org.junit.Assert.assertEquals;

import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.config.RS7Preferences;
import com.selsavio.cordage.config.FileSettings;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.orders.OrderAddress;
import com.selsavio.orders.OriginDefinition;
import com.selsavio.ui.PageComposite;
import com.selsavio.ui.orders.OrdersController;
import com.selsavio.ui.taxrate.TaxRateController;

import java.util.List;
import java.util.Map;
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
 * The settings pages, the tax rates and view options dialogs, changed as the user does and kept
 * in the settings file.
 */
public class SettingsJobTest {

	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
	}

	@Test
	public void settingsChangedOnTheirPagesAndDialogsAreSaved() throws Exception {
		Preferences running = Preferences.getInstance();
		Object weight = running.getValue(RegistryKey.WEIGHT_UNITS);
		Object formName = running.getValue(RegistryKey.SETTINGS_FORM_NAME);
		Object taxRate = running.getValue(RegistryKey.TAX_RATE_DEFAULT_RATE);
		List<OriginDefinition> origins = running.getShipOrigins();
		final AtomicInteger packages = new AtomicInteger();
		final AtomicReference<String> column = new AtomicReference<String>();
		final AtomicInteger shown = new AtomicInteger();
		try {
			SwtThread.syncExec(new Runnable() {
				public void run() {
					// General: the weight unit
					SettingsGeneralComposite general = (SettingsGeneralComposite) MainFrame.getInstance().getPageComposite()
							.getSettingsComposite().getGeneralController().getView(null);
					general.weightUnitCombo.setText(DBWeight.Unit.KG.getDisplayName());
					general.weightUnitCombo.notifyListeners(SWT.Modify, new Event());

					// Ship from: a new address
					SettingsShipFromComposite shipFrom = (SettingsShipFromComposite) SettingsShipFromController.getInstance().getView(null);
					shipFrom.getPlusButton().notifyListeners(SWT.Selection, new Event());
					OrderAddress address = new OrderAddress(OrderAddress.FROM_ADDRESS_TYPE);
					address.setName(DBString.of("Back Dock"));
					shipFrom.getAddress().setAddress(address);
					shipFrom.getAddress().notifyListeners(SWT.FocusOut, new Event());

					// Labels and forms: how saved forms are named
					SettingsLabelsAndFormsTab forms = find(PageComposite.getPageView(PageComposite.Page.SETTINGS_LABELSANDFORMS), SettingsLabelsAndFormsTab.class);
					forms.formNameCombo.setText(Preferences.FormNamingStyle.PRIMARY_ID.toString());
					forms.formNameCombo.notifyListeners(SWT.Modify, new Event());

					// Packaging containers: a new one
					packages.set(PackageSizeTable.getInstance().getRowCount());
					find(PageComposite.getPageView(PageComposite.Page.SETTINGS_PACKAGE), SettingsContainersTabView.class)
							.addContainer.notifyListeners(SWT.Selection, new Event());
					packages.set(PackageSizeTable.getInstance().getRowCount() - packages.get());

					// Tax rates: the default rate
					TaxRateController.open(MainFrame.getShell());
					Shell tax = shell("Tax Rates");
					find(tax, Text.class).setText("7.5");
					button(tax, "OK").notifyListeners(SWT.Selection, new Event());

					// View options of the orders table: one more column shown
					shown.set(viewOptions(column, true));
				}
			});
			// the table saves its columns in a later turn of the window's event loop
			flush();

			assertEquals(1, packages.get());
			RS7Preferences saved = new RS7Preferences(new FileSettings());
			saved.load();
			assertEquals(DBWeight.Unit.KG, saved.getWeightUnits());
			List<OriginDefinition> savedOrigins = saved.getShipOrigins();
			assertEquals("Back Dock", savedOrigins.get(savedOrigins.size() - 1).getAddress().getName().toString(""));
			assertEquals(Preferences.FormNamingStyle.PRIMARY_ID, saved.getValue(RegistryKey.SETTINGS_FORM_NAME));
			assertEquals(Double.valueOf(7.5), saved.getTaxRateDefaultRate());
			List<?> columns = (List<?>) ((Map<?, ?>) saved.getValue(RegistryKey.SWT_ABSTRACT_TABLE_STATE_COLUMNS)).get("Orders Controller 0 Table");
			assertEquals(column.get() + " " + columns, shown.get(), columns.size());
		} finally {
			// the other tests of this run find the settings as they were
			running.setValue(RegistryKey.WEIGHT_UNITS, weight);
			running.setValue(RegistryKey.SETTINGS_FORM_NAME, formName);
			running.setValue(RegistryKey.TAX_RATE_DEFAULT_RATE, taxRate);
			running.setShipOrigins(origins);
			if (column.get() != null)
				SwtThread.syncExec(new Runnable() {
					public void run() {
						viewOptions(column, false);
					}
				});
			flush();
		}
	}

	/**
	 * Shows or hides a column of the orders table in its view options (the first hidden one when
	 * none is named yet); the number of columns shown after.
	 */
	private static int viewOptions(AtomicReference<String> column, boolean show) {
		OrdersController.getInstance().doShowViewOptions();
		Shell options = shell("View Options");
		int checked = 0;
		for (Control c : find(options, Button.class).getParent().getChildren()) {
			if ((c.getStyle() & SWT.CHECK) == 0)
				continue;
			Button check = (Button) c;
			if (column.get() == null && !check.getSelection())
				column.set(check.getText());
			if (check.getText().equals(column.get()))
				check.setSelection(show);
			if (check.getSelection())
				checked++;
		}
		button(options, "OK").notifyListeners(SWT.Selection, new Event());
		return checked;
	}

	private static void flush() {
		SwtThread.syncExec(new Runnable() {
			public void run() {
			}
		});
	}

	private static Shell shell(String title) {
		for (Shell s : MainFrame.getShell().getShells())
			if (s.isVisible() && title.equals(s.getText()))
				return s;
		throw new AssertionError("No window " + title);
	}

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
