/*
 * Runs one download of Yahoo orders for an account. call resets the result list and fills in a
 * 90-day start date when none was given. It then stops early if the task is being cancelled or the
 * account lacks credentials, and otherwise asks YahooOrdersService for the orders since that date.
 * Errors collected by the service's XML parser go to the message console without failing the task.
 */
package com.selsavio.plugins.modules.yahoows;

import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.importing.DownloadOrdersTask;
import com.selsavio.importing.ImportExportModule;
import com.selsavio.plugins.modules.yahoows.ws.YahooOrdersService;
import com.selsavio.ui.messageconsole.MessageConsole;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class YahooOrdersDownloadTask extends DownloadOrdersTask {
    private static final Logger log = Logger.getLogger(YahooOrdersDownloadTask.class);
    private static final Logger trace = Logger.getLogger("trace");
    public ArrayList<Order> orders;
    private YahooAccount account;

    public YahooOrdersDownloadTask(YahooAccount account) {
        this.account = account;
    }

    public List<Order> getOrders() {
        return orders;
    }

    public Object call() throws Exception {
        // The list is reset before any early return, so after a cancel or missing credentials
        // getOrders gives an empty list rather than the previous run's orders.
        orders = new ArrayList<Order>();
        totalWork = -1;
        workDone = 0;
        trace.debug("Initiating call to Yahoo! to fetch orders");
        setWorkTask("Preparing Yahoo! to fetch orders...");

        YahooOrdersService orderFetcher = new YahooOrdersService(account);
        if (since == null) {
            since = ImportExportModule.DateRange.LAST_90_DAYS.getStartDate();
        }
        if (isCancelling()) {
            acknowledgeCancel();
            return null;
        }
        // Credentials are checked after the cancel check; a missing one is reported to the
        // console, and the task returns null instead of throwing.
        if (!account.isConfigured()) {
            MessageConsole.addImportCredentialsMissingMessageForStoreAccount(account);
            return null;
        }

        setWorkTask("Fetching orders from Yahoo!...");
        orders.addAll(orderFetcher.fetchOrders(since));
        if ((orderFetcher.getYahooXmlParser() != null) && (orderFetcher.getYahooXmlParser().getErrors().size() > 0)) {
            MessageConsole.addLineToHeader("Import Error",
                    "Yahoo! Error", CoreUtil.join(orderFetcher.getYahooXmlParser().getErrors(), "\n"));
        }
        trace.info(String.format("Downloaded %d orders", orders.size()));
        return orders;
    }

    public boolean isCancelAllowed() {
        return true;
    }

    public void cancel() {
        super.cancel();
        synchronized (this) {
            // Wakes a thread waiting on this task's monitor so that it sees the cancel.
            notify();
        }
    }
}
