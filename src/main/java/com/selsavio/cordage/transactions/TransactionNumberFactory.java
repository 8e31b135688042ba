package com.selsavio.cordage.transactions;

public abstract class TransactionNumberFactory
{
}
