/*
 * Application preferences backed by file settings, with one shared instance that getInstance
 * creates and loads on first call. Both load overloads inject an open count of 1 for the first
 * order inspector and an ascending column-0 sort for the orders table before handing off to the
 * superclass. Typed accessors cover the logo bytes, with a fallback chain memoized in
 * optionsCachedLogo, smart searches with property names translated, and the SQL quote-escape
 * string for the active database.
 */
package com.selsavio.config;

import com.google.common.collect.ImmutableList;
import com.selsavio.cordage.config.FileSettings;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.util.Base64;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.db.Database;
import com.selsavio.plugins.scripting.automation.OldToNewPropertyNameTranslator;
import com.selsavio.plugins.scripting.automation.SmartSearch;
import com.selsavio.util.SImageUtil;
import com.selsavio.util.gui.SwtAbstractTableModelBoltOn;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.swt.SWT;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

public class RS7Preferences extends Preferences
{

  /*------------------------------------------------------------------------------
  	        This class wraps a series of preferences for persistent storage.
  ------------------------------------------------------------------------------*/

  @NotNull
  public static synchronized Preferences getInstance()
  {
    // Synchronized so only one instance is built; load completes before any caller receives it.
    if (instance == null)
    {
      instance = new RS7Preferences(new FileSettings());
      instance.load();
    }

    return instance;
  }

  public RS7Preferences(@NotNull FileSettings inBacker) {
  	super(inBacker);
  }

  @Override
	public void load()
  {  	
    // Inject the correct Inspector 0
    //
    HashMap<String, Integer> inspectorCountMap = (HashMap<String, Integer>) getValue(RegistryKey.VIEW_CONTROLLER_OPEN_COUNT);
    // Overwrites any existing count for this key; the cast assumes the stored value is a HashMap.
    inspectorCountMap.put("Order Inspector 0", 1);
    setValue(RegistryKey.VIEW_CONTROLLER_OPEN_COUNT, inspectorCountMap);
    
    List<Integer> columnIndexes = new ArrayList<Integer>();
    columnIndexes.add(0);
    SwtAbstractTableModelBoltOn.setSortOrderSetting("Orders Controller 0 Table", columnIndexes, SWT.UP);

    super.load();
  }
  
  @Override
  public void load(JSONObject root) throws JSONException, IOException {
    // Inject the correct Inspector 0
    //
    HashMap<String, Integer> inspectorCountMap = (HashMap<String, Integer>) getValue(RegistryKey.VIEW_CONTROLLER_OPEN_COUNT);
    inspectorCountMap.put("Order Inspector 0", 1);
    setValue(RegistryKey.VIEW_CONTROLLER_OPEN_COUNT, inspectorCountMap);

    List<Integer> columnIndexes = new ArrayList<Integer>();
    columnIndexes.add(0);
    SwtAbstractTableModelBoltOn.setSortOrderSetting("Orders Controller 0 Table", columnIndexes, SWT.UP);
    
    super.load(root);
  }
  
  @Nullable
  public byte[] getOptionsCachedLogo()
  {
    // Once set, the cached bytes are returned on later calls without rereading the configured
    // path.
    if (optionsCachedLogo != null) return optionsCachedLogo;
    
    String logoPath = (String) getValue(RegistryKey.SETTINGS_LOGO_PATH);
    File imgFile = new File(logoPath);
    // Order: file at the configured path, else the Base64 cache, else the default file on disk,
    // else the jar resource. A path file that exists but fails to read skips the Base64 cache and
    // falls through to the default.
    if (imgFile.exists() && imgFile.canRead()) {
      try {
        // Passes 396 and 105 as the target size.
        optionsCachedLogo = SImageUtil.readAndResizeImageFromDisk(logoPath, 396, 105);
      } catch (Exception e) {
        // Just ignore it.
      }
    } else {
      String cachedImageData = (String) getValue(RegistryKey.SETTINGS_LOGO_CACHE);
      // An empty string means no cached logo.
      if (!cachedImageData.equals("")) {
        optionsCachedLogo = Base64.base64Decode(cachedImageData);
      }
    }
    
    if (optionsCachedLogo == null) {
      try {
        optionsCachedLogo = CoreUtil.readFileFromDisk("res/com/selsavio/images/icons/DefaultLogo.jpg");
      } catch (IOException e) {
      }
    }

    if (optionsCachedLogo == null) {
      optionsCachedLogo = CoreUtil.readFileFromJar("/com/selsavio/images/icons/DefaultLogo.jpg");
    }
    
    // Reached only when both default-logo copies are unreadable.
    if(optionsCachedLogo == null)
      throw new AssertionError("Unable to read default logo.");
    
    return optionsCachedLogo;
  }
  
  @NotNull
  public ImmutableList<SmartSearch> getSmartSearches() {
    ImmutableList<SmartSearch> searches = (ImmutableList<SmartSearch>) getValue(RegistryKey.SMART_SEARCHES);
    OldToNewPropertyNameTranslator translator = new OldToNewPropertyNameTranslator();
    // setRawSearchText changes the SmartSearch objects returned by getValue, and that same list is
    // returned.
    for (SmartSearch s : searches) {
      s.setRawSearchText(translator.translate(s.getRawSearchText()).translation());
    }
    return searches;
  }
  
  public void setSmartSearches(@NotNull List<SmartSearch> smartSearches) {
    // ImmutableList.copyOf snapshots the list, so later edits to the caller's list do not reach
    // the stored value.
    setValue(RegistryKey.SMART_SEARCHES, ImmutableList.copyOf(smartSearches));
  }
  
  @NotNull
  public String getSqlQuoteChar() {
    // For MySQL the value is the three characters \\' ; otherwise it is two single quotes, the
    // standard SQL escape for a quote.
    return Database.isMysql() ? "\\\\'" : "''";
  }
}
