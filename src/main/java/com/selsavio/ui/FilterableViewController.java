/*
 * Declares one operation by which a caller hands a controller a filter string.
 */
package com.selsavio.ui;

public interface FilterableViewController {
    void setViewFilter(String filterString);
}
