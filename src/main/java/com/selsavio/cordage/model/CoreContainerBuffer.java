package com.selsavio.cordage.model;

public interface CoreContainerBuffer {
}
