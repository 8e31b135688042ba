/*
 * Describes one conversion: an order matches when its trimmed effective ship type equals the
 * rule's source ship type, ignoring case, and its weight fits the optional bounds; the rule then
 * supplies its target ship type. A rule is stored as a flat JSON array read by position: source
 * type, minimum and maximum weight (null when unbounded), then ship via, ship type, package type
 * and packaging. fromJSONArray also accepts five- or six-element arrays by defaulting the missing
 * package fields to empty.
 */
package com.selsavio.plugins.modules.shiptype;

import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.util.dbtypes.DBDecimal;
import com.selsavio.cordage.util.dbtypes.DBUnsetException;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.orders.CoreOrderService;
import com.selsavio.orders.OrderService;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;

public class ShipTypeConverterRule {

  private String preconvertedShipType;
  private DBWeight minWeight;
  private DBWeight maxWeight;

  private ShipType targetShipType;


  /**
   * Blank rule with empty strings everywhere and no weight bounds; isEmpty reports true for it.
   */
  @Nullable
  public static ShipTypeConverterRule empty() {
    return new ShipTypeConverterRule("", null, null, new ShipType("", "", "",""));
  }

  public ShipTypeConverterRule(String preconvertedShipType, DBWeight minWeight, DBWeight maxWeight,
                               ShipType targetShipType) {
    setPreconvertedShipType(preconvertedShipType);
    setMinWeight(minWeight);
    setMaxWeight(maxWeight);
    setTargetShipType(targetShipType);
  }

  public String getPreconvertedShipType() {
    return preconvertedShipType;
  }

  public void setPreconvertedShipType(String preconvertedShipType) {
    this.preconvertedShipType = preconvertedShipType;
  }

  public DBWeight getMinWeight() {
    return minWeight;
  }

  public void setMinWeight(DBWeight minWeight) {
    // A null minimum becomes zero in the preferred weight unit, so minWeight is never null after
    // construction; zero is later treated as no lower bound.
    if (minWeight == null) {
      minWeight = DBWeight.of("0", Preferences.getInstance().getWeightUnits());
    }
    this.minWeight = minWeight;
  }

  public DBWeight getMaxWeight() {
    return maxWeight;
  }

  public void setMaxWeight(DBWeight maxWeight) {
    this.maxWeight = maxWeight;
  }

  public ShipType getTargetShipType() {
    return targetShipType;
  }

  public void setTargetShipType(ShipType targetShipType) {
    this.targetShipType = targetShipType;
  }

  /**
   * An order without a weight matches only a rule with no bounds, while an order with a weight
   * must fit whichever bounds are present.
   */
  public boolean isAppliedTo(@NotNull Order order) {
    return OrderService.getEffectiveShipType(order).toString().trim().equalsIgnoreCase(getPreconvertedShipType().trim())
        &&
        (orderWeightNotSetAndNoWeightBounds(order) || (CoreOrderService.getEffectiveWeight(order).isSet() && orderWeightFitBounds(order)));
  }

  /**
   * Worked case: with a minimum of 1 and a maximum of 5, a weight of 1 matches and a weight of 5
   * does not, because the lower bound is inclusive and the upper bound exclusive.
   */
  private boolean orderWeightFitBounds(Order order) {
    return (noMinWeightBound() || orderWeightGreaterThanOrEqualsLowerBound(order)) &&
        (noMaxWeightBound() || orderWeightLessThanHighBound(order));
  }

  private boolean orderWeightNotSetAndNoWeightBounds(Order order) {
    return !CoreOrderService.getEffectiveWeight(order).isSet() && noMinWeightBound() && noMaxWeightBound();
  }

  private boolean noMaxWeightBound() {
    return getMaxWeight() == null || !getMaxWeight().isSet();
  }

  private boolean noMinWeightBound() {
    // A zero minimum counts as no bound, which is the value setMinWeight substitutes for null.
    return getMinWeight() == null || !getMinWeight().isSet() || getMinWeight().isZero();
  }

  /**
   * Both sides are converted to the preferred weight unit before comparing; this is reached only
   * when the order weight is set and the bound is present, and a DBUnsetException is rethrown
   * unchecked.
   */
  private boolean orderWeightLessThanHighBound(Order order) {
    try {
      DBWeight.Unit defaultWeightUnit = Preferences.getInstance().getWeightUnits();
      return CoreOrderService.getEffectiveWeight(order).doubleValue(defaultWeightUnit) <
          getMaxWeight().doubleValue(defaultWeightUnit);
    } catch (DBUnsetException e) {
      throw new RuntimeException(e);
    }
  }

  private boolean orderWeightGreaterThanOrEqualsLowerBound(Order order) {
    try {
      DBWeight.Unit defaultWeightUnit = Preferences.getInstance().getWeightUnits();
      return CoreOrderService.getEffectiveWeight(order).doubleValue(defaultWeightUnit) >=
          getMinWeight().doubleValue(defaultWeightUnit);
    } catch (DBUnsetException e) {
      throw new RuntimeException(e);
    }
  }

  public JSONArray toJSONArray() {
    ArrayList<String> values = new ArrayList<String>();
    values.add(getPreconvertedShipType());
    try {
      DBWeight.Unit defaultWeightUnit = Preferences.getInstance().getWeightUnits();
      // A zero minimum is written as null, the same as an unset one, so both read back as the
      // default zero bound.
      if (getMinWeight() == null || !getMinWeight().isSet()
          || getMinWeight().doubleValue(defaultWeightUnit) == 0.0) {
        values.add(null);
      } else {
        values.add(getMinWeight().toString());
      }

      if (getMaxWeight() == null || !getMaxWeight().isSet()) {
        values.add(null);
      } else {
        values.add(getMaxWeight().toString());
      }

    } catch (DBUnsetException e) {
      e.printStackTrace();
    }

    // The target fields follow the weights, giving seven strings in the fixed order that
    // fromJSONArray reads by position.
    values.add(getTargetShipType().getShipVia());
    values.add(getTargetShipType().getShipType());
    values.add(getTargetShipType().getPackageType());
    values.add(getTargetShipType().getPackaging());
    return new JSONArray(values);
  }

  public static ShipTypeConverterRule fromJSONArray(JSONArray array) {
    String preconvertedString = null;
    DBWeight minWeight = null;
    DBWeight maxWeight = null;
    String shipViaString = null;
    String shipTypeString = null;
    String packageTypeString = null;
    String packaging = null;
    try {
      preconvertedString = array.getString(0);
      if (array.isNull(1)) {
        minWeight = null;
      } else {
        minWeight = DBWeight.of(DBDecimal.of(array.getString(1)), DBWeight.Unit.DMG);
      }
      if (array.isNull(2)) {
        maxWeight = null;
      } else {
        maxWeight = DBWeight.of(DBDecimal.of(array.getString(2)), DBWeight.Unit.DMG);
      }
      shipViaString = array.getString(3);
      shipTypeString = array.getString(4);
      // Arrays of five or six elements still decode, with the missing package fields set to empty.
      packageTypeString = array.length() > 5 ? array.getString(5) : "";
      packaging = array.length() > 6 ? array.getString(6) : "";
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return new ShipTypeConverterRule(
        preconvertedString,
        minWeight,
        maxWeight,
        new ShipType(shipViaString, shipTypeString, packageTypeString, packaging));
  }

  /**
   * Weight bounds are ignored here: a rule counts as empty when its source type, ship via and ship
   * type are all blank after trimming.
   */
  public boolean isEmpty() {
    return nullOrEmpty(getPreconvertedShipType()) && nullOrEmpty(getTargetShipType().getShipVia()) && nullOrEmpty(getTargetShipType().getShipType());
  }

  private boolean nullOrEmpty(String string) {
    return string == null || string.trim().length() == 0;
  }
}
