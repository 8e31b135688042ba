/*
 * Checked exception whose fixed message tells the user the report held no data.
 */
package com.selsavio.plugins.reports;

public class ReportNoPagesException extends Exception {
    public ReportNoPagesException() {
        super("The report contained no data! Please adjust the order or date range and try again.");
    }
}
