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
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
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
		// The program's MariaDB server is reached as root with no password.
		Connection connection = DriverManager.getConnection(server + "?user=root");
		try {
			// CREATE DATABASE fails on a name that exists, so each name can be used only once per
			// server.
			connection.createStatement().execute("CREATE DATABASE " + name);
			connection.setCatalog(name);
			for (String sql : statements)
				connection.createStatement().execute(sql);
		} finally {
			connection.close();
		}
		// Each call appends a section to the file, and nothing here removes it.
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
				ODBCSourceDialog form = (ODBCSourceDialog) shown(new Predicate<Control>() {
					public boolean test(Control control) {
						return control instanceof ODBCSourceDialog;
					}
				});
				shown.set(form);
				// The list is refreshed first so that a source made after the form opened can be
				// selected.
				form.odbcRefreshButton.notifyListeners(SWT.Selection, null);
				form.odbcCombo.select(form.odbcCombo.indexOf(dataSource));
				// select() sends no event, so Selection is sent by hand. The same holds for the
				// table combo below.
				form.odbcCombo.notifyListeners(SWT.Selection, null);
				form.loginText.setText("root");
				form.odbcConnectButton.notifyListeners(SWT.Selection, null);
			}
		});
		final ODBCSourceDialog form = shown.get();
		// Connecting answers in the background, so this waits until the table is listed.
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
		// The condition is checked on the SWT thread every 100 ms. The sleep runs off that thread
		// so the UI keeps working.
		for (long end = System.currentTimeMillis() + 20000; !met.get() && System.currentTimeMillis() < end; Thread.sleep(100))
			SwtThread.syncExec(new Runnable() {
				public void run() {
					try {
						met.set(condition.call());
					} catch (Exception e) {
						// An exception of the condition is rethrown unchecked rather than taken as
						// false.
						throw new RuntimeException(e);
					}
				}
			});
		assertTrue(what, met.get());
	}

	/** The button with the text in a shown window; runs on the SWT thread. */
	public static Button button(final String text) {
		return (Button) shown(new Predicate<Control>() {
			public boolean test(Control control) {
				return control instanceof Button && ((Button) control).getText().equals(text);
			}
		});
	}

	/** The first column of the rows that the query reads from the data source. */
	public static List<String> rows(String dataSource, String query) throws Exception {
		List<String> rows = new ArrayList<String>();
		// This is the URL that dataSource set for the name.
		Connection connection = DriverManager.getConnection(System.getProperty("odbc.dsn." + dataSource) + "?user=root");
		try {
			ResultSet result = connection.createStatement().executeQuery(query);
			while (result.next())
				rows.add(result.getString(1));
		} finally {
			connection.close();
		}
		return rows;
	}

	private static Control shown(Predicate<Control> wanted) {
		for (Shell shell : SwtThread.getDisplay().getShells()) {
			// Only visible shells are searched, and the first match wins.
			Control control = shell.isVisible() ? find(shell, wanted) : null;
			if (control != null)
				return control;
		}
		return null;
	}

	private static Control find(Composite parent, Predicate<Control> wanted) {
		for (Control child : parent.getChildren()) {
			if (wanted.test(child))
				return child;
			Control control = child instanceof Composite ? find((Composite) child, wanted) : null;
			if (control != null)
				return control;
		}
		return null;
	}
}
