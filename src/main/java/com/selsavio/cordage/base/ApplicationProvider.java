package com.selsavio.cordage.base;

public class ApplicationProvider
{
}
