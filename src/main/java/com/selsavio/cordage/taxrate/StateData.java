package com.selsavio.cordage.taxrate;

public class StateData extends com.selsavio.tax.StateData
{
}
