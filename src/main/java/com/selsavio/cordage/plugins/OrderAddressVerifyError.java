package com.selsavio.cordage.plugins;

public class OrderAddressVerifyError {
}
