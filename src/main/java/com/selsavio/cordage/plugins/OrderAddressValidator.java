package com.selsavio.cordage.plugins;

public interface OrderAddressValidator {
}
