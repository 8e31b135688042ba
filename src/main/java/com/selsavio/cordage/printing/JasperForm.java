package com.selsavio.cordage.printing;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A form (label and packing slip layout) that orders are printed with: a folder holding the
 * compiled report (named after the form, or main.jasper) with its subreports, preview images
 * (preview.png, preview_logo.png, preview_terms.png) and a form.properties file giving the
 * named custom fields the form shows (orderCustomFields, boxCustomFields: comma-separated names)
 * and where to buy its label stock (purchaseUrl).
 */
public class JasperForm {
	private static Logger log = Logger.getLogger(JasperForm.class);

	public static final String PROPERTIES_FILE = "form.properties";

	@NotNull
	private final String name;
	@NotNull
	private final String directory;
	@NotNull
	private String[] orderCustomFields = new String[0];
	@NotNull
	private String[] boxCustomFields = new String[0];
	@Nullable
	private URL purchaseUrl;

	/**
	 * @param name the name of the form
	 * @param directory the folder of the form
	 */
	public JasperForm(@NotNull String name, @NotNull String directory) {
		this.name = name;
		// A separator is appended so that names joined directly onto the directory stay inside the
		// folder.
		this.directory = directory.endsWith(File.separator) ? directory : directory + File.separator;
		// Read once here; later edits to the file are not seen by this instance.
		readProperties();
	}

	private void readProperties() {
		File file = new File(directory, PROPERTIES_FILE);
		// Without the file, the form has no custom fields and no purchase URL.
		if (!file.isFile()) {
			return;
		}
		Properties p = new Properties();
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			p.load(in);
		} catch (IOException e) {
			log.error("Unable to read " + file, e);
			// A read failure leaves the same empty defaults.
			return;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					log.error(e, e);
				}
			}
		}
		orderCustomFields = names(p.getProperty("orderCustomFields"));
		boxCustomFields = names(p.getProperty("boxCustomFields"));
		String url = p.getProperty("purchaseUrl");
		// A blank URL is ignored. A malformed one is logged and leaves the URL null.
		if (url != null && !url.trim().isEmpty()) {
			try {
				purchaseUrl = new URL(url.trim());
			} catch (MalformedURLException e) {
				log.error("Bad purchase URL in " + file, e);
			}
		}
	}

	@NotNull
	private static String[] names(@Nullable String list) {
		if (list == null) {
			return new String[0];
		}
		// StringUtils.split drops empty tokens, so "a,,b" gives two names; each name is then
		// trimmed.
		String[] names = StringUtils.split(list, ',');
		for (int i = 0; i < names.length; i++) {
			names[i] = names[i].trim();
		}
		return names;
	}

	@NotNull
	public String getName() {
		return name;
	}

	/**
	 * The folder of the form, ending with a separator (the reports use it to find subreports).
	 */
	@NotNull
	public String getDirectory() {
		return directory;
	}

	/**
	 * The names of the order custom fields the form shows, at most five.
	 */
	@NotNull
	public String[] getOrderCustomFields() {
		// Returned without a copy, so callers share the array.
		return orderCustomFields;
	}

	public void setOrderCustomFields(@NotNull String[] orderCustomFields) {
		this.orderCustomFields = orderCustomFields;
	}

	/**
	 * The names of the box custom fields the form shows, at most five.
	 */
	@NotNull
	public String[] getBoxCustomFields() {
		return boxCustomFields;
	}

	public void setBoxCustomFields(@NotNull String[] boxCustomFields) {
		this.boxCustomFields = boxCustomFields;
	}

	/**
	 * Where label stock for the form can be bought, or null.
	 */
	@Nullable
	public URL getPurchaseUrl() {
		return purchaseUrl;
	}

	@Nullable
	public byte[] getPreviewMain() {
		return readFile("preview.png");
	}

	@Nullable
	public byte[] getPreviewLogo() {
		return readFile("preview_logo.png");
	}

	@Nullable
	public byte[] getPreviewTerms() {
		return readFile("preview_terms.png");
	}

	@Nullable
	private byte[] readFile(@NotNull String fileName) {
		File file = new File(directory, fileName);
		if (!file.isFile()) {
			return null;
		}
		try {
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			log.error("Unable to read " + file, e);
			return null;
		}
	}

	/**
	 * The compiled main report of the form, or null when the folder has none.
	 */
	@Nullable
	public File getReportFile() {
		// A report named after the form wins over main.jasper.
		File named = new File(directory, name + ".jasper");
		if (named.isFile()) {
			return named;
		}
		File main = new File(directory, "main.jasper");
		return main.isFile() ? main : null;
	}

	/**
	 * Reads the compiled main report.
	 *
	 * @throws UnknownFormException the form has no report or it can't be read
	 */
	@NotNull
	public JasperReport loadReport() throws UnknownFormException {
		File file = getReportFile();
		if (file == null) {
			throw new UnknownFormException("The form " + name + " has no report.");
		}
		try {
			// A file holding something other than a report ends in the ClassCastException branch.
			return (JasperReport) JRLoader.loadObject(file);
		} catch (JRException e) {
			throw new UnknownFormException("The form " + name + " can't be read.", e);
		} catch (ClassCastException e) {
			throw new UnknownFormException("The form " + name + " is not a compiled report.", e);
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
