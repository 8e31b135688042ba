package com.selsavio.cordage.orders;

public enum BillingStatus {
}
