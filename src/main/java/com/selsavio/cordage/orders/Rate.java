package com.selsavio.cordage.orders;

public class Rate {
}
