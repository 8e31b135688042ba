/*
 * Runs a print workflow against a print service. run() takes the service from the print setup
 * preferences, and run(PrintService) stores it in printService. prepare() then rejects a null
 * service and runs a printer warning check, and print() does the work, which subclasses override.
 * Any exception from either step is logged and posted to the message console rather than thrown.
 */
package com.selsavio.printing;

import com.selsavio.cordage.config.Preferences;
import com.selsavio.ui.messageconsole.MessageConsole;

import java.awt.print.PrinterException;

import javax.naming.OperationNotSupportedException;
import javax.print.PrintService;

import org.apache.log4j.Logger;

public class Print {
	private static Logger log = Logger.getLogger(Print.class);
	
	protected PrintService printService;
	
	public void run() {
		run(Preferences.getInstance().getPrintSetup().getService());
	}
	
	public void run(PrintService printService) {
		this.printService = printService;
		try {
			prepare();
			print();
		} catch (Exception e) {
			log.error(e, e);
			MessageConsole.addLineToHeader("Other Messages", "Print Error", e.getMessage());
		}
	}
	
	protected void prepare() throws PrinterException {
		if (printService == null) {
			throw new PrinterException("No printer has been selected.");
		}
		
		// run the UPS Thermal 2844 warning check for the selected printer
		new UpsThermal2844Warning(printService).run();
	}
	
	protected void print() throws Exception {
		throw new OperationNotSupportedException("Please implement print method in custom print workflow");
	}
}
