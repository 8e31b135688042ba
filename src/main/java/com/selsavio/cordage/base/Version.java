package com.selsavio.cordage.base;

public class Version extends com.selsavio.base.Version
{
}
