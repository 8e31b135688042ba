/*
 * Describes the pick report's fields and supplies a data source to JasperReports. getFields lists
 * seven fields whose second argument matches the names PickDataSource.getFieldValue answers to,
 * with Quantity typed as Double because stub quantities are doubles. create ignores its report
 * argument and returns the fixed 122-row sample from PickDataSource.doReportTest rather than order
 * data.
 */
package com.selsavio.plugins.modules.pickreport;

import com.selsavio.plugins.reports.ReportSourceFactory;
import com.selsavio.plugins.reports.ReportSourceNamedField;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JasperReport;

import org.jetbrains.annotations.NotNull;

public class PickDataSourceFactory
  extends ReportSourceFactory
{
  public JRField[] getFields(JasperReport report)
    throws JRException, UnsupportedOperationException
  {
    return new JRField[] {
      new ReportSourceNamedField("Item ID", "item_id", String.class, "java.lang.String"),
      new ReportSourceNamedField("Vendor Code", "vendor_code", String.class, "java.lang.String"),
      new ReportSourceNamedField("Location", "location", String.class, "java.lang.String"),
      new ReportSourceNamedField("Item Description", "description", String.class, "java.lang.String"),
      new ReportSourceNamedField("Quantity", "quantity", Double.class, "java.lang.Double"),
      new ReportSourceNamedField("Company Name", "company_name", String.class, "java.lang.String"),
      new ReportSourceNamedField("Date Range", "date_range", String.class, "java.lang.String")
    };
  }
  
  public @NotNull JRDataSource create(JasperReport report)
    throws JRException
  {
    return PickDataSource.doReportTest();
  }
}
