/*
 * Keeps an ordered list of conversion rules and returns the target ship type of the first rule
 * that accepts an order, or null when none does. The list is filled in one of three ways: by
 * decoding a JSON object that has a type tag, version 1 and a rules array; by converting a
 * ShipTypeConverterMap; or by adding rules one at a time. serialize writes the shape that decode
 * reads. getRules hands out the live list, so a caller that edits it changes what matching sees.
 */
package com.selsavio.plugins.modules.shiptype;

import com.selsavio.cordage.orders.Order;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONWriter;

/**
 * Ship type matcher that returns the target {@link ShipType} of the first {@link ShipTypeConverterRule}
 * that applies to an order.
 *
 */
public class RuleBasedShipTypeConverter implements ShipTypeMatcher {

  /**
   * Type tag that serialize writes and decode checks, ignoring case; a source with any other tag
   * is rejected.
   */
  private static final String CONVERTER_TYPE = "ReadyShipper Ship Type Converter Rules";

  private final LinkedList<ShipTypeConverterRule> rules = new LinkedList<ShipTypeConverterRule>();


  @Nullable
  @Override
  public ShipType getMatchForOrder(Order order) {
    // Rules are tried in list order, so an earlier rule wins over a later one that would also
    // apply.
    for (ShipTypeConverterRule possibleRuleMatch : rules) {
      if (possibleRuleMatch.isAppliedTo(order)) {
        ShipType match = possibleRuleMatch.getTargetShipType();
        return match;
      }
    }
    return null;
  }

  public void addRule(ShipTypeConverterRule shipTypeConverterRule) {
    rules.add(shipTypeConverterRule);
  }

  public LinkedList<ShipTypeConverterRule> getRules() {
    return rules;
  }

  public void addSomeEmptyRulesIfNeeded() {
    // Pads only a list holding fewer than five rules; the padding rules have blank source type,
    // ship via and ship type, so trimEmptyRules removes them again.
    if (getRules().size() < 5) {
      for (int i = getRules().size(); i <= 5; i++) {
        addRule(ShipTypeConverterRule.empty());
      }
    }
  }

  public static RuleBasedShipTypeConverter fromString(String string) throws JSONException {
    RuleBasedShipTypeConverter converter = new RuleBasedShipTypeConverter();
    converter.decode(string);
    return converter;
  }

  public void decode(String source) throws JSONException {
    JSONObject jsonObject = new JSONObject(source);
    // getString throws JSONException when the type key is missing, the same outcome as a wrong
    // tag.
    if (!jsonObject.getString("type").equalsIgnoreCase(CONVERTER_TYPE)) {
      throw new JSONException("Unknown ReadyShipper ship type converted rules.");
    }
    final long version = jsonObject.getLong("version");
    if (version != 1) {
      throw new JSONException("Unknown file version.");
    }
    decodeRules(jsonObject.getJSONArray("rules"));
  }

  private void decodeRules(JSONArray array) throws JSONException {
    // Clearing first makes decode replace the current rules rather than append to them; if a
    // nested array fails to read, the list keeps only the rules read before it.
    getRules().clear();
    for (int x = 0; x < array.length(); x++) {
      JSONArray jsonArray = array.getJSONArray(x);
      ShipTypeConverterRule rule = ShipTypeConverterRule.fromJSONArray(jsonArray);
      addRule(rule);
    }
  }

  public String serialize() {
    StringWriter out = new StringWriter();
    JSONWriter writer = new JSONWriter(out);
    try {
      writer.object();
      writer.key("type");
      writer.value(CONVERTER_TYPE);
      // Newlines go straight into the underlying writer between tokens to keep the text readable;
      // JSON allows whitespace there.
      out.append('\n');
      writer.key("version");
      writer.value(1);
      out.append('\n');
      writer.key("rules");

      writeArray(out, writer, getRules());
      writer.endObject();
    } catch (JSONException e) {
      // The writer calls follow a fixed, valid sequence, so a JSONException here is treated as
      // impossible and raised as an error instead of a checked exception.
      AssertionError ie = new AssertionError("Unable to serialize RuleBasedShipTypeConverter.");
      ie.initCause(e);
      throw ie;
    }
    return out.toString();
  }

  private void writeArray(StringWriter out, JSONWriter writer, List<ShipTypeConverterRule> rules) throws JSONException {
    writer.array();
    for (ShipTypeConverterRule rule : rules) {
      writer.value(rule.toJSONArray());
      out.write("\n");
    }
    writer.endArray();
    out.append('\n');
  }

  public void trimEmptyRules() {
    // Iterating over a copy lets rules be removed from the live list without a
    // ConcurrentModificationException.
    for (ShipTypeConverterRule rule : new ArrayList<ShipTypeConverterRule>(getRules())) {
      if (rule.isEmpty()) {
        getRules().remove(rule);
      }
    }
  }

  public static RuleBasedShipTypeConverter fromShipTypeConverterMap(ShipTypeConverterMap map) {
    RuleBasedShipTypeConverter rules = new RuleBasedShipTypeConverter();
    LinkedList<String> preconvertedShipTypes = new LinkedList<String>(map.keySet());
    // Sorting the keys gives a stable rule order; each rule has no weight bounds and matches on
    // ship type alone, and because rules compare ignoring case, keys that differ only in case
    // resolve to the one that sorts first.
    Collections.sort(preconvertedShipTypes);
    for (String preconvertedShipType : preconvertedShipTypes) {
      ShipTypeConverterRule rule = new ShipTypeConverterRule(
          preconvertedShipType, null, null, map.get(preconvertedShipType)
      );
      rules.addRule(rule);
    }
    return rules;
  }

  public void removeRule(ShipTypeConverterRule rule) {
    rules.remove(rule);
  }

}
