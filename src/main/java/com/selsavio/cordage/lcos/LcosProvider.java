package com.selsavio.cordage.lcos;

public class LcosProvider
{
}
