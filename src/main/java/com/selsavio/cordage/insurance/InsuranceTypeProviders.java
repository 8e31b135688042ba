package com.selsavio.cordage.insurance;

public class InsuranceTypeProviders {
}
