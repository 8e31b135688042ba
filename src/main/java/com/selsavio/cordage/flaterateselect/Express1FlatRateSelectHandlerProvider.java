package com.selsavio.cordage.flaterateselect;

public class Express1FlatRateSelectHandlerProvider {
}
