package com.selsavio.cordage.updater;

public class UpdateCheckException extends Exception
{
}
