package com.selsavio.cordage.orders;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Rates found for an order or a box, or one of the predefined states (retrieving, error, warning)
 * that carry a status text instead of rates.
 */
public class RatesInfo {
	/**
	 * The predefined states have no rates and no weight info; RETRIEVING has no error text, while
	 * ERROR and WARNING repeat their description as the error.
	 */
	public static final RatesInfo RETRIEVING = new RatesInfo("Retrieving rates...", "");
	public static final RatesInfo ERROR = new RatesInfo("Rates could not be retrieved.", "Rates could not be retrieved.");
	public static final RatesInfo WARNING = new RatesInfo("Rates may be incomplete.", "Rates may be incomplete.");

	@NotNull
	private final List<Rate> rates;
	@Nullable
	private final WeightRatesInfo weightInfo;
	@NotNull
	private final String description;
	@NotNull
	private final String errors;
	private final boolean predefined;

	/**
	 * Only the three constants use this constructor, so isPredefined is true only for them.
	 */
	private RatesInfo(@NotNull String description, @NotNull String errors) {
		this.rates = Collections.emptyList();
		this.weightInfo = null;
		this.description = description;
		this.errors = errors;
		this.predefined = true;
	}

	/**
	 * Rates found; errors holds the problems met while finding them (empty when none).
	 */
	public RatesInfo(@NotNull List<Rate> rates, @Nullable WeightRatesInfo weightInfo, @NotNull String description, @NotNull String errors) {
		// The list is copied, so later changes to the caller's list don't show here, and the copy
		// can't be modified.
		this.rates = Collections.unmodifiableList(new ArrayList<>(rates));
		this.weightInfo = weightInfo;
		this.description = description;
		this.errors = errors;
		this.predefined = false;
	}

	/**
	 * True for RETRIEVING, ERROR and WARNING.
	 */
	public boolean isPredefined() {
		return predefined;
	}

	public boolean isRatesAvailable() {
		// Always false for the predefined states.
		return !rates.isEmpty();
	}

	@NotNull
	public List<Rate> getRates() {
		return rates;
	}

	@Nullable
	public WeightRatesInfo getWeightInfo() {
		return weightInfo;
	}

	@NotNull
	public String getDescription() {
		return description;
	}

	@NotNull
	public String getErrors() {
		return errors;
	}

	@Override
	public String toString() {
		return description;
	}
}
