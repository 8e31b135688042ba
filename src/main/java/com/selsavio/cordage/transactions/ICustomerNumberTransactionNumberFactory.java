package com.selsavio.cordage.transactions;

public interface ICustomerNumberTransactionNumberFactory
{
}
