/*
 * Declares a deprecated checked exception with no members of its own.
 */
package com.selsavio.util.gui;

@Deprecated
public class SThreadCancelledException extends Exception {
}
