package com.selsavio.cordage.tablestorage;

public class UndefinedColumnException extends Exception {
}
