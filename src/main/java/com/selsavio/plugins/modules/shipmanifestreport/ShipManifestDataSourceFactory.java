/*
 * Tells the report engine which fields a ship manifest row offers and supplies a data source.
 * getFields declares nine fields whose keys match the names ShipManifestDataSource.getFieldValue
 * checks. create returns the one-order sample from doReportTest, not stored orders.
 */
package com.selsavio.plugins.modules.shipmanifestreport;

import com.selsavio.plugins.reports.ReportSourceFactory;
import com.selsavio.plugins.reports.ReportSourceNamedField;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JasperReport;

import org.jetbrains.annotations.NotNull;

public class ShipManifestDataSourceFactory extends ReportSourceFactory {

  public ShipManifestDataSourceFactory() {}

  public JRField[] getFields(JasperReport report) throws JRException, UnsupportedOperationException {
    // Each entry holds a display label, a field key and a Java type; a key changed here must also
    // change in getFieldValue, or that field reads as null.
    JRField[] fields = new JRField[9];
    fields[0] = new ReportSourceNamedField("Company Name", "company_name", String.class, "java.lang.String");
    fields[1] = new ReportSourceNamedField("Date Range", "date_range", String.class, "java.lang.String");
    fields[2] = new ReportSourceNamedField("Order #", "order_number", Long.class, "java.lang.Long");
    fields[3] = new ReportSourceNamedField("Customer ID", "customer_id", String.class, "java.lang.String");
    fields[4] = new ReportSourceNamedField("Customer Name", "customer_name", String.class, "java.lang.String");
    fields[5] = new ReportSourceNamedField("Shipping Address", "ship_address", String.class, "java.lang.String");
    fields[6] = new ReportSourceNamedField("Shipping Method", "ship_method", String.class, "java.lang.String");
    fields[7] = new ReportSourceNamedField("Products", "products", String.class, "java.lang.String");
    fields[8] = new ReportSourceNamedField("Tracking Number", "tracking_no", String.class, "java.lang.String");

    return fields;
  }

  @NotNull
  public JRDataSource create(JasperReport report) throws JRException {
    return ShipManifestDataSource.doReportTest();
  }

}
