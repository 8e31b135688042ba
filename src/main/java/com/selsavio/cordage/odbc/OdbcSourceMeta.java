package com.selsavio.cordage.odbc;

public interface OdbcSourceMeta
{
}
