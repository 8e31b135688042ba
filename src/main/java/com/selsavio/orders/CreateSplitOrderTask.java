/*
 * Moves chosen boxes off their order into a new split order. The order comes from the first box.
 */
package com.selsavio.orders;

import com.selsavio.cordage.base.Task;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.data.OrderBuffer;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CreateSplitOrderTask extends Task<Order> {

    private Order order;
    private List<OrderBox> boxes;

    public CreateSplitOrderTask(List<OrderBox> boxes) {
        super("Split Order");
        if (boxes.size() < 1) {
            throw new AssertionError("Must be at least 1 box to split");
        }
        this.order = boxes.get(0).getOrder();
        this.boxes = boxes;
    }

    @Override
    @Nullable
    public Order call() throws Exception {
        Order split = null;
        // Locks the current buffered instance of the order, then maps the caller's boxes onto it
        // by box number, so OrderService.split works on the locked objects and not on the caller's
        // copies.
        order = OrderBuffer.getInstance().getAndLockOrder(order);
        boxes = getBoxesIn(order, boxes);
        try {
            split = OrderService.split(order, boxes);
        } finally {
            OrderBuffer.getInstance().releaseOrderLock(order);
        }
        // The split is saved after the source order's lock has been released.
        if (split != null) {
            OrderBuffer.getInstance().saveOrderAsCopy(split);
        }
        return split;
    }

    private List<OrderBox> getBoxesIn(Order order, List<OrderBox> boxes) {
        List<OrderBox> newBoxes = new ArrayList<OrderBox>();
        for (OrderBox box: boxes) {
            newBoxes.add(order.getBox(box.getBoxNumber()));
        }
        return newBoxes;
    }

    @Override
    @NotNull
    public String getWorkTask() {
        return "Splitting Order...";
    }

}
