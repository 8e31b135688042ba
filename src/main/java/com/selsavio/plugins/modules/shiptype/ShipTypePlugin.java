/*
 * Automation plugin that loads the ship type conversion rules from its settings, wraps them in a
 * converter action and saves them back. On load, a setting in the map format takes priority: it is
 * converted to rules, saved under the rules setting and then cleared, so later loads read only the
 * rules setting. The converter and the plugin share one rule object, so changes to
 * ruleBasedShipTypeConverter reach the action without rebuilding it.
 */
package com.selsavio.plugins.modules.shiptype;

import com.selsavio.cordage.plugins.automation.AutomationException;
import com.selsavio.cordage.plugins.automation.AutomationPlugin;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.json.JSONException;

/**
 * This is the plugin hook that the processing chain uses
 */
public class ShipTypePlugin extends AutomationPlugin {

  private static Logger log = Logger.getLogger(ShipTypePlugin.class);
  private ShipTypeConverter converter;

  /**
   * Help text returned by getHelpText; the doubled newlines separate paragraphs.
   */
  private final String helpText =
        "Correct Ship Types are important for fast accurate shipments.  \n\n" +
        "Every carrier has their own Ship Types.  What UPS calls Ground, USPS calls Parcel Post.  \n\n" +
        "The Ship Type converter enables you to give unique names or values to your Ship Types that are then " +
        "automatically converted for you when it's time to process your shipments in ReadyShipper.  \n\n" +
        "A common example is Free Shipping.  Many companies offer free shipping on their web site for orders " +
        "totaling over a specified value, or sent via a specific method.  For example, Free Shipping for all " +
        "UPS ground shipments.  \n\n" +
        "UPS won't know what Free Shipping means, but ReadyShipper will.  By typing 'Free Shipping' in one of " +
        "the fields provided, and selecting 'Ground' under the available UPS methods, ReadyShipper will " +
        "automatically make this translation for all your imported shipments.";

  /**
   * Setting key of the map format, read only to convert it into rules.
   */
  private static final String SETTING_NAME = "CONVERTER_MAP";
  private static final String RULES_SETTING_NAME = "CONVERTER_RULES";

  protected RuleBasedShipTypeConverter ruleBasedShipTypeConverter;


  /**
   * Core initialization method, called before perform() would ever get called.
   *
   * @return true iff initialization succeeded.
   */
  @Override
  public boolean initialize() {
    // load must run before the converter is added, since load creates it; any exception, including
    // a failed decode, is logged and makes initialization report false.
    try {
      pluginUI = new ShipTypePluginUI(this);
      load();
      actions.add(converter);
    } catch (Exception e) {
      log.error(e, e);
      return false;
    }
    return super.initialize();
  }

  /**
   * Provides a unique name to identify this plugin during debugging.
   * This is never seen in the UI.
   *
   * @return plugin name for debugging
   */
  @NotNull
  public String getDebugName() {
    return "ShipType Converter V" + getVersion();
  }

  public String getName() {
    return "Ship Type Converter";
  }

  public String getDescription() {
    return "Converts arbitrary ship types to proper ship via and ship type pairs.";
  }

  public void save() throws AutomationException {
    // Always writes the rules format; the map setting is never written back.
    setSetting(RULES_SETTING_NAME, ruleBasedShipTypeConverter.serialize());
  }

  private void load() throws AutomationException {
    if (haveConverterMapSavedInOldFormat()) {
      loadRulesFromOldMapFormat();
      // Saving before clearing the map setting means a failed save throws out of load while the
      // map is still stored, so the conversion runs again on the next load.
      save();
      cleanOldSetting();
    } else {
        loadRules();
    }
    converter = new ShipTypeConverter(ruleBasedShipTypeConverter);
  }

  private void loadRules() throws AutomationException {
    log.info("Loading ship type converter rules");
    String serializedValue = getSetting(RULES_SETTING_NAME);
    // A missing setting yields an empty rule set, while a setting that fails to decode aborts
    // loading.
    if (serializedValue != null) {
      try {
        ruleBasedShipTypeConverter = RuleBasedShipTypeConverter.fromString(serializedValue);
        log.info("rules found: " + ruleBasedShipTypeConverter.getRules().size());
      } catch (JSONException e) {
        log.error("Error while decoding RuleBasedShipTypeConverter", e);
        throw new AutomationException("Can't load ship type converter rules", e);
      }
    } else {
      log.warn("No setting for RuleBasedShipTypeConverter");
      ruleBasedShipTypeConverter = new RuleBasedShipTypeConverter();
    }
  }

  private void loadRulesFromOldMapFormat() {
        log.warn("Loading ship type converter rules from old map format");
        ShipTypeConverterMap map = new ShipTypeConverterMap(getSetting(SETTING_NAME));
        this.ruleBasedShipTypeConverter = RuleBasedShipTypeConverter.fromShipTypeConverterMap(map);
        // The map setting is cleared by load() only after the converted rules are saved.
    }

    private void cleanOldSetting() {
        setSetting(SETTING_NAME, null);
    }

    private boolean haveConverterMapSavedInOldFormat() {
        // Any non-null value, even one that fails to decode, selects the conversion path.
        return getSetting(SETTING_NAME) != null;
    }

  public String getHelpText() {
    return helpText;
  }

  public ShipTypeConverter getConverter() {
    // Null until initialize has run load.
    return converter;
  }
}
