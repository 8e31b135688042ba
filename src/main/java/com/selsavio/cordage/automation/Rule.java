package com.selsavio.cordage.automation;

public interface Rule {
}
