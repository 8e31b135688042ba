package com.selsavio.cordage.orders;

public enum OrderRelationType {
}
