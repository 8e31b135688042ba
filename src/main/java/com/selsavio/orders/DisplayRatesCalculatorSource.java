package com.selsavio.orders;

import com.selsavio.cordage.orders.RatesProvider;

/**
 * Collection of functions needed by the DisplayRatesCalculator to
 * simulate a rate based on a set of display rates.
 */
public interface DisplayRatesCalculatorSource extends InsuranceCostProvider, RatesProvider {
}
