/*
 * Opens carrier tracking windows for a set of order ids, with one window per ship via. run groups
 * the ids by ship via using orders loaded from the shared OrderBuffer. For each group it looks up
 * the primary shipping module; if that module has a tracking window, the tracking numbers of every
 * visible box are shown in it, and if not, the ship via is recorded as untrackable. After all
 * groups are processed, one error dialog lists every untrackable ship via. Boxes with an empty or
 * "(VOID)" tracking number are skipped, and a line is written to the message console for each.
 */
package com.selsavio.tracking;

import com.selsavio.base.Application;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.plugins.ShippingModule;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.data.OrderBuffer;
import com.selsavio.orders.OrderBoxService;
import com.selsavio.orders.OrderService;
import com.selsavio.shipping.ShipHandler;
import com.selsavio.ui.messageconsole.MessageConsole;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class TrackMultiCarrierOrdersTask {
    private final OrderBuffer buffer;
    private long[] orderIds;
    /**
     * Grows across the processShipViaOrders calls, and run never clears it, so running the same
     * instance twice reports earlier entries again.
     */
    private ArrayList<String> untrackableShipVias = new ArrayList<>();

    public TrackMultiCarrierOrdersTask(@NotNull long[] orderIds) {
        this.orderIds = orderIds;
        buffer = OrderBuffer.getInstance();
    }

    public void run() {
        ordersGroupedByShipVia(orderIds).forEach(this::processShipViaOrders);
        showUntrackableShipViasErrorIfAny(untrackableShipVias);
    }

    private void processShipViaOrders(@NotNull String shipVia, @NotNull List<Long> sourceOrders) {
        ShippingModule sm = ShipHandler.getPrimaryShippingModuleFor(DBString.of(shipVia));
        if (sm != null && sm.hasTrackingWindow()) {
            List<String> trackingNumbers = new ArrayList<>();
            List<Long> orders = new ArrayList<>();
            collectOrdersWithValidTrackingNumbers(sourceOrders, trackingNumbers, orders);

            // When every box is skipped no window opens, and the ship via is not reported as
            // untrackable either.
            if (trackingNumbers.size() > 0)
                sm.getShippingModuleUIProvider()
                        .showTrackingWindow(trackingNumbers.toArray(new String[trackingNumbers.size()]), orders.toArray(new Long[orders.size()]));
        } else {
            untrackableShipVias.add(shipVia);
        }
    }

    private void collectOrdersWithValidTrackingNumbers(@NotNull List<Long> sourceOrders, @NotNull List<String> trackingNumbers,
            @NotNull List<Long> orders) {
        for (Long l : sourceOrders) {
            long trueid = l;
            Order order = buffer.getOrderByPK(trueid);
            for (OrderBox box : order.getVisibleBoxes()) {
                collectBoxWithValidTrackingNumber(box, trackingNumbers, orders);
            }
        }
    }

    private void collectBoxWithValidTrackingNumber(@NotNull OrderBox box, @NotNull List<String> trackingNumbers, @NotNull List<Long> orders) {
        Order order = box.getOrder();
        DBString effectiveTrackingNumber = OrderBoxService.getEffectiveTrackingNumber(box);
        if (effectiveTrackingNumber.isEmpty()) {
            MessageConsole.addLineToHeader("Other Messages", "Tracking: skipped orders", "Skipped tracking of box " + box + ", " +
                    order + ", because it has an empty tracking number");
            return;
        }
        if (effectiveTrackingNumber.toString().startsWith("(VOID)")) {
            MessageConsole.addLineToHeader("Other Messages", "Tracking: skipped orders", "Skipped tracking of box " + box + ", " +
                    order + ", because it has a void tracking number: " + box.getTrackingNumber().toString());
            return;
        }
        // Both lists are appended together here, which keeps them aligned index by index.
        trackingNumbers.add(effectiveTrackingNumber.toString(""));
        orders.add(order.getTrueIdLong());
    }

    @NotNull
    private Map<String, List<Long>> ordersGroupedByShipVia(@NotNull long[] orderIds) {
        return Arrays.stream(orderIds)
                .boxed()
                .collect(Collectors.groupingBy(trueid -> OrderService.getModulesShipVia(buffer.getOrderByPK(trueid)).toString("")));
    }

    private void showUntrackableShipViasErrorIfAny(@NotNull ArrayList<String> untrackableShipVias) {
        if (untrackableShipVias.isEmpty())
            return;

        // Puts one ship via on each line of the error message.
        String r = StringUtils.join(untrackableShipVias, '\n');
        Application.getSharedApplication().displayErrorDialog("Unable to track the following ship vias:\n\n" + r, false);
    }
}
