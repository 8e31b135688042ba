package com.selsavio.cordage.base;

public class RSObject
{
}
