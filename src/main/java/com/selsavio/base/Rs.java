/*
 * Singleton holder of application-wide state on top of CoreRs, constructed with a StoreAccounts
 * collection. It tracks groups of ids added under importGroupsLock, the true ids of the last order
 * import and the time of the last product import. Both import values are written to Preferences
 * whenever they are set, and load reads them back through the same setters, so save has nothing to
 * do. Changing the last-import ids also posts LastImportOrdersListDidChangeNotification with a
 * Boolean saying whether the import was automatic.
 */
package com.selsavio.base;

import com.google.common.collect.ImmutableList;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.util.CoreRs;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.importing.Importers;
import com.selsavio.registration.accounts.StoreAccount;
import com.selsavio.registration.accounts.StoreAccounts;
import com.selsavio.shipping.LastShippedOrders;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Rs extends CoreRs {

  public static final String LastImportOrdersListDidChangeNotification = "LastImportOrdersListDidChangeNotification";

  protected static Rs instance;
  private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
  @NotNull ReentrantLock importGroupsLock = new ReentrantLock ();
  private final ArrayList<long[]> importGroups = new ArrayList<long[]>();


  private LastShippedOrders lastShippedOrders;
  private List<Long> lastImportTrueIds;
  private long lastProductImportTime;

  public final Importers importers = new Importers();

  protected Rs() {
    super(new StoreAccounts());
  }

  public void addPropertyChangeListener(String property, PropertyChangeListener propertyChangeListener) {
    propertyChangeSupport.addPropertyChangeListener(property, propertyChangeListener);
  }

  public void removePropertyChangeListener(String property, PropertyChangeListener propertyChangeListener) {
    propertyChangeSupport.removePropertyChangeListener(property, propertyChangeListener);
  }

  /**
   * Double-checked creation: the unlocked test skips synchronization once an instance exists.
   */
  public static Rs getInstance() {
    if (instance == null) {
      synchronized(Rs.class) {
        if (instance == null) {
          instance = new Rs();
        }
      }
    }
    return instance;
  }

  /**
   * Replaces the singleton for all later getInstance calls and returns the new instance.
   */
  public static Rs setInstance(Rs newInstance) {
    synchronized(Rs.class) {
      instance = newInstance;
    }
    return instance;
  }

  @NotNull public ArrayList<long[]> getImportGroups() {
    // Returns the list itself, not a copy; addImportGroup appends to it while holding
    // importGroupsLock.
    return importGroups;
  }

  public int addImportGroup(long[] ids) {
    int index;
    importGroupsLock.lock();
    // The returned index is the group's position in importGroups, e.g. 0 for the first group
    // added.
    index = Rs.getInstance().importGroups.size();
    importGroups.add(ids);
    importGroupsLock.unlock();
    return index;
  }

  public void setLastShippedOrders(LastShippedOrders lastShippedOrders) {
    this.lastShippedOrders = lastShippedOrders;
  }

  public LastShippedOrders getLastShippedOrders() {
    return lastShippedOrders;
  }

  public long getLastImportOrderTrueId() {
    // Returns the first id of the last import, or 0 when none are recorded.
    if (lastImportTrueIds != null && lastImportTrueIds.size() > 0) return lastImportTrueIds.get(0);
    else return 0l;
  }

  public List<Long> getLastImportOrderTrueIds() {
    return lastImportTrueIds;
  }

  public void setLastImportOrderTrueIds(List<Long> lastImportTrueIds, boolean automatic) {
    this.lastImportTrueIds = lastImportTrueIds;
    // ImmutableList.copyOf throws on a null list or on null elements, so the ids must be non-null
    // to be stored.
    Preferences.put(RegistryKey.LAST_IMPORT_TRUE_IDS, ImmutableList.copyOf(lastImportTrueIds));
    NotificationCenter.defaultCenter().postNotification(Rs.LastImportOrdersListDidChangeNotification, new Boolean(automatic));
  }

  public long getLastProductImportTimeMillis() {
    return lastProductImportTime;
  }

  public void setLastProductImportTimeMillis(long lastProductImportTime) {
    this.lastProductImportTime = lastProductImportTime;
    Preferences.put(RegistryKey.LAST_PRODUCT_IMPORT_TIME, lastProductImportTime);
  }

  public void load() {
    // Stored values pass back through the setters, which store them again and post the change
    // notification with automatic set to false.
    List<Long> lastImportLong = (List<Long>) Preferences.get(RegistryKey.LAST_IMPORT_TRUE_IDS);
    setLastImportOrderTrueIds(lastImportLong, false);

    long lastProductImportLong = (Long) Preferences.get(RegistryKey.LAST_PRODUCT_IMPORT_TIME);
    setLastProductImportTimeMillis(lastProductImportLong);
  }

  public void save() {
    // nothing to save; values are stored in the preferences when set
  }

  @Nullable
  public StoreAccount getStoreOfOrder(@NotNull Order order) {
    // A store matches when both its orders source name and its store id equal the order's,
    // compared as DBString values. Non-store accounts are skipped, and the first match wins.
    for(Account account : stores.getAccounts()) {
      if (!(account instanceof StoreAccount)) continue;

      StoreAccount store = (StoreAccount) account;
      String ordersSourceName = store.getOrdersSourceName();
      if (order.getSource().equals(DBString.of(ordersSourceName)) && order.getStoreId().equals(DBString.of(store.getStoreId()))){
        return store;
      }
    }
    return null;
  }
  @NotNull
  public String  getStoreNameOfOrder(@NotNull Order order) {
    StoreAccount store = Rs.getInstance().getStoreOfOrder(order);
    // Falls back to CoreRs's naming when no store account matches the order.
    return (store != null) ? store.toString() : super.getStoreNameOfOrder(order);
  }
}
