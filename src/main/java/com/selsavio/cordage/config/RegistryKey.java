package com.selsavio.cordage.config;

public enum RegistryKey
{
}
