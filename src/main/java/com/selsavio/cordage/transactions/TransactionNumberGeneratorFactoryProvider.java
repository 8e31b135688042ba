package com.selsavio.cordage.transactions;

public class TransactionNumberGeneratorFactoryProvider
{
}
