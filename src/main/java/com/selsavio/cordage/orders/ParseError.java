package com.selsavio.cordage.orders;

public class ParseError extends Exception {
}
