/*
 * Selects the order ids a Jasper order report prints and passes them, with a company name and a
 * date-range label, to OrderReportDataSource. The controller configures the report through its
 * setters, and then getDataSource runs the selection. The selection either filters the orders
 * currently selected in the program, one at a time under a lock, or adds SQL conditions to a
 * search over unshipped orders. The chosen ids stay in orders so getOrders can return them for CSV
 * export later. A failure during the search leaves orders null, which getDataSource turns into
 * ReportNoPagesException.
 */
package com.selsavio.plugins.modules.orderreport;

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

public class OrderReport extends Report {
	private static Logger log = Logger.getLogger(OrderReport.class);
	private static Logger trace = Logger.getLogger("trace");

	private static final String formResource = "/OrderReport.jasper";

    /**
     * Null until getDataSource runs, and null again after a search failure.
     */
    @Nullable private long[] orders;
    /**
     * Defaults to true, so archived orders count unless the controller turns this off.
     */
    private boolean includeArchived = true;
    private final boolean onlySelectedOrders;


    private boolean filterByDate;
    private long startDate;
    private long endDate;
	/**
	 * Starts as today's date formatted MM/dd/yyyy and is replaced by setDateRange.
	 */
	private String  dateRange;

	private boolean filterByOrderNumber;
	private long  startNumber;
	private long  endNumber;

    public OrderReport(boolean onlySelectedOrders) {
		super("Order Report", CoreUtil.readFileFromJar(OrderReportPlugin.class, formResource));

        this.onlySelectedOrders = onlySelectedOrders;

        SimpleDateFormat fmt = new SimpleDateFormat("MM/dd/yyyy");
        dateRange = fmt.format(new Date());
	}

	private void findMatchingOrders() {
		try {
			// Selected-order mode skips the search set entirely and applies the same filters in
			// Java instead.
			if(onlySelectedOrders) {
				findMatchingSelectedOrders();
				return;
			}
			
	        // "horizontal" searching
	        SearchSet ss = OrderBuffer.SEARCH_SET_NOT_SHIPPED.copy();

	        if(filterByOrderNumber) {
	        	ArrayList<Object> params = new ArrayList<>();
				// Taking the min and max lets a reversed range work: 500 to 100 searches numId 100
				// through 500.
				long minOrder = Math.min(startNumber, endNumber);
				long maxOrder = Math.max(startNumber, endNumber);
		        params.add(minOrder);
	            params.add(maxOrder);
		        // The ? placeholders of each condition are bound from params in order.
		        ss.addHorizontalAndSet("(numId >= ?) AND (numId <= ?)", params);
	            
	        }
	        if(filterByDate) {
		        ArrayList<Object> params = new ArrayList<>();
		        long minTime = Math.min(startDate, endDate);
		        long maxTime = Math.max(startDate, endDate);
		        params.add(minTime);
	            params.add(maxTime);
	            trace.info("Selecting between " + Debug.dump(params));

		        ss.addHorizontalAndSet("(ordertime >= ?) AND (ordertime <= ?)", params);
	        }
	        if(!includeArchived) {
		        ArrayList<Object> params = new ArrayList<>();
		        // This condition has no placeholders, so params stays empty.
		        ss.addHorizontalAndSet("(archived = 0)", params);
	        }

	        OrderBuffer ob = OrderBuffer.getInstance();
	        orders = ob.getOrderIds(ss);
	    } catch (Exception e) {
			log.error(e, e);
			// Clearing orders here makes getDataSource report no pages rather than reuse earlier
			// ids.
			orders = null;
		}
    }
    
    private void findMatchingSelectedOrders() throws AccessException {
		ModuleProgramInterface mpi = ModuleProgramInterface.getInstance();
		long[] oc = null;
		oc = mpi.getSelectedOrders();
        // With nothing selected, the method returns without touching orders, so a new report keeps
        // null and getDataSource throws ReportNoPagesException.
        if(oc.length == 0) {
			return;
		}

		ArrayList<Long> activeOrders = new ArrayList<>();
		OrderBuffer buffer = OrderBuffer.getInstance();

		long minOrder = Math.min(startNumber, endNumber);
		long maxOrder = Math.max(startNumber, endNumber);
		
		for (long id : oc) {
			Order o = buffer.getAndLockOrder(id);
			// The finally block also runs on every continue, so each locked order is released
			// whether it is kept or skipped. Only orders that pass every check reach
			// activeOrders.add.
			try {
				if(o.hasShipped())
				{
					continue;
				}

				if(filterByOrderNumber) {
					// An unset order number reads as -1, and such orders are dropped while number
					// filtering is on.
					long orderNumber = o.getOrderNumberEffective().longValue(-1);
					if(orderNumber == -1) continue;
					if(orderNumber > maxOrder || orderNumber < minOrder) {
						continue;
					}
				}
				
				if(filterByDate) {
					long orderTime = o.getOrderDate();
					if(orderTime == -1) continue;
					if(orderTime > endDate || orderTime < startDate) {
						continue;
					}
				}

				if(o.isArchived() && !includeArchived) {
					continue;
				}
				
			} finally {
				buffer.releaseOrderLock(o);
			}
			activeOrders.add(id);
		}

		orders = CoreUtil.toLong(activeOrders);
	}

    public long[] getOrders() {
        return orders;
    }

	@Override
	protected JRDataSource getDataSource() throws ReportNoPagesException {
        // The search runs again on every call, so settings changed since the last run take effect.
        findMatchingOrders();

		String companyName = "ReadyShipper";
		OriginDefinition origin = Preferences.getInstance().getActiveShipOrigin();
		if(origin != null) {
			// Falls back from the origin's company to its contact name, and then to the fixed
			// default above.
			companyName = origin.getAddress().getCompany()
								.toString( origin.getAddress().getName().toString( companyName ) );
		}

        if(orders == null)
        {
            throw new ReportNoPagesException();
        }

		return new OrderReportDataSource(companyName, dateRange, orders);
	}

    protected void setIncludeArchived(boolean includeArchived) {
        this.includeArchived = includeArchived;
    }

    public void setDateRange(Date theStartDate, Date theEndDate) throws Exception {
	    		
	    // Times are kept in whole seconds. The end is pushed to the last second of its day, so an
	    // end Date at midnight covers up to 23:59:59 of that day.
	    startDate = theStartDate.getTime() / 1000;
	    endDate = theEndDate.getTime() / 1000 + 86400L - 1;

		// The label uses Date.toString for both ends.
		dateRange = theStartDate + " - " + theEndDate;
		filterByDate = true;
	}

	public void setOrderRange(int lower, int upper) {
		filterByOrderNumber = true;
		startNumber = new Long(lower);
		endNumber = new Long(upper);
	}

}
