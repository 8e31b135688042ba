package com.selsavio.cordage.printing;

public class UnknownFormException extends Exception {
}
