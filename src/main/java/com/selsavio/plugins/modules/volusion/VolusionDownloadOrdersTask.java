package com.selsavio.plugins.modules.volusion;

import com.selsavio.cordage.orders.Order;
import com.selsavio.importing.DownloadOrdersTask;
import com.selsavio.importing.ImportExportModule;
import com.selsavio.plugins.modules.volusion.ws.Volusion;
import com.selsavio.ui.messageconsole.MessageConsole;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

/**
 * Downloads Volusion orders.
 */
public class VolusionDownloadOrdersTask extends DownloadOrdersTask {
  private static Logger log = Logger.getLogger(VolusionDownloadOrdersTask.class);
  private static Logger trace = Logger.getLogger("trace");
  /**
   * Filled by call and exposed by reference through getOrders.
   */
  private final ArrayList<Order> orders=new ArrayList<Order>();
  private final VolusionAccount account;
  private final Volusion volusion;

  public VolusionDownloadOrdersTask(VolusionAccount account, Volusion volusion) {
    this.account = account;
    this.volusion = volusion;
  }

  public List<Order> getOrders() {
    return orders;
  }

  /**
   * Downloads the orders placed since the start date into the order list.
   *
   * @return always null; the downloaded orders are available from getOrders().
   */
  public Object call() throws Exception {
    // Check if the account is valid and configured
    if (!(account.isConfigured() && volusion.isValidOrderUrl())) {
      // The console message is added before throwing, so the user sees a credentials warning even
      // if the exception is only logged.
      MessageConsole.addImportCredentialsMissingMessageForStoreAccount(account);
      throw new Exception("Volusion Download Order URL is no longer valid.");
    }
    // Must run before since is read below, otherwise new DateTime(null) would mean the current
    // time and import nothing past.
    setDefaultImportPeriodForAutoImport();
    setWorkTask("Downloading orders...");
    DateTime startDate = new DateTime(since).toDateTime();
    workDone = 0;
    // Get the orders from the start date
    List<Order> newOrders = volusion.getAllOrdersFromDate(startDate.getMillis());
    // A null result is treated as no orders.
    if(newOrders!=null)
      orders.addAll(newOrders);

    // if the task was just cancelled then acknowledge that and clean up
    if(isCancelling()) {
      // Cancellation is checked only after the single download call, so already fetched orders
      // stay in the list.
      acknowledgeCancel();
      return null;
    }
    return null;
  }

  // when no start date was given, import the orders of the last three days
  private void setDefaultImportPeriodForAutoImport(){
    if (since == null){
        since = ImportExportModule.DateRange.LAST_3_DAYS.getStartDate();
    }
  }

  @Override
  public boolean isCancelAllowed() {
    return true;
  }

}
