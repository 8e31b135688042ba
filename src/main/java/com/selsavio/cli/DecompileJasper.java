/*
 * Loads a compiled JasperReports report from the file named by the first argument and prints its
 * JRXML design, encoded as UTF-8, to standard output.
 */
package com.selsavio.cli;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.engine.xml.JRXmlWriter;

public class DecompileJasper {
  public static void main(String[] args) throws JRException {
    String sourcePath = args[0];
    
    // The cast throws ClassCastException if the file holds a different serialized object.
    JasperReport report = (JasperReport) JRLoader.loadObjectFromFile(sourcePath);
    JRXmlWriter.writeReport(report, System.out, "UTF-8");
  }
}
