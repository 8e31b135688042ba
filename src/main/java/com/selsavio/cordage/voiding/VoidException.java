package com.selsavio.cordage.voiding;

public class VoidException extends Exception
{
}
