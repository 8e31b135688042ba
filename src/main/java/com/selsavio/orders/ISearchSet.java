package com.selsavio.orders;

/**
 * A set of conditions selecting orders, such as the orders an action can be performed on.
 */
public interface ISearchSet {
}
