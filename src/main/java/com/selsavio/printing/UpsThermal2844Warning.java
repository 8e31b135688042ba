/*
 * Shows a warning dialog when the given print service's name contains the targeted printer model
 * name, compared without regard to case. The static wasAlreadyShown flag is shared by all
 * instances, so once one instance has shown the dialog, later instances in the same run skip it.
 * The dialog opens through SwtThread.syncExec with a single "Okay" button and the
 * DONT_SHOW_AGAIN_DIALOG_OPTION key.
 */
package com.selsavio.printing;

import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.util.gui.SMessageDialog;

import javax.print.PrintService;

import org.eclipse.swt.SWT;

public class UpsThermal2844Warning {
	
	private static final String TEXT = "The UPS Thermal 2844 is not recommended for use with "
		+ "ReadyShipper and may produce shipping labels of poor print quality. In many cases "
		+ "this can be corrected by downloading and installing the 2844 Universal print driver "
		+ "from Zebra.\n \n"
		+ "This printer is not designed for USPS labeling and may not create "
		+ "Delivery Confirmation barcoding that meet USPS specifications.\n \n"
		+ "Select \"Don't show this warning again\" or it will be shown on next run of ReadyShipper";
	private static final String DONT_SHOW_AGAIN_DIALOG_OPTION = "com.selsavio.printing.UpsThermal2844Warning";
	private static final String targetPrinterName = "UPS Thermal 2844";
	
	private static boolean wasAlreadyShown = false;
	private final PrintService printService;
	
	public UpsThermal2844Warning(PrintService printService) {
		this.printService = printService;
	}
	
	public void showDialog() {
		// The flag is set before the dialog is even scheduled, so a dialog that fails to open
		// still counts as shown.
		wasAlreadyShown = true;
		SwtThread.syncExec(new Runnable() {

			@Override
			public void run() {
				SMessageDialog warningMessage = new SMessageDialog(MainFrame.getShell(), "UPS Thermal 2844 Warning", 
						UpsThermal2844Warning.TEXT, new String[] {"Okay"}, DONT_SHOW_AGAIN_DIALOG_OPTION,
						SWT.ICON_WARNING, false);
				warningMessage.open();
			}
		});
	}

	public void run() {
		// Checked before the name match, so after the first showing no service is examined again.
		if(wasAlreadyShown) return;
		if(selectedPrinterIsUpsThermal2844()) {
			showDialog();
		}
	}

	private boolean selectedPrinterIsUpsThermal2844() {
		// A substring match, so service names with extra text around the model name also trigger
		// the warning.
		return printService.getName().toLowerCase().contains(targetPrinterName.toLowerCase());
	}
	
	
}
