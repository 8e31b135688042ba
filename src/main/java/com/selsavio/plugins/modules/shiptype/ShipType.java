/*
 * Immutable value holding a ship via, ship type, package type and packaging, each stored as an
 * empty string in place of null so the getters never return null.
 */
package com.selsavio.plugins.modules.shiptype;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ShipType {

  @NotNull private final String shipVia;
  @NotNull private final String shipType;
  @NotNull private final String packageType;
  @NotNull private final String packaging;

  public ShipType(@Nullable String shipVia, @Nullable String shipType, @Nullable String packageType,@Nullable String packaging) {
    this.shipVia = shipVia != null ? shipVia : "";
    this.shipType = shipType != null ? shipType : "";
    this.packageType = packageType != null ? packageType : "";
    this.packaging = packaging != null ? packaging : "";
  }

  /**
   * Leaves package type and packaging empty; the map format uses it because it stores only a via
   * and type pair.
   */
  public ShipType(@Nullable String shipVia, @Nullable String shipType){
    this(shipVia, shipType, "","");
  }

  @NotNull
  public String getShipType() {
    return shipType;
  }

  @NotNull
  public String getShipVia() {
    return shipVia;
  }

  @NotNull
  public String getPackageType() {
    return packageType;
  }

  @NotNull
  public String getPackaging() {
    return packaging;
  }
}
