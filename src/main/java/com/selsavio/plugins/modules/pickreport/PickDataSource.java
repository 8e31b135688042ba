/*
 * Feeds JasperReports one row per distinct item to pick, gathered from a set of orders. The public
 * constructor locks each order in OrderBuffer and walks its items. Items that share a part number
 * are merged into one PickItemStub by summing quantities, and stubs are kept in a list for row
 * order and a map for lookup. JasperReports then drives the cursor: next() advances counter and
 * getFieldValue() reads the current stub, repeating company name and date range on every row.
 * doReportTest() builds a fixed sample instead of reading orders.
 */
package com.selsavio.plugins.modules.pickreport;

import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderItem;
import com.selsavio.data.OrderBuffer;

import java.util.ArrayList;
import java.util.HashMap;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PickDataSource
  implements JRDataSource
{
  private @Nullable String companyName = null;
  /**
   * Row order is the order in which each part number first appears across the orders.
   */
  private final @NotNull ArrayList<PickItemStub> items = new ArrayList<PickItemStub>();
  /**
   * In the public constructor keys are part numbers; in doReportTest keys are item IDs.
   */
  private final @NotNull HashMap<String,PickItemStub> itemMap = new HashMap<String,PickItemStub>();
  private @Nullable String dateRange = null;
  
  @NotNull
  protected static PickDataSource doReportTest()
  {
    PickDataSource source = new PickDataSource();
    PickItemStub stub;
    
    source.companyName = "SelsaVio";
    
    stub = new PickItemStub("Danger Ball!", "DNGR_BALL", "Bin 64", "This ball is very dangerous!", 1);
    source.items.add(stub);
    source.itemMap.put(stub.getItemID(), stub);
    
    stub = new PickItemStub("Oranges", "fruit16", "fruit basket", "This is a bag of oranges. It has an excessively long description which really probably should be much shorter. Ultimately, the description should wrap in such a fashion that it does not get cropped or cut, and still looks correct.", 3.8);
    source.items.add(stub);
    source.itemMap.put(stub.getItemID(), stub);
    
    for(int i = 0; i < 120; i++) {
      stub = new PickItemStub("Item " + (i + 3), "item" + i, "Bin 32", "This is a very generic item.", 1.5);
      source.items.add(stub);
      source.itemMap.put(stub.getItemID(), stub);
    }
    
    source.dateRange = "03/01/2007 - 04/01/2007";
    
    return source;
  }
  
  private PickDataSource() { }
  
  @Nullable
  protected String getCompanyName()
  {
    return companyName;
  }
  
  @Nullable
  protected String getDataRange()
  {
    return dateRange;
  }
  
  @NotNull
  protected ArrayList<PickItemStub> getItems()
  {
    return items;
  }
  
  @NotNull
  protected HashMap<String,PickItemStub> getItemMap()
  {
    return itemMap;
  }
  
  public PickDataSource(String companyName, @NotNull long[] orders, String dateRange)
  {
    super();
    
    this.companyName = companyName;
    
    this.dateRange = dateRange;
    
    OrderBuffer buffer = OrderBuffer.getInstance();
    
    for(long id: orders) {
      Order order = buffer.getAndLockOrder(id);
      
      // The finally releases the order lock even when reading an item throws, so a failing order
      // does not stay locked.
      try {
        for(OrderItem item: order) {
          PickItemStub stub = itemMap.get(item.getPartNumber().toString());
          
          // The first sighting of a part number creates a stub and later sightings only add
          // quantity, e.g. quantities 2 and 3 of one part in two orders give one row of 5.
          if(stub == null) {
            stub = new PickItemStub(item.getItemId().toString("").trim(), item.getPartNumber().toString("").trim(), item.getEffectivePickLocation().toString("").trim(), item.getEffectiveDescription().toString("").trim(), item.getQuantity().intValue(0));
            items.add(stub);
            itemMap.put(stub.getPartNumber(), stub);
          } else {
            stub.addQuantity(item.getQuantity().intValue(0));
          }
        }
      } finally {
        buffer.releaseOrderLock(order);
      }
    }
  }
  
  @Nullable
  public Object getFieldValue(@NotNull JRField jrField)
    throws JRException
  {
    String fieldName = jrField.getName();
    
    // counter starts at -1, so next() must have returned true before this is called.
    PickItemStub stub = items.get(counter);
    
    if("item_id".equals(fieldName)) {
      return stub.getItemID();
    } else if("vendor_code".equals(fieldName)) {
      return stub.getPartNumber();
    } else if("location".equals(fieldName)) {
      return stub.getLocation();
    } else if("description".equals(fieldName)) {
      return stub.getDescription();
    } else if("quantity".equals(fieldName)) {
      return stub.getQuantity();
    } else if("company_name".equals(fieldName)) {
      return companyName;
    } else if("date_range".equals(fieldName)) {
      return dateRange;
    }
    
    // Any field name not matched above yields null.
    return null;
  }
  
  /**
   * Cursor into items; -1 means before the first row.
   */
  int counter = -1;
  
  public boolean next()
    throws JRException
  {
    // Each call moves one row; with 3 items the calls return true, true, true, then false.
    counter++;
    
    if(counter < items.size()) {
      return true;
    }
    
    return false;
  }
}
