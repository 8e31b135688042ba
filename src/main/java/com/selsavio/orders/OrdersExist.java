/*
 * Checked exception with no fields or message; it signals only by its type.
 */
package com.selsavio.orders;

public class OrdersExist extends Exception {
}
