/*
 * Holds one rate entry per US state and the two tax settings while they are edited. The lazily
 * created singleton seeds a disabled zero-rate entry for every row of STATES and copies the
 * calculation method and rate basis ordinals from Preferences. It then overlays what
 * tax_rates.json in the core library folder holds. getRate finds an entry by full name or
 * abbreviation, saveRates writes every entry back, and reload discards edits by resetting and
 * reading again. Every public method that touches the map synchronizes on the instance.
 */
package com.selsavio.cordage.taxrate;

import com.selsavio.cordage.base.CoreApplication;
import com.selsavio.cordage.config.Preferences;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tax rate of each US state, kept in tax_rates.json in the library folder, and the tax
 * settings being edited: the calculation method and the rate basis, as the ordinals of
 * Preferences.TaxRateCalculationMethod and Preferences.TaxRateBasis.
 */
public class TaxRateService
{
	private static final Logger log = Logger.getLogger(TaxRateService.class);

	private static final String FILE_NAME = "tax_rates.json";
	private static final String ENABLED = "enabled";
	private static final String RATE = "rate";

	/**
	 * Each row is the full name, then the abbreviation; the name keys the rates map and the
	 * abbreviation keys the file.
	 */
	private static final String[][] STATES = {
		{ "Alabama", "AL" },
		{ "Alaska", "AK" },
		{ "Arizona", "AZ" },
		{ "Arkansas", "AR" },
		{ "California", "CA" },
		{ "Colorado", "CO" },
		{ "Connecticut", "CT" },
		{ "Delaware", "DE" },
		{ "District of Columbia", "DC" },
		{ "Florida", "FL" },
		{ "Georgia", "GA" },
		{ "Hawaii", "HI" },
		{ "Idaho", "ID" },
		{ "Illinois", "IL" },
		{ "Indiana", "IN" },
		{ "Iowa", "IA" },
		{ "Kansas", "KS" },
		{ "Kentucky", "KY" },
		{ "Louisiana", "LA" },
		{ "Maine", "ME" },
		{ "Maryland", "MD" },
		{ "Massachusetts", "MA" },
		{ "Michigan", "MI" },
		{ "Minnesota", "MN" },
		{ "Mississippi", "MS" },
		{ "Missouri", "MO" },
		{ "Montana", "MT" },
		{ "Nebraska", "NE" },
		{ "Nevada", "NV" },
		{ "New Hampshire", "NH" },
		{ "New Jersey", "NJ" },
		{ "New Mexico", "NM" },
		{ "New York", "NY" },
		{ "North Carolina", "NC" },
		{ "North Dakota", "ND" },
		{ "Ohio", "OH" },
		{ "Oklahoma", "OK" },
		{ "Oregon", "OR" },
		{ "Pennsylvania", "PA" },
		{ "Rhode Island", "RI" },
		{ "South Carolina", "SC" },
		{ "South Dakota", "SD" },
		{ "Tennessee", "TN" },
		{ "Texas", "TX" },
		{ "Utah", "UT" },
		{ "Vermont", "VT" },
		{ "Virginia", "VA" },
		{ "Washington", "WA" },
		{ "West Virginia", "WV" },
		{ "Wisconsin", "WI" },
		{ "Wyoming", "WY" },
	};

	/**
	 * Created on first use inside the class-synchronized getInstance, so concurrent first calls
	 * still yield one instance.
	 */
	@Nullable
	private static TaxRateService instance;

	/**
	 * Keyed by full state name, e.g. "California".
	 */
	private final Map<String, StateData> rates = new HashMap<String, StateData>();
	/**
	 * Ordinal of Preferences.TaxRateCalculationMethod; setCalc changes only this copy, and
	 * saveRates does not write it.
	 */
	private int calc;
	private int rateMethod;

	@NotNull
	public static synchronized TaxRateService getInstance()
	{
		if (instance == null)
			instance = new TaxRateService();
		return instance;
	}

	private TaxRateService()
	{
		// Every state is seeded first, so a state that the file does not list stays disabled with
		// rate 0.
		for (String[] s : STATES)
			rates.put(s[0], new StateData(s[0], s[1], false, 0));
		Preferences preferences = Preferences.getInstance();
		calc = preferences.getTaxRateCalcMethod().ordinal();
		rateMethod = preferences.getTaxRateMethod().ordinal();
		loadRates();
	}

	@NotNull
	private static File getFile()
	{
		return new File(CoreApplication.getInstance().getCoreLibraryFolder(), FILE_NAME);
	}

	private void loadRates()
	{
		File file = getFile();
		if (!file.exists())
			return;
		try {
			// The file is one object keyed by abbreviation, e.g. {"CA": {"enabled": true, "rate":
			// 7.25}}. An absent field reads as false or 0, and keys that name no state are ignored
			// because the loop walks the map, not the file.
			JSONObject root = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			for (StateData data : rates.values()) {
				JSONObject o = root.optJSONObject(data.getAbbv());
				if (o == null)
					continue;
				data.setEnabled(o.optBoolean(ENABLED, false));
				data.setRate(o.optDouble(RATE, 0));
			}
		} catch (IOException e) {
			log.error("Unable to read " + file, e);
		} catch (JSONException e) {
			log.error("Unable to read " + file, e);
		}
	}

	/**
	 * Drops the changes not saved: the settings are read again from the preferences and the state
	 * rates from the library folder.
	 */
	public synchronized void reload()
	{
		// Resetting first stops an unsaved edit from surviving for a state the file does not list.
		for (StateData data : rates.values()) {
			data.setEnabled(false);
			data.setRate(0);
		}
		Preferences preferences = Preferences.getInstance();
		calc = preferences.getTaxRateCalcMethod().ordinal();
		rateMethod = preferences.getTaxRateMethod().ordinal();
		loadRates();
	}

	/**
	 * Writes the state rates to the library folder.
	 */
	public synchronized void saveRates()
	{
		File file = getFile();
		try {
			JSONObject root = new JSONObject();
			for (StateData data : rates.values()) {
				JSONObject o = new JSONObject();
				o.put(ENABLED, data.getEnabled());
				o.put(RATE, data.getRate());
				root.put(data.getAbbv(), o);
			}
			// Replaces the whole file, pretty-printed with a two-space indent; disabled states are
			// written too.
			Files.write(file.toPath(), root.toString(2).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			log.error("Unable to write " + file, e);
		} catch (JSONException e) {
			log.error("Unable to write " + file, e);
		}
	}

	/**
	 * The state names, sorted.
	 */
	@NotNull
	public synchronized List<String> getSortedKeys()
	{
		// A sorted copy, so changing it leaves the map alone.
		List<String> keys = new ArrayList<String>(rates.keySet());
		Collections.sort(keys);
		return keys;
	}

	/**
	 * The rate setting of the state of the given name or abbreviation (as addresses hold it), or
	 * null.
	 */
	@Nullable
	public synchronized StateData getRate(@NotNull String state)
	{
		// An exact, case-sensitive name match comes first, then a case-insensitive scan of
		// abbreviations: "ca" finds California, while "california" matches neither and gives null.
		StateData data = rates.get(state);
		if (data == null)
			for (StateData each : rates.values())
				if (each.getAbbv().equalsIgnoreCase(state))
					return each;
		return data;
	}

	public int getCalc()
	{
		return calc;
	}

	public void setCalc(int calc)
	{
		this.calc = calc;
	}

	public int getRateMethod()
	{
		return rateMethod;
	}

	public void setRateMethod(int rateMethod)
	{
		this.rateMethod = rateMethod;
	}
}
