package com.selsavio.cordage.orders;

public class AccessException extends Exception {
}
