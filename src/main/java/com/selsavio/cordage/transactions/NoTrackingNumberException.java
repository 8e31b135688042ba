package com.selsavio.cordage.transactions;

public class NoTrackingNumberException extends Exception
{
}
