package com.selsavio.cordage.express1optin;

public interface Express1OptinSupport
{
}
