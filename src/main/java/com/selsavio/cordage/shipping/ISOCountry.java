package com.selsavio.cordage.shipping;

public class ISOCountry {
}
