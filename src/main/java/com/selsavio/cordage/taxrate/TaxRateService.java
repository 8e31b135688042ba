package com.selsavio.cordage.taxrate;

public class TaxRateService
{
}
