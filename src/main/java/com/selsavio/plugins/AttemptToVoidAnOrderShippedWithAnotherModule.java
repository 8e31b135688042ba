/*
 * A checked exception type that adds no fields or methods.
 */
package com.selsavio.plugins;

public class AttemptToVoidAnOrderShippedWithAnotherModule extends Exception {
}
