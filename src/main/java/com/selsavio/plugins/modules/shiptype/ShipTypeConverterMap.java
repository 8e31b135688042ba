/*
 * Maps a source ship type string to a target ship type and finds a match by looking up an order's
 * trimmed effective ship type as an exact key, returning null when it is absent. It is built from
 * a JSON object with a type tag, version 1 and a map object whose values are two-element arrays of
 * ship via and ship type. serialize writes that shape back with sorted keys. Only ship via and
 * ship type are stored, so package type and packaging come back empty.
 */
package com.selsavio.plugins.modules.shiptype;

import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.util.Debug;
import com.selsavio.orders.OrderService;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONWriter;

/**
 * Ship type converter maps strings to {@link ShipType} strings and is implemented by a map.
 *
 */
public class ShipTypeConverterMap implements ShipTypeMatcher{

  private static final String CONVERTER_TYPE = "ReadyShipper Ship Type Converter Map";
  /**
   * Package-private and mutable; put overwrites any existing entry for the same key.
   */
  HashMap<String, ShipType> map = new HashMap<String, ShipType>();

  /**
   * Create a new map from the serialized string shipTypeConverterData.
   * Set it to empty if shipTypeConverterData is null.
   *
   * @param shipTypeConverterData the string to decode into a map.
   */
  public ShipTypeConverterMap(@Nullable String shipTypeConverterData) {
    // A null source leaves the map empty, which is how the no-argument constructor builds one.
    if (shipTypeConverterData == null) {
      return;
    }

    // The guard skips building the message string when trace debugging is off.
    if (Logger.getLogger("trace").isDebugEnabled()) {
      Logger.getLogger("trace").debug("Decoding " + shipTypeConverterData + ".");
    }
    try {
      decode(shipTypeConverterData);
    } catch (JSONException e) {
      // Decoding errors surface as the unchecked IllegalArgumentException, so callers need no
      // JSONException handling.
      final IllegalArgumentException ie = new IllegalArgumentException("The specified source is not a valid ShipTypeConverterMap serialization.");
      ie.initCause(e);
      throw ie;
    }
  }

  public ShipTypeConverterMap() {
    this(null);
  }

  private void decode(String source) throws JSONException {
    JSONObject jsonObject = new JSONObject(source);
    Logger.getLogger("trace").debug(Debug.dump(jsonObject));
    if (!jsonObject.getString("type").equalsIgnoreCase(CONVERTER_TYPE)) {
      throw new JSONException("Unknown ReadyShipper ship type converted map.");
    }
    final long version = jsonObject.getLong("version");
    if (version != 1) {
      throw new JSONException("Unknown file version.");
    }
    decodeMap(jsonObject.getJSONObject("map"));
  }

  private void decodeMap(JSONObject object) throws JSONException {
    final Iterator keyIterator = object.keys();
    while (keyIterator.hasNext()) {
      final String key = (String) keyIterator.next();
      final JSONArray array = object.getJSONArray(key);
      // Any array length other than two, such as an array carrying package fields, rejects the
      // whole source.
      if (array.length() != 2) {
        throw new JSONException("Wrong number of element in ShipType array.");
      }
      ShipType shipType = new ShipType(array.getString(0), array.getString(1));
      if (Logger.getLogger("trace").isDebugEnabled()) {
        Logger.getLogger("trace").debug("Read conversion pair: " + key + ", " + Debug.dump(shipType, 1));
      }
      put(key, shipType);
    }
  }


  public String serialize() {
    StringWriter out = new StringWriter();
    JSONWriter writer = new JSONWriter(out);
    try {
      writer.object();
      writer.key("type");
      writer.value(CONVERTER_TYPE);
      out.append('\n');
      writer.key("version");
      writer.value(1);
      out.append('\n');
      writer.key("map");

      // writeMap ends with the nested object's closing brace, and the newline below follows it.
      writeMap(out, writer, map);
      out.append('\n');
      writer.endObject();
    } catch (JSONException e) {
      AssertionError ie = new AssertionError("Unable to serialize ShipTypeConverterMap.");
      ie.initCause(e);
      throw ie;
    }
    return out.toString();
  }

  private void writeMap(StringWriter out, JSONWriter writer, Map map) throws JSONException {
    writer.object();
    out.write("\n  ");

    //Sort keys for a stable output order.
    ArrayList<String> keys = new ArrayList<String>(map.keySet());
    Collections.sort(keys);
    for (String key : keys) {
      writer.key(key);
      final Object value = map.get(key);
      // The cast holds because the map field is typed to hold ShipType values.
      final ShipType shipType = (ShipType) value;
      ArrayList<String> pair = new ArrayList<String>();
      pair.add(shipType.getShipVia());
      pair.add(shipType.getShipType());
      writer.value(new JSONArray(pair));
      out.write("\n  ");
    }
    out.append('\n');
    writer.endObject();
  }

  public void put(String preconverted, ShipType converted) {
    map.put(preconverted, converted);
  }

  public ShipType get(String preconverted) {
    return map.get(preconverted);
  }

  public int size() {
    return map.size();
  }

  public Set<String> keySet() {
    return map.keySet();
  }

    @Override
    public ShipType getMatchForOrder(Order order) {
        // Unlike a rule, this lookup is case-sensitive: with the key 'Ground', an order whose
        // effective ship type is ' ground ' trims to 'ground' and finds nothing.
        return get(OrderService.getEffectiveShipType(order).toString().trim());
    }
}
