/*
 * Drives the Printer Setup window. When the view is created, it fills the printer combo from the
 * system print services, loads the sequential-print flag and thermal DPI from Preferences, and
 * wires up Cancel, Save and the combo's focus event. Save writes the chosen printer, the flag and
 * the DPI back to Preferences and hides the window, while Cancel only hides it. The printer list
 * is rebuilt each time the combo gains focus, after the cached print-service lookup has been
 * dropped so that printers added since are found.
 */
package com.selsavio.ui.printdialog;

import com.selsavio.base.MainFrame;
import com.selsavio.controllers.ShellController;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.PrinterSetup;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.util.SUtility;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

import sun.awt.AppContext;

/**
 * Controls the printer options that the user can choose in the "Printer Setup" dialog
 */
public class PrintSetupController extends ShellController {
	/**
	 * A typed reference to the same shell that setView hands to the base class, so the controller
	 * can reach the shell's getters.
	 */
	PrintSetupShell view;

	public PrintSetupController() {
		super("com.selsavio.ui.PrintSetup");
	}


	@Override
	protected void destroyView() {
		// Disposes the shell if there is one, then clears the base-class reference.
		if (getView() != null)
			getView().dispose();
		setView(null);
	}


	@Override
	protected void initView() {
		view = new PrintSetupShell(MainFrame.getShell(), SWT.CLOSE | SWT.TITLE);
		setView(view);
		updatePrinterList();

		// The stored value is cast to Boolean and unboxed for setSelection, so a missing value
		// would throw a NullPointerException.
		view.getOnlyPrintOneButton().setSelection((Boolean) Preferences.getInstance().getValue(RegistryKey.OPTIONS_DISABLE_PARALLEL_PRINT));

		// The stored DPI must be 203 or 300, because setThermalPrintDpi throws for any other
		// value.
		view.setThermalPrintDpi((Integer) Preferences.getInstance().getValue(RegistryKey.THERMAL_PRINT_DPI));
		view.getCancelButton().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleCancel();
			}
		});
		view.getSaveButton().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleSave();
			}
		});
		// Refreshing on FocusIn lets the user see printers that were connected while the window
		// was open, just by returning to the combo.
		view.getPrinterCombo().addListener(SWT.FocusIn, new Listener() {
			@Override
			public void handleEvent(Event e) {
				updatePrinterList();
			}
		});
	}

	/**
	 * The nested Services class is found by name through reflection, and its entry is removed from
	 * the current AppContext so that the next lookupPrintServices call rebuilds it. Any exception
	 * is printed and ignored, and the lookup then returns whatever it already holds.
	 */
	public void refreshSystemPrinterList() {
		try {
			// Hack to refresh the printer list: drop the cached print services so they are looked up again
			Class[] cls = PrintServiceLookup.class.getDeclaredClasses();
			for (int i = 0; i < cls.length; i++) {
				if ("javax.print.PrintServiceLookup$Services".equals(cls[i].getName())) {
					AppContext.getAppContext().remove(cls[i]);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updatePrinterList() {
		refreshSystemPrinterList();
		PrinterSetup ps = Preferences.getInstance().getPrintSetup();
		PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
		String[] stringServices = new String[services.length];
		for (int i = 0; i < services.length; i++) {
			stringServices[i] = services[i].getName();
		}

		// The current choice is captured by name before setItems replaces the items, because
		// replacing them drops the selection.
		int current = view.getPrinterCombo().getSelectionIndex();
		String currentName = current >= 0 ? view.getPrinterCombo().getItem(current) : null;
		view.getPrinterCombo().setItems(stringServices);
		// Precedence runs as follows. An unsaved choice is kept if it still exists, otherwise the
		// saved printer is selected, and otherwise nothing is selected. For example, if the saved
		// printer is A and the user picked B, a refresh listing A, B and C keeps B, and if B is
		// gone, A is selected.
		if (currentName != null && SUtility.stringFind(currentName, stringServices) != -1) {
			// Keep the printer the user has chosen but not yet saved.
			view.getPrinterCombo().select(SUtility.stringFind(currentName, stringServices));
		} else if (ps.getService() != null) {
			int i = SUtility.stringFind(ps.getService().getName(), stringServices);
			if (i != -1)
				view.getPrinterCombo().select(i);
		}
	}

	/**
	 * Cancel printer selection
	 */
	private void handleCancel() {
		setVisible(false);
	}

	/**
	 * Save printer selection
	 */
	private void handleSave() {
		int i = view.getPrinterCombo().getSelectionIndex();
		// The combo index is mapped to a service by its position in a fresh lookup, so this relies
		// on the lookup returning services in the same order the combo was filled with.
		PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
		// With no printer selected (index -1), the saved printer stays unchanged, but the other
		// two settings are still saved.
		if (i >= 0 && i < services.length) { // A printer is selected
			Preferences.getInstance().setPrintSetup(new PrinterSetup("SelsaVio", services[i].getName(), 1));
		}
		Preferences.getInstance().setValue(RegistryKey.OPTIONS_DISABLE_PARALLEL_PRINT, view.getOnlyPrintOneButton().getSelection());
		Preferences.getInstance().setValue(RegistryKey.THERMAL_PRINT_DPI, view.getThermalPrintDpi());
		setVisible(false);
	}

	/**
	 * Create a new instance of the dialog on the user's screen.
	 */
	public static void showDialog() {
		// Each call makes a new controller, so the window state is not shared between calls.
		PrintSetupController controller = new PrintSetupController();
		controller.setVisible(true);
	}
}
