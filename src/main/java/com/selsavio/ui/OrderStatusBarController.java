/*
 * Keeps a one-line status bar for the orders table showing the shown/total order counts, the
 * selection count and the ready-to-ship counts. getView creates the bar once and wires table
 * selection, table model changes and notification-center events to refresh handlers. Two of the
 * handlers go through CallDelayer throttlers. The database queries run on the calling thread. The
 * widget text is then set inside SwtThread.asyncExec. The three string fields hold the latest
 * fragment of each part, so a failed or skipped query leaves the previous text in place.
 */
package com.selsavio.ui;

import com.selsavio.base.Application;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.util.CallDelayer;
import com.selsavio.db.Database;
import com.selsavio.model.OrderPeer;
import com.selsavio.ui.orders.OrdersController;

import java.math.BigDecimal;
import java.sql.SQLException;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;

public class OrderStatusBarController {
    private static Logger log = Logger.getLogger(OrderStatusBarController.class);
    
    /**
     * Each fragment starts empty, so the first status string can be built before every query has
     * run.
     */
    private String             shown    = "";
    private @NotNull String    selected = "";
    // Ready to Ship: 231 (190 boxes)
    private String             ready    = "";
    
    private StatusBarComposite view;
    
    private CallDelayer        ordersChangedThrottler;
    private CallDelayer        orderGroupThrottler;
    
    /**
     * Synchronized so concurrent callers cannot build two views; parent and flags are used only on
     * the first call.
     */
    public synchronized StatusBarComposite getView(final Composite parent, final int flags) {
        if (view == null) {
            initView(parent, flags);
        }
        
        return view;
    }
    
    private void initView(final Composite parent, final int flags) {
        view = new StatusBarComposite(parent, flags);
        view.setAlignment(SWT.CENTER);
        
        OrdersController.getInstance().getTable().addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                handleSelectionNumberChanged();
            }
        });
        
        // register orders tab filtering and order delete/create
        // notifications
        
        ordersChangedThrottler = new CallDelayer("OrderStatusBarController Orders Changed", new Runnable() {
            @Override
            public void run() {
                handleOrdersChanged();
            }
        }, 300, 1000);
        // Order changes only refresh the ready-to-ship part and the selection, not the total
        // count.
        NotificationCenter.defaultCenter().addObserver(ordersChangedThrottler, "callSoon",
            "OrderDidChangeNotification", null);
        
        // Table model changes go through the same throttler as deletions and new orders, so a
        // burst of these events collapses into fewer recomputations.
        OrdersController.getInstance().getModel().addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                orderGroupThrottler.callSoon();
            }
        });
        
        orderGroupThrottler = new CallDelayer("OrderStatusBarController Orders Deleted Or Added", new Runnable() {
            @Override
            public void run() {
                handleOrdersDeletedOrAdded();
            }
        }, 300, 1000);
        
        NotificationCenter.defaultCenter().addObserver(orderGroupThrottler, "callSoon",
            "OrderDidDeleteNotification", null);
        NotificationCenter.defaultCenter().addObserver(orderGroupThrottler, "callSoon",
            "NewOrdersInAnyNamespaceNotification", null);
        
        // Disposing the widget unregisters both throttlers from the notification center, so later
        // notifications no longer reach this controller.
        view.addListener(SWT.Dispose, new Listener() {
            @Override
            public void handleEvent(Event e) {
                dispose();
            }
        });
        // Fills all three fragments right away instead of waiting for the first event.
        updateStatusBar();
    }
    
    private void dispose() {
        NotificationCenter.defaultCenter().removeObserver(ordersChangedThrottler);
        NotificationCenter.defaultCenter().removeObserver(orderGroupThrottler);
    }
    
    public void handleOrdersDeletedOrAdded() {
        if (view.isDisposed() || Application.inShutDownState()) {
            return;
        }
        updateReadyToShip();
        updateTotalOrders();
        // The widget text is changed inside asyncExec because SWT widgets may only be touched on
        // the UI thread. The disposed/shutdown check is repeated inside because the view can be
        // disposed before the runnable runs.
        SwtThread.asyncExec(new Runnable() {
            public void run() {
                if (view.isDisposed() || Application.inShutDownState()) {
                    return;
                }
                updateSelected();
                updateStatusString();
            }
        });
    }
    
    public void handleOrdersChanged() {
        if (view.isDisposed() || Application.inShutDownState()) {
            return;
        }
        
        updateReadyToShip();
        
        SwtThread.asyncExec(new Runnable() {
            public void run() {
                if (view.isDisposed() || Application.inShutDownState()) {
                    return;
                }
                updateSelected();
                updateStatusString();
            }
        });
    }
    
    /**
     * Skipped during shutdown or when the database is down. An SQLException is only logged, so in
     * either case ready keeps its last text.
     */
    private void updateReadyToShip() {
        if ((Application.inShutDownState() || !Database.isRunning())) {
            return;
        }
        
        try {
            int[] counts = OrderPeer.getToShipCounts();
            // counts[0] is the number of orders and counts[1] the number of boxes.
            ready = "Ready to Ship: " + counts[0] + " (" + counts[1] + " boxes)";
        } catch (SQLException ex) {
            log.error(ex, ex);
        }
        
    }
    
    /**
     * Unlike the other handlers this sets the text directly, so it must be called on the SWT UI
     * thread.
     */
    public void handleNumberOfOrdersChanged() {
        if (view.isDisposed()) {
            return;
        }
        if (Application.inShutDownState()) {
            return;
        }
        updateTotalOrders();
        updateStatusString();
    }
    
    private void updateTotalOrders() {
        if ((Application.inShutDownState() || !Database.isRunning())) {
            return;
        }
        
        try {
            // SUM over no matching rows gives SQL NULL, which is shown as 0. For example, 50 model
            // rows and a sum of 1200 give "Orders shown: 50 / 1200".
            BigDecimal totalOrders = Database.getQueryRunner().query(
                "SELECT SUM(count) FROM orders_cnt WHERE namespace=''", new ScalarHandler<BigDecimal>());
            shown = String.format("Orders shown: %d / %d", OrdersController.getInstance().getModel().getRowCount(),
                totalOrders == null ? 0 : totalOrders.intValue());
        } catch (SQLException ex) {
            log.error(ex, ex);
        }
        
    }
    
    /**
     * Runs the selection, count and order handlers in that order; the last one applies its text
     * change asynchronously.
     */
    private void updateStatusBar() {
        handleSelectionNumberChanged();
        handleNumberOfOrdersChanged();
        handleOrdersChanged();
    }
    
    private void handleSelectionNumberChanged() {
        if (view.isDisposed()) {
            return;
        }
        updateSelected();
        updateStatusString();
    }
    
    private void updateSelected() {
        selected = "Selected: " + OrdersController.getInstance().getSelectionCount();
    }
    
    private void updateStatusString() {
        // Fragments are joined with single spaces, so an empty fragment leaves a double space.
        String status = shown + " " + selected + " " + ready;
        view.setText(status);
    }
    
    /**
     * Does nothing before getView has created the view. Otherwise redraw marks the bar for repaint
     * and update paints it at once.
     */
    public void updateView() {
        if (view == null) {
            return;
        }
        view.redraw();
        view.update();
    }
    
}
