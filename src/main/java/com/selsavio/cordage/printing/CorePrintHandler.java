package com.selsavio.cordage.printing;

import com.selsavio.cordage.base.ApplicationProvider;
import com.selsavio.cordage.base.CoreApplication;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.plugins.IncompleteDataException;
import com.selsavio.cordage.plugins.ShippingModuleGeneralImpossibilityException;
import com.selsavio.cordage.shipping.CoreShipHandler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Printing and saving of orders' forms that does not depend on how pages are laid out: the
 * host program gives the page writing as a Paginator.
 */
public class CorePrintHandler {
	private static Logger log = Logger.getLogger(CorePrintHandler.class);

	/**
	 * Writes the pages of orders for the form and puts them out.
	 */
	public interface Paginator {

		/**
		 * Writes the pages of the order for the job's form.
		 *
		 * @return the ids of the pages written
		 */
		int[] addOrder(@NotNull Order order, @NotNull JasperReportsJob rj) throws SQLException;

		/**
		 * Fills the form with the pages and writes the result to the stream.
		 */
		void writeOut(@NotNull JasperReportsJob rj, @NotNull int[] pageIds, @NotNull OutputStream out);

		/**
		 * Deletes the pages written.
		 */
		void deletePages(@NotNull int[] pageIds) throws SQLException;
	}

	protected CorePrintHandler() {
	}

	/**
	 * Exports the documents that go with an order's shipment besides its form (for example
	 * customs documents), made by the order's shipping module.
	 *
	 * @param folder where to export them, null for the module's own folder
	 * @throws IncompleteDataException the order lacks data the documents need
	 */
	public static void exportAdditionalDocuments(@NotNull Order o, @Nullable File folder) throws IncompleteDataException {
		CoreShipHandler.getShippingModuleForOrder(o).exportAdditionalDocuments(o, folder);
	}

	/**
	 * Saves the form of the order, filled for the chosen form, as a PDF file. Problems are
	 * reported to the user; the file is then incomplete or missing.
	 */
	public static void saveShippingDocument(@NotNull Paginator paginator, @NotNull Order order, @NotNull File outFile) {
		// Puts the image recoder in PDF export mode before any page is written.
		JasperImageRecoder.setPdfExportMode(true);
		JasperReportsJob rj;
		try {
			rj = JasperReportsJob.sharedJasperReport();
		} catch (UnknownFormException e) {
			log.error(e, e);
			ApplicationProvider.getInstance().getApplication().displayErrorDialog(e.getMessage() + " The document was not saved.", false);
			return;
		}
		try {
			// Failures up to here return before any page exists, so there is nothing to delete.
			CoreShipHandler.prepareToPrint(order, rj.form);
		} catch (ShippingModuleGeneralImpossibilityException e) {
			log.error(e, e);
			ApplicationProvider.getInstance().getApplication().displayErrorDialog("There was an error preparing " + order + " to save.", false);
			return;
		}

		int[] pageIds;
		try {
			pageIds = paginator.addOrder(order, rj);
		} catch (SQLException e) {
			log.error(e, e);
			ApplicationProvider.getInstance().getApplication().displayErrorDialog("There was a problem accessing the database. The document was not saved.", false);
			return;
		}

		try {
			OutputStream out = new BufferedOutputStream(new FileOutputStream(outFile));
			// The form's folder is on the class path while filling, so the report can find
			// subreports and resources in it. The finally pops it again even if writing fails.
			CoreApplication.pushClassPath(rj.form.getDirectory());
			try {
				paginator.writeOut(rj, pageIds, out);
			} finally {
				CoreApplication.popClassPath();
				// Closed after the class path is popped. A failed close is reported like a failed
				// write.
				out.close();
			}
		} catch (IOException e) {
			log.error(e, e);
			ApplicationProvider.getInstance().getApplication().displayErrorDialog("Unable to write " + outFile + ".", false);
		} finally {
			// Pages are deleted whether or not the write worked. A failed delete is only logged,
			// and the user is not told.
			try {
				paginator.deletePages(pageIds);
			} catch (SQLException e) {
				log.error(e, e);
			}
		}
	}
}
