/*
 * Turns one control into both a drag source and a drop target for moving order items between order
 * boxes, using one custom transfer type. A finder supplied by the caller maps untyped events to
 * the dragged item and to the object under the drop. Drag start accepts only OrderItem arrays,
 * draws a preview image, and keeps the array in dragItem so that set-data can turn each item into
 * a wrapper of its trueid and primary key. On drop, the wrappers are matched back to items of one
 * order from the order buffer, and each item is moved into the target box while that order is
 * locked.
 */
package com.selsavio.util.inspector;

import com.swtdesigner.SWTResourceManager;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.orders.OrderItem;
import com.selsavio.data.OrderBuffer;
import com.selsavio.data.OrderItemsTransfer;
import com.selsavio.ui.Colors;
import com.selsavio.ui.orders.OrdersComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Adds drag and drop behavior to a control.  Drag and drop is initialized in the constructor.
 */
public class DragAndDropBoltOn {
  private DragSource dragSource;
  private DropTarget dropTarget;
  private Control control;
  private DragAndDropFinder dragAndDropFinder;

  /**
   * Set from the finder at each drag start. handleDragSetData casts it to OrderItem[], so it is
   * only read after a drag that was allowed to start.
   */
  @Nullable
  private Object dragItem;
  private Image itemIcon;
  /**
   * Owned by this object: it is disposed and replaced at the next drag start, so at most one
   * preview image is held at a time.
   */
  @Nullable
  private Image dragImage;

  /**
   * Construct the bolton.
   * @param control  The control that receives the DnD
   * @param dragAndDropAdapter  Adapter providing DnD details
   */
  public DragAndDropBoltOn(Control control, DragAndDropFinder dragAndDropAdapter) {
    this.control = control;
    this.dragAndDropFinder = dragAndDropAdapter;
    // The icon's width and height set the layout of every drag preview.
    this.itemIcon = SWTResourceManager.getImage(OrdersComposite.class, "sale_24.png");

    initDragAndDrop();
  }

  protected void initDragAndDrop() {
    // Allows only one call per bolt-on. The message states that SWT cannot set drag and drop up
    // again on the same control.
    if ((dropTarget != null) || (dragSource != null)) {
      throw new IllegalStateException("SWT can't reset DND");
    }

    dragSource = new DragSource(control, DND.DROP_MOVE);

    // Source and target share this single transfer type, so only order-item data is offered or
    // accepted.
    Transfer[] types = new Transfer[] { OrderItemsTransfer.getInstance() };
    dragSource.setTransfer(types);
    dragSource.addDragListener(new DragSourceListener() {
      @Override
      public void dragFinished(DragSourceEvent event) {
        handleDragEnd(event);
      }

      @Override
      public void dragSetData(@NotNull DragSourceEvent event) {
        handleDragSetData(event);
      }

      @Override
      public void dragStart(@NotNull DragSourceEvent event) {
        handleDragStart(event);
      }
    });

    dropTarget = new DropTarget(control, DND.DROP_MOVE);
    dropTarget.setTransfer(types);

    dropTarget.addDropListener(new DropTargetAdapter() {
      @Override public void dragOver(@NotNull DropTargetEvent typedEvent) {
        // Scroll and expand feedback is always shown. Select feedback is added only when the
        // pointer is over an item that the finder maps to a non-null drop target.
        typedEvent.feedback = DND.FEEDBACK_SCROLL |
                              DND.FEEDBACK_EXPAND;

        if (typedEvent.item != null) {
          Event e = getUntypedEvent(typedEvent);

          Object dropTarget = dragAndDropFinder.getDropTarget(e);

          if (dropTarget == null) {
            return;
          }

          if (e.data instanceof OrderItem) {
          }

          typedEvent.feedback |= DND.FEEDBACK_SELECT;
        }
      }
    });
    dropTarget.addListener(DND.Drop, new Listener() {
      @Override
      public void handleEvent(@NotNull Event e) {
        handleDrop(e);
      }
    });
  }

  /**
   * Copies widget, item, detail and data into a plain Event, so the finder handles a single event
   * type for both dragging and dropping.
   */
  @NotNull
  Event getUntypedEvent(@NotNull DropTargetEvent typedEvent) {
    Event e = new Event();
    e.widget = typedEvent.widget;
    e.item = typedEvent.item;
    e.detail = typedEvent.detail;
    e.data = typedEvent.data;
    return e;
  }

  /**
   * Drag-source events carry no item, so only widget, detail and data are copied.
   */
  @NotNull
  Event getUntypedEvent(@NotNull DragSourceEvent typedEvent) {
    Event e = new Event();
    e.widget = typedEvent.widget;
    e.detail = typedEvent.detail;
    e.data = typedEvent.data;
    return e;
  }

  /**
   * Setting doit to false cancels the drag. That happens when the finder returns null or returns
   * anything other than an OrderItem array.
   */
  private void handleDragStart(@NotNull DragSourceEvent event) {
    dragItem = dragAndDropFinder.getDragItem(getUntypedEvent(event));

    if (dragItem == null) {
      event.doit = false;
      return;
    }

    if (!(dragItem instanceof OrderItem[])) {
      event.doit = false;
      return;
    }

    generateDragImage(dragItem);

    if (dragImage != null) {
      event.image = dragImage;
    }
  }

  /**
   * Builds a box holding the icon and a label: the part text for one item, or a count such as "3
   * items" for several. A throwaway 10x10 image supplies a GC for measuring the text first.
   * Example: an icon 24 pixels wide and a label 50 pixels wide give a width of 4+24+4+50+4 = 86,
   * and the height is 8 plus the icon height.
   */
  private void generateDragImage(Object dragItem) {
    if (dragImage != null) {
      dragImage.dispose();
      dragImage = null;
    }

    if (dragItem instanceof OrderItem[]) {
      OrderItem[] items = (OrderItem[]) dragItem;

      String part = null;

      if (items.length == 1) {
        part = items[0].getPartNumber().toString("Order Item");
      } else {
        part = items.length + " items";
      }

      Image measureImage = new Image(control.getDisplay(), 10, 10);
      GC gc = new GC(measureImage);
      Point partExtent = gc.stringExtent(part);
      gc.dispose();
      measureImage.dispose();

      final int WIDTH = 4 + itemIcon.getBounds().width + 4 + partExtent.x + 4;
      final int HEIGHT = 8 + itemIcon.getBounds().height;

      dragImage = new Image(control.getDisplay(), WIDTH, HEIGHT);
      gc = new GC(dragImage);

      gc.setBackground(Colors.getInstance().DRAG_BACKGROUND);
      gc.fillRectangle(0, 0, WIDTH, HEIGHT);

      gc.setForeground(Colors.getInstance().DRAG_BORDER);
      gc.drawRectangle(0, 0, WIDTH - 1, HEIGHT - 1);

      gc.drawImage(itemIcon, 4, 4);

      gc.setForeground(control.getDisplay().getSystemColor(SWT.COLOR_BLACK));

      // The text starts after the icon and its 4-pixel margins, and is centred vertically by
      // subtracting half the text height from half the image height.
      gc.drawString(part,
                    4 + itemIcon.getBounds().width + 4,
                    HEIGHT / 2 - partExtent.y / 2,
                    true);

      // Only the GC is released here; the image stays in dragImage to serve as drag feedback.
      gc.dispose();
    }
  }

  /**
   * Relies on a successful drag start, which left an OrderItem[] in dragItem. Each wrapper holds
   * the item's trueid and pk, both read with longValue(-1).
   */
  private void handleDragSetData(@NotNull DragSourceEvent event) {
    OrderItem[] items = (OrderItem[]) dragItem;

    OrderItemsTransfer.OrderItemWrapper[] wrappers = new OrderItemsTransfer.OrderItemWrapper[items.length];
    for (int i = 0; i < items.length; i++) {
      OrderItem item = items[i];
      wrappers[i] = new OrderItemsTransfer.OrderItemWrapper(item.getTrueid().longValue(-1),
                                                            item.getPk().longValue(-1));
    }

    event.data = wrappers;
  }

  private void handleDragEnd(DragSourceEvent event) {
  }


  /**
   * Each rejection sets detail to DROP_NONE and returns. The rejections are: no data, no item
   * under the pointer, a target that is not an OrderBox, an order not found, an unmatched item, a
   * move into the item's own box, or a quantity below one. The item checks run inside the loop, so
   * any items moved before a rejected one stay moved.
   */
  private void handleDrop(@NotNull Event e) {
    if (e.data == null) {
      e.detail = DND.DROP_NONE;
      return;
    }

    OrderItemsTransfer.OrderItemWrapper[] itemWrappers = (OrderItemsTransfer.OrderItemWrapper[]) e.data;

    if (e.item == null) {
      e.detail = DND.DROP_NONE;
      return;
    }

    Object targetObject = dragAndDropFinder.getDropTarget(e);

    if ((targetObject == null) || !(targetObject instanceof OrderBox)) {
      e.detail = DND.DROP_NONE;
      return;
    }

    //  Find the order

    OrderItemsTransfer.OrderItemWrapper firstItem = itemWrappers[0];

    // The order is found from the first wrapper's trueid only, and every dragged item is then
    // looked for in that one order.
    Order order = OrderBuffer.getInstance().getOrderByPK(firstItem.trueid);
    if (order == null) {
      e.detail = DND.DROP_NONE;
      return;
    }

    //  Find the order items

    for (OrderItemsTransfer.OrderItemWrapper wrapper : itemWrappers) {
      OrderItem orderItem = findCandidateItem(order, wrapper);

      if (orderItem == null) {
        e.detail = DND.DROP_NONE;
        return;
      }

      OrderBox destination = (OrderBox) targetObject;
      OrderBox source = orderItem.getBox();

      //  Make sure we're not receiving from ourselves.

      if (destination == source) {
        e.detail = DND.DROP_NONE;
        return;
      }

      if (orderItem.getQuantity().intValue() < 1) {
        e.detail = DND.DROP_NONE;
        return;
      }

      // Reloads and locks the order before each move. The finally block releases the lock even if
      // moveToBox throws, and later iterations search the reloaded order.
      order = OrderBuffer.getInstance().getAndLockOrder(order);  // refresh
      try {
        // Passes 1 to moveToBox. The quantity check above guarantees the item holds at least 1.
        orderItem.moveToBox(1, destination);
        e.detail = DND.DROP_TARGET_MOVE;
      } finally {
        OrderBuffer.getInstance().releaseOrderLock(order);
      }
    }
  }

  /**
   * Compares the pk of every item in the order with the wrapper's itemPk. If several items match,
   * the last one wins; null means none matched.
   */
  @Nullable
  private OrderItem findCandidateItem(@NotNull Order order,
                                      @NotNull OrderItemsTransfer.OrderItemWrapper itemWrapper) {
    OrderItem orderItem = null;
    for (OrderItem candidateItem : order.getItemsBag()) {
      if (candidateItem.getPk().longValue(-1) == itemWrapper.itemPk) {
        orderItem = candidateItem;
      }
    }
    return orderItem;
  }

  /**
   * Implemented by the control's owner. It maps an untyped event (widget, item, detail, data) to
   * the object being dragged or the object under the drop; returning null rejects the drag or the
   * drop.
   */
  public interface DragAndDropFinder {
    @Nullable
    Object getDragItem(Event e);
    @Nullable
    Object getDropTarget(Event e);
  }
}
