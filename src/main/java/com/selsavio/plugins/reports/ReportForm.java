package com.selsavio.plugins.reports;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

/**
 * Jasper Compiled form, used in the base-part of a report.
 */
public class ReportForm {
    /** report name */
    private String reportName;
    
    /** raw binary form data */
    private byte[] formData;

    /** whether loaded */
    private boolean loaded;
    
    /** actual form when loaded */
    private JasperReport jr;

    /**
     * Construct a new ReportForm model.
     *
     * @param reportName reportName
     * @param formData raw form data
     */
    public ReportForm(final String reportName, final byte[] formData) {
        this.reportName = reportName;
        this.formData = formData;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object other) {
        // Two forms are equal when their raw bytes match; the name is not compared. hashCode is
        // not overridden to match.
        if (!(other instanceof ReportForm)) {
            return false;
        }

        final ReportForm otherForm = (ReportForm) other;
        return Arrays.equals(this.formData, otherForm.formData);
    }

    /**
     * Get the reportName.
     * @return the reportName
     */
    public String getReportName() {
        return reportName;
    }

    
    /**
     * Get the form ready for rendering.
     * @return form ready for rendering
     *
     * @throws JRException  (Warning, not a RuntimeException)
     */
    public JasperReport loadForm() throws JRException {
        // The compiled report is parsed from the bytes only once and then cached for every later
        // call.
        if(!loaded) {
            final InputStream stream = new ByteArrayInputStream(formData);
            jr = (JasperReport) JRLoader.loadObject(stream);
            loaded = true;
        }
        return jr;
    }
}
