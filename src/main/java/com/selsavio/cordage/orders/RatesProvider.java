package com.selsavio.cordage.orders;

/**
 * Objects rates can be calculated for.
 */
public interface RatesProvider {
}
