package com.selsavio.cordage.data;

public class DunsTransactionNumberFactory {
}
