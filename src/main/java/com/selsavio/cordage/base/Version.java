package com.selsavio.cordage.base;

/**
 * The build identification of the program; the values are those of com.selsavio.base.Version.
 */
public class Version extends com.selsavio.base.Version
{
}
