/*
 * Downloads Buy.com order files over FTP and turns them into Orders. call returns early when the
 * account lacks credentials. Otherwise it logs in and changes into the Orders folder. It then
 * copies each plain file into a temporary file and parses that file with the module's CSV order
 * importer. addOrders filters the parsed orders by date, replaces numeric ship codes with names,
 * recomputes the subtotal and tags the source. The collected orders are read through getOrders.
 * Cancellation is checked once before connecting and again after each file.
 */
package com.selsavio.plugins.modules.buycom;

import com.selsavio.cordage.data.OrderFileImporter;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderItem;
import com.selsavio.cordage.util.dbtypes.DBDecimal;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.importing.DownloadOrdersTask;
import com.selsavio.importing.ImportExportModule;
import com.selsavio.ui.messageconsole.MessageConsole;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class BuyComDownloadOrdersTask extends DownloadOrdersTask {

    private final Logger log  = Logger.getLogger(BuyComDownloadOrdersTask.class);
    private static Logger trace = Logger.getLogger("trace");
    /**
     * Filled by addOrders while call runs; getOrders returns this same list, not a copy.
     */
    private final ArrayList<Order> orders = new ArrayList<Order>();
    private final BuyComAccount account;

    public BuyComDownloadOrdersTask(BuyComAccount account) {
        this.account = account;
    }

    @Override
    @NotNull
    public List<Order> getOrders() {
        return orders;
    }

    @Override
    public Object call() throws Exception {
        // Missing credentials produce a console message and end the task without connecting,
        // leaving the order list empty.
        if (!account.isConfigured()) {
            MessageConsole.addImportCredentialsMissingMessageForStoreAccount(account);
            return null;
        }

        setWorkTask("Downloading orders...");
        if (isCancelling()) {
            acknowledgeCancel();
            return null;
        }

        FTPClient ftp = new FTPClient();
        // The UNIX configuration tells FTPClient how to parse the server's directory listing.
        ftp.configure(new FTPClientConfig("UNIX"));
        ftp.connect(account.getStoreUrl().toString(null));
        trace.debug("Logging into "+account.getStoreUrl().toString(null));
        // A rejected login is thrown as an IOException instead of returning null, so the caller
        // sees the failure.
        boolean success = ftp.login(account.getFtpUsername().toString(null), account.getFtpPassword().toString(null));
        if (!success) {
            log.error("Buy.com login failed.");
            throw new java.io.IOException("Login failed.");
        }

        // Must run before addOrders, which reads since.getMillis(); a since set by the caller is
        // kept, otherwise it becomes the start of the last three days.
        setDefaultImportPeriodForAutoImport();
        ftp.enterLocalActiveMode();
        if (ftp.changeWorkingDirectory("Orders")==false) {
            log.error("Failed to CWD to Orders");
            throw new java.io.IOException("Unable to open Orders folder.");
        }
        
        trace.debug("Listing files in "+ftp.printWorkingDirectory());
        FTPFile[] files = ftp.listFiles();
        trace.debug(String.format("Found %d files", files.length));

        for (FTPFile file: files) {
            trace.debug("Examining "+file.getName());
            // Directories are skipped; only plain files are downloaded and parsed.
            if (!file.isDirectory()) {
                File temporaryFile = File.createTempFile(file.getName(), ".tmp");
                FileOutputStream out = new FileOutputStream(temporaryFile);
                try {
                    if (!ftp.retrieveFile(file.getName(), out)) {
                        log.error("Failed to download "+file.getName());
                        throw new java.io.IOException("Unable to download "+file.getName()+".");
                    }
                } finally {
                    try {
                        out.close();
                    } catch (java.io.IOException ex) {
                        log.error(ex);
                        throw ex;
                    }
                }
                trace.info("Downloaded "+file.getName()+" into "+temporaryFile.getAbsolutePath());

                // getOrderImporter returns a new CSVMapParser on each call, which is what makes
                // the cast hold and gives every file a fresh parser.
                OrderFileImporter orderFileImporter = (OrderFileImporter)BuyComImportModule.getInstance().getOrderImporter();
                orderFileImporter.setFilename(temporaryFile.getAbsolutePath());
                // A failed import ends the whole task; orders from earlier files stay in the list.
                if (!orderFileImporter.startImport(true)) {
                    return null;
                }
                addOrders(orderFileImporter, since.getMillis());

                // Cancellation takes effect only between files, after the current file has been
                // parsed.
                if (isCancelling()) {
                    acknowledgeCancel();
                    ftp.logout();
                    return null;
                }
            }
        }
        ftp.logout();

        return null;
    }

    protected void addOrders(OrderFileImporter importer, long sinceTime) {
        Order o;
        while ((o = importer.nextOrder())!=null) {
            // The order date is multiplied by 1000, so it is held in seconds while sinceTime is in
            // milliseconds: an order dated 100 becomes 100000 and is skipped when sinceTime is
            // 100001.
            if (o.getOrderDate() * 1000L < sinceTime) {
                trace.info("Skipping Buy.com "+o+" since it's older than "+this.since+".");
                continue;
            }

			// Codes 1 to 5 become names, and any other number leaves the ship type unchanged.
			// Non-numeric text throws NumberFormatException, which escapes addOrders and call.
			switch (Integer.parseInt(o.getShipType().toString())) {
				case 1: o.setShipType(DBString.of("Standard")); break;
				case 2: o.setShipType(DBString.of("Expedited")); break;
				case 3: o.setShipType(DBString.of("Two Day")); break;
				case 4: o.setShipType(DBString.of("One Day")); break;
				case 5: o.setShipType(DBString.of("Same Day")); break;
            }

            // Recalculate the sub-total from the items.
            DBMoney subTotal = DBMoney.of(0.0, "USD");
            // Each item adds unit price times quantity, and a missing quantity counts as 0. For
            // example, 2 units at 3.50 plus 1 unit at 1.00 gives 8.00 USD.
            for (OrderItem item: o.getItems()) {
                subTotal = subTotal.add(
                  item.getUnitPrice().multiply(
                            DBDecimal.of(item.getQuantity().intValue(0))));
            }
            o.setSubTotal(subTotal);
            o.setSource(DBString.of(account.getOrdersSourceName()));
            orders.add(o);
        }
    }

    @Override
    public boolean isCancelAllowed() {
        return true;
    }

    /**
     * Only fills in since when the caller left it null.
     */
    private void setDefaultImportPeriodForAutoImport() {
        if (this.since == null) {
            this.since = ImportExportModule.DateRange.LAST_3_DAYS.getStartDate();
        }
    }

}
