package com.selsavio.cordage.plugins.modules.selsavio;

public class OrderCollection2SelsaVioWriter {
}
