package com.selsavio.cordage.odbc;

public abstract class BaseOdbcSource implements OdbcSource
{
}
