package com.selsavio.cordage.automation;

/**
 * A rule the user made to automate work on orders. The kinds of rules implement it.
 */
public interface Rule {
}
