package com.selsavio.cordage.orders;

public abstract class CustomField {
}
