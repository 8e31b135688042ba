package com.selsavio.cordage.model;

public class OrderPeerProvider {
}
