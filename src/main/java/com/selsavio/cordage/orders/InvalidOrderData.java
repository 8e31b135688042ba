package com.selsavio.cordage.orders;

public class InvalidOrderData extends Exception {
}
