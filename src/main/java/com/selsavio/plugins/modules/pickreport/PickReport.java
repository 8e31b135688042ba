/*
 * Chooses which orders go into the pick report and hands them to PickDataSource. The controller
 * sets optional date and order-number filters, then getDataSource runs findMatchingOrders and
 * builds the data source from the resulting order IDs. Unshipped orders come either from a search
 * set with the filters added as conditions, or from the user's current selection, checked one
 * order at a time while each is locked. A null orders array makes getDataSource throw
 * ReportNoPagesException.
 */
package com.selsavio.plugins.modules.pickreport;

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

public class PickReport
  extends Report
{
  private static Logger log = Logger.getLogger(PickReport.class);
  
  private final static String reportResource = "/PickReport.jasper";

  /**
   * Null until findMatchingOrders fills it, and set back to null when the search fails.
   */
  private @Nullable long[] orders;

  private boolean filterByDate;
  /**
   * Seconds since the epoch; endDate is pushed to the last second of its day by setDateRange.
   */
  private long startDate;
  private long endDate;
  /**
   * Text printed on the report; today's date as MM/dd/yyyy unless setDateRange replaces it.
   */
  private String dateRange;
  private boolean filterByOrderNumber;
  private long startNumber;
  private long endNumber;
  private boolean onlySelectedOrders;
  
  public PickReport(boolean onlySelected)
  {
    super("Pick Report", CoreUtil.readFileFromJar(PickReportPlugin.class, reportResource));
    SimpleDateFormat fmt = new SimpleDateFormat("MM/dd/yyyy");
    dateRange = fmt.format(new Date());
    onlySelectedOrders = onlySelected;
  }
  
  private void findMatchingOrders()
  {
    try {
      if(onlySelectedOrders) {
        findMatchingSelectedOrders();
        return;
      }
      
      // The filters are added to a copy of the shared not-shipped search set.
      SearchSet ss = OrderBuffer.SEARCH_SET_NOT_SHIPPED.copy();
      
      if(filterByOrderNumber) {
        ArrayList<Object> params = new ArrayList<Object>();
        // min and max let a reversed range work, e.g. start 500 and end 100 search 100 to 500.
        long minOrder = Math.min(startNumber, endNumber);
        long maxOrder = Math.max(startNumber, endNumber);
        params.add(minOrder);
        params.add(maxOrder);
        ss.addHorizontalAndSet("(numId >= ?) AND (numId <= ?)", params);
      }
      
      if(filterByDate) {
        ArrayList<Object> params = new ArrayList<Object>();
        long minTime = Math.min(startDate, endDate);
        long maxTime = Math.max(startDate, endDate);
        params.add(minTime);
        params.add(maxTime);
        Logger.getLogger("trace").info("Selecting between " + Debug.dump(params));
        ss.addHorizontalAndSet("(ordertime >= ?) AND (ordertime <= ?)", params);
      }
      
      orders = OrderBuffer.getInstance().getOrderIds(ss);
      
    } catch(Exception e) {
      log.error(e, e);
      orders = null;
    }
  }
  
  private void findMatchingSelectedOrders()
    throws AccessException
  {
    ModuleProgramInterface mpi = ModuleProgramInterface.getInstance();
    long[] oc = null;
    
    oc = mpi.getSelectedOrders();
    
    // With nothing selected, orders keeps its earlier value, which is null on a fresh report.
    if(oc.length == 0) {
      return;
    }
    
    final ArrayList<Long> activeOrders = new ArrayList<Long>();
    final OrderBuffer buffer = OrderBuffer.getInstance();
    final long minOrder = Math.min(startNumber, endNumber);
    final long maxOrder = Math.max(startNumber, endNumber);
    
    for(long id : oc) {
      Order o = buffer.getAndLockOrder(id);
      
      try {
        if(o.hasShipped()) {
          continue;
        }
        if(filterByOrderNumber) {
          // When the number filter is on, orders without an effective number (-1) are dropped.
          long orderNumber = o.getOrderNumberEffective().longValue(-1);
          
          if(orderNumber == -1) {
            continue;
          }
          if(orderNumber > maxOrder || orderNumber < minOrder) {
            continue;
          }
        }
        if(filterByDate) {
          long orderTime = o.getOrderDate();
          
          if(orderTime == -1) {
            continue;
          }
          if(orderTime > this.endDate || orderTime < this.startDate) {
            continue;
          }
        }
      } finally {
      //  finally{} means this will happen in every break or continue case.
          buffer.releaseOrderLock(o);
      }
      // Reached only when no check above continued, so only passing orders are added.
      activeOrders.add(id);
    }
    
    orders = CoreUtil.toLong(activeOrders);
  }
  
  public long[] getOrders()
  {
    return orders;
  }
  
  protected JRDataSource getDataSource()
    throws ReportNoPagesException
  {
    findMatchingOrders();
    
    if(orders == null) {
      throw new ReportNoPagesException();
    }
    
    String companyName = "ReadyShipper";
    OriginDefinition origin = Preferences.getInstance().getActiveShipOrigin();
    
    if(origin != null) {
      // Prefers the origin address's company, falling back to the address name, then to the
      // default literal.
      companyName = origin.getAddress().getCompany().toString(origin.getAddress().getName().toString("ReadyShipper"));
    }
    
    return new PickDataSource(companyName, orders, dateRange);
  }
  
  public void setDateRange(Date theStartDate, Date theEndDate)
    throws Exception
  {
    startDate = (theStartDate.getTime() / 1000); // convert to seconds since Epoch.
    // For an end date of 2,000,000 ms this gives 2000 + 86399 = 88399 s, so the range reaches
    // 86399 s past the end date's instant.
    endDate   = ((theEndDate.getTime() / 1000) + 86400 - 1); // add a day and subtract a second
    // Uses Date.toString for both ends, not the MM/dd/yyyy form of the default.
    dateRange = theStartDate + " - " + theEndDate;
    filterByDate = true;
  }

  public void setOrderRange(int numberLower, int numberUpper)
  {
    // Bounds are stored as given; the search methods order them with min and max.
    filterByOrderNumber = true;
    startNumber = new Long(numberLower);
    endNumber = new Long(numberUpper);
  }
}
