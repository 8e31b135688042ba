/*
 * Defines inspector rows that show and edit fields of an order's address. AddressProvider picks
 * which address a row reads, and the type-based provider chooses ship to, bill to or ship from by
 * number. Each row subclass names a field, reads it through getAddress, shows "<not set>" when the
 * value is unset, and writes edits back. Edits to company, street, apt, city, state, postal code,
 * country and residential also set the address's validated flag to false; first name, last name,
 * phone and email edits leave it alone. The tax ID row stores its value in an order custom field
 * rather than on the address.
 */
package com.selsavio.data;

import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.inspector.OrderInspectorRow;
import com.selsavio.orders.OrderAddress;
import com.selsavio.orders.OrderAddressService;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OrderInspectorAddressRows {

  public static abstract class AddressProvider {
    @Nullable public abstract OrderAddress getAddress(Order order);
    
    public abstract String getName();

    /**
     * Returns null unless a subclass overrides it; TypeBasedAddressProvider returns a key for each
     * type.
     */
    @Nullable public String getNature() {
      return null;
    }
    
    public abstract String getToolTip();
  }

  /**
   * Type 0 is the ship to address, 1 the bill to address, anything else the ship from address.
   */
  public static class TypeBasedAddressProvider extends AddressProvider {
    /**
     * 0 selects ship to, 1 bill to, and any other value ship from.
     */
    private final int type;

    public TypeBasedAddressProvider(int type) {
      this.type = type;
    }
    
    @Override
    @Nullable public OrderAddress getAddress(@Nullable Order order) {
      // A null order yields a null address instead of throwing.
      if(order == null) return null;
      switch(type) {
        case 0: return order.getShippingAddress();
        case 1: return order.getBillingAddress();
        default: return order.getFromAddress();
      }
    }
    
    @Override
    public String getName() {
      // Starts from "Ship From" so every type other than 0 and 1, for example 2 or -1, keeps that
      // name.
      String name = "Ship From";
      switch(type) {
        case 0: name = "Ship To"; break;
        case 1: name = "Bill To"; break;
      }
      return name;
    }

    @Override
    public String getNature() {
      switch(type) {
        case 0:  return "Order.shipTo";
        case 1:  return "Order.billTo";
        default: return "Order.shipFrom";
      }
    }

    @Override
    @NotNull public String getToolTip() {
      switch(type) {
        case 0:  return "The address to which the order will be shipped";
        case 1:  return "The address of the party billed for the order";
        default: return "The address from where the order will be shipped";
      }
    }

    @Override
    public boolean equals(Object obj) {
      if(obj instanceof TypeBasedAddressProvider) {
        TypeBasedAddressProvider another = (TypeBasedAddressProvider)obj;
        // Providers are equal exactly when their type numbers match.
        return type == another.type;
      }
      return false;
    }

  }

  public static abstract class OrderInspectorRowAddressLine extends OrderInspectorRow {
    /**
     * Must be set through setAddressProvider before getAddress is used, or getAddress throws
     * NullPointerException.
     */
    private AddressProvider addressProvider;

    protected void setAddressProvider(AddressProvider addressProvider) {
      this.addressProvider = addressProvider;
    }

    public boolean hasChildren() { return false; }

    @Override
    public boolean equals(Object obj) {
      if(!super.equals(obj))
        return false;
      OrderInspectorRowAddressLine iobj = (OrderInspectorRowAddressLine)obj;
      // Unequal when exactly one side has no address; two null addresses count as equal.
      if((getAddress() == null) != (iobj.getAddress() == null))
        return false;
      return getAddress() == null || getAddress().equals(iobj.getAddress());
    }

    @Nullable protected OrderAddress getAddress() {
      // Resolved again on each call from the row's current order, so the row follows whichever
      // order it is showing.
      return addressProvider.getAddress(getOrder());
    }

    public boolean isEditableSpecific() { return true; }
  }

  public static class OrderInspectorRowAddressLineCompany extends OrderInspectorRowAddressLine {

    @Override
    @NotNull public String getName() { return "Company"; }

    /**
     * Like the other address rows, this goes straight through getAddress and so expects the
     * provider to return an address.
     */
    public Object getValue() { return getAddress().getCompany().toString("<not set>"); }

    @NotNull public Class getValueClass() { return DBString.class; }

    public boolean isSet() { return getAddress().getCompany().isSet(); }

    @Override
    public void setValue(Object value) {
      getAddress().setCompany((DBString)value);
      // Editing the company clears the validated flag, so the address has to be validated again.
      getAddress().setValidated(DBBoolean.of(false));
    }

  }

  public static class OrderInspectorRowAddressLineTaxID extends OrderInspectorRowAddressLine  {
    private final String customFieldName;

    public OrderInspectorRowAddressLineTaxID(String customFieldName) {
      this.customFieldName = customFieldName;
    }

    @Override
    @NotNull public String getName() { return "Tax ID"; }

    public Object getValue() { return getDBStringValue().toString("<not set>"); }

    /**
     * Wraps the order's custom field in a new DBString on each read, so the value lives on the
     * order, not on the address.
     */
    @NotNull private DBString getDBStringValue() { return DBString.of(getOrder().getCustom(customFieldName)); }

    @NotNull public Class getValueClass() { return DBString.class; }

    public boolean isSet() { return getDBStringValue().isSet(); }

    @Override
    public void setValue(Object value) { getOrder().setCustom(customFieldName, ((DBString)value).toString(null)); }

  }

  public static class OrderInspectorRowAddressLineFirst extends OrderInspectorRowAddressLine {

    @Override
    @NotNull public String getName() { return "First Name"; }

    public Object getValue() { return getAddress().getNameFirst().toString("<not set>"); }

    @NotNull public Class getValueClass() { return DBString.class; }

    public boolean isSet() { return getAddress().getNameFirst().isSet(); }

    @Override
    public void setValue(Object value) { getAddress().setNameFirst((DBString)value); }

  }

  public static class OrderInspectorRowAddressLineLast extends OrderInspectorRowAddressLine {
    @Override
    @NotNull public String getName() { return "Last Name"; }

    public Object getValue() { return getAddress().getNameLast().toString("<not set>"); }

    @NotNull public Class getValueClass() { return DBString.class; }

    public boolean isSet() { return getAddress().getNameLast().isSet(); }
  
    @Override
    public void setValue(Object value) { getAddress().setNameLast((DBString)value); }
  }

  public static class OrderInspectorRowAddressLineAddress1 extends OrderInspectorRowAddressLine {
    @Override
    @NotNull public String getName() { return "Address"; }
  
    public Object getValue() { return getAddress().getAddress1().toString("<not set>"); }
  
    @NotNull public Class getValueClass() { return DBString.class; }
  
    public boolean isSet() { return getAddress().getAddress1().isSet(); }
  
    @Override
    public void setValue(Object value) { 
      getAddress().setAddress1((DBString)value); 
      getAddress().setValidated(DBBoolean.of(false));
    }
  }

  public static class OrderInspectorRowAddressLineAddress2 extends OrderInspectorRowAddressLine {

    @Override
    @NotNull public String getName() { return "Apt/Suite"; }
  
    /**
     * Alongside state and phone, this row supplies its own nature key.
     */
    @NotNull public String getNature() { return "OrderAddress.addressApt"; }
  
    public Object getValue() { return getAddress().getAddressApt().toString("<not set>"); }
  
    @NotNull public Class getValueClass() { return DBString.class; }
  
    public boolean isSet() { return getAddress().getAddressApt().isSet(); }
  
    @Override
    public void setValue(Object value) { 
      getAddress().setAddressApt((DBString)value); 
      getAddress().setValidated(DBBoolean.of(false));
    }
  }

  public static class OrderInspectorRowAddressLineCity extends OrderInspectorRowAddressLine {
    @Override
    @NotNull public String getName() { return "City"; }
  
    public Object getValue() { return getAddress().getCity().toString("<not set>"); }
  
    @NotNull public Class getValueClass() { return DBString.class; }
  
    public boolean isSet() { return getAddress().getCity().isSet(); }
  
    @Override
    public void setValue(Object value) { 
      getAddress().setCity((DBString)value); 
      getAddress().setValidated(DBBoolean.of(false));
    }
  }

  public static class OrderInspectorRowAddressLineState extends OrderInspectorRowAddressLine {
    @Override
    @NotNull public String getName() { return "State / Province"; }
  
    @NotNull public String getNature() { return "OrderAddress.state"; }

    public Object getValue() { return getAddress().getState().toString("<not set>"); }
  
    @NotNull public Class getValueClass() { return DBString.class; }
  
    public boolean isSet() { return getAddress().getState().isSet(); }
  
    @Override
    public void setValue(Object value) { 
      getAddress().setState((DBString)value); 
      getAddress().setValidated(DBBoolean.of(false));
    }
  }

  public static class OrderInspectorRowAddressLineZip extends OrderInspectorRowAddressLine {
    @Override
    @NotNull public String getName() { return "Postal Code"; }
  
    public Object getValue() { return getAddress().getZip().toString("<not set>"); }
  
    @NotNull public Class getValueClass() { return DBString.class; }
  
    public boolean isSet() { return getAddress().getZip().isSet(); }
  
    @Override
    public void setValue(Object value) { 
      // A null value is replaced with DBString.of(), unlike the other setters, which cast the
      // value as given.
      getAddress().setZip(value != null ? (DBString)value : DBString.of());
      getAddress().setValidated(DBBoolean.of(false));
    }
  }
  
  public static class OrderInspectorRowAddressLinePhone extends OrderInspectorRowAddressLine  {
    @Override
    @NotNull public String getName() { return "Phone"; }
    public Object getValue() { return getAddress().getPhone().toString("<not set>"); }
    @NotNull public Class getValueClass() { return DBString.class; }
    @NotNull public String getNature() { return "OrderAddress.phone"; }
    public boolean isSet() { return getAddress().getPhone().isSet(); }

    @Override
    public void setValue(Object value) { 
      // Phone edits do not touch the validated flag.
      getAddress().setPhone((DBString)value); 
    }
  }

  public static class OrderInspectorRowAddressLineCountry extends OrderInspectorRowAddressLine {
    @Override
    @NotNull public String getName() { return "Country"; }
  
    /**
     * Shows the country as its stored string form.
     */
    public Object getValue() { return getAddress().getCountryString().toString("<not set>"); }
  
    @NotNull public Class getValueClass() { return DBString.class; }
  
    public boolean isSet() { return getAddress().getCountryString().isSet(); }
  
    @Override
    public void setValue(Object value) { 
      getAddress().setCountryString((DBString)value); 
      getAddress().setValidated(DBBoolean.of(false));
    }
  }
  
  public static class OrderInspectorRowAddressLineEmail extends OrderInspectorRowAddressLine  {
    @Override
    @NotNull public String getName() { return "Email"; }
    public Object getValue() { return getAddress().getEmail().toString("<not set>"); }
    @NotNull public Class getValueClass() { return DBString.class; }
    public boolean isSet() { return getAddress().getEmail().isSet(); }

    @Override
    public void setValue(Object value) { 
      getAddress().setEmail((DBString)value); 
    }
  }

  /**
   * Not a {@link DBBoolean} type but a normal boolean, you can get the residential as dbboolean and get
   * unknown also, we can't do that in this row.
   */
  public static class OrderInspectorRowAddressLineResidential extends OrderInspectorRowAddressLine {

    @Override
    @NotNull public String getName() { return "Residential"; }
  
    /**
     * The effective residential value is reduced to a plain boolean, with false used when it is
     * unknown.
     */
    public Object getValue() { return OrderAddressService.getEffectiveResidential(getAddress()).booleanValue(false); }
  
    @NotNull public Class getValueClass() { return Boolean.class; }
  
    /**
     * Always reported as set, because a plain boolean always has a value to show.
     */
    public boolean isSet() { return true; }
  
    @Override
    public void setValue(Object value) { 
      // The Boolean from the editor is wrapped back into a DBBoolean before it is stored.
      getAddress().setResidential(DBBoolean.of((Boolean) value));
      getAddress().setValidated(DBBoolean.of(false));
    }
  }
}
