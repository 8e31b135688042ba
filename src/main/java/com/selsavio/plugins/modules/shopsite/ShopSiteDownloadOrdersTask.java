/*
 * Downloads the orders for one ShopSite account. It stops early if the account is not configured,
 * then fetches the XML response from a prepared ShopSite request starting at the since date. It
 * parses that response with a ParseOrdersTask subtask and collects the parsed orders for
 * getOrders. Cancellation is checked after the fetch and again after parsing.
 */
package com.selsavio.plugins.modules.shopsite;

import com.selsavio.cordage.orders.Order;
import com.selsavio.importing.DownloadOrdersTask;
import com.selsavio.importing.ImportExportModule;
import com.selsavio.plugins.modules.shopsite.ws.ParseOrdersTask;
import com.selsavio.plugins.modules.shopsite.ws.ShopSite;
import com.selsavio.ui.messageconsole.MessageConsole;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ShopSiteDownloadOrdersTask extends DownloadOrdersTask {

  private static Logger trace = Logger.getLogger("trace");

  private final ArrayList<Order> orders = new ArrayList<Order>();
  private final ShopSiteAccount account;
  private final ShopSite ordersRequest;

  public ShopSiteDownloadOrdersTask(ShopSiteAccount acc, ShopSite shopsite)
  {
    account = acc;
    ordersRequest = shopsite;
  }

  @Override
  public List<Order> getOrders() {
    return orders;
  }

  @Override
  public Object call() throws Exception {
    // An unconfigured account gets a missing-credentials message in the console, and nothing is
    // fetched.
    if (!account.isConfigured()){
      MessageConsole.addImportCredentialsMissingMessageForStoreAccount(account);
      return null;
    }

    setWorkTask("Downloading orders...");

    // If no start date was supplied, the start of the last 90 days is used.
    if(since == null)
      since = ImportExportModule.DateRange.LAST_90_DAYS.getStartDate();

    // The start date must be set on the request before fetchResponse, because the fetch uses it.
    ordersRequest.startDate = since;
    ordersRequest.fetchResponse();
    // Check that cancel was not signalled
    if (isCancelling()) {
      acknowledgeCancel();
      return null;
    }

    ParseOrdersTask parse = new ParseOrdersTask();
    parse.xml = ordersRequest.getResponse();
    // Parsing runs as a subtask of this task, and its orders are appended only after it returns.
    call(parse);
    orders.addAll(parse.getOrders());

    // Check that cancel was not signalled
    if (isCancelling()) {
      // If the task is cancelled at this point, the orders already added stay in the list.
      acknowledgeCancel();
      return null;
    }

    return null;
  }

  @Override
  public boolean isCancelAllowed() {
    return true;
  }

}
