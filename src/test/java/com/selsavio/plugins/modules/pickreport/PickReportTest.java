package com.selsavio.plugins.modules.pickreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The pick report, filled from the pick data source's sample lines, and its CSV export.
 */
public class PickReportTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void thePickReportListsEachPartWithItsBinAndQuantity() throws Exception {
		JasperReport report;
		try (InputStream in = PickReportTest.class.getResourceAsStream("/PickReport.jasper")) {
			report = (JasperReport) JRLoader.loadObject(in);
		}

		JasperPrint print = JasperFillManager.fillReport(report, new HashMap<String, Object>(),
				new PickDataSourceFactory().create(report));

		StringBuilder text = new StringBuilder();
		for (JRPrintPage page : print.getPages()) {
			for (JRPrintElement element : page.getElements()) {
				if (element instanceof JRPrintText) {
					text.append(((JRPrintText) element).getFullText()).append('\n');
				}
			}
		}
		assertTrue(print.getPages().size() > 1);
		assertTrue(text.toString(), text.indexOf("Danger Ball!") >= 0);
		assertTrue(text.toString(), text.indexOf("DNGR_BALL") >= 0);
		assertTrue(text.toString(), text.indexOf("Bin 64") >= 0);
		assertTrue(text.toString(), text.indexOf("03/01/2007 - 04/01/2007") >= 0);
		assertTrue(text.toString(), text.indexOf("Item 122") >= 0);
	}

	@Test
	public void theCsvExportHasOneRowAPart() throws Exception {
		File target = folder.newFile("pick.csv");
		PickReportCSVExporter exporter = new PickReportCSVExporter(target, new long[0], PickDataSource.doReportTest());

		exporter.call();

		List<String> lines = Files.readAllLines(target.toPath(), StandardCharsets.UTF_8);
		assertEquals(123, lines.size());
		assertEquals("\"Item ID\",\"Vendor Code\",\"Location\",\"Description\",\"Quantity\"", lines.get(0));
		assertEquals("\"Danger Ball!\",\"DNGR_BALL\",\"Bin 64\",\"This ball is very dangerous!\",\"1.0\"", lines.get(1));
		assertTrue(lines.get(2), lines.get(2).endsWith(",\"3.8\""));
	}
}
