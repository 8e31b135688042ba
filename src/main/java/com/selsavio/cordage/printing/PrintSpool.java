package com.selsavio.cordage.printing;

public class PrintSpool {
}
