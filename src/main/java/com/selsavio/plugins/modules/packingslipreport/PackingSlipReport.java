/*
 * Builds a combined packing slip print for the orders that match the user's filters, one filled
 * report per order. populateForm first finds the matching order ids, either through a database
 * search or by checking the orders selected in the program. It then writes each order into a
 * temporary database page and fills the Jasper form once per page. It drops near-empty pages and
 * sets the page-number labels, and appends the remaining pages to the inherited print. The setters
 * must be called before populateForm, and printReport needs populateForm to have filled prints.
 */
package com.selsavio.plugins.modules.packingslipreport;

import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.orders.AccessException;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.printing.JasperForm;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.Debug;
import com.selsavio.data.OrderBuffer;
import com.selsavio.db.ConnectionWrapper;
import com.selsavio.db.Database;
import com.selsavio.orders.SearchSet;
import com.selsavio.plugins.ModuleProgramInterface;
import com.selsavio.plugins.reports.Report;
import com.selsavio.plugins.reports.ReportNoPagesException;
import com.selsavio.printing.FormTableWriter;
import com.selsavio.ui.SplashWindow;
import com.selsavio.ui.messageconsole.MessageConsole;
import com.selsavio.util.SUtility;
import com.selsavio.util.gui.task.TaskProgressDialog;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.fill.JRTemplatePrintText;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class PackingSlipReport extends Report {
    public static final String FORM_TEMPLATES_PACKING_SLIP = "form_templates/packingSlip";

    private static Logger log = Logger.getLogger(PackingSlipReport.class);
    private static Logger trace = Logger.getLogger("trace");

    /**
     * Parallel to formResources: the reportType passed to the constructor indexes both arrays, so
     * entry 0 is the form with totals and entry 1 the form without.
     */
    protected static final String[] formTypes = {
            "Packing Slip with totals",
            "Packing Slip without totals"
    };

    private static final String[] formResources = {
            "/packingSlip.jasper",
            "/psWithoutTotals.jasper"
    };

    /**
     * Order ids chosen by the last search; populateForm builds one slip per id in this order.
     */
    @NotNull
    private long[] activeOrderIds = new long[0];
    private final boolean includeArchived;
    private boolean onlySelectedOrders;

    /**
     * startDate and endDate are in seconds, the unit compared against shiptime; see setDateRange.
     */
    private boolean filterByDate;
    private long startDate;
    private long endDate;
    private String dateRange;

    /**
     * An endNumber of 0 means no upper bound in both search paths.
     */
    private boolean filterByOrderNumber;
    private long startNumber;
    private long endNumber;
    /**
     * One filled JasperPrint per order page; printReport prints these one job each, while print
     * only collects their pages.
     */
    private List<JasperPrint> prints;
    private boolean printingStopped;

    public PackingSlipReport(int reportType, boolean includeArchived, boolean onlySelectedOrders) {
        // reportType must be 0 or 1, or both array lookups throw ArrayIndexOutOfBoundsException.
        super("Packing Slip Report " + formTypes[reportType], CoreUtil.readFileFromJar(PackingSlipReportPlugin.class, formResources[reportType]));
        this.includeArchived = includeArchived;
        this.onlySelectedOrders = onlySelectedOrders;
        SimpleDateFormat fmt = new SimpleDateFormat("MM/dd/yyyy");
        // Today's date is the default label until setDateRange replaces it.
        dateRange = fmt.format(new Date());
        prints = new ArrayList<JasperPrint>();
    }

    /**
     * Chooses the matching order ids and stores them with their count in activeOrderIds and
     * totalOrdersFound. Selected orders are checked one by one; otherwise each active filter adds
     * an AND clause to a search over all orders. Any exception is logged and leaves no ids and a
     * count of 0.
     */
    private void findMatchingOrders() {
        try {
            if (onlySelectedOrders) {
                findMatchingSelectedOrders();
                return;
            }
            SearchSet ss = OrderBuffer.SEARCH_SET_ALL_ORDERS.copy();

            // filter by order number
            if (filterByOrderNumber) {
                ArrayList<Object> args = new ArrayList<Object>();
                // Example: start 500, end 200 gives 200 <= numId <= 500; start 100, end 0 gives
                // numId >= 100 only.
                if (endNumber > 0) {
                    final long minOrder = Math.min(startNumber, endNumber);
                    final long maxOrder = Math.max(startNumber, endNumber);
                    args.add(minOrder);
                    args.add(maxOrder);
                    ss.addHorizontalAndSet("(numId >= ?) AND (numId <= ?)", args);
                } else {
                    args.add(startNumber);
                    ss.addHorizontalAndSet("(numId >= ?)", args);
                }
            }
            if (filterByDate) {
                ArrayList<Object> args = new ArrayList<Object>();
                // The bounds are swapped when entered backwards, so the BETWEEN-style clause
                // always has min <= max.
                final long minTime = Math.min(startDate, endDate);
                final long maxTime = Math.max(startDate, endDate);
                args.add(minTime);
                args.add(maxTime);
                Logger.getLogger("trace").info("Selecting between " + Debug.dump(args));
                ss.addHorizontalAndSet("(shiptime >= ?) AND (shiptime <= ?)", args);
            }
            // Archived orders are excluded unless the caller asked for them; the clause takes no
            // bind arguments.
            if (!includeArchived) {
                ss.addHorizontalAndSet("(archived = 0)", new ArrayList<Object>());
            }

            activeOrderIds = OrderBuffer.getInstance().getOrderIds(ss);
            totalOrdersFound = activeOrderIds.length;
        } catch (Exception e) {
            log.error(e, e);
            activeOrderIds = null;
            totalOrdersFound = 0;
        }
    }

    /**
     * Applies the same filters in memory to the orders the user has selected instead of querying.
     */
    private void findMatchingSelectedOrders()
            throws AccessException {
        ModuleProgramInterface mpi = ModuleProgramInterface.getInstance();
        long[] selectedOrderIds = null;
        selectedOrderIds = mpi.getSelectedOrders();
        // With nothing selected, activeOrderIds and totalOrdersFound keep their earlier values.
        if (selectedOrderIds.length == 0) {
            return;
        }

        ArrayList<Long> activeOrders = new ArrayList<Long>();
        OrderBuffer buffer = OrderBuffer.getInstance();
        // An end of 0 turns the number range into "start and above", matching the search path.
        long minOrder = Math.min(startNumber, endNumber);
        long maxOrder = Math.max(startNumber, endNumber);
        if (endNumber == 0) {
            maxOrder = Long.MAX_VALUE;
            minOrder = startNumber;
        }

        for (long thisid : selectedOrderIds) {
            // Each order is locked while it is read; the finally releases the lock on every path,
            // including each continue.
            Order order = buffer.getAndLockOrder(thisid);
            try {
                if (order == null) {
                    continue;
                }
                if (filterByOrderNumber) {
                    // Orders without an effective order number or ship time (read as -1) are
                    // skipped whenever that filter is on.
                    long orderNumber = order.getOrderNumberEffective().longValue(-1);
                    if (orderNumber == -1) {
                        continue;
                    }
                    if (orderNumber > maxOrder || orderNumber < minOrder) {
                        continue;
                    }
                }
                if (filterByDate) {
                    long shiptime = order.getShipTime().longValue(-1);
                    if (shiptime == -1) {
                        continue;
                    }
                    // Keeps orders with startDate <= shiptime <= endDate, compared as stored
                    // without swapping.
                    if (shiptime > endDate || shiptime < startDate) {
                        continue;
                    }
                }
                if (order.isArchived() && !(includeArchived)) {
                    continue;
                }
            } finally {
                buffer.releaseOrderLock(order);
            }
            // Reached only when no filter skipped the order, after its lock is already released.
            activeOrders.add(thisid);
        }

        activeOrderIds = CoreUtil.toLong(activeOrders);
        totalOrdersFound = activeOrderIds.length;
    }

    /**
     * No data source is supplied here; getReport fills each page from a database connection
     * instead.
     */
    protected JRDataSource getDataSource() throws ReportNoPagesException {
        return null;
    }

    /**
     * Fills the report once; later calls return early because print is already set. Throws
     * ReportNoPagesException when no page survives the filtering.
     */
    protected void populateForm()
            throws JRException, ReportNoPagesException {
        if (print != null) {
            return;
        }

        findMatchingOrders();
        // The custom field lists are set empty before any order is written with this form.
        JasperForm jform = new JasperForm(form.getReportName(), form.getReportName());
        jform.setBoxCustomFields(new String[0]);
        jform.setOrderCustomFields(new String[0]);
        ConnectionWrapper c = null;
        prints = new ArrayList<JasperPrint>();
        ArrayList<Integer> pageids = new ArrayList<Integer>();

        try {
            c = Database.getInstance().getConnection();

            int pageid;
            Order o;
            OrderBuffer buffer = OrderBuffer.getInstance();
            // Each order becomes one temporary database page; an SQLException on one order logs
            // it, posts a console message and skips only that order.
            for (long thisorder : activeOrderIds) {
                o = buffer.getOrderByPK(thisorder);
                try {
                    form.loadForm();

                    pageid = FormTableWriter.addOrderToSingleDBPage(o, o.getEffectiveFromAddress(), jform, 300);
                    pageids.add(pageid);
                } catch (SQLException e) {
                    log.error(e, e);
                    MessageConsole.addLineToHeader("Other Messages", "Report Generation Error", String.format("Cant generate Packing Slip for order %s. It will be skipped.", o.getId()));
                }
            }
            // Every page id is filled into its own print. print is filled from the first page only
            // to serve as a container; removePages empties it below before the per-order pages are
            // appended.
            if (pageids.size() > 0) {
                for (Integer thisPageid : pageids) {
                    prints.add(getReport(thisPageid, c));
                }
                print = getReport(pageids.get(0), c);
            }
            // The temporary pages are deleted after all fills, since the fills read them through
            // PAGE_ID.
            FormTableWriter.deleteOrderPages(SUtility.toInt(pageids));
        } catch (Exception ex) {
            log.error(ex, ex);
            MessageConsole.addLineToHeader("Other Messages", "Report Generation Error", "There was an unexpected error while trying to generate Packing Slip Report: " + ex.getMessage());
        } finally {
            Database.safeClose(c);
        }

        // Pages with 12 or fewer elements count as empty and are dropped; pnum counts the rest and
        // adds them to numberOfPages.
        if (prints.size() > 0) {
            removePages(print);
            for (JasperPrint jprint : prints) {
                int pnum = 0;
                List<JRPrintPage> pages = jprint.getPages();
                Iterator<JRPrintPage> pagesIt = pages.iterator();
                // drop pages with no more than 12 elements as near-empty
                while (pagesIt.hasNext()) {
                    JRPrintPage page = pagesIt.next();
                    if (page.getElements().size() <= 12) {
                        pagesIt.remove();
                    } else {
                        pnum++;
                    }
                }
                numberOfPages += pnum;
                // A one-page slip loses its PageNumber element entirely.
                if (pnum == 1) {
                    JRPrintPage page = pages.get(0);
                    List<JRPrintElement> ls = page.getElements();
                    Iterator<JRPrintElement> i = ls.iterator();
                    while (i.hasNext()) {
                        JRPrintElement element = i.next();
                        if (element.getKey() != null && element.getKey().equals("PageNumber")) {
                            i.remove();
                        }
                    }
                    print.addPage(page);
                } else if (pnum > 1) {
                    // Example: a print with 3 pages, one near-empty, keeps 2, so totalPages is 2
                    // and the labels read "Page 1 of 2" and "Page 2 of 2".
                    int totalPages = pages.size();
                    int currentPage = 1;
                    for (JRPrintPage page : pages) {
                        List<JRPrintElement> ls = page.getElements();
                        Iterator<JRPrintElement> i = ls.iterator();
                        while (i.hasNext()) {
                            JRPrintElement element = i.next();
                            if (element.getKey() != null && element.getKey().equals("PageNumber")) {
                                ((JRTemplatePrintText) element).setText(String.format("Page %d of %d", currentPage, totalPages));
                            }
                        }
                        print.addPage(page);
                        currentPage++;
                    }
                }

            }
        }
        if (numberOfPages == 0) {
            throw new ReportNoPagesException();
        }
    }

    /**
     * Fills the form for one temporary page, passing its id as PAGE_ID and the template folder as
     * SUBREPORT_DIR with a trailing slash so subreport paths can be appended.
     */
    private JasperPrint getReport(final int pageid, final Connection c)
            throws JRException {
        JasperReport jasperReport = form.loadForm();

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("PAGE_ID", pageid);
        params.put("SUBREPORT_DIR", new File(FORM_TEMPLATES_PACKING_SLIP).getAbsolutePath() + "/");
        return JasperFillManager.fillReport(jasperReport, params, c);
    }

    /**
     * Prints each per-order JasperPrint as its own job on a background task, blocking behind a
     * progress dialog until it ends or is cancelled.
     */
    public void printReport()
            throws Exception {
        BackgroundTask bt = new PackingSlipReportPrintTask(form.getReportName(), prints).asBackgroundTask();
        TaskProgressDialog.executeAndWait(bt, true, null, false, SplashWindow.getSplashShell(), TaskProgressDialog.PROGRESS_BAR);
    }

    /**
     * Empties the print's page list in place through its iterator.
     */
    private void removePages(JasperPrint jasperPrint) {
        List<JRPrintPage> printPages = jasperPrint.getPages();
        Iterator<JRPrintPage> i = printPages.iterator();
        while (i.hasNext()) {
            JRPrintPage page = i.next();
            i.remove();
        }
    }

    /**
     * Converts both dates to seconds. The end is pushed to the last second of its day so orders
     * shipped on that day are included.
     */
    public void setDateRange(Date theStartDate, Date theEndDate)
            throws Exception {
        // filter by shipping date, in seconds, up to the end of the end day
        startDate = theStartDate.getTime() / 1000;
        // Example: an end date of 86,400,000 ms gives 86,400 + 86,400 - 1 = 172,799 seconds.
        endDate = ((theEndDate.getTime() / 1000) + 86400) - 1;
        dateRange = theStartDate + " - " + theEndDate;
        filterByDate = true;
    }

    /**
     * The bounds are stored as given; each search path sorts them and treats an end of 0 as
     * open-ended.
     */
    public void setOrderRange(long start, long end) {
        filterByOrderNumber = true;
        this.startNumber = start;
        this.endNumber = end;
    }

}
