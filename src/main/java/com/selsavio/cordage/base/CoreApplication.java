package com.selsavio.cordage.base;

public abstract class CoreApplication
{
}
