package com.selsavio.cordage.config;

public class FileSettings
{
}
