/*
 * Selects the shipped orders a ship manifest covers and hands their ids to ShipManifestDataSource.
 * The controller sets the filters through the constructor and setters. getDataSource then runs the
 * search, either over the shipped search set with range clauses or over the user's selection
 * checked order by order. A failed search leaves orders null, which getDataSource turns into
 * ReportNoPagesException. getOrders returns null until getDataSource has run.
 */
package com.selsavio.plugins.modules.shipmanifestreport;

import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.orders.AccessException;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.Debug;
import com.selsavio.data.OrderBuffer;
import com.selsavio.orders.OriginDefinition;
import com.selsavio.orders.SearchSet;
import com.selsavio.plugins.ModuleProgramInterface;
import com.selsavio.plugins.reports.Report;
import com.selsavio.plugins.reports.ReportNoPagesException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.sf.jasperreports.engine.JRDataSource;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class ShipManifestReport extends Report {
  private static Logger log = Logger.getLogger(ShipManifestReport.class);

  private static final String formResource = "/ShipManifestReport.jasper";

  @Nullable
  private long[] orders;
  private boolean includeArchived = true;

  private boolean onlySelectedOrders = false;

  private boolean filterByDate = false;
  private long startDate;
  private long endDate;
  /**
   * Header text; defaults to today's date as MM/dd/yyyy and is replaced by setDateRange.
   */
  private String dateRange;

  private boolean filterByOrderNumber = false;
  private long startNumber;
  private long endNumber;

  public ShipManifestReport(boolean onlySelected) {
    super("Ship Manifest Report", CoreUtil.readFileFromJar(ShipManifestReportPlugin.class, formResource));
    onlySelectedOrders = onlySelected;
    SimpleDateFormat fmt = new SimpleDateFormat("MM/dd/yyyy");
    dateRange = fmt.format(new Date());
  }

  private void findMatchingOrders() {
    try {
      if (onlySelectedOrders) {
        findMatchingSelectedOrders();
      } else {
        SearchSet ss = OrderBuffer.SEARCH_SET_SHIPPED.copy();
        if (filterByOrderNumber) {
          ArrayList<Object> params = new ArrayList<>();
          // Taking min and max lets a reversed range work, so 500 to 200 searches 200 through 500.
          long minOrder = Math.min(startNumber, endNumber);
          long maxOrder = Math.max(startNumber, endNumber);
          params.add(minOrder);
          params.add(maxOrder);
          ss.addHorizontalAndSet("(numId >= ?) AND (numId <= ?)", params);
        }
        if (filterByDate) {
          ArrayList<Object> params = new ArrayList<>();
          long minTime = Math.min(startDate, endDate);
          long maxTime = Math.max(startDate, endDate);
          params.add(minTime);
          params.add(maxTime);
          Logger.getLogger("trace").info("Selecting between " + Debug.dump(params));
          ss.addHorizontalAndSet("(shiptime >= ?) AND (shiptime <= ?)", params);
        }
        if (!includeArchived) {
          ss.addHorizontalAndSet("(archived = 0)", new ArrayList<>());
        }
        orders = OrderBuffer.getInstance().getOrderIds(ss);
      }
    } catch (Exception e) {
      // A failure anywhere in the search is logged and leaves orders null, so no partial id list
      // reaches the report.
      log.error(e, e);
      orders = null;
    }
  }

  private void findMatchingSelectedOrders() throws AccessException {
    ModuleProgramInterface mpi = ModuleProgramInterface.getInstance();
    long[] selectedIds = null;
    selectedIds = mpi.getSelectedOrders();
    // An empty selection returns without assigning orders, which keeps its previous value (null on
    // a new report).
    if (selectedIds.length == 0)
      return;
    ArrayList<Long> activeOrders = new ArrayList<>();
    OrderBuffer buffer = OrderBuffer.getInstance();
    long minOrder = Math.min(startNumber, endNumber);
    long maxOrder = Math.max(startNumber, endNumber);
    for (long id : selectedIds) {
      Order o = buffer.getAndLockOrder(id);
      try {
        // Orders that cannot be loaded or have not shipped are skipped; continue still runs the
        // finally block, so the lock is released.
        if (o == null || !o.hasShipped())
          continue;
        if (filterByOrderNumber) {
          long orderNumber = o.getOrderNumberEffective().longValue(-1);
          // -1 is the fallback for a missing number or ship time, so such orders are excluded
          // whenever that filter is on.
          if (orderNumber == -1)
            continue;
          if (orderNumber > maxOrder || orderNumber < minOrder)
            continue;
        }
        if (filterByDate) {
          long shipTime = o.getShipTime().longValue(-1);
          if (shipTime == -1)
            continue;
          if (shipTime > endDate || shipTime < startDate)
            continue;
        }
        // Archived orders are kept only when includeArchived is set.
        if (!o.isArchived() || includeArchived)
          activeOrders.add(id);
      } finally {
        buffer.releaseOrderLock(o);
      }
    }
    orders = CoreUtil.toLong(activeOrders);
  }

  public long[] getOrders() {
    return orders;
  }

  protected JRDataSource getDataSource() throws ReportNoPagesException {
    findMatchingOrders();

    String companyName = "ReadyShipper";
    OriginDefinition origin = Preferences.getInstance().getActiveShipOrigin();
    if (origin != null) {
      // The active origin's company text replaces the default name, with the origin's address name
      // passed as its fallback value.
      companyName = origin.getAddress().getCompany().toString(origin.getAddress().getName().toString("ReadyShipper"));
    }
    if (orders == null)
      throw new ReportNoPagesException();

    return new ShipManifestDataSource(companyName, dateRange, orders);
  }

  protected void setIncludeArchived(boolean includeArchived) {
    this.includeArchived = includeArchived;
  }

  public void setDateRange(Date theStartDate, Date theEndDate) throws Exception {
    // Dividing by 1000 turns milliseconds into seconds, the units compared against shiptime. The
    // end bound adds 86399 seconds, so an end date at midnight T covers T through T + 86399.
    startDate = theStartDate.getTime() / 1000;
    endDate = theEndDate.getTime() / 1000 + 86400 - 1; // roll to end of day
    dateRange = theStartDate + " - " + theEndDate;
    filterByDate = true;
  }

  public void setOrderRange(int minNumber, int maxNumber) {
    filterByOrderNumber = true;
    startNumber = Long.valueOf(minNumber);
    endNumber = Long.valueOf(maxNumber);
  }
}
