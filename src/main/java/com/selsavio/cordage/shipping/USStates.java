package com.selsavio.cordage.shipping;

public class USStates {
}
