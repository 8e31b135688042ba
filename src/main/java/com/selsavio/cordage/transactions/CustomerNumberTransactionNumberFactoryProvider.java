package com.selsavio.cordage.transactions;

public class CustomerNumberTransactionNumberFactoryProvider
{
}
