package com.selsavio.cordage.config;

public interface ElementIndependentTreeViewStateInterface
{
}
