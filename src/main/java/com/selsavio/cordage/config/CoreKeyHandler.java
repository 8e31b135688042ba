package com.selsavio.cordage.config;

public abstract class CoreKeyHandler
{
}
