package com.selsavio.cordage.registration.accounts;

/**
 * A controller that creates accounts of a type.
 */
public interface AccountCreateSupport {
}
