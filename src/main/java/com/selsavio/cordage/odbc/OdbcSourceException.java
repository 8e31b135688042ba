package com.selsavio.cordage.odbc;

public class OdbcSourceException extends Exception
{
}
