/*
 * Defines the rows of the order inspector tree. Most nested classes are rows that read one value
 * from the Order, OrderBox or OrderItem bound to them and may write an edited value back, often
 * through the order, box and item service classes. Section and header rows build or reuse their
 * children on request and bind the current order, box or item onto each child before returning it,
 * so a child's value only means something once it has come through its parent's getChildren.
 * Ship-option sections append rows supplied at that moment by the order's shipping module and by
 * per-package providers. Item headers expand into rows built from field descriptions. Money values
 * come in pairs: an editable imported value stored on the order, and a read-only effective value
 * that a service computes from it.
 */
package com.selsavio.data;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.data.FieldDescription;
import com.selsavio.cordage.data.OrderInspectorRowFromFieldDescription;
import com.selsavio.cordage.data.PerPackageOptionProviders;
import com.selsavio.cordage.model.Container;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.orders.OrderDataStatus;
import com.selsavio.cordage.orders.OrderItem;
import com.selsavio.cordage.plugins.ShippingModule;
import com.selsavio.cordage.shipping.CoreShipHandler;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.dbtypes.DBDecimal;
import com.selsavio.cordage.util.dbtypes.DBLength;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBUnsetException;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.cordage.util.inspector.InspectorRowProvider;
import com.selsavio.cordage.util.inspector.OrderInspectorBoxRow;
import com.selsavio.cordage.util.inspector.OrderInspectorRow;
import com.selsavio.data.inspector.OrderInspectorBoxRowInsuranceValue;
import com.selsavio.data.inspector.OrderInspectorBoxRowUniversalInsuranceType;
import com.selsavio.model.ContainerBuffer;
import com.selsavio.orders.CoreOrderItemService;
import com.selsavio.orders.CoreOrderService;
import com.selsavio.orders.OrderAddress;
import com.selsavio.orders.OrderBoxFieldDescriptions;
import com.selsavio.orders.OrderBoxService;
import com.selsavio.orders.OrderItemFieldDescriptions;
import com.selsavio.orders.OrderService;
import com.selsavio.plugins.ShippingModuleUI;
import com.selsavio.shipping.ShipHandler;
import com.selsavio.ui.orders.OrdersController;
import com.selsavio.ui.settings.CreateContainerController;
import com.selsavio.util.SUtility;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OrderInspectorRows {

  /**
   * Row built from a getter and setter pair instead of a subclass; its value is the order's
   * to-ship flag as a Boolean.
   */
  public static final SimpleOrderInspectorRowBuilder toShip = new SimpleOrderInspectorRowBuilder(
      "To Ship")
      .toolTip("Ship this order")
      .type(Boolean.class)
      .getter(new OrderValueGetter() {
        @Override
        public Object getValue(@NotNull Order o) {
          return o.hasToShip();
        }
      })
      .setter(new OrderValueSetter() {
        @Override
        public void setValue(@NotNull Order o, @Nullable Object value) {
          // Null and the Boolean.FALSE instance, compared by reference, clear the flag through
          // OrderService. Any other value marks the order through ShipHandler, which receives a
          // one-element array holding the order's true id.
          if (value != null && value != Boolean.FALSE) {
            ShipHandler.setToShip(new long[] { o.getTrueIdLong() });
          } else {
            OrderService.setToShip(o, false, false);
          }
        }
      });

  /**
   * Builder row for the order message; the setter casts the edited value to DBString, so the
   * editor has to deliver that type or the cast throws.
   */
  public static final SimpleOrderInspectorRowBuilder message = new SimpleOrderInspectorRowBuilder(
      "Message")
      .toolTip("The message that shows in the Message box on the form")
      .getter(new OrderValueGetter() {
        @Override
        public Object getValue(@NotNull Order o) {
          return o.getMessage();
        }
      })
      .setter(new OrderValueSetter() {
        @Override
        public void setValue(@NotNull Order o, Object value) {
          o.setMessage((DBString) value);
        }
      });

  /**
   * Section whose children are the fixed rows given at construction, followed by per-order option
   * rows that the order's shipping module supplies at the moment getChildren is called.
   */
  public static class OrderInspectorRowShipOptionsSection extends OrderInspectorRowSection {

    public OrderInspectorRowShipOptionsSection(
        String name,
        OrderInspectorRow[] children) {
      super(name, children);
    }

    @Override
    public InspectorRowProvider[] getChildren() {
      // The parent call binds the order and this section as parent onto the fixed children. It
      // runs first because the dynamic rows are appended after those children.
      InspectorRowProvider[] superChildren = super.getChildren();

      // Without an order there is no shipping module to ask, so only the fixed rows are shown.
      if (getOrder() == null) {
        return superChildren;
      }

      Order order = getOrder();

      ShippingModule sm = ShipHandler.getShippingModuleForOrder(order);
      // The cast requires the module's UI provider to be a ShippingModuleUI; any other type throws
      // ClassCastException here.
      ShippingModuleUI mgr = (ShippingModuleUI) sm.getShippingModuleUIProvider();
      OrderInspectorRow[] dynamicOptions = mgr.getPerOrderOptions(order);

      // When the module adds nothing, the parent array is returned as is and nothing is copied.
      if (dynamicOptions.length == 0) {
        return superChildren;
      }

      // The module rows come from outside this section, so they need the order bound here; the
      // parent call only bound the fixed children.
      for (OrderInspectorRow row : dynamicOptions) {
        row.setOrder(order);
      }

      // Fixed rows keep their indexes and the module rows follow them. With 3 fixed and 2 module
      // rows the result has 5 entries, with the module rows at indexes 3 and 4.
      InspectorRowProvider[] children = new InspectorRowProvider[superChildren.length
          + dynamicOptions.length];

      System.arraycopy(superChildren, 0, children, 0, superChildren.length);
      System.arraycopy(dynamicOptions, 0, children, superChildren.length, dynamicOptions.length);

      return children;
    }
  }

  /**
   * Grouping row with a fixed name and fixed children and no value of its own. It shows an empty
   * string and is never editable.
   */
  public static class OrderInspectorRowSection extends OrderInspectorRow {

    public OrderInspectorRowSection(
        String name,
        OrderInspectorRow[] children) {
      this.children = children;
      this.name = name;
    }

    private final OrderInspectorRow[] children;
    private final String name;

    @Override
    @NotNull
    public Object getValue() {
      return "";
    }

    @NotNull
    @Override
    public Class getValueClass() {
      return String.class;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public boolean isEditableSpecific() {
      return false;
    }

    @Override
    @Nullable
    public InspectorRowProvider[] getChildren() {
      // Binding happens on every call, so the children follow whatever order is currently set on
      // the section, even after it switches to another order. The same child objects are returned
      // each time.
      for (OrderInspectorRow row : children) {
        row.setOrder(getOrder());
        row.setParent(this);
      }
      return children;
    }

    @Override
    public boolean hasChildren() {
      // Decided from the array length alone, whether or not an order is bound.
      return children.length > 0;
    }

    @Override
    public boolean equals(Object obj) {
      // Names are compared only after super.equals accepts obj; the cast then requires obj to be
      // an OrderInspectorRowSection.
      if (!super.equals(obj)) {
        return false;
      }
      OrderInspectorRowSection iobj = (OrderInspectorRowSection) obj;
      // Two null names count as equal, a null and a non-null name do not, and otherwise
      // String.equals decides.
      return (name == null) == (iobj.name == null)
          && (name == null || name.equals(iobj.name));
    }
  }

  /**
   * Editable Boolean row for the on-hold state. Changes go through the OrdersController singleton,
   * not through the order object.
   */
  public static class OrderInspectorRowOnHold extends OrderInspectorRow {

    @Override
    @NotNull
    public String getName() {
      return "On Hold";
    }

    @NotNull
    @Override
    public Class getValueClass() {
      return Boolean.class;
    }

    @Override
    public Object getValue() {
      // Without an order the row shows false, not an empty string, so the value stays a Boolean as
      // getValueClass declares.
      Order o = getOrder();
      if (o == null) {
        return Boolean.FALSE;
      }
      return o.isOnHold();
    }

    @Override
    public boolean isEditableSpecific() {
      return true;
    }

    @Override
    public void setValue(Object value) {
      Order o = getOrder();
      if (o == null) {
        return;
      }
      long id = o.getTrueIdLong();
      // Only the Boolean.TRUE instance puts the order on hold; FALSE, null and any other value
      // release the hold. Both paths pass a one-element id array.
      if (value == Boolean.TRUE) {
        OrdersController.getInstance().doOnHoldOrders(new long[] { id });
      } else {
        OrdersController.getInstance().doReleaseHoldOnOrders(new long[] { id });
      }
    }

    @NotNull
    @Override
    public String getToolTip() {
      return "Put an order not yet ready to ship 'On Hold' to temporarily move it out of view.";
    }
  }

  /**
   * Read-only row that shows the order's id from getId, or an empty string when no order is bound.
   */
  public static class OrderInspectorRowPrimaryID extends OrderInspectorRow {

    @Override
    @NotNull
    public String getName() {
      return "Primary ID";
    }

    @NotNull
    @Override
    public Class getValueClass() {
      return String.class;
    }

    @Override
    public Object getValue() {
      Order o = getOrder();
      if (o == null) {
        return "";
      }
      return o.getId();
    }

    @Override
    public boolean isEditableSpecific() {
      return false;
    }

    @NotNull
    @Override
    public String getToolTip() {
      return "The unique identifier for this order";
    }
  }

  /**
   * Editable order-number row. The value class is BigInteger so the editor accepts whole numbers,
   * while getValue returns display strings.
   */
  public static class OrderInspectorRowNumericID extends OrderInspectorRow {

    @Override
    @NotNull
    public String getName() {
      return "Order Number";
    }

    @NotNull
    @Override
    public Class getValueClass() {
      return BigInteger.class;
    }

    @Override
    public Object getValue() {
      Order o = getOrder();
      if (o == null) {
        return "";
      }
      // An unset number shows the <not set> placeholder. isSet runs the same test, so the two
      // agree.
      if (!o.getOrderNumberActual().isSet()) {
        return "<not set>";
      }
      return o.getOrderNumberActual().toString();
    }

    @Override
    public boolean isSet() {
      Order o = getOrder();
      // False without an order, so a missing order and an unset number look alike to callers.
      return o != null && o.getOrderNumberActual().isSet();
    }

    @Override
    public void setValue(@Nullable Object value) {
      Order o = getOrder();
      if (o == null) {
        return;
      }
      // Null clears the number by storing an argument-less DBLong.of().
      if (value == null) {
        o.setOrderNumber(DBLong.of());
        return;
      }
      BigInteger ival = (BigInteger) value;
      // BigInteger.longValue keeps only the low 64 bits, so a number beyond the long range is
      // stored wrapped: 2^64 + 5 is stored as 5.
      o.setOrderNumber(DBLong.of(ival.longValue()));
    }

    @Override
    public boolean isEditableSpecific() {
      return true;
    }

    @NotNull
    @Override
    public String getToolTip() {
      return "The numeric identifier for this order";
    }
  }

  /**
   * Read-only order-date row. The order keeps the date as whole seconds, and any value below 1
   * counts as unset, both here and in isSet.
   */
  public static class OrderInspectorRowOrderDate extends OrderInspectorRow {

    @Override
    @NotNull
    public Object getValue() {
      Order o = getOrder();
      if (o == null) {
        return "";
      }
      if (o.getOrderDate() < 1) {
        return "<not set>";
      }
      // Seconds are scaled to the milliseconds that java.util.Date expects, so a stored 86400
      // becomes 86400000 ms. The 1000L literal makes the multiplication long.
      return new Date(o.getOrderDate() * 1000L);
    }

    @Override
    public boolean isSet() {
      final Order o = getOrder();
      return o != null && o.getOrderDate() > 0;
    }

    @NotNull
    @Override
    public Class getValueClass() {
      return Date.class;
    }

    @NotNull
    @Override
    public String getName() {
      return "Order Date";
    }

    @Override
    public boolean isEditableSpecific() {
      return false;
    }

    @NotNull
    @Override
    public String getToolTip() {
      return "The date the order was placed";
    }
  }

  /**
   * Read-only import-time row. The stored time is also in seconds and is converted the same way,
   * but whether it is set comes from the DB value's isSet, not from a positive-value test.
   */
  public static class OrderInspectorRowImportDate extends OrderInspectorRow {

    @Override
    @NotNull
    public Object getValue() {
      final Order o = getOrder();
      if (o == null) {
        return "";
      }
      if (!o.getImportTime().isSet()) {
        return "<not set>";
      }
      // Reached only after the isSet test above has passed.
      return new Date(o.getImportTime().longValue(0) * 1000L);
    }

    @Override
    public boolean isSet() {
      final Order o = getOrder();
      return o != null && o.getImportTime().isSet();
    }

    @NotNull
    @Override
    public Class getValueClass() {
      return Date.class;
    }

    @NotNull
    @Override
    public String getName() {
      return "Import Time";
    }

    @Override
    public boolean isEditableSpecific() {
      return false;
    }

    @NotNull
    @Override
    public String getToolTip() {
      return "The date the order was imported into ReadyShipper";
    }
  }

  /**
   * Read-only ship-time row. Its checks run in order: no order, not shipped, time unset, and only
   * then the converted Date.
   */
  public static class OrderInspectorRowShipDate extends OrderInspectorRow {

    @Override
    @NotNull
    public Object getValue() {
      final Order o = getOrder();

      if (o == null) {
        return "";
      }
      // The shipped test comes before the time test, so an order that has not shipped shows <not
      // shipped> whatever its ship time holds.
      if (!o.hasShipped()) {
        return "<not shipped>";
      }
      if (!o.getShipTime().isSet()) {
        return "<not set>";
      }
      return new Date(o.getShipTime().longValue(0) * 1000L);
    }

    @Override
    public boolean isSet() {
      Order o = getOrder();
      // Looks only at the ship time, not at hasShipped.
      return o != null && o.getShipTime().isSet();
    }

    @NotNull
    @Override
    public Class getValueClass() {
      return Date.class;
    }

    @NotNull
    @Override
    public String getName() {
      return "Ship Time";
    }

    @Override
    public boolean isEditableSpecific() {
      return false;
    }

    @NotNull
    @Override
    public String getToolTip() {
      return "The date the order was shipped";
    }
  }

  /**
   * Editable imported subtotal stored directly on the order. OrderInspectorRowSubTotal shows the
   * effective subtotal that OrderService derives instead.
   */
  public static class OrderInspectorRowImportedSubTotal extends OrderInspectorRow {

    @NotNull
    @Override
    public String getName() {
      return "Imported Subtotal";
    }

    @Override
    public Object getValue() {
      final Order order = getOrder();
      if (order == null) {
        // With no order, an argument-less DBMoney.of() keeps the value a DBMoney, as getValueClass
        // declares.
        return DBMoney.of();
      }
      return order.getSubTotal();
    }

    @NotNull
    @Override
    public Class getValueClass() {
      return DBMoney.class;
    }

    @Override
    public boolean isEditableSpecific() {
      return true;
    }

    @Override
    public boolean isSet() {
      Order order = getOrder();
      return order != null && order.getSubTotal().isSet();
    }

    @Override
    public void setValue(Object value) {
      // Casts the edited value to DBMoney and stores it on the order as the imported subtotal.
      getOrder().setSubTotal((DBMoney) value);
    }

    @NotNull
    @Override
    public String getToolTip() {
      return "The subtotal of the order according to import data";
    }
  }

  /**
   * Read-only effective subtotal, which OrderService.getEffectiveSubTotal computes on every read.
   * Changing it here is not possible; only the inputs that method reads can change it.
   */
  public static class OrderInspectorRowSubTotal extends OrderInspectorRow {

    @NotNull
    @Override
    public String getName() {
      return "Subtotal";
    }

    @Override
    public Object getValue() {

      final Order order = getOrder();

      if (order == null) {
        return DBMoney.of();
      }

      return OrderService.getEffectiveSubTotal(order);
    }

    @NotNull
    @Override
    public Class getValueClass() {
      return DBMoney.class;
    }

    @Override
    public boolean isEditableSpecific() {
      return false;
    }

    @Override
    public boolean isSet() {

      Order order = getOrder();
      // The subtotal is computed again here, not cached, so isSet and getValue each pay for a
      // separate computation.
      return order != null && OrderService.getEffectiveSubTotal(order).isSet();
    }

    @NotNull
    @Override
    public String getToolTip() {
      return "The subtotal that will show on the form (based on Charges settings)";
    }
  }

  /**
   * Editable imported shipping and handling, stored as the order's billed ship cost. The S&H row
   * reads the effective amount from CoreOrderService instead.
   */
  public static class OrderInspectorRowImportedShippingAndHandling extends OrderInspectorRow {

    @NotNull
    @Override
    public String getName() {
      return "Imported S&H";
    }

    @Override
    public Object getValue() {
      final Order order = getOrder();
      if (order == null) {
        return DBMoney.of();
      }
      return order.getBilledShipCost();
    }

    @NotNull
    @Override
    public Class getValueClass() {
      return DBMoney.class;
    }

    @Override
    public boolean isEditableSpecific() {
      return true;
    }

    @Override
    public boolean isSet() {
      final Order order = getOrder();
      return order != null && order.getBilledShipCost().isSet();
    }

    @Override
    public void setValue(Object value) {
      // The edited value must be a DBMoney; it replaces the billed ship cost on the order.
      getOrder().setBilledShipCost((DBMoney) value);
    }

    @NotNull
    @Override
    public String getToolTip() {
      return "The shipping and handling of the order according to import data";
    }
  }

  /**
   * Read-only effective shipping and handling from CoreOrderService, computed again on every read.
   */
  public static class OrderInspectorRowShippingAndHandling extends OrderInspectorRow {

    @NotNull
    @Override
    public String getName() {
      return "S&H";
    }

    @Override
    public Object getValue() {
      final Order order = getOrder();
      if (order == null) {
        return DBMoney.of();
      }
      return CoreOrderService.getEffectiveShippingAndHandling(order);
    }

    @NotNull
    @Override
    public Class getValueClass() {
      return DBMoney.class;
    }

    @Override
    public boolean isEditableSpecific() {
      return false;
    }

    @Override
    public boolean isSet() {
      final Order order = getOrder();
      return order != null && CoreOrderService.getEffectiveShippingAndHandling(order).isSet();
    }

    @NotNull
    @Override
    public String getToolTip() {
      return "The shipping and handling that will show on the form (based on Charges settings)";
    }
  }

  /**
   * Editable imported tax stored on the order; with no order the value is an argument-less
   * DBMoney.of().
   */
  public static class OrderInspectorRowImportedTax extends OrderInspectorRow {

    @NotNull
    @Override
    public String getName() {
      return "Imported Tax";
    }

    @Override
    public Object getValue() {
      final Order order = getOrder();
      if (order == null) {
        return DBMoney.of();
      }
      return order.getTax();
    }

    @NotNull
    @Override
    public Class getValueClass() {
      return DBMoney.class;
    }

    @Override
    public boolean isEditableSpecific() {
      return true;
    }

    @Override
    public boolean isSet() {
      final Order order = getOrder();
      return order != null && order.getTax().isSet();
    }

    @Override
    public void setValue(Object value) {
      // The edited DBMoney replaces the order's imported tax.
      getOrder().setTax((DBMoney) value);
    }

    @NotNull
    @Override
    public String getToolTip() {
      return "The tax of the order according to import data";
    }
  }

  /**
   * Read-only effective tax from CoreOrderService, the counterpart of the imported tax row.
   */
  public static class OrderInspectorRowTax extends OrderInspectorRow {

    @NotNull
    @Override
    public String getName() {
      return "Tax";
    }

    @Override
    public Object getValue() {
      final Order order = getOrder();
      if (order == null) {
        return DBMoney.of();
      }
      return CoreOrderService.getEffectiveTax(order);
    }

    @NotNull
    @Override
    public Class getValueClass() {
      return DBMoney.class;
    }

    @Override
    public boolean isEditableSpecific() {
      return false;
    }

    @Override
    public boolean isSet() {
      final Order order = getOrder();
      return order != null && CoreOrderService.getEffectiveTax(order).isSet();
    }

    @NotNull
    @Override
    public String getToolTip() {
      return "The tax that will show on the form (based on Charges settings)";
    }
  }

  /**
   * Editable imported total stored on the order; the Total row shows the effective total instead.
   */
  public static class OrderInspectorRowImportedTotal extends OrderInspectorRow {

    @NotNull
    @Override
    public String getName() {
      return "Imported Total";
    }

    @Override
    public Object getValue() {
      final Order order = getOrder();
      if (order == null) {
        return DBMoney.of();
      }
      return order.getTotal();
    }

    @NotNull
    @Override
    public Class getValueClass() {
      return DBMoney.class;
    }

    @Override
    public boolean isEditableSpecific() {
      return true;
    }

    @Override
    public boolean isSet() {
      final Order order = getOrder();
      return order != null && order.getTotal().isSet();
    }

    @Override
    public void setValue(Object value) {
      // The edited DBMoney replaces the order's imported total.
      getOrder().setTotal((DBMoney) value);
    }

    @NotNull
    @Override
    public String getToolTip() {
      return "The total of the order according to import data";
    }
  }

  /**
   * Read-only effective total from CoreOrderService, computed again on each call to getValue and
   * isSet.
   */
  public static class OrderInspectorRowTotal extends OrderInspectorRow {

    @NotNull
    @Override
    public String getName() {
      return "Total";
    }

    @Override
    public Object getValue() {
      final Order order = getOrder();
      if (order == null) {
        return DBMoney.of();
      }
      return CoreOrderService.getEffectiveTotal(order);
    }

    @NotNull
    @Override
    public Class getValueClass() {
      return DBMoney.class;
    }

    @Override
    public boolean isEditableSpecific() {
      return false;
    }

    @Override
    public boolean isSet() {
      final Order order = getOrder();
      return order != null && CoreOrderService.getEffectiveTotal(order).isSet();
    }

    @NotNull
    @Override
    public String getToolTip() {
      return "The total that will show on the form (based on Charges settings)";
    }
  }

  /**
   * Read-only ship cost for the whole order. Apart from the DBMoney itself, getValue returns
   * placeholder strings when there is no order, the order has not shipped, or the cost is unset.
   */
  public static class OrderInspectorRowActualShipCost extends OrderInspectorRow {

    @NotNull
    @Override
    public String getName() {
      return "Ship Cost";
    }

    @Override
    public Object getValue() {
      final Order order = getOrder();
      if (order == null) {
        return "<not set>";
      }
      // As in the ship-time row, the shipped test runs before the cost test, so an unshipped order
      // shows no cost even if one is stored.
      if (!order.hasShipped()) {
        return "<order not shipped>";
      }
      if (!order.getEffectiveShipCost().isSet()) {
        return "<not set>";
      }
      return order.getEffectiveShipCost();
    }

    @NotNull
    @Override
    public Class getValueClass() {
      return DBMoney.class;
    }

    @Override
    public boolean isEditableSpecific() {
      return false;
    }

    @Override
    public boolean isSet() {
      final Order order = getOrder();
      return order != null && order.getEffectiveShipCost().isSet();
    }

    @NotNull
    @Override
    public String getToolTip() {
      return "The (estimated) ship cost charged when this order was shipped";
    }
  }

  /**
   * Row for one address of the order. Its name, nature, tooltip and address come from an
   * AddressProvider, and when an address exists it expands into twelve line rows.
   */
  public static class OrderInspectorRowAddress extends OrderInspectorRow {

    private final OrderInspectorAddressRows.AddressProvider addressProvider;
    /**
     * Used only to choose the placeholder text; the provider-based constructor leaves it at 0.
     */
    private int type;

    public OrderInspectorRowAddress(int type) {
      addressProvider = new OrderInspectorAddressRows.TypeBasedAddressProvider(type);
      this.type = type;
    }

    public OrderInspectorRowAddress(OrderInspectorAddressRows.AddressProvider addressProvider) {
      this.addressProvider = addressProvider;
    }

    @Override
    public Object getValue() {
      // getAddress is evaluated up to twice, each time asking the provider again for the bound
      // order. The placeholder is also handed to toDisplayString.
      return getAddress() != null ? getAddress().toDisplayString(getNotSetValue()) : getNotSetValue();
    }

    private String getNotSetValue() {
      // Type 2 shows <default>; every other type, including the 0 left by the provider-based
      // constructor, shows <not set>.
      return type == 2 ? "<default>" : "<not set>";
    }

    @NotNull
    @Override
    public Class getValueClass() {
      return String.class;
    }

    @Override
    public String getName() {
      return addressProvider.getName();
    }

    @Override
    public @Nullable
    String getNature() {
      return addressProvider.getNature();
    }

    @Override
    public boolean isEditableSpecific() {
      return false;
    }

    @Override
    public
    @Nullable
    OrderInspectorRow[] getChildren() {
      // Children exist only when an order and an address are both present. hasChildren tests the
      // same condition, so the two agree.
      if (getOrder() != null && getAddress() != null) {

        // The twelve line rows are created once per address row and reused, so each call rebinds
        // the current order and provider before handing them out.
        for (OrderInspectorAddressRows.OrderInspectorRowAddressLine row : addressRows) {
          row.setOrder(getOrder());
          row.setAddressProvider(addressProvider);
        }

        return addressRows;
      }
      return null;
    }

    @Override
    public boolean hasChildren() {
      return getOrder() != null && getAddress() != null;
    }

    /**
     * Asks the provider on each call, so the row follows whatever address the bound order has at
     * that moment.
     */
    protected OrderAddress getAddress() {
      return addressProvider.getAddress(getOrder());
    }

    @Override
    public boolean equals(Object obj) {
      if (!super.equals(obj)) {
        return false;
      }
      OrderInspectorRowAddress iobj = (OrderInspectorRowAddress) obj;
      // Providers are compared by reference. Two rows built by the type constructor with the same
      // type are therefore unequal, because each constructor call creates its own
      // TypeBasedAddressProvider.
      return addressProvider == iobj.addressProvider
          && (getAddress() == null) == (iobj.getAddress() == null)
          && (getAddress() == null || getAddress().equals(iobj.getAddress()));
    }

    /**
     * Line rows in display order: company, first and last name, two address lines, city, state,
     * zip, country, phone, email and the residential flag.
     */
    @NotNull
    protected
    OrderInspectorAddressRows.OrderInspectorRowAddressLine[] addressRows =
        new OrderInspectorAddressRows.OrderInspectorRowAddressLine[] {
        new OrderInspectorAddressRows.OrderInspectorRowAddressLineCompany(),
        new OrderInspectorAddressRows.OrderInspectorRowAddressLineFirst(),
        new OrderInspectorAddressRows.OrderInspectorRowAddressLineLast(),
        new OrderInspectorAddressRows.OrderInspectorRowAddressLineAddress1(),
        new OrderInspectorAddressRows.OrderInspectorRowAddressLineAddress2(),
        new OrderInspectorAddressRows.OrderInspectorRowAddressLineCity(),
        new OrderInspectorAddressRows.OrderInspectorRowAddressLineState(),
        new OrderInspectorAddressRows.OrderInspectorRowAddressLineZip(),
        new OrderInspectorAddressRows.OrderInspectorRowAddressLineCountry(),
        new OrderInspectorAddressRows.OrderInspectorRowAddressLinePhone(),
        new OrderInspectorAddressRows.OrderInspectorRowAddressLineEmail(),
        new OrderInspectorAddressRows.OrderInspectorRowAddressLineResidential()
    };

    public String getToolTip() {
      return addressProvider.getToolTip();
    }
  }

  /**
   * Editable Ship Via row. The value being edited and the value displayed come from different
   * lookups, and the drop-down lists the available ship systems.
   */
  public static class OrderInspectorRowShipVia extends OrderInspectorRow {

    @Override
    public Object getValue() {
      if (getOrder() == null) {
        return "";
      }
      // The value offered for editing is OrderService's effective ship via, with <not set> text
      // when it is unset.
      return OrderService.getEffectiveShipVia(getOrder()).toString("<not set>");
    }

    /**
     * <code>getDisplayValue</code> returns the value string to display with this row. Use only when
     * the value is dependant on the order.
     *
     * @return an <code>Object</code> value to display.
     */
    @Override
    public Object getDisplayValue() {
      if (getOrder() == null) {
        return "";
      }
      // The displayed text comes from CoreOrderService.getModulesShipVia, not from the effective
      // value that getValue and isSet use, so the shown text and the edited text can differ.
      return CoreOrderService.getModulesShipVia(getOrder()).toString("<not set>");
    }

    @Override
    public boolean isSet() {
      return getOrder() != null && OrderService.getEffectiveShipVia(getOrder()).isSet();
    }

    @NotNull
    @Override
    public Class getValueClass() {
      return String.class;
    }

    @NotNull
    @Override
    public String getName() {
      return "Ship Via";
    }

    @Override
    public @NotNull
    String getNature() {
      return "Order.shipVia";
    }

    @Override
    public boolean isEditableSpecific() {
      return true;
    }

    @Override
    public String[] getDropDownChoices() {
      return CoreShipHandler.getAvailableShipSystems();
    }

    /**
     * <code>getValueOrderStatus</code> returns the status to indicate this value. Use only when the
     * value is dependant on the order.
     *
     * @return an <code>OrderDataStatus</code> value to use for displaying the value.
     */
    @Override
    public OrderDataStatus getValueOrderStatus() {
      if (getOrder() == null) {
        return OrderDataStatus.NORMAL;
      }
      // Status from OrderService lets the table flag the ship via; with no order it is NORMAL.
      return OrderService.getShipViaStatus(getOrder());
    }

    @Override
    public void setValue(Object value) {
      if (getOrder() == null) {
        return;
      }
      // Wraps the chosen string in a DBString and stores it as the effective ship via through
      // OrderService; with no order nothing changes.
      OrderService.setEffectiveShipVia(getOrder(), DBString.of((String) value, true));
    }

    @NotNull
    @Override
    public String getToolTip() {
      return "The shipping service provider to use for this order";
    }
  }

  /**
   * Editable Ship Type row whose drop-down choices depend on the shipping module found for the
   * bound order.
   */
  public static class OrderInspectorRowShipType extends OrderInspectorRow {

    @Override
    public Object getValue() {
      if (getOrder() == null) {
        return "";
      }
      return OrderService.getEffectiveShipType(getOrder()).toString("<not set>");
    }

    /**
     * <code>getDisplayValue</code> returns the value string to display with this row. Use only when
     * the value is dependant on the order.
     *
     * @return an <code>Object</code> value to display.
     */
    @Override
    public Object getDisplayValue() {
      if (getOrder() == null) {
        return "";
      }
      return OrderService.getEffectiveShipType(getOrder()).toString("<not set>");
    }

    @Override
    public boolean isSet() {
      return getOrder() != null && OrderService.getEffectiveShipType(getOrder()).isSet();
    }

    @NotNull
    @Override
    public Class getValueClass() {
      return String.class;
    }

    @NotNull
    @Override
    public String getName() {
      return "Ship Type";
    }

    @Override
    public @NotNull
    String getNature() {
      return "Order.shipType";
    }

    @Override
    public boolean isEditableSpecific() {
      return true;
    }

    @Override
    public @Nullable
    String[] getDropDownChoices() {

      Order o = getOrder();

      if (o == null) {
        // Without an order there are no choices, and null is returned, not an empty array.
        return null;
      }

      ShippingModule sm = ShipHandler.getShippingModuleForOrder(o);

      // An unknown module offers the single choice Default instead of being asked for ship types.
      if (sm.isUnknown()) {
        return new String[] { "Default" };
      }

      // Otherwise the module lists the ship types for this order, converted to strings.
      return CoreUtil.toString(sm.getShipTypes(o));
    }

    /**
     * <code>getValueOrderStatus</code> returns the status to indicate this value. Use only when the
     * value is dependant on the order.
     *
     * @return an <code>OrderDataStatus</code> value to use for displaying the value.
     */
    @Override
    public OrderDataStatus getValueOrderStatus() {
      if (getOrder() == null) {
        return OrderDataStatus.NORMAL;
      }
      return OrderService.getShipTypeStatus(getOrder());
    }

    @Override
    public void setValue(Object value) {

      Order o = getOrder();

      if (o == null) {
        return;
      }

      // Wrapped the same way as in the ship via row before OrderService stores it.
      final DBString newShipType = DBString.of((String) value, true);

      OrderService.setEffectiveShipType(o, newShipType);
    }

    @NotNull
    @Override
    public String getToolTip() {
      return "The shipping service to use for this order";
    }
  }

  /**
   * Editable custom terms and conditions, stored as a custom field on the order under the
   * CUSTOM_TERMS_AND_CONDITIONS name.
   */
  public static class OrderInspectorRowCustomTermsAndConditions extends OrderInspectorRow {

    @Override
    public Object getValue() {
      if (getOrder() == null) {
        return "";
      }
      return getOrder().getCustomTermsAndConditions();
    }

    @Override
    public boolean isSet() {
      return getOrder() != null && getOrder().getCustomTermsAndConditions().isSet();
    }

    @NotNull
    @Override
    public Class getValueClass() {
      return String.class;
    }

    @NotNull
    @Override
    public String getName() {
      return "Custom Terms And Conditions";
    }

    @Override
    public boolean isEditableSpecific() {
      return true;
    }

    @Override
    public void setValue(Object value) {
      if (getOrder() == null) {
        return;
      }
      // This passes the CustomNames constant itself; the payment row passes the constant's
      // getName() string.
      getOrder().setCustom(Order.CustomNames.CUSTOM_TERMS_AND_CONDITIONS, (String) value);
    }

    @NotNull
    @Override
    public String getToolTip() {
      return "The Custom Terms and Conditions for your record";
    }
  }

  /**
   * Editable customer number stored as a custom order field. An empty number counts as unset and
   * shows <not set>.
   */
  public static class OrderInspectorRowCustomerNo extends OrderInspectorRow {

    @Override
    public Object getValue() {
      if (getOrder() == null) {
        return "";
      }
      // This runs after the null check above, so the branch only handles an empty customer number.
      if (!isSet()) {
        return "<not set>";
      }
      return getOrder().getCustomerNumber();
    }

    @Override
    public boolean isSet() {
      return getOrder() != null && !getOrder().getCustomerNumber().isEmpty();
    }

    @NotNull
    @Override
    public Class getValueClass() {
      return String.class;
    }

    @NotNull
    @Override
    public String getName() {
      return "Customer #";
    }

    @Override
    public boolean isEditableSpecific() {
      return true;
    }

    @Override
    public void setValue(Object value) {
      if (getOrder() == null) {
        return;
      }
      getOrder().setCustom(Order.CustomNames.CUSTOMER_NUMBER, (String) value);
    }

    @NotNull
    @Override
    public String getToolTip() {
      return "The customer number for your records";
    }
  }

  /**
   * Editable PO number. Unlike the customer number, it is a DBString stored directly with
   * setPoNumber.
   */
  public static class OrderInspectorRowPoNo extends OrderInspectorRow {

    @Override
    public Object getValue() {
      if (getOrder() == null) {
        return "";
      }
      if (!isSet()) {
        return "<not set>";
      }
      return getOrder().getPoNumber();
    }

    @Override
    public boolean isSet() {
      return getOrder() != null && !getOrder().getPoNumber().isEmpty();
    }

    @NotNull
    @Override
    public Class getValueClass() {
      return DBString.class;
    }

    @NotNull
    @Override
    public String getName() {
      return "PO Number";
    }

    @Override
    public boolean isEditableSpecific() {
      return true;
    }

    @Override
    public void setValue(Object value) {
      if (getOrder() == null) {
        return;
      }
      // The editor must supply a DBString, matching getValueClass.
      getOrder().setPoNumber((DBString) value);
    }

    @NotNull
    @Override
    public String getToolTip() {
      return "The purcharce order number for your records";
    }
  }

  /**
   * Editable payment text kept as a custom field keyed by PAYMENT_TYPE's name. isSet asks
   * hasCustom for the same key.
   */
  public static class OrderInspectorRowPayment extends OrderInspectorRow {

    @Override
    public Object getValue() {
      if (getOrder() == null) {
        return "";
      }
      if (!isSet()) {
        return "<not set>";
      }
      return getOrder().getCustom(Order.CustomNames.PAYMENT_TYPE.getName());
    }

    @Override
    public boolean isSet() {
      return getOrder() != null && getOrder().hasCustom(Order.CustomNames.PAYMENT_TYPE.getName());
    }

    @NotNull
    @Override
    public Class getValueClass() {
      return String.class;
    }

    @NotNull
    @Override
    public String getName() {
      return "Payment";
    }

    @Override
    public boolean isEditableSpecific() {
      return true;
    }

    @Override
    public void setValue(Object value) {
      if (getOrder() == null) {
        return;
      }
      getOrder().setCustom(Order.CustomNames.PAYMENT_TYPE.getName(), (String) value);
    }

    @NotNull
    @Override
    public String getToolTip() {
      return "The payment information for your records";
    }
  }

  /**
   * Header row for the order's boxes: its value counts the visible boxes, and its children are one
   * box header per visible box.
   */
  public static class OrderInspectorRowBoxesHeader extends OrderInspectorRow {

    @Override
    public Object getValue() {
      final Order o = getOrder();
      if (o == null) {
        return "";
      }
      final OrderBox[] visibleBoxes = o.getVisibleBoxes();
      return String.format("[%d %s]", visibleBoxes.length,
          visibleBoxes.length == 1 ? " box" : " boxes");
    }

    @NotNull
    @Override
    public Class getValueClass() {
      return String.class;
    }

    @NotNull
    @Override
    public String getName() {
      return "Boxes";
    }

    @Override
    public boolean isEditableSpecific() {
      return false;
    }

    @NotNull
    @Override
    public OrderInspectorRow[] getChildren() {
      final Order o = getOrder();
      // With no order or no box at all, an empty array is returned instead of null, as the NotNull
      // annotation requires.
      if (o == null || o.getBoxes().length == 0) {
        return new OrderInspectorRow[0];
      }

      final OrderBox[] visibleBoxes = o.getVisibleBoxes();

      // New box header rows are built on every call, each bound to the order and to the visible
      // box at the same index.
      final OrderInspectorBoxRow[] currentBoxes = new OrderInspectorBoxRow[visibleBoxes.length];
      for (int i = 0; i < currentBoxes.length; i++) {
        currentBoxes[i] = new OrderInspectorBoxRowHeader();
        currentBoxes[i].setOrder(o);
        currentBoxes[i].setOrderBox(visibleBoxes[i]);
      }
      return currentBoxes;
    }

    @Override
    public boolean hasChildren() {
      final Order o = getOrder();
      return o != null && o.getBoxes().length > 0;
    }

    @NotNull
    @Override
    public String getToolTip() {
      return "The box or boxes this order will be shipped in";
    }
  }

  /**
   * Row for one box. It shows the total item quantity and expands into six fixed box rows followed
   * by one row per item line in the box.
   */
  public static class OrderInspectorBoxRowHeader extends OrderInspectorBoxRow {

    @Override
    @NotNull
    public String getName() {
      final OrderBox box = getBox();
      // A header whose box is gone is labelled Deleted Box, and hasChildren then reports no
      // children.
      if (box == null) {
        return "Deleted Box";
      }

      // Box numbers are stored from zero and shown from one, so box number 0 is labelled Box 1.
      return "Box " + (1 + box.getBoxNumber().intValue());
    }

    @Override
    public Object getValue() {
      final OrderBox box = getBox();
      if (box == null) {
        return "";
      }
      // Sums quantities, not lines: a box holding 2 of one part and 3 of another shows 5 items.
      int ic = 0;
      for (OrderItem item : box.getItemsBag()) {
        ic += item.getQuantity().intValue();
      }
      return String.format("[%d %s]", ic, ic == 1 ? " item" : " items");
    }

    @NotNull
    @Override
    public Class<?> getValueClass() {
      return String.class;
    }

    @Override
    public boolean isEditableSpecific() {
      return false;
    }

    @Override
    @NotNull
    public OrderInspectorRow[] getChildren() {

      final OrderBox box = getBox();
      // With no box there are no item rows, but the six fixed rows are still created.
      int itemsNumber = box != null ? box.getItemsBag().size() : 0;
      // Fixed rows occupy indexes 0 to 5 and item rows start at this index, so adding or removing
      // a fixed row means changing this number too.
      int nonItemRows = 6;

      // For a box with 3 item lines the array has 9 entries, with the items at indexes 6, 7 and 8.
      final OrderInspectorBoxRow[] boxRows = new OrderInspectorBoxRow[nonItemRows + itemsNumber];

      boxRows[0] = new OrderInspectorRowBoxCalculatedWeight();
      boxRows[1] = new OrderInspectorRowBoxActualWeight();
      // Shipping section holding the description, declared value, package size and its three
      // dimensions, and the two insurance rows. The section class appends module and provider rows
      // after these.
      boxRows[2] = new OrderInspectorRowBoxShipOptionsSection("Shipping",
          new OrderInspectorBoxRow[] { new OrderInspectorRowBoxDescriptionOfGoods(),
              new OrderInspectorRowBoxDeclaredValue(),
              new OrderInspectorRowBoxPackageSize(),
              new OrderInspectorRowBoxPackageSizeWidth(),
              new OrderInspectorRowBoxPackageSizeHeight(),
              new OrderInspectorRowBoxPackageSizeLength(),
              new OrderInspectorBoxRowInsuranceValue(),
              new OrderInspectorBoxRowUniversalInsuranceType()
          });
      boxRows[3] = new OrderInspectorRowBoxActualShipCost();
      boxRows[4] = new OrderInspectorRowBoxTracking();
      boxRows[5] = boxRow(OrderBoxFieldDescriptions.overrideItemsField);

      // Item rows follow the order of the box's item bag through getItem(i). The box is non-null
      // whenever this loop runs, because itemsNumber is 0 without a box.
      for (int i = 0; i < itemsNumber; i++) {
        OrderInspectorRowBoxItem itemRow = new OrderInspectorRowBoxItem();
        itemRow.setOrderItem(box.getItem(i));
        boxRows[nonItemRows + i] = itemRow;
      }

      // A single final pass binds the order and box onto every row, item rows included, so none of
      // the rows above needs binding where it is created.
      for (OrderInspectorBoxRow row : boxRows) {
        row.setOrder(getOrder());
        row.setOrderBox(getBox());
      }

      return boxRows;
    }

    @Override
    public boolean hasChildren() {
      return getBox() != null;
    }
  }

  /**
   * Box-level counterpart of OrderInspectorRowSection: a fixed name and fixed children, bound to
   * this row's order and box each time they are requested.
   */
  public static class OrderInspectorRowBoxSection extends OrderInspectorBoxRow {

    public OrderInspectorRowBoxSection(String name, OrderInspectorBoxRow[] children) {
      this.children = children;
      this.name = name;
    }

    private final OrderInspectorBoxRow[] children;
    private final String name;

    @Override
    @NotNull
    public Object getValue() {
      return "";
    }

    @NotNull
    @Override
    public Class<?> getValueClass() {
      return String.class;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public boolean isEditableSpecific() {
      return false;
    }

    @Override
    public InspectorRowProvider[] getChildren() {
      for (OrderInspectorBoxRow row : children) {
        row.setOrder(getOrder());
        row.setOrderBox(getBox());
      }
      return children;
    }

    @Override
    public boolean hasChildren() {
      return children.length > 0;
    }

    @Override
    public boolean equals(Object obj) {
      if (!super.equals(obj)) {
        return false;
      }
      OrderInspectorRowBoxSection iobj = (OrderInspectorRowBoxSection) obj;
      return name.equals(iobj.name);
    }
  }

  /**
   * Shipping section of a box. Its children are the fixed rows, then the shipping module's
   * per-package rows for the order, then the rows that the per-package option providers give for
   * this box.
   */
  public static class OrderInspectorRowBoxShipOptionsSection extends OrderInspectorRowBoxSection {

    public OrderInspectorRowBoxShipOptionsSection(String name, OrderInspectorBoxRow[] children) {
      super(name, children);
    }

    @Override
    public InspectorRowProvider[] getChildren() {

      // Binds the order and box onto the fixed rows before the dynamic rows are collected.
      final InspectorRowProvider[] superChildren = super.getChildren();

      if (getOrder() == null) {
        return superChildren;
      }

      ArrayList<OrderInspectorBoxRow> dynamicOptions = new ArrayList<>();

      ShippingModule sm = ShipHandler.getShippingModuleForOrder(getOrder());
      ShippingModuleUI mgr = (ShippingModuleUI) sm.getShippingModuleUIProvider();

      // Module rows are added before provider rows, which sets their order in the result.
      dynamicOptions.addAll(Arrays.asList(mgr.getPerPackageOptions(getOrder())));

      PerPackageOptionProviders options = PerPackageOptionProviders.getInstance();
      dynamicOptions.addAll(options.allInspectorBoxRowsFor(getBox()));

      // When both sources are empty, the fixed rows are returned without copying.
      if (dynamicOptions.size() == 0) {
        return superChildren;
      }

      // The dynamic rows are not bound by the parent call, so they receive the order and box here.
      for (OrderInspectorBoxRow row : dynamicOptions) {
        row.setOrder(getOrder());
        row.setOrderBox(getBox());
      }

      // For 8 fixed rows and 3 dynamic rows the array holds 11, with the dynamic rows at indexes 8
      // to 10.
      InspectorRowProvider[] children = new InspectorRowProvider[superChildren.length
          + dynamicOptions.size()];

      System.arraycopy(superChildren, 0, children, 0, superChildren.length);

      for (int i = 0; i < dynamicOptions.size(); i++) {
        children[i + superChildren.length] = dynamicOptions.get(i);
      }

      return children;
    }

    @NotNull
    @Override
    public String getToolTip() {
      return "The shipping options for this particular box";
    }
  }

  /**
   * Read-only weight that OrderBoxService computes from the box contents. It is formatted in the
   * preferred weight unit, whose abbreviation is also part of the row name.
   */
  public static class OrderInspectorRowBoxCalculatedWeight extends OrderInspectorBoxRow {

    @Override
    @NotNull
    public String getName() {
      return "Calculated Weight (" + Preferences.getInstance().getWeightUnits().getAbbreviation()
          + ")";
    }

    @Override
    public Object getValue() {
      final OrderBox box = getBox();
      if (box == null) {
        return "";
      }

      // A DBUnsetException from this call chain becomes the <unable to calculate> text instead of
      // reaching the table.
      try {
        return OrderBoxService.calculateWeight(box)
            .toStringWithUnitDecimals(Preferences.getInstance().getWeightUnits());
      } catch (DBUnsetException e) {
        return "<unable to calculate>";
      }
    }

    @NotNull
    @Override
    public Class getValueClass() {
      return String.class;
    }

    @Override
    public boolean isEditableSpecific() {
      return false;
    }

    @Override
    public boolean isSet() {
      final OrderBox box = getBox();
      // isSet computes the weight again instead of reusing the value last shown.
      return box != null && OrderBoxService.calculateWeight(box).isSet();
    }

    @NotNull
    @Override
    public String getToolTip() {
      return "The weight of this box as calculated using the Products screen's weight per part number";
    }
  }

  /**
   * Editable manual weight for the box, kept apart from the calculated weight; null clears it.
   */
  public static class OrderInspectorRowBoxActualWeight extends OrderInspectorBoxRow {

    @Override
    public @NotNull
    String getNature() {
      return "OrderBox.weight";
    }

    @Override
    @NotNull
    public String getName() {
      return "Override Weight (" + Preferences.getInstance().getWeightUnits().getAbbreviation() + ")";
    }

    @Override
    public Object getValue() {
      final OrderBox box = getBox();
      if (box == null) {
        return "<not set>";
      }

      try {
        // Shown in the preferred unit; a DBUnsetException raised here is displayed as <not set>.
        return box.getWeight().toStringWithUnitDecimals(Preferences.getInstance().getWeightUnits());
      } catch (DBUnsetException e) {
        return "<not set>";
      }
    }

    @NotNull
    @Override
    public Class<?> getValueClass() {
      return DBWeight.class;
    }

    @Override
    public boolean isEditableSpecific() {
      return true;
    }

    @Override
    public boolean isSet() {
      final OrderBox box = getBox();
      return box != null && box.getWeight().isSet();
    }

    @Override
    public void setValue(@Nullable Object value) {
      final OrderBox box = getBox();
      if (box == null) {
        return;
      }
      // Null stores an argument-less DBWeight.of(); otherwise the editor must supply a DBWeight,
      // matching getValueClass.
      if (value == null) {
        box.setWeight(DBWeight.of());
      } else {
        box.setWeight((DBWeight) value);
      }
    }

    @NotNull
    @Override
    public String getToolTip() {
      return "The manually entered weight for this box";
    }
  }

  /**
   * Editable box description. The table shows the effective description from OrderBoxService,
   * while editing works on the value stored in the box's ship options.
   */
  public static class OrderInspectorRowBoxDescriptionOfGoods extends OrderInspectorBoxRow {

    @Override
    @NotNull
    public String getName() {
      return "Description";
    }

    @Override
    public Object getDisplayValue() {
      if (getBox() == null) {
        return "<not set>";
      }
      return OrderBoxService.getEffectiveGeneralDescription(getBox()).toString("<not set>");
    }

    @NotNull
    @Override
    public Object getValue() {
      if (getBox() == null) {
        return DBString.of();
      }
      return getBox().getShipOptions().getGeneralDescription();
    }

    @NotNull
    @Override
    public Class<?> getValueClass() {
      return DBString.class;
    }

    @Override
    public boolean isEditableSpecific() {
      return true;
    }

    @Override
    public boolean isSet() {
      // Follows the stored description only, not the effective one that getDisplayValue shows.
      return getBox() != null && getBox().getShipOptions().getGeneralDescription().isNotEmpty();
    }

    @Override
    public void setValue(Object value) {
      if (getBox() == null) {
        return;
      }
      // Null is stored as an argument-less DBString.of().
      getBox().getShipOptions().setGeneralDescription(
          value == null ? DBString.of() : (DBString) value);
    }

    @NotNull
    @Override
    public String getToolTip() {
      return "A description of the goods in this box for e.g. customs purposes";
    }

    @Override
    public @NotNull
    String getNature() {
      return "OrderBox.generalDescription";
    }
  }

  /**
   * Editable declared value. The display uses the effective value from OrderBoxService, while
   * editing and isSet use the value stored on the box.
   */
  public static class OrderInspectorRowBoxDeclaredValue extends OrderInspectorBoxRow {

    @Override
    @NotNull
    public String getName() {
      return "Declared Value";
    }

    @Override
    public Object getDisplayValue() {
      if (getBox() == null) {
        return "<not set>";
      }
      return OrderBoxService.getEffectiveDeclaredValue(getBox()).toString("<not set>");
    }

    @Override
    public Object getValue() {
      if (getBox() == null) {
        return DBString.of();
      }
      return getBox().getDeclaredValue();
    }

    @Override
    public @NotNull
    String getNature() {
      return "OrderBox.declaredValue";
    }

    @NotNull
    @Override
    public Class<?> getValueClass() {
      return DBMoney.class;
    }

    @Override
    public boolean isEditableSpecific() {
      return true;
    }

    @Override
    public boolean isSet() {
      return getBox() != null && getBox().getDeclaredValue().isSet();
    }

    @Override
    public void setValue(Object value) {
      if (getBox() == null) {
        return;
      }
      // The edited value must be a DBMoney, matching getValueClass.
      getBox().setDeclaredValue((DBMoney) value);
    }

    @NotNull
    @Override
    public String getToolTip() {
      return "The declared value of the goods in this box for e.g. customs purposes";
    }
  }

  /**
   * Editable package size chosen from named containers. The shown text is the box's effective
   * container from OrderBoxService.
   */
  public static class OrderInspectorRowBoxPackageSize extends OrderInspectorBoxRow {

    @Override
    @NotNull
    public String getName() {
      return "Package Size";
    }

    @Override
    public Object getValue() {
      if (getBox() == null) {
        return "<not set>";
      }

      final Container container = OrderBoxService.getEffectiveContainer(getBox());
      if (container == null) {
        return "<not set>";
      }

      return container.toString();
    }

    @NotNull
    @Override
    public Class<?> getValueClass() {
      return String.class;
    }

    @Override
    public String[] getDropDownChoices() {
      // The choices are all container names plus a Custom... entry, which the three-argument
      // setValue treats as a request to create a new container.
      List<String> containerNames = ContainerBuffer.getInstance().getAllNames();
      containerNames.add("Custom...");
      return SUtility.toString(containerNames);
    }

    @Override
    public boolean isEditableSpecific() {
      return true;
    }

    @Override
    public boolean isSet() {
      return getBox() != null && getBox().getContainerID().isSet();
    }

    /**
     * Three-argument variant that receives the parent and editor control so it can open the
     * container dialog. Every other choice is handled by the one-argument variant.
     */
    @Override
    public void setValue(@NotNull Object parent, @Nullable Object editorControl,
        @Nullable Object value) {

      if (getBox() == null) {
        return;
      }

      // A null or empty choice clears the container id.
      if (value == null || ((String) value).isEmpty()) {
        getBox().setContainerID(DBLong.of());
        return;
      }

      // The Custom... entry opens the container dialog synchronously on the SWT thread, with the
      // given Shell and editor Control as its parents; the box itself is not changed here.
      if (((String) value).equals("Custom...")) {
        final CreateContainerController dlg = new CreateContainerController(
            (Shell) parent, (Control) editorControl);
        SwtThread.syncExec(new Runnable() {
          @Override
          public void run() {
            dlg.initView();
            dlg.show();
          }
        });
      } else {
        // Any other name goes to the one-argument variant, which looks the name up.
        setValue(value);
      }
    }

    @Override
    public void setValue(@NotNull Object value) {
      if (getBox() == null) {
        return;
      }

      // The lookup is by display name. A name that matches no container clears the id instead of
      // keeping the previous one, and the one-argument variant has no special case for Custom....
      final Container container = ContainerBuffer.getInstance().getContainerByName(
          (String) value);

      if (container != null) {
        getBox().setContainerID(container.getPk());
      } else {
        getBox().setContainerID(DBLong.of());
      }
    }

    @NotNull
    @Override
    public String getToolTip() {
      return
          "The size of packaging this box will use based on the options available in the Package Sizes settings";
    }

    @Override
    public @NotNull
    String getNature() {
      return "OrderBox.containerPackageSize";
    }

    /**
     * Indicates whether the row's drop-down widget is read-only
     *
     * @return <code>true</code> if the row declares a read-only drop-down.
     */
    @Override
    public boolean isReadOnlyDropDown() {
      return true;
    }
  }

  /**
   * Width row. It reads the effective width that OrderBoxService gives for the box and stores
   * manual widths on the box.
   */
  public static class OrderInspectorRowBoxPackageSizeWidth extends
      OrderInspectorRowBoxLength {

    public OrderInspectorRowBoxPackageSizeWidth() {
      super("Package Width", "The width of the packaging for this box");
    }

    @Override
    public DBLength getDBLength() {
      if (getBox() == null) {
        return DBLength.of();
      }
      return OrderBoxService.getEffectiveContainerWidth(getBox());
    }

    @Override
    public void setDBLength(@NotNull DBLength value) {
      if (getBox() == null) {
        return;
      }
      // An unset value leaves any container id in place and only stores the unset width.
      if (value.isSet() && getBox().getContainerID().isSet()) {
        getBox().setContainerID(
            DBLong.of()); // New manual entry resets container ID and thus enables
        // any changes to take effect.
      }
      getBox().setContainerWidth(value);
    }
  }

  /**
   * Base for the three dimension rows. Subclasses supply getDBLength and setDBLength, and this
   * class converts between those lengths and decimals in the preferred length unit.
   */
  public abstract static class OrderInspectorRowBoxLength extends OrderInspectorBoxRow {

    public OrderInspectorRowBoxLength(String name, String tooltip) {
      this.name = name;
      this.tooltip = tooltip;
    }

    private final String name;
    private final String tooltip;

    /**
     * Read from Preferences on each call, so a change of unit shows up the next time the row is
     * drawn or edited.
     */
    public DBLength.Unit getUnits() {
      return Preferences.getInstance().getLengthUnits();
    }

    @Override
    @NotNull
    public String getName() {
      // The unit abbreviation is added in parentheses, so the width row is named Package Width
      // followed by that abbreviation.
      return name + " (" + getUnits().getAbbreviation() + ")";
    }

    public abstract DBLength getDBLength();

    @Override
    public Object getValue() {
      // Formats the length in the preferred unit, with <not set> for an unset length.
      return getDBLength().toStringWithDecimals(getUnits(), "<not set>");
    }

    @NotNull
    @Override
    public Class getValueClass() {
      return DBDecimal.class;
    }

    @Override
    public boolean isEditableSpecific() {
      return true;
    }

    @Override
    public boolean isSet() {
      return getDBLength().isSet();
    }

    public abstract void setDBLength(DBLength value);

    @Override
    public void setValue(Object value) {
      // The edited decimal is read as a number of the preferred unit: entering 12 stores
      // DBLength.of(12, unit). The value must be a DBDecimal, matching getValueClass.
      final DBDecimal dv = (DBDecimal) value;
      setDBLength(DBLength.of(dv, getUnits()));
    }

    @Override
    public String getToolTip() {
      return tooltip;
    }
  }

  /**
   * Height row; it follows the same rules as the width row, using the effective container height.
   */
  public static class OrderInspectorRowBoxPackageSizeHeight extends
      OrderInspectorRowBoxLength {

    public OrderInspectorRowBoxPackageSizeHeight() {
      super("Package Height", "The height of the packaging for this box");
    }

    @Override
    public DBLength getDBLength() {
      if (getBox() == null) {
        return DBLength.of();
      }
      return OrderBoxService.getEffectiveContainerHeight(getBox());
    }

    @Override
    public void setDBLength(@NotNull DBLength value) {
      if (getBox() == null) {
        return;
      }
      if (value.isSet() && getBox().getContainerID().isSet()) {
        getBox().setContainerID(
            DBLong.of()); // New manual entry resets container ID and thus enables
        // any changes to take effect.
      }
      getBox().setContainerHeight(value);
    }
  }

  /**
   * Length row; it follows the same rules as the width row, using the effective container length.
   */
  public static class OrderInspectorRowBoxPackageSizeLength extends
      OrderInspectorRowBoxLength {

    public OrderInspectorRowBoxPackageSizeLength() {
      super("Package Length", "The length of the packaging for this box");
    }

    @Override
    public DBLength getDBLength() {
      if (getBox() == null) {
        return DBLength.of();
      }
      return OrderBoxService.getEffectiveContainerLength(getBox());
    }

    @Override
    public void setDBLength(@NotNull DBLength value) {
      if (getBox() == null) {
        return;
      }
      if (value.isSet() && getBox().getContainerID().isSet()) {
        getBox().setContainerID(
            DBLong.of()); // New manual entry resets container ID and thus enables
        // any changes to take effect.
      }
      getBox().setContainerLength(value);
    }
  }

  /**
   * Read-only ship cost stored on the box; with no box it shows an empty string.
   */
  public static class OrderInspectorRowBoxActualShipCost extends OrderInspectorBoxRow {

    @Override
    @NotNull
    public String getName() {
      return "Ship Cost";
    }

    @Override
    public Object getValue() {
      if (getBox() == null) {
        return "";
      }
      return getBox().getActualShipCost();
    }

    @NotNull
    @Override
    public Class<?> getValueClass() {
      return DBMoney.class;
    }

    @Override
    public boolean isEditableSpecific() {
      return false;
    }

    @Override
    public boolean isSet() {
      return getBox() != null && getBox().getActualShipCost().isSet();
    }

    @NotNull
    @Override
    public String getToolTip() {
      return "The (estimated) ship cost charged for this box";
    }
  }

  /**
   * Read-only tracking number from OrderBoxService's effective lookup, with <not set> when there
   * is none.
   */
  public static class OrderInspectorRowBoxTracking extends OrderInspectorBoxRow {

    @Override
    @NotNull
    public String getName() {
      return "Tracking Number";
    }

    @Override
    public Object getValue() {
      if (getBox() == null) {
        return "<not set>";
      }
      return OrderBoxService.getEffectiveTrackingNumber(getBox()).toString("<not set>");
    }

    @NotNull
    @Override
    public Class<?> getValueClass() {
      return String.class;
    }

    @Override
    public boolean isEditableSpecific() {
      return false;
    }

    @Override
    public boolean isSet() {
      return getBox() != null && OrderBoxService.getEffectiveTrackingNumber(getBox()).isSet();
    }

    @NotNull
    @Override
    public String getToolTip() {
      return "The tracking number for this box";
    }
  }

  /**
   * Leaf row for one item line inside a box. The box header sets its item before binding the order
   * and box.
   */
  public static class OrderInspectorRowBoxItem extends OrderInspectorBoxRow {

    public void setOrderItem(OrderItem item) {
      this.item = item;
    }

    public OrderItem getOrderItem() {
      return item;
    }

    private OrderItem item;

    @Override
    public Object getValue() {
      // Shows the quantity followed by the part number's string form, so a quantity of 3 gives
      // text starting with [3 x Part #.
      return String.format("[%d x Part # %s]", item.getQuantity().intValue(), item.getPartNumber());
    }

    @NotNull
    @Override
    public Class getValueClass() {
      return String.class;
    }

    @NotNull
    @Override
    public String getName() {
      return "Item";
    }

    @Override
    public boolean isEditableSpecific() {
      return false;
    }

    @Override
    @Nullable
    public OrderInspectorRow[] getChildren() {
      return null;
    }

    @NotNull
    @Override
    public OrderDataStatus getValueOrderStatus() {
      // Items that fail CoreOrderItemService.isValid are marked ERRONEOUS so the table can flag
      // them.
      return CoreOrderItemService.isValid(getOrderItem()) ? OrderDataStatus.NORMAL :
          OrderDataStatus.ERRONEOUS;
    }

    @Override
    public boolean hasChildren() {
      return false;
    }

    @NotNull
    @Override
    public String getToolTip() {
      return "A line item in this box";
    }

    @Override
    public boolean equals(Object obj) {

      if (!super.equals(obj)) {
        return false;
      }

      OrderInspectorRowBoxItem oo = (OrderInspectorRowBoxItem) obj;

      // Once super.equals has accepted obj, the rows are equal only when both items are null or
      // the items are equal.
      return (item == null) == (oo.item == null)
          && (item == null || item.equals(oo.item));
    }
  }

  /**
   * Header for the order's line items. Its value is the order's item quantity count, and its
   * children are one item header per entry in the order's item bag.
   */
  public static class OrderInspectorRowItemsHeader extends OrderInspectorRow {

    @Override
    public Object getValue() {
      if (getOrder() == null) {
        return "";
      }
      // getItemQuantityCount is called twice: once for the number and once to choose between the
      // singular and plural word.
      return String.format("[%d %s]", getOrder().getItemQuantityCount(),
          getOrder().getItemQuantityCount() == 1 ? " item" : "items");
    }

    @NotNull
    @Override
    public Class getValueClass() {
      return String.class;
    }

    @NotNull
    @Override
    public String getName() {
      return "Items";
    }

    @Override
    public boolean isEditableSpecific() {
      return false;
    }

    @NotNull
    @Override
    public OrderInspectorRow[] getChildren() {
      Order o = getOrder();

      // Returns an empty array, not null, when there is no order or the order has no items.
      if (o == null || o.getItemsBag().size() == 0) {
        return new OrderInspectorItemRow[0];
      }

      // New headers are made on each call, and the array is sized by the item bag, not by
      // quantities: an order with lines of 2 and 3 pieces yields 2 headers.
      OrderInspectorItemRow[] items = new OrderInspectorItemRow[o.getItemsBag().size()];

      for (int i = 0; i < o.getItemsBag().size(); i++) {
        items[i] = new OrderInspectorRows.OrderInspectorItemRowHeader();
        items[i].setOrderItem(o.getItem(i));
        items[i].setOrder(o);
      }

      return items;
    }

    @Override
    public boolean hasChildren() {
      Order o = getOrder();
      return o != null && o.getItemsBag().size() > 0;
    }

    @NotNull
    @Override
    public String getToolTip() {
      return "The line items in this order";
    }
  }

  /**
   * Lets the item header give an item to rows from two unrelated base classes,
   * OrderInspectorItemRow and the field-description row, through a single cast.
   */
  public interface ItemRow {

    void setOrderItem(OrderItem item);

    OrderItem getOrderItem();
  }

  /**
   * Base for order rows tied to one order item; equality also requires the same item.
   */
  public abstract static class OrderInspectorItemRow extends OrderInspectorRow implements
      ItemRow {

    public void setOrderItem(OrderItem item) {
      this.item = item;
    }

    public OrderItem getOrderItem() {
      return item;
    }

    protected OrderItem item;

    @Override
    public boolean equals(Object obj) {
      if (!super.equals(obj)) {
        return false;
      }
      OrderInspectorItemRow iobj = (OrderInspectorItemRow) obj;
      return (item == null) == (iobj.item == null)
          && (item == null || item.equals(iobj.item));
    }
  }

  /**
   * Field-description row for one item field. It reports the item, not the order, as its target
   * object.
   */
  public static class OrderInspectorRowItemFromFieldDescription extends
      OrderInspectorRowFromFieldDescription implements ItemRow {

    public OrderInspectorRowItemFromFieldDescription(FieldDescription description) {
      super(description);
    }

    public void setOrderItem(OrderItem item) {
      this.item = item;
    }

    public OrderItem getOrderItem() {
      return item;
    }

    protected OrderItem item;

    @Override
    public boolean equals(Object obj) {
      if (!super.equals(obj)) {
        return false;
      }
      OrderInspectorRowItemFromFieldDescription iobj = (OrderInspectorRowItemFromFieldDescription) obj;
      return (item == null) == (iobj.item == null)
          && (item == null || item.equals(iobj.item));
    }

    @Override
    public Object getTargetObject() {
      return getOrderItem();
    }
  }

  /**
   * Row for one line item of the order. Its value summarises quantity, unit weight and
   * description, and its children are one field-description row per entry of
   * OrderItemFieldDescriptions.allFields.
   */
  public static class OrderInspectorItemRowHeader extends OrderInspectorItemRow {

    @Override
    public @NotNull
    String getName() {
      // The part number falls back to an empty string, leaving just Item and a trailing space.
      return "Item " + item.getPartNumber().toString("");
    }

    public String getNature() {
      // The nature encodes the item's position in the order; index 2 gives Order.items[2].
      return String.format("Order.items[%d]", item.getIndexInTheOrder());
    }

    @Override
    public Object getValue() {
      // Starts as <unknown> and keeps that text when getting or formatting the effective unit
      // weight throws DBUnsetException.
      String uw = "<unknown>";
      try {
        uw = item.getEffectiveUnitWeight()
            .toStringWithUnitDecimals(Preferences.getInstance().getWeightUnits());
      } catch (DBUnsetException ignored) {
      }
      // Quantity, unit weight, weight unit abbreviation and description in one bracket. A quantity
      // of 2 gives text starting with [2 qty, and a missing description reads <no desc>.
      return String.format("[%d qty, %s %s ea., %s]",
          item.getQuantity().intValue(),
          uw,
          Preferences.getInstance().getWeightUnits().getAbbreviation(),
          item.getDescription().toString("<no desc>"));
    }

    @Override
    public @NotNull
    Class getValueClass() {
      return String.class;
    }

    @Override
    public boolean isEditableSpecific() {
      return false;
    }

    @Override
    public @NotNull
    OrderInspectorRow[] getChildren() {
      // One new row per field description, in allFields order. Each gets the order through
      // setOrder and the item through the ItemRow cast.
      final OrderInspectorRow[] itemRows = new OrderInspectorRow[OrderItemFieldDescriptions.allFields.length];
      for (int i = 0; i < itemRows.length; i++) {
        itemRows[i] = new OrderInspectorRowItemFromFieldDescription(
            OrderItemFieldDescriptions.allFields[i]);
        itemRows[i].setOrder(getOrder());
        ((ItemRow) itemRows[i]).setOrderItem(getOrderItem());
      }
      return itemRows;
    }

    @NotNull
    @Override
    public OrderDataStatus getValueOrderStatus() {
      // Same validity rule as the box item row, so an invalid item is flagged in both places.
      return CoreOrderItemService.isValid(getOrderItem()) ? OrderDataStatus.NORMAL :
          OrderDataStatus.ERRONEOUS;
    }

    @Override
    public boolean hasChildren() {
      // Children exist only when an order and an item are both bound.
      return getOrder() != null && getOrderItem() != null;
    }

    @Override
    public @NotNull
    String getToolTip() {
      return "A line item in this order";
    }
  }
}
