/*
 * Defines the fixed set of APC services as ship types, each pairing a display description with a
 * numeric code. The description is passed to the base ShipType for both of its text arguments. The
 * code is the value ApcShipper reads through getCode when it builds tracking numbers.
 */
package com.selsavio.plugins.modules.apc;

import com.selsavio.cordage.orders.ShipType;
import com.selsavio.cordage.util.dbtypes.DBString;

import org.jetbrains.annotations.NotNull;

public class ApcShipType extends ShipType {

  /**
   * Codes run from 20 through 30, one per service, in declaration order.
   */
  public static final ApcShipType EXPEDITED_DDU          = new ApcShipType("Expedited - DDU", 20);
  public static final ApcShipType EXPEDITED_DDP          = new ApcShipType("Expedited - DDP", 21);
  public static final ApcShipType PRIORITY_DDU           = new ApcShipType("Priority - DDU", 22);
  public static final ApcShipType PRIORITY_DDU_WITH_DELCON=new ApcShipType("Priority DDU w/ Delcon", 23);
  public static final ApcShipType PRIORITY_DDU_PQW       = new ApcShipType("Priority - DDU PQW", 24);
  public static final ApcShipType PRIORITY_DDP           = new ApcShipType("Priority - DDP", 25);
  public static final ApcShipType PRIORITY_DDP_WITH_DELCON=new ApcShipType("Priority - DDP w/ Delcon", 26);
  public static final ApcShipType STANDARD_DDU           = new ApcShipType("Standard - DDU", 27);
  public static final ApcShipType STANDARD_DDU_PQW       = new ApcShipType("Standard - DDU PQW", 28);
  public static final ApcShipType EPACKET_DDU            = new ApcShipType("ePacket DDU", 29);
  public static final ApcShipType BOOK_SERVICE           = new ApcShipType("Book Service", 30);

  /**
   * Holds all eleven constants in code order; ApcShipModule returns this array as its ship types
   * for every order.
   */
  public static ApcShipType[] allTypes = new ApcShipType[] {
    EXPEDITED_DDU, EXPEDITED_DDP, PRIORITY_DDU, PRIORITY_DDU_WITH_DELCON, PRIORITY_DDU_PQW, PRIORITY_DDP, PRIORITY_DDP_WITH_DELCON, STANDARD_DDU, STANDARD_DDU_PQW, EPACKET_DDU, BOOK_SERVICE};

  /**
   * Numeric service code, fixed at construction.
   */
  private final int code;

  public ApcShipType(@NotNull String description, int code) {
    super(DBString.of(description), DBString.of(description), true);
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
