package com.selsavio.cordage.orders;

public interface RatesProvider {
}
