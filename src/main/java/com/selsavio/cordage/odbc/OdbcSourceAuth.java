package com.selsavio.cordage.odbc;

public class OdbcSourceAuth
{
}
