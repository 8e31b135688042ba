/*
 * Describes to the report the fields an order report can use: nine named fields, each with a
 * label, the key OrderReportDataSource matches on, and its Java type. create returns null, so this
 * factory supplies no data itself.
 */
package com.selsavio.plugins.modules.orderreport;

import com.selsavio.plugins.reports.ReportSourceFactory;
import com.selsavio.plugins.reports.ReportSourceNamedField;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JasperReport;

import org.jetbrains.annotations.Nullable;

public class OrderReportDataSourceFactory extends ReportSourceFactory {
    public JRField[] getFields(JasperReport report) throws JRException, UnsupportedOperationException {
		JRField[] fields;
	    String[] keys;
	    // Positions here must stay in step with the fields array below, which reads keys by index.
	    keys = new String[] { "company_name","date_range","order_number","customer_id", "customer_name", "ship_address", "ship_method", "products", "tracking_no" };

	    fields = new JRField[keys.length];
	    fields[0] = new ReportSourceNamedField("Company Name" , keys[0], String.class, "java.lang.String");
        fields[1] = new ReportSourceNamedField("Date Range" , keys[1], String.class, "java.lang.String");
        // Declared Long, matching the long order number the data source returns.
        fields[2] = new ReportSourceNamedField("Order #" , keys[2], Long.class, "java.lang.Long");
        fields[3] = new ReportSourceNamedField("Customer ID" , keys[3], String.class, "java.lang.String");
        fields[4] = new ReportSourceNamedField("Customer Name" , keys[4], String.class, "java.lang.String");
        fields[5] = new ReportSourceNamedField("Shipping Address" , keys[5], String.class, "java.lang.String");
        fields[6] = new ReportSourceNamedField("Shipping Method" , keys[6], String.class, "java.lang.String");
        fields[7] = new ReportSourceNamedField("Products" , keys[7], String.class, "java.lang.String");
        fields[8] = new ReportSourceNamedField("Tracking Number" , keys[8], String.class, "java.lang.String");
        return fields;
	}

    @Nullable
	public JRDataSource create(JasperReport report) throws JRException {
		return null;
	}

}
