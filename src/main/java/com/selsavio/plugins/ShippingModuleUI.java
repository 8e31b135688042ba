package com.selsavio.plugins;

import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.plugins.BaseShippingModuleUI;
import com.selsavio.cordage.plugins.ShippingModule;
import com.selsavio.cordage.plugins.ShippingModuleRules;
import com.selsavio.cordage.tracking.TrackingInformationProvider;
import com.selsavio.cordage.util.ActivityDisplayManager;
import com.selsavio.cordage.util.ActivityHandle;
import com.selsavio.cordage.util.inspector.OrderInspectorBoxRow;
import com.selsavio.cordage.util.inspector.OrderInspectorRow;
import com.selsavio.orders.OrderService;
import com.selsavio.ui.PageComposite;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

public class ShippingModuleUI extends BaseShippingModuleUI {
    public ShippingModuleUI(@NotNull ShippingModuleRules shippingModuleRules) {
        super(shippingModuleRules);
    }

    /**
     * Keyed by order true id, with at most one open activity per order. Access only inside the
     * synchronized methods.
     */
    private final HashMap<Long, ActivityHandle> orderActivities = new HashMap<Long, ActivityHandle>();

    /**
     * Returns an array of rows that represent options for a given order. These
     * rows should correspond to unique packages, and will be used in the
     * package inspector.
     *
     * @param order the order to be inspected.
     * @return one box row per package.
     */
    public OrderInspectorBoxRow[] getPerPackageOptions(@NotNull Order order) {
        return new OrderInspectorBoxRow[0];
    }

    /**
     * Returns an array of rows to be displayed in the InspectorComposite.
     * These rows will correspond to all order-specific options for a given
     * order.
     *
     * @param order the order to be inspected.
     * @return the order-specific options for the compact view.
     */
    @NotNull
    public OrderInspectorRow[] getPerOrderOptions(@NotNull Order order) {
        return new OrderInspectorRow[0];
    }

    /**
     * Displays the accounts view so the user can log in to this module's
     * Account, if it has one, or create one. The user may be able to select
     * any Account for use with this module.
     *
     * @param shippingModule the ShippingModule initiating the login.
     */
    public void showSettingsView(@NotNull ShippingModule shippingModule) {
        // The page is switched first, so the notification's listeners act on the accounts view
        // that is now showing.
        PageComposite.setPageView(PageComposite.Page.SETTINGS_ACCOUNTS);

        NotificationCenter.defaultCenter().postNotification("UserWillSelectAccountNotification", shippingModule);
    }

    public synchronized final void reportShippingActivity(@NotNull Order o) {

        ActivityDisplayManager mgr = ActivityDisplayManager.getInstance();
        // The activity is registered before the map is checked, so a second report for the same
        // order briefly shows two activities until the older one is finished below.
        final ActivityHandle ah = mgr.registerActivityStart(ActivityDisplayManager.ActivityType.SHIPPING,
                OrderService.getShippingModule(o).getShipName() + " is shipping " + o + ".");

        // A stale handle for this order is finished, not leaked, before being replaced.
        ActivityHandle prevAH = orderActivities.get(o.getTrueIdLong());
        if (prevAH != null) {
            // shouldn't happen.
            prevAH.finish();
        }
        orderActivities.put(o.getTrueIdLong(), ah);
    }

    /**
     * Each call must be paired with an earlier reportShippingActivity for the same id. An id that
     * is unknown, or already reported done, throws.
     */
    public synchronized final void reportShippingDone(Long trueid) {
        ActivityHandle ah = orderActivities.get(trueid);
        if (ah == null) {
            throw new IllegalArgumentException("Unknown order activity.");
        }
        ah.finish();
        orderActivities.remove(trueid);
    }

    /**
     * Displays a Buy Postage dialog on behalf of this module. The default
     * implementation does nothing.
     */
    public void showBuyPostageDialog() {
    }

    @Override
    public void showTrackingWindow(String[] trackingNumbers, Long[] orders, TrackingInformationProvider trackingInformationProvider) {
    }
}
