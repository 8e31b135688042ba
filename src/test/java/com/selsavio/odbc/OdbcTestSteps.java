package com.selsavio.odbc;

import static org.junit.Assert.assertTrue;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Steps the ODBC tests share: a data source of the machine made for a test, and the ODBC source
 * form of a window filled in as the user does.
 */
public final class OdbcTestSteps {

	private OdbcTestSteps() {
	}

	/**
	 * Makes the data source: a database of the program's MariaDB server filled by the statements,
	 * named as a data source in the user's odbc.ini, where the program lists them, and mapped to
	 * its JDBC URL for the ODBC driver by odbc.dsn.NAME.
	 */
	public static void dataSource(String name, String... statements) throws Exception {
		String server = "jdbc:mysql://127.0.0.1:" + Preferences.get(RegistryKey.DATABASE_PORT) + "/";
		Connection connection = DriverManager.getConnection(server + "?user=root");
		try {
			connection.createStatement().execute("CREATE DATABASE " + name);
			connection.setCatalog(name);
			for (String sql : statements)
				connection.createStatement().execute(sql);
		} finally {
			connection.close();
		}
		Files.write(new File(System.getProperty("user.home"), ".odbc.ini").toPath(),
				("[" + name + "]\nDriver = OpenLink\n").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		System.setProperty("odbc.dsn." + name, server + name);
	}

	/**
	 * In the ODBC source form of the shown window: refreshes the list of sources, picks the data
	 * source, logs in as root, connects and picks the table, waiting for each answer.
	 */
	public static void pickTable(final String dataSource, final String table) throws Exception {
		final AtomicReference<ODBCSourceDialog> shown = new AtomicReference<ODBCSourceDialog>();
		SwtThread.syncExec(new Runnable() {
			public void run() {
				for (Shell shell : SwtThread.getDisplay().getShells())
					if (shell.isVisible() && shown.get() == null)
						shown.set(find(shell));
				ODBCSourceDialog form = shown.get();
				form.odbcRefreshButton.notifyListeners(SWT.Selection, null);
				form.odbcCombo.select(form.odbcCombo.indexOf(dataSource));
				form.odbcCombo.notifyListeners(SWT.Selection, null);
				form.loginText.setText("root");
				form.odbcConnectButton.notifyListeners(SWT.Selection, null);
			}
		});
		final ODBCSourceDialog form = shown.get();
		waitFor("the tables of " + dataSource, new Callable<Boolean>() {
			public Boolean call() {
				return form.odbcTableCombo.indexOf(table) >= 0;
			}
		});
		SwtThread.syncExec(new Runnable() {
			public void run() {
				form.odbcTableCombo.select(form.odbcTableCombo.indexOf(table));
				form.odbcTableCombo.notifyListeners(SWT.Selection, null);
			}
		});
	}

	/** Waits up to 20 seconds for the condition, checked on the SWT thread. */
	public static void waitFor(String what, final Callable<Boolean> condition) throws Exception {
		final AtomicBoolean met = new AtomicBoolean();
		for (long end = System.currentTimeMillis() + 20000; !met.get() && System.currentTimeMillis() < end; Thread.sleep(100))
			SwtThread.syncExec(new Runnable() {
				public void run() {
					try {
						met.set(condition.call());
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			});
		assertTrue(what, met.get());
	}

	private static ODBCSourceDialog find(Composite parent) {
		for (Control child : parent.getChildren()) {
			if (child instanceof ODBCSourceDialog)
				return (ODBCSourceDialog) child;
			ODBCSourceDialog form = child instanceof Composite ? find((Composite) child) : null;
			if (form != null)
				return form;
		}
		return null;
	}
}
