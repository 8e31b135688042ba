package com.selsavio.cordage.odbc;

public interface OdbcSource
{
}
