package com.selsavio.cordage.tablestorage;

public class NoSuchRowException extends Exception {
}
