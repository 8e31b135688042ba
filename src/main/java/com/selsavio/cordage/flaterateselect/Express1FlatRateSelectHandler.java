package com.selsavio.cordage.flaterateselect;

public interface Express1FlatRateSelectHandler {
}
