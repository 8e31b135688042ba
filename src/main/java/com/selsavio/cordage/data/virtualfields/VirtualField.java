package com.selsavio.cordage.data.virtualfields;

public enum VirtualField {
}
