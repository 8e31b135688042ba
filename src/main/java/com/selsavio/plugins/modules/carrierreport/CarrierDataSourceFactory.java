/*
 * Describes the carrier report's columns and hands out sample data for report design. getFields
 * returns a fresh array of six named fields, each with a label, the name a data source is asked
 * for, and its value class. create ignores its report argument and returns the fixed sample data
 * source built by CarrierDataSource.doReportTest.
 */
package com.selsavio.plugins.modules.carrierreport;

import com.selsavio.plugins.reports.ReportSourceFactory;
import com.selsavio.plugins.reports.ReportSourceNamedField;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JasperReport;

import org.jetbrains.annotations.NotNull;

public class CarrierDataSourceFactory extends ReportSourceFactory {
	/**
	 * init fields array and return
	 * @return
	 */
	public JRField[] getFields(JasperReport report) throws JRException, UnsupportedOperationException {
		// The second argument of each field is the name that CarrierDataSource.getFieldValue
		// compares by exact string when the report asks for a value.
		JRField[] fields = new JRField[6];
		fields[0] = new ReportSourceNamedField("Company Name", "company_name", String.class, "java.lang.String");
		fields[1] = new ReportSourceNamedField("Date Range", "date_range", String.class, "java.lang.String");
		fields[2] = new ReportSourceNamedField("Carrier", "carrier", String.class, "java.lang.String");
		fields[3] = new ReportSourceNamedField("Shipped Orders", "shipped_orders", Integer.class, "java.lang.Integer");
		fields[4] = new ReportSourceNamedField("Packages", "packages", Integer.class, "java.lang.Integer");
		fields[5] = new ReportSourceNamedField("Total Cost", "total_cost", String.class, "java.lang.String");
		return fields;
	}

	/**
	 * returns the sample data source
	 */
	@NotNull
	public JRDataSource create(JasperReport report) throws JRException {
		return CarrierDataSource.doReportTest();
	}
}
