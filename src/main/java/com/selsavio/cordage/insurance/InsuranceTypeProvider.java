package com.selsavio.cordage.insurance;

public interface InsuranceTypeProvider {
}
