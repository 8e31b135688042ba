/*
 * Compiles a minimal report with JasperReports, runs the report tool's main with standard output
 * captured, and checks that the output carries the report's name and page width. It then starts
 * each sample class in its own Java process, each logging to a file in the temporary folder. After
 * fifteen seconds it collects every sample that exited with a nonzero code or logged the word
 * Exception, and fails with their logs.
 */
package com.selsavio.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.sf.jasperreports.engine.JasperCompileManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command-line tools and sample programs: DecompileJasper writes a compiled report back as
 * its source, and each sample main starts in a program of its own and shows its window without
 * an exception.
 */
public class CommandLineToolsTest {

	/**
	 * Each entry is a class with a main, run as the main class of its own process; an entry added
	 * here is checked the same way.
	 */
	private static final String[] SAMPLES = {
			"com.selsavio.util.gui.SHintText", "com.selsavio.util.gui.SSliderSwitchSample",
			"com.selsavio.util.gui.TableSample", "com.selsavio.util.gui.browser.BrowserSample",
			"com.selsavio.util.gui.inplace.InPlaceViewSampleApp", "com.selsavio.util.inspector.DateWithPickerSample",
			"com.selsavio.ui.HeaderComposite", "com.selsavio.ui.PNGAnimation",
			"com.selsavio.ui.activity.LabActivitySpinner", "com.selsavio.ui.diagnostic.DiagnosticShell",
			"com.selsavio.ui.help.HelpShell", "com.selsavio.ui.messageconsole.MessageConsoleShell",
			"com.selsavio.db.lcos.LcosShell", "com.selsavio.db.relocationwizard.RelocationDetailsComposite" };

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void decompileJasperAndSampleProgramsRun() throws Exception {
		File source = folder.newFile("Slip.jrxml");
		Files.write(source.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<jasperReport xmlns=\"http://jasperreports.sourceforge.net/jasperreports\" name=\"Slip\""
				+ " pageWidth=\"288\" pageHeight=\"432\" columnWidth=\"288\" leftMargin=\"0\" rightMargin=\"0\""
				+ " topMargin=\"0\" bottomMargin=\"0\"/>\n").getBytes(StandardCharsets.UTF_8));
		File compiled = new File(folder.getRoot(), "Slip.jasper");
		// The compiled file is the tool's only input, so JasperReports must compile the source
		// first.
		JasperCompileManager.compileReportToFile(source.getPath(), compiled.getPath());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Output is captured through an autoflushing PrintStream, and the finally restores
		// System.out even if main throws.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			DecompileJasper.main(new String[] { compiled.getPath() });
		} finally {
			System.setOut(stdout);
		}
		// The check expects the attributes in the order the source was written, name before
		// pageWidth.
		assertTrue(out.toString("UTF-8"), out.toString("UTF-8").contains("name=\"Slip\" pageWidth=\"288\""));

		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		List<Process> processes = new ArrayList<Process>();
		for (String sample : SAMPLES) {
			// Each process gets 256 MB of heap and the temporary folder as its home. All fourteen
			// start before any is checked, so they share one 15-second wait.
			processes.add(new ProcessBuilder(java, "--add-exports", "java.desktop/sun.awt=ALL-UNNAMED", "-Xmx256m",
					"-Duser.home=" + folder.getRoot(), "-cp", System.getProperty("java.class.path"), sample)
					.redirectErrorStream(true).redirectOutput(new File(folder.getRoot(), sample + ".log")).start());
		}
		Thread.sleep(15000);
		StringBuilder failed = new StringBuilder();
		for (int i = 0; i < SAMPLES.length; i++) {
			Process p = processes.get(i);
			String log = new String(Files.readAllBytes(new File(folder.getRoot(), SAMPLES[i] + ".log").toPath()), StandardCharsets.UTF_8);
			// A process still alive counts as exit code 0, so a sample whose window stays open
			// passes unless its log contains Exception. A sample that exited with 1 is reported
			// with " exit 1" after its name.
			if ((p.isAlive() ? 0 : p.exitValue()) != 0 || log.contains("Exception"))
				failed.append(SAMPLES[i]).append(p.isAlive() ? "" : " exit " + p.exitValue()).append(": ").append(log).append('\n');
			// Every process is stopped, failed or not, without waiting for it to end.
			p.destroyForcibly();
		}
		// Comparing with the empty string puts every failed sample and its log into one failure
		// message.
		assertEquals("", failed.toString());
	}
}
