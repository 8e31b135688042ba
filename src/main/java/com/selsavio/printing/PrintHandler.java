/*
 * Queues shipped, print-allowed orders for printing, and exports the same filtered set as PDFs
 * into a folder the user picks.
 */
package com.selsavio.printing;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.config.PrinterSetup;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.printing.CorePrintHandler;
import com.selsavio.cordage.printing.PrintSpool;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.data.OrderBuffer;
import com.selsavio.orders.OrderService;
import com.selsavio.ui.PDFSaver;
import com.selsavio.ui.activity.ActivityDisplayTaskProgress;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.swt.widgets.DirectoryDialog;
import org.jetbrains.annotations.NotNull;

/**
 * Main operational class for batch printing ready to print files.
 *
 */
public class PrintHandler extends CorePrintHandler {
	
	/**
	 * Does nothing unless the default-printer test passes. Ids whose order isn't print-allowed or
	 * hasn't shipped are skipped silently, so for ids {1,2,3} where only 2 has shipped, just 2
	 * reaches the spool.
	 */
	public static void printOrders(@NotNull long[] ids) {
        if (!PrinterSetup.testForDefaultPrinter())
            return;
		OrderBuffer buffer = OrderBuffer.getInstance();
		for (long id : ids) {
			Order o = buffer.getOrderByPK(id);
			if (OrderService.isPrintAllowed(o) && o.hasShipped())
				PrintSpool.addOrder(id);
		}
	}
	
	/**
	 * Saves the order document PDFs. User is prompted for the directory to save into.
	 * 
	 * @param ids The order PKs.
	 */
	public static void exportOrderPdfs(long ids[]) {
		DirectoryDialog dd = new DirectoryDialog(SwtThread.getDisplay().getActiveShell());
		dd.setText("Select PDF output folder");
		
		String folderName = dd.open();
		// The dialog returns null when the user cancels, and then nothing is saved.
		if (folderName != null)
			saveOrders(new File(folderName), ids);
	}
	
	/**
	 * Applies the same print-allowed and shipped filter as printOrders, then hands the remaining
	 * ids to PDFSaver through the task progress display.
	 */
	private static void saveOrders(File targetDir, long[] ids) {
		ArrayList<Long> filteredIds = new ArrayList<>();
		
		OrderBuffer buffer = OrderBuffer.getInstance();
		for (long id : ids) {
			Order o = buffer.getOrderByPK(id);
			if (OrderService.isPrintAllowed(o) && o.hasShipped()) filteredIds.add(id);
		}
		
		ActivityDisplayTaskProgress.execute(new PDFSaver(targetDir, CoreUtil.toLong(filteredIds)));
	}
}
