package com.selsavio.cordage.odbc;

public class OdbcDriverException extends Exception
{
}
