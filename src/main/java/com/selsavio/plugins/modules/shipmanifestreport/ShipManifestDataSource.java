/*
 * Adapts shipped orders to JasperReports rows, one ShipManifestOrderStub per order, with a company
 * name and date range repeated on every row. The public constructor locks each requested order,
 * copies what the report prints into a stub, and releases the lock. The report engine then
 * alternates next and getFieldValue to walk the stubs in the order the ids were given.
 * doReportTest builds an instance holding one hand-made order, so the layout can be filled without
 * stored orders.
 */
package com.selsavio.plugins.modules.shipmanifestreport;

import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.orders.OrderItem;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.data.OrderBuffer;
import com.selsavio.orders.OrderAddress;

import java.util.ArrayList;
import java.util.HashMap;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ShipManifestDataSource implements JRDataSource {

  public static void main(String[] args) throws Exception {
    doReportTest();
  }

  @NotNull
  protected static ShipManifestDataSource doReportTest() throws JRException {
    try {
      ShipManifestDataSource source = new ShipManifestDataSource();
      source.companyName = "Example Shipping Co";
      source.dateRange = "03/01/2007 - 04/01/2007";

      Order o = new Order();
      o.setOrderNumber(DBLong.of(63875));
      o.setCustom("CUSTOMER_NUMBER", "63418");

      OrderAddress oa = new OrderAddress();
      oa.setNameFirst(DBString.of("Stinky"));
      oa.setNameLast(DBString.of("McPitts"));
      oa.setAddress1(DBString.of("1337 Lol Way"));
      oa.setAddressApt(DBString.of("Apt 64"));
      oa.setCity(DBString.of("Laffo"));
      oa.setState(DBString.of("California"));
      oa.setZip(DBString.of("96969"));

      o.setBillingAddress(oa);
      o.setShippingAddress(oa);

      o.setShipVia(DBString.of("UPS"));
      o.setShipType(DBString.of("Ground"));

      OrderBox defBox = new OrderBox();
      // The stub reads box 0 for its tracking number, so the sample order needs at least this one
      // box.
      o.addBox(defBox);

      OrderItem.createItemInBox(defBox, 1, DBString.of("DNGR_BALL"), DBString.of("136"), DBString.of("This ball is very dangerous!"), DBMoney.of(), DBString.of(), DBString.of("Bin 32"), DBString.of());

      source.orderStubs.add(new ShipManifestOrderStub(o));
      return source;
    } catch (Exception e) {
      e.printStackTrace();
      throw new JRException(e.getMessage());
    }
  }

  @Nullable
  private String companyName = null;
  @Nullable
  private String dateRange = null;

  private ArrayList<ShipManifestOrderStub> orderStubs = new ArrayList<>();
  /**
   * Holds the same stubs keyed by order number; a repeated number replaces the earlier entry here,
   * while the list keeps both.
   */
  private HashMap<Long, ShipManifestOrderStub> orderStubMap = new HashMap<>();

  public ShipManifestDataSource(String companyName, String dateRange, @NotNull long[] orders) {
    this();
    this.companyName = companyName;
    this.dateRange = dateRange;
    OrderBuffer buffer = OrderBuffer.getInstance();
    for (long id : orders) {
      Order o = buffer.getAndLockOrder(id);
      try {
        ShipManifestOrderStub stub = new ShipManifestOrderStub(o);
        orderStubs.add(stub);
        orderStubMap.put(stub.getOrderNumber(), stub);
      } finally {
        // Releasing in finally frees the lock even when building the stub throws.
        buffer.releaseOrderLock(o);
      }
    }
  }

  private ShipManifestDataSource() {}

  /**
   * Starts at -1 so the first call to next moves to row 0; per-order fields can only be read after
   * next has returned true.
   */
  int counter = -1;

  @Nullable
  public Object getFieldValue(@NotNull JRField jrField) throws JRException {
    String fieldName = jrField.getName();
    if ("company_name".equals(fieldName))
      return companyName;
    if ("date_range".equals(fieldName))
      return dateRange;
    // The two header fields above are answered without touching the list; every other name reads
    // the current stub, and a name not matched below yields null.
    ShipManifestOrderStub stub = orderStubs.get(counter);
    if ("order_number".equals(fieldName))
      return stub.getOrderNumber();
    if ("customer_id".equals(fieldName))
      return stub.getCustomerID();
    if ("customer_name".equals(fieldName))
      return stub.getCustomerName();
    if ("ship_address".equals(fieldName))
      return stub.getShipAddress();
    if ("ship_method".equals(fieldName))
      return stub.getShipMethod();
    if ("products".equals(fieldName))
      return stub.getProducts();
    if ("tracking_no".equals(fieldName))
      return stub.getTrackingNumber();
    return null;
  }

  public boolean next() throws JRException {
    counter++;
    // With an empty list the first call returns false, so the report gets no rows.
    return counter < orderStubs.size();
  }
}
