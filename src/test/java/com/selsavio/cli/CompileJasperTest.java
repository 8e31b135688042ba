/*
 * Writes a report source with one parameter to a temporary folder and runs CompileJasper on its
 * path. It then loads the .jasper file written beside the source and checks that the report's name
 * and page width came through compilation.
 */
package com.selsavio.cli;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CompileJasperTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void compilesAReportSourceToAJasperFileBesideIt() throws Exception {
		File source = folder.newFile("Labels.jrxml");
		Files.write(source.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<jasperReport xmlns=\"http://jasperreports.sourceforge.net/jasperreports\" name=\"Labels\""
				+ " pageWidth=\"288\" pageHeight=\"432\" columnWidth=\"288\" leftMargin=\"0\" rightMargin=\"0\""
				+ " topMargin=\"0\" bottomMargin=\"0\">\n"
				+ "<parameter name=\"NAME\" class=\"java.lang.String\"/>\n"
				+ "<title><band height=\"20\"><textField><reportElement x=\"0\" y=\"0\" width=\"288\" height=\"20\"/>"
				+ "<textFieldExpression><![CDATA[$P{NAME}]]></textFieldExpression></textField></band></title>\n"
				+ "</jasperReport>\n").getBytes(StandardCharsets.UTF_8));

		// The tool gets only the source path; the test expects the output under the same name with
		// the .jasper extension, in the same folder.
		CompileJasper.main(new String[] { source.getPath() });

		// JRLoader reads the serialized report back; a missing file fails here with an exception
		// rather than an assertion.
		JasperReport report = (JasperReport) JRLoader.loadObject(new File(folder.getRoot(), "Labels.jasper"));
		assertEquals("Labels", report.getName());
		assertEquals(288, report.getPageWidth());
	}
}
