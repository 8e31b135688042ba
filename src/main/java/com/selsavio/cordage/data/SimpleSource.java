package com.selsavio.cordage.data;

public interface SimpleSource {
}
