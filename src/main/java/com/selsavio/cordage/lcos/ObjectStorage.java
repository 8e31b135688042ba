package com.selsavio.cordage.lcos;

public interface ObjectStorage
{
}
