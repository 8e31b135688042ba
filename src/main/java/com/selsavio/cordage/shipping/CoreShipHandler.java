package com.selsavio.cordage.shipping;

public class CoreShipHandler {
}
