/*
 * Prints shipping labels for a batch of orders and saves single-order PDFs, both driven by a
 * shared Jasper report job. printShippingDocuments first prints through printReportThroughJava.
 * That path either sends each box straight to a raw thermal printer, or writes each order's form
 * data as page rows through FormTableWriter, fills and prints the report once per page id, and
 * then deletes the rows. Only after printing succeeds are each order's accompanying documents
 * exported and its print date stamped under the order buffer lock. saveShippingDocument reuses the
 * page-row steps but writes a PDF instead.
 */
package com.selsavio.printing;

import com.google.common.base.Preconditions;
import com.selsavio.cordage.base.ApplicationProvider;
import com.selsavio.cordage.base.CoreApplication;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.plugins.IncompleteDataException;
import com.selsavio.cordage.plugins.ShippingModuleGeneralImpossibilityException;
import com.selsavio.cordage.printing.CorePrintHandler;
import com.selsavio.cordage.printing.JasperForm;
import com.selsavio.cordage.printing.JasperImageRecoder;
import com.selsavio.cordage.printing.JasperReportsJob;
import com.selsavio.cordage.printing.UnknownFormException;
import com.selsavio.cordage.shipping.CoreShipHandler;
import com.selsavio.cordage.util.ActivityHandle;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.Debug;
import com.selsavio.cordage.util.MessageConsoleProvider;
import com.selsavio.cordage.util.dbtypes.DBDate;
import com.selsavio.data.OrderBuffer;
import com.selsavio.db.Database;

import java.io.File;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Chromaticity;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.PrintQuality;
import javax.print.attribute.standard.PrinterResolution;

import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRPrintServiceExporter;
import net.sf.jasperreports.engine.export.JRPrintServiceExporterParameter;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class JasperReportsHandler {
	static Logger log = Logger.getLogger(JasperReportsHandler.class);
	/**
	 * Logger named "trace", the same name PrintJobThread logs to, used for timing and diagnostic
	 * notes rather than errors.
	 */
	static Logger trace = Logger.getLogger("trace");
	
	/**
	 * ph may be null, in which case no per-order progress messages are posted; an empty list
	 * returns before the report is loaded.
	 */
	public static void printShippingDocuments(@NotNull ArrayList<Order> oc, ActivityHandle ph) {
		long t = System.currentTimeMillis();
		Preconditions.checkNotNull(oc);
		if (oc.size() == 0) return;
		
		// If printing fails, nothing is exported and no print date is set.
		if (!printReportThroughJava(oc, t)) return;
		CoreUtil.multiTock(t, "printReport");
		
		t = System.currentTimeMillis();
		
		OrderBuffer buffer = OrderBuffer.getInstance();
		for (Order o : oc) {
			if (ph != null) ph.addMessage(o.getId());
		
			// export accompanying documents and record the print date
			try {
				CorePrintHandler.exportAdditionalDocuments(o, null);
				// The date is set on the locked copy returned by the buffer, and the lock is
				// released in finally even if setting the date throws.
				o = buffer.getAndLockOrder(o);
				try {
					o.setPrintDate(DBDate.of(new Date()));
				} finally {
					buffer.releaseOrderLock(o);
				}
			} catch (IncompleteDataException e) {
				log.error(e, e);
				MessageConsoleProvider.getInstance().getMessageConsole().addMessage("Other Messages", "Print Error", o + " failed to export it's accompanying documentation due to an error: " + e.getMessage(), false);
				// Stops the batch: orders earlier in the list keep their export and print date,
				// while later ones get neither.
				return;
			}
		}
		CoreUtil.multiTock(t, "export support");
	}
	
	/**
	 * Takes the raw thermal path only when the report is a 288 by 432 point page (4x6 inches at 72
	 * per inch) with exactly one detail band and THERMAL_BYPASS_JASPER is on; a 288x432 form with
	 * two bands still goes through Jasper. Returns false only when the form can't be loaded or
	 * jasperPrint fails, so thermal errors still return true.
	 */
	protected static boolean printReportThroughJava(ArrayList<Order> oc, long t) {
		JasperImageRecoder.setPdfExportMode(false);
		
		// load the report
		JasperReportsJob rj;
		try {
			rj = JasperReportsJob.sharedJasperReport();
		} catch (UnknownFormException e) {
			log.error(e, e);
			ApplicationProvider.getInstance().getApplication().displayErrorDialog(e.getMessage() + " Print cancelled.", false);
			return false;
		}
		
		boolean thermalSize = rj.jasperReport.getPageWidth() == 288 && rj.jasperReport.getPageHeight() == 432 &&
					rj.jasperReport.getDetailSection().getBands().length == 1;
		if (thermalSize && Preferences.getBool(RegistryKey.THERMAL_BYPASS_JASPER)) {
			thermalPrint(oc);
		} else {
			if (!jasperPrint(oc, t, rj)) return false;
		}
		return true;
	}

	/**
	 * Writes every order's pages to the database first and collects their ids in order, so a
	 * 2-page order followed by a 1-page one yields three ids printed in that sequence. The 300
	 * fills the slot that saveShippingDocument fills with the print DPI. Any prepare or database
	 * error aborts the whole batch before anything prints.
	 */
	private static boolean jasperPrint(ArrayList<Order> oc, long t,
			JasperReportsJob rj) {
		// generate table entries for pages
		ArrayList<Integer> pages = new ArrayList<Integer>(oc.size());
		for (Order o : oc) {
			try {
				CoreShipHandler.prepareToPrint(o, rj.form);
			} catch (ShippingModuleGeneralImpossibilityException e1) {
				MessageConsoleProvider.getInstance().getMessageConsole().addMessage("Other Messages", "Print Error", "There was an error preparing " + o + " to print.", false);
				return false;
			}
			
			try {
				int[] pageIds = FormTableWriter.addOrderToDBPages(o, rj.form, 300);
				for (int pageId : pageIds) pages.add(pageId);
			} catch (SQLException e) {
				log.error(e, e);
				ApplicationProvider.getInstance().getApplication().displayErrorDialog("There was a problem accessing the database. Print cancelled.", false);
				return false;
			}
		}
		int[] pageIds = new int[pages.size()];
		int c = 0;
		for (Integer i : pages) pageIds[c++] = i;

		CoreUtil.multiTock(t, "pagination");
		
		// The form's directory is pushed onto the class path while filling and popped in finally,
		// keeping the stack balanced even if printing throws.
		CoreApplication.pushClassPath(rj.form.getDirectory());
		try {
			printReport(rj.form, rj.jasperReport, pageIds);
		} catch (UnsupportedClassVersionError e) {
			log.error(e, e);
			throw new RuntimeException("The selected form requires a newer version of Java.");
		} finally {
			CoreApplication.popClassPath();
		}
		
		try {
			// Rows are kept only when the developer keep-pages option is on, and their ids are
			// logged for inspection.
			if (!ApplicationProvider.getInstance().getApplication().developerKeepJasperPages()) {
				FormTableWriter.deleteOrderPages(pageIds);
			} else {
				trace.info("Kept pages " + Debug.dump(pageIds) + ".");
			}
		} catch (Exception e) {
			log.error(e, e);
			ApplicationProvider.getInstance().getApplication().displayErrorDialog("There was a problem accessing the database. Print cancelled.", false);
			return false;
		}
		return true;
	}
	
	/**
	 * Sends one raw label per box of each order to the print-setup service; the first box with
	 * incomplete data stops all remaining labels.
	 */
	private static void thermalPrint(@NotNull ArrayList<Order> oc) {
		Preconditions.checkNotNull(oc);
		PrintService printService = Preferences.getInstance().getPrintSetup().getService();
		RawThermal4x6LabelPrinter printer = RawThermal4x6LabelPrinter.forPrintService(printService);
		trace.info("Selected " + printer + " implementation.");
		for (Order o : oc) {
			for (OrderBox box : o.getBoxes()) {
				try {
					printer.printLabel(box);
				} catch (IncompleteDataException e) {
					MessageConsoleProvider.getInstance().getMessageConsole().addMessage("Other Messages", "Print Error", "There was an error preparing " + o + " to print.", true);
					return;
				}
			}
		}
	}

	/**
	 * Supplies CorePrintHandler with three steps for one order: writing page rows at printDpi,
	 * rendering them to PDF on its stream, and deleting them.
	 */
	public static void saveShippingDocument(@NotNull final Order order, @NotNull final File outFile, final int printDpi) {
		CorePrintHandler.saveShippingDocument(new CorePrintHandler.Paginator() {
			public int[] addOrder(@NotNull Order order, @NotNull JasperReportsJob rj) throws SQLException {
				return FormTableWriter.addOrderToDBPages(order, rj.form, printDpi);
			}

			public void writeOut(@NotNull JasperReportsJob rj,
					@NotNull int[] pageIds, @NotNull OutputStream out) {
				exportReport(rj.form, rj.jasperReport, pageIds, out);
			}

			public void deletePages(@NotNull int[] pageIds) throws SQLException {
				FormTableWriter.deleteOrderPages(pageIds);
			}
		}, order, outFile);
	}
	/**
	 * Fills and prints each page id as its own print job, sharing one connection and one attribute
	 * set; printService is the field that Print.run sets before calling print. Print.run catches
	 * exceptions, so a failed page is reported there rather than thrown to jasperPrint, which then
	 * goes on to delete the rows.
	 */
	private static void printReport(@NotNull final JasperForm form, JasperReport jasperReport, final int[] pageNumbers) {
		Preconditions.checkNotNull(form);
		new Print() {
			@Override
			protected void print() throws Exception {
				Connection c = null;
				try {
					c = Database.getInstance().getConnection();
					PrintRequestAttributeSet prattrs = new HashPrintRequestAttributeSet();
					// With PRINT_FORCE_DPI the job requests 300 by 300 DPI; otherwise resolution
					// is left to the service.
					if (Preferences.getBool(RegistryKey.PRINT_FORCE_DPI)) {
						trace.info("Activating 300 DPI print settings.");
						prattrs.add(new PrinterResolution(300, 300, PrinterResolution.DPI));
					}
					prattrs.add(PrintQuality.NORMAL);
					if (Preferences.getBool(RegistryKey.PRINT_BLACK_AND_WHITE))
						prattrs.add(Chromaticity.MONOCHROME);
					prattrs.add(new JobName("ReadyShipper Label", null));
					
					for (int pageNumber : pageNumbers) {
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("SUBREPORT_DIR", form.getDirectory());
						params.put("PAGE_ID", pageNumber);
						JasperPrint jp = JasperFillManager.fillReport(jasperReport, params, c);
						JRPrintServiceExporter printer = new JRPrintServiceExporter();
						printer.setParameter(JRPrintServiceExporterParameter.JASPER_PRINT, jp);
						printer.setParameter(JRPrintServiceExporterParameter.PRINT_SERVICE, printService);
						printer.setParameter(JRPrintServiceExporterParameter.PRINT_REQUEST_ATTRIBUTE_SET, prattrs);
						printer.exportReport();
					}
				} finally {
					Database.safeClose(c);
				}
			}
		}.run();
	}
	
	/**
	 * Fills every page first, then writes them in page-id order as one multi-page PDF to out.
	 * Failures are logged and posted to the message console instead of thrown, so writeOut returns
	 * normally even when the PDF is incomplete.
	 */
	private static void exportReport(@NotNull final JasperForm form, final JasperReport jasperReport, 
			final int[] pageNumbers, final OutputStream out)
	{
		Preconditions.checkNotNull(form);
		Connection c = null;
		
		try {
			c = Database.getInstance().getConnection();
			ArrayList<JasperPrint> jasperPrints = new ArrayList<JasperPrint>();
			for (int pageNumber : pageNumbers) {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("PAGE_ID", pageNumber);
				params.put("SUBREPORT_DIR", form.getDirectory());
				jasperPrints.add(JasperFillManager.fillReport(jasperReport, params, c));
			}
			
			long t = System.currentTimeMillis();
			JRPdfExporter exporter = new JRPdfExporter();
			exporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, jasperPrints);
			exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, out);
			
			exporter.exportReport();
			CoreUtil.multiTock(t, "exporter.exportReport");
		} catch (Exception ex) {
			log.error(ex, ex);
			MessageConsoleProvider.getInstance().getMessageConsole().addMessage("Other Messages", "Order Form Generation Error", "There was an unexpected error while trying to generate a form: " + ex.getMessage());
		} finally {
			Database.safeClose(c);
		}
	}
}
