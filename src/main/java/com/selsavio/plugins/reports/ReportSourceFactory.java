/*
 * Base for report data source providers that always report support for fetching fields, which
 * subclasses cannot change.
 */
package com.selsavio.plugins.reports;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRDataSourceProvider;
import net.sf.jasperreports.engine.JRException;

/**
 * Source of data for reports.
 */
public abstract class ReportSourceFactory implements JRDataSourceProvider {
    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean supportsGetFieldsOperation() {
        return true;
    }

    /**
     * Does nothing here; subclasses that must clean up override it.
     */
    @Override
    public void dispose(JRDataSource dataSource) throws JRException {
        // nothing
    }

}
