package com.selsavio.cordage.config;

import com.selsavio.cordage.base.ApplicationProvider;

import java.io.Serializable;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * The printer chosen for printing, kept by name; without a name the system's default printer is
 * used.
 */
public class PrinterSetup implements Serializable
{
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(PrinterSetup.class);

	@Nullable
	private final String jobName;
	@Nullable
	private final String printerName;
	private final int copies;

	public PrinterSetup(@Nullable String jobName, @Nullable String printerName, int copies)
	{
		this.jobName = jobName;
		this.printerName = printerName;
		this.copies = copies;
	}

	/**
	 * The installed printer of this setup, or null when it is not installed (or, without a name,
	 * when there is no default printer).
	 */
	@Nullable
	public PrintService getService()
	{
		if (printerName == null)
			return PrintServiceLookup.lookupDefaultPrintService();
		// Matching is by exact, case-sensitive name over all installed services, and the first
		// match wins.
		for (PrintService service : PrintServiceLookup.lookupPrintServices(null, null)) {
			if (printerName.equals(service.getName()))
				return service;
		}
		return null;
	}

	/**
	 * Checks that the configured printer is there, telling the user when it isn't.
	 *
	 * @return true when there is a printer to print to
	 */
	public static boolean testForDefaultPrinter()
	{
		// Checks the setup held in the preferences rather than any one instance, which is why this
		// method is static.
		if (Preferences.getInstance().getPrintSetup().getService() != null)
			return true;
		log.warn("No printer available.");
		// A missing named printer and a missing default printer both end here, with the same
		// message.
		ApplicationProvider.getInstance().getApplication().displayErrorDialog("No printer is available. Choose a printer in the print setup.", false);
		return false;
	}

	@Override
	public String toString()
	{
		return String.format("PrinterSetup(%s, %s, %d)", jobName, printerName, copies);
	}
}
