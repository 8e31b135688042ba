package com.selsavio.cordage.odbc;

public interface OdbcSourceFactory
{
}
