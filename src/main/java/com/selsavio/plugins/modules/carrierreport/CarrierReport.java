/*
 * Selects shipped orders by optional order-number and ship-date ranges and turns them into a
 * carrier data source for one of two compiled report layouts. The constructor fixes the layout,
 * archive inclusion and grouping. setDateRange and setOrderRange switch on their filters and must
 * be called before getDataSource, which runs the search, fills activeOrderIds and builds the data
 * source. getOrders returns whatever ids the last search left, which is an empty array before any
 * search.
 */
package com.selsavio.plugins.modules.carrierreport;

import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.Debug;
import com.selsavio.data.OrderBuffer;
import com.selsavio.orders.OriginDefinition;
import com.selsavio.orders.SearchSet;
import com.selsavio.plugins.reports.Report;
import com.selsavio.plugins.reports.ReportNoPagesException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.sf.jasperreports.engine.JRDataSource;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class CarrierReport extends Report {
	private static Logger log = Logger.getLogger(CarrierReport.class);
	private static Logger trace = Logger.getLogger("trace");

	/* names for types of reports */
	protected final static String[] formTypes = {
		"Bar Chart",
		"Pie Chart",
	};

	/**
	 * Shares its index with formTypes: entry 0 is the bar layout and entry 1 the pie layout, and
	 * the constructor reads both with the same reportType.
	 */
	private final static String[] formResources = {
		"/CarrierReportBar.jasper",
		"/CarrierReportPie.jasper",
	};

	/**
	 * Empty rather than null until a search runs; each findMatchingOrders call replaces it with a
	 * new array.
	 */
	@NotNull private long activeOrderIds[] = new long[0];

	private final boolean includeArchived;
	private final boolean groupByCarrier;

	private boolean filterByDate;
	private long startDate;
	private long endDate;
	private String dateRange;
	private boolean filterByOrderNumber;
	private long startNumber;
	private long endNumber;

	/**
	 * 
	 * @param reportType index into formTypes
	 * @param includeArchived
	 * @param groupByCarrier
	 */
	public CarrierReport(int reportType, boolean includeArchived, boolean groupByCarrier) {
		// reportType must be 0 or 1; for example, 1 gives the title "Carrier Report Pie Chart" and
		// loads the pie layout from the plugin jar.
		super("Carrier Report "+ formTypes[reportType], CoreUtil.readFileFromJar(CarrierReportPlugin.class, formResources[reportType]));

		this.includeArchived = includeArchived;
		this.groupByCarrier = groupByCarrier;

		SimpleDateFormat fmt = new SimpleDateFormat("MM/dd/yyyy");
		// Default label is today's date, and it stays in use when no date filter is set.
		this.dateRange = fmt.format(new Date());
	}

	/**
	 * loads the ids of shipped orders matching the active filters
	 */
	private void findMatchingOrders() {
		try {
			SearchSet ss = OrderBuffer.SEARCH_SET_SHIPPED.copy();
			if (filterByOrderNumber) {
				ArrayList<Object> params = new ArrayList<Object>();

				// The bounds are ordered so that a reversed entry still works: 500 to 100 searches
				// 100 through 500.
				long minOrder = Math.min(startNumber, endNumber);
				long maxOrder = Math.max(startNumber, endNumber);

				params.add(minOrder);
				params.add(maxOrder);
				ss.addHorizontalAndSet("(numId >= ?) AND (numId <= ?)", params);
			}
			if (filterByDate) {
				ArrayList<Object> params = new ArrayList<Object>();

				long minTime = Math.min(startDate, endDate);
				long maxTime = Math.max(startDate, endDate);

				params.add(minTime);
				params.add(maxTime);
				trace.info("Selecting between "+ Debug.dump(params));
				ss.addHorizontalAndSet("(shiptime >= ?) AND (shiptime <= ?)", params);
			}

			// Each filter is added with addHorizontalAndSet onto the set taken above; archived
			// orders are excluded unless they were asked for.
			if (!includeArchived) {
				ss.addHorizontalAndSet("(archived = 0)", new ArrayList<Object>());
			}

			activeOrderIds = OrderBuffer.getInstance().getOrderIds(ss);
		} catch (Exception e) {
			// Any failure is logged and leaves an empty id list, which getDataSource then turns
			// into ReportNoPagesException.
			log.error(e, e);
			activeOrderIds = new long[0];
		}
	}

	/**
	 * 
	 * @return
	 */
	public long[] getOrders() {
		return activeOrderIds;
	}

	/**
	 * builds the data source from the matching orders
	 */
	protected JRDataSource getDataSource() throws ReportNoPagesException {
		findMatchingOrders();

		String companyName = "ReadyShipper";
		OriginDefinition origin = Preferences.getInstance().getActiveShipOrigin();
		if (origin != null) {
			// The company name falls back to the address name, and then to the fixed default, when
			// the earlier value is empty.
			companyName = origin.getAddress().getCompany().toString(origin.getAddress().getName().toString("ReadyShipper"));
		}

		// The search runs first, so this check sees the fresh result.
		if (activeOrderIds.length == 0) throw new ReportNoPagesException();
		return new CarrierDataSource(companyName, dateRange, activeOrderIds, groupByCarrier);
	}

	/**
	 * 
	 * @param theStartDate
	 * @param theEndDate
	 * @throws Exception
	 */
	public void setDateRange(Date theStartDate, Date theEndDate) throws Exception {
		// Times are in whole seconds. The end is pushed to the last second of its day, e.g. an end
		// at midnight becomes end + 86399, so orders shipped later that day still match.
		startDate = theStartDate.getTime() / 1000;
		endDate = (theEndDate.getTime() / 1000) + (24*60*60) - 1;
		// The label joins the Date.toString text of both dates and replaces the constructor's
		// default.
		dateRange = theStartDate +" - "+ theEndDate;
		filterByDate = true;
	}

	/**
	 * 
	 * @param startNumber
	 * @param endNumber
	 */
	public void setOrderRange(int startNumber, int endNumber) {
		this.filterByOrderNumber = true;
		// The int bounds are widened to long for the numId query parameters.
		this.startNumber = new Long(startNumber);
		this.endNumber = new Long(endNumber);
	}
}
