package com.selsavio.cordage.logging;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.RollingFileAppender;
import org.jetbrains.annotations.NotNull;

/**
 * Sets up the program's logging (log4j). The log files go to the log folder: sm.log for
 * everything, error.log for errors, trace.log for the "trace" logger and timing.log for the
 * "timing" logger. A log.properties file, when there is one, replaces that set-up; in it
 * ${rs.log.dir} stands for the log folder.
 */
public final class RSLogger {

	/** The system property that log.properties can use for the log folder. */
	public static final String LOG_DIR_PROPERTY = "rs.log.dir";

	private static final String PATTERN = "%d{yyyy-MM-dd HH:mm:ss,SSS} %-5p [%t] %c - %m%n";
	private static final String MAX_FILE_SIZE = "5MB";

	private RSLogger() {
	}

	/**
	 * Configures logging from propertiesFile when it exists, otherwise with the files described
	 * above, all in logFolder (created when missing).
	 */
	public static void initLogging(@NotNull Path propertiesFile, @NotNull String logFolder) throws IOException {
		File dir = new File(logFolder);
		// An existing folder is not an error. mkdirs also fails when a plain file has the folder's
		// name.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Unable to create log folder " + dir.getAbsolutePath() + ".");
		}
		// Set before log.properties is read, because log4j substitutes system properties such as
		// ${rs.log.dir} while configuring.
		System.setProperty(LOG_DIR_PROPERTY, dir.getAbsolutePath());

		if (Files.isRegularFile(propertiesFile)) {
			Properties properties = new Properties();
			InputStream in = Files.newInputStream(propertiesFile);
			try {
				properties.load(in);
			} finally {
				in.close();
			}
			// A properties file replaces the default set-up entirely; none of the appenders below
			// are added.
			PropertyConfigurator.configure(properties);
			return;
		}

		Logger root = Logger.getRootLogger();
		// Removing appenders first means calling initLogging again doesn't write every line twice.
		root.removeAllAppenders();
		root.setLevel(Level.INFO);
		// The threshold is ALL, but the root level INFO keeps DEBUG lines of loggers without a
		// level of their own out of sm.log.
		root.addAppender(fileAppender(dir, "sm.log", Level.ALL));
		root.addAppender(fileAppender(dir, "error.log", Level.ERROR));

		Logger trace = Logger.getLogger("trace");
		trace.removeAllAppenders();
		trace.setLevel(Level.DEBUG);
		// Additivity off keeps trace lines out of sm.log and error.log. The same holds for timing
		// below.
		trace.setAdditivity(false);
		trace.addAppender(fileAppender(dir, "trace.log", Level.ALL));

		Logger timing = Logger.getLogger("timing");
		timing.removeAllAppenders();
		timing.setLevel(Level.DEBUG);
		timing.setAdditivity(false);
		timing.addAppender(fileAppender(dir, "timing.log", Level.ALL));
	}

	@NotNull
	private static RollingFileAppender fileAppender(@NotNull File dir, @NotNull String name, @NotNull Level threshold) throws IOException {
		// Append mode keeps the log across runs. Each file rolls at 5MB with one backup, so a log
		// takes up to about 10MB.
		RollingFileAppender appender = new RollingFileAppender(new PatternLayout(PATTERN), new File(dir, name).getAbsolutePath(), true);
		appender.setName(name);
		appender.setMaxFileSize(MAX_FILE_SIZE);
		appender.setMaxBackupIndex(1);
		appender.setThreshold(threshold);
		return appender;
	}
}
