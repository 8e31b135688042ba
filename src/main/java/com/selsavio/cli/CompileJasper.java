/*
 * Compiles the JasperReports design file named by the first argument into a compiled report file
 * beside it.
 */
package com.selsavio.cli;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;

public class CompileJasper {
  public static void main(String[] args) throws JRException {
    String sourcePath = args[0];
    
    JasperCompileManager.compileReportToFile(sourcePath);
  }
}
