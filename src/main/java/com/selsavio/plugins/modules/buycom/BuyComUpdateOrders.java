/*
 * Exports shipment details for queued batches of order ids to a Buy.com FTP account, then reports
 * the server's per-item results. Callers hand id batches to addUpdateOrders, and run drains the
 * queue over one FTP session. Each batch is written to a tab-separated temp file and uploaded to
 * the Fulfillment folder. After a one-minute pause, run stores the uploaded file names and the
 * union of ids on the account, and checkServerResponse reads the matching .resp files from
 * Fulfillment/Archive. That saved state is what lets a later retry link re-check responses without
 * uploading again.
 */
package com.selsavio.plugins.modules.buycom;

import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderItem;
import com.selsavio.cordage.util.ActivityDisplayManager;
import com.selsavio.cordage.util.ActivityHandle;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.dbtypes.DBUnsetException;
import com.selsavio.data.OrderBuffer;
import com.selsavio.orders.OrderService;
import com.selsavio.ui.messageconsole.MessageConsole;
import com.selsavio.util.SUtility;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPListParseEngine;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class BuyComUpdateOrders {
    private static Logger log = Logger.getLogger(BuyComUpdateOrders.class);
    private static BuyComUpdateOrders instance;
    BuyComImportModule module;
    /**
     * Pending id batches, each polled array becoming one upload file; a ConcurrentLinkedQueue, so
     * batches can be added while run is draining it.
     */
    private final Queue<long[]> queue;
    /**
     * Header row of every upload file; the column order must match the fields writeOrderToFile
     * writes for each item.
     */
    private final String[] uploadHeaders = {"receipt-id","receipt-item-id","quantity","tracking-type","tracking-number","Ship-date"};
    OrderBuffer buffer;
    /**
     * Set while run is looping; addUpdateOrders only calls run when this is false, so batches
     * added during a cycle are picked up by the loop already running.
     */
    private boolean isRunning = false;
    private final BuyComAccount account;

    public BuyComUpdateOrders(BuyComAccount account) {
        queue = new ConcurrentLinkedQueue<long[]>();
        buffer = OrderBuffer.getInstance();
        module = BuyComImportModule.getInstance();
        this.account = account;
    }

    public void run() {
        ActivityHandle ph = ActivityDisplayManager.getInstance().registerActivityStart(ActivityDisplayManager.ActivityType.ORDER_UPDATE, "Buy.com order update.");
        // The loop repeats while batches remain, so ids queued during the sleep or the response
        // check get another full cycle.
        while (isRunning || !queue.isEmpty()) {
            isRunning = true;
            ArrayList<String> filenames = new ArrayList<String>();
            long[] allIds = {};
            try {
                FTPClient ftp = makeFTPConnection();
                ftp.changeWorkingDirectory("Fulfillment");
                ftp.setFileTransferMode(2);
                // Each batch is handled on its own: a failure to build or upload one file is
                // logged and reported, and the loop moves on to the next batch.
                while (ftp != null && !queue.isEmpty()) {
                    long[] ids = queue.poll();
                    try {
                        File file = createOrderUpdateFile(ids);
                        if (!upload(file, ftp)) {
                            throw new Exception("Unable to upload Orders check settings.");
                        }
                        filenames.add(file.getName());
                        // Only batches whose upload succeeded reach this union, so allIds lists
                        // just the orders actually sent.
                        allIds = SUtility.applySetTheory(allIds, ids, SUtility.SET_UNION);
                    }catch (Exception ex) {
                        log.error(ex);
                        MessageConsole.addLineToHeader("Export Warnings", "Buy.com Export", ex.getMessage());
                    }
                }
                ftp.logout();
            }catch (Exception e) {
                log.error(e);
                // With nothing uploaded there are no responses to wait for, so the loop is left at
                // once, skipping the sleep and the response check.
                if (allIds.length == 0){
                    isRunning = false;
                    MessageConsole.addLineToHeader("Export Warnings", "Buy.com Export","Check your settings.");
                    break;
                }
                MessageConsole.addLineToHeader("Export Warnings", "Buy.com Export", e.getMessage());
            }
            // Responses are read only after this one-minute pause; the names and ids are saved on
            // the account first, so checkServerResponse and a later retry see the same batch.
            sleep();
            account.LASTUPDATEFILENAMES = filenames;
            account.LASTUPDATEIDS = allIds;
            checkServerResponse();
            isRunning = false;
        }
        ph.finish();
    }

    /**
     * Downloads the .resp file for each saved upload name and sums the failures processResponse
     * counts. A missing response file surfaces as a "Connection timed out." exception, which
     * becomes a console message with a Retry anchor; handleLink("retry") runs this method again
     * against the same saved names and ids.
     */
    public void checkServerResponse() {
        ArrayList<String> filenames = account.LASTUPDATEFILENAMES;
        long[] allIds = account.LASTUPDATEIDS;
        try {
            FTPClient ftp = makeFTPConnection();
            if (ftp == null)
                throw new Exception("Unable to login check Buy.com settings.");
            ftp.changeWorkingDirectory("Fulfillment");
            ftp.changeWorkingDirectory("Archive");
            int failOrder = 0;
            for (String filename: filenames) {
                String response = getUploadResponse(filename, ftp);
                failOrder += processResponse(response, allIds);
            }
            ftp.logout();
            // Success count is saved ids minus failing response lines, e.g. 10 ids with 2 failing
            // lines reports 8.
            MessageConsole.addLineToHeader("Export Warnings", "Buy.com Export", (allIds.length - failOrder) + " Order(s) Updated successfully.");
        }catch (Exception e) {
            log.error(e);
            String link = e.getMessage() != null ? e.getMessage() : e.toString();
            if (link.contains("Connection timed out."))
            {
                // Two format passes: the first wraps "Retry" in an anchor whose href still holds
                // two %s slots, and the second fills them with the module debug name and the store
                // id.
                link = String.format(link + " %sRetry%s.","<a href=\"http://readyshipper/%s/update/%s/retry\">", "</a>");
                link = String.format(link,module.getDebugName(), account.getStoreId());
            }
            MessageConsole.addLineToHeader("Export Warnings", "Buy.com Export", link);
        }
    }

    public void sleep() {
        try {
            Thread.sleep(60000);
        }catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * Writes the header, then one row per item for each id, stamping each order's
     * BUYCOM_LAST_UPDATE field as its rows are written, before any upload is attempted.
     */
    public File createOrderUpdateFile(long[] ids) throws IOException, DBUnsetException {
        File file = File.createTempFile("BuycomUpdate_" + System.currentTimeMillis(), ".txt");
        BufferedWriter out = new BufferedWriter(new FileWriter(file.getAbsolutePath()));
        for (int i = 0; i < uploadHeaders.length; i++) {
            out.write(uploadHeaders[i]);
            if (i == uploadHeaders.length-1)
                out.write("\n");
            else
                out.write("\t");
        }
        for (long id: ids) {
            writeOrderToFile(id, out);
            updateTimestamp(id);

        }
        out.close();
        return file;
    }
    
    /**
     * Rows are written while the order is locked; the finally block releases the lock on every
     * path, including when the buffer returns null and nothing is written.
     */
    public void writeOrderToFile(long orderId, BufferedWriter writer) throws IOException, DBUnsetException {
        Order order = buffer.getAndLockOrder(orderId);
        try {
            if (order == null)
                return;
            for (OrderItem item: order.getItems()) {
                    writer.write(order.getId() + "\t");
                    writer.write(item.getItemId().toString() + "\t");
                    writer.write(item.getQuantity().toString() + "\t");

                    // Tracking-type code: the SmartPost ship-via is checked before the provider,
                    // so a FedEx SmartPost order gets 7 rather than the FedEx code 2; UPS gives 1,
                    // USPS 3 and anything else 5.
                    if (OrderService.getEffectiveShipVia(order).toString().equals("FedEx SmartPost"))
                        writer.write("7" + "\t");
                    else if (OrderService.getEffectiveShipViaProvider(order).toString().equals("UPS"))
                        writer.write("1" + "\t");
                    else if (OrderService.getEffectiveShipViaProvider(order).toString().equals("FedEx"))
                        writer.write("2" + "\t");
                    else if (OrderService.getEffectiveShipViaProvider(order).toString().equals("USPS"))
                        writer.write("3" + "\t");
                    else
                        writer.write("5" + "\t");

                    writer.write(OrderService.getTrackingNumbers(order) + "\t");
                    // Ship date as MM/dd/yyyy, filling the last header column before the row ends.
                    writer.write(order.getShipDBDate().asDateTime().toString(DateTimeFormat.forPattern("MM/dd/yyyy")));
                    writer.write("\n");
            }
        }finally {
            buffer.releaseOrderLock(order);
        }
    }

    @Nullable
    private FTPClient makeFTPConnection() throws IOException {
        FTPClient ftp = new FTPClient();
        ftp.connect(account.getStoreUrl().toString(null));
        ftp.enterLocalActiveMode();
        boolean success = ftp.login(account.getFtpUsername().toString(null),account.getFtpPassword().toString(null));
        if (success) {
            return ftp;
        }
        return null;
    }

   /**
    * Stores the file under its local name in the current remote directory and closes the input
    * stream even if the store throws; run treats a false result as a failed batch.
    */
   private boolean upload(File file, FTPClient ftp) throws IOException {
       FileInputStream fis = new FileInputStream(file.getAbsolutePath());
       boolean stored;
       try {
           stored = ftp.storeFile(file.getName(), fis);
       }finally {
           try {
               fis.close();
           }catch (IOException e) {
               log.error(e);
           }
       }
        // Reports whether the server accepted the stored file.
        return stored;
   }

    /**
     * Finds an upload's response by swapping .txt for .resp, e.g. BuycomUpdate_123456.txt becomes
     * BuycomUpdate_123456.resp, matched case-insensitively against the working directory listing.
     * The match is downloaded to a temp file and returned as text; null means no such file was
     * listed.
     */
    public String getUploadResponse(String filename, FTPClient ftp) throws IOException {
        filename = filename.replace(".txt",".resp");
        FTPListParseEngine engine = ftp.initiateListParsing("org.apache.commons.net.ftp.parser.EnterpriseUnixFTPFileEntryParser",  ftp.printWorkingDirectory());
        for (FTPFile file: engine.getFiles()) {
            if (file.getName().equalsIgnoreCase(filename)) {
                File temporaryFile = File.createTempFile(file.getName(), ".tmp");
                FileOutputStream out = new FileOutputStream(temporaryFile);
                boolean retrieved = ftp.retrieveFile(file.getName(), out);
                out.close();
                if (!retrieved)
                    throw new IOException("Unable to download " + file.getName() + ".");
                return CoreUtil.readStringFromFile(temporaryFile.getAbsolutePath());
            }
        }
        return null;
    }

    /**
     * Each response line is tab-separated: column 0 is an item id, column 1 a status where "0"
     * marks a failure, and column 2 the message shown. Every failing line adds one to the count.
     * The first order among ids that holds that item gets an "Unable to update" console line.
     */
    public int processResponse(String response, long[] ids) throws Exception {
        if (response == null)
            throw new Exception("Connection timed out.");
        int cnt = 0;
        for (String line: response.split("\n")) {
            String[] responseFeed = line.split("\t");
            if (responseFeed[1].equals("0")) {
                cnt++;
                // Find order...
                for (long id: ids) {
                    Order order = buffer.getAndLockOrder(id);
                    try{
                        if (order == null)
                            continue;
                        boolean found = false;

                        for (OrderItem item: order.getItems())
                            if (item.getItemId().toString().equals(responseFeed[0])) {
                                MessageConsole.addLineToHeader("Export Warnings", "Buy.com Export", "Unable to update " + order + " " + responseFeed[2]);
                                found = true;
                                break;
                            }
                        // Stops scanning further orders once the item's order is found, so one
                        // failing line reports only one order.
                        if (found)
                            break;
                    }finally {
                        buffer.releaseOrderLock(order);
                    }
                }
            }
        }
        return cnt;
    }

    private Order updateTimestamp(long orderId) {
        Order o = buffer.getAndLockOrder(orderId);
        try {
            if (o != null)
                o.setLastUpdateTimeStamp("BUYCOM_LAST_UPDATE",new DateTime());
        }finally {
            buffer.releaseOrderLock(o);
        }
        return o;
    }

    /**
     * Queues the batch and, when no cycle is active, runs the whole cycle on the caller's thread,
     * so this call can block through the uploads, the one-minute sleep and the response check.
     */
    public void addUpdateOrders(long[] ids) {
        queue.add(ids);
        if (!isRunning)
            run();
    }

    public void handleLink(String link) {
        if (link.equals("retry"))
            checkServerResponse();
    }
}
