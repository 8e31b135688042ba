package com.mysql.management;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Stand-in for the bundled MySQL server launcher, kept small: runs the machine's own MariaDB server
 * (mariadbd) on the given data folder, with the runtime folder for its socket and pid file, the
 * options given as --name=value and the empty SQL mode of the old bundled server, and stops it. A
 * new data folder is made with mariadb-install-db and given the program's database in the first
 * schema version (initial_database.sql, loaded by mariadbd --bootstrap), as the old server shipped
 * it; the program's updaters take it on from there.
 */
public class MysqldResource {

	private static final Logger log = Logger.getLogger(MysqldResource.class);

	private final File baseDir;
	private final File dataDir;
	private int killDelay = 30000;
	private int port = 3306;
	private Process process;

	public MysqldResource(File baseDir, File dataDir) {
		this.baseDir = baseDir;
		this.dataDir = dataDir;
	}

	public void setKillDelay(int millis) {
		killDelay = millis;
	}

	public synchronized void start(String threadName, Map<String, String> args) {
		try {
			baseDir.mkdirs();
			String user = System.getProperty("user.name");
			if (!new File(dataDir, "mysql").isDirectory()) {
				dataDir.mkdirs();
				run(new ProcessBuilder("mariadb-install-db", "--no-defaults", "--datadir=" + dataDir.getAbsolutePath(),
						"--user=" + user, "--auth-root-authentication-method=normal", "--skip-test-db"));
				createDatabase(user);
			}
			List<String> command = new ArrayList<String>();
			command.add(findServer());
			command.add("--no-defaults");
			command.add("--datadir=" + dataDir.getAbsolutePath());
			command.add("--socket=" + new File(baseDir, "mysql.sock").getAbsolutePath());
			command.add("--pid-file=" + new File(baseDir, "mysqld.pid").getAbsolutePath());
			command.add("--bind-address=127.0.0.1");
			command.add("--user=" + user);
			command.add("--sql-mode=");
			for (Map.Entry<String, String> arg : args.entrySet()) {
				command.add("--" + arg.getKey() + "=" + arg.getValue());
				if ("port".equals(arg.getKey()))
					port = Integer.parseInt(arg.getValue());
			}
			ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
					.redirectOutput(new File(baseDir, "mysqld.log"));
			log.info(threadName + ": " + command);
			process = builder.start();
		} catch (IOException e) {
			throw new RuntimeException("Unable to start the database server: " + e.getMessage(), e);
		}
	}

	private static String findServer() {
		for (String path : new String[] { "/usr/sbin/mariadbd", "/usr/sbin/mysqld" }) {
			if (new File(path).canExecute())
				return path;
		}
		// Falls back to mariadbd on the PATH. Unlike the bundled launcher, which ships its own
		// server, this needs MariaDB or MySQL installed.
		return "mariadbd";
	}

	/** Creates the program's database in a new data folder, from the schema on the class path. */
	private void createDatabase(String user) throws IOException {
		InputStream schema = MysqldResource.class.getResourceAsStream("/com/selsavio/db/initial_database.sql");
		if (schema == null)
			throw new IOException("No initial database schema on the class path");
		ProcessBuilder builder = new ProcessBuilder(findServer(), "--no-defaults", "--bootstrap",
				"--datadir=" + dataDir.getAbsolutePath(), "--user=" + user);
		builder.redirectErrorStream(true).redirectOutput(new File(baseDir, "bootstrap.log"));
		Process bootstrap = builder.start();
		OutputStream in = bootstrap.getOutputStream();
		try {
			in.write("CREATE DATABASE selsavio DEFAULT CHARACTER SET utf8;\nUSE selsavio;\n".getBytes(StandardCharsets.UTF_8));
			byte[] buf = new byte[8192];
			for (int n; (n = schema.read(buf)) != -1;)
				in.write(buf, 0, n);
		} finally {
			schema.close();
			in.close();
		}
		try {
			int exit = bootstrap.waitFor();
			if (exit != 0)
				throw new IOException("Creating the database failed with " + exit + ", see " + new File(baseDir, "bootstrap.log"));
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	private void run(ProcessBuilder builder) throws IOException {
		builder.redirectErrorStream(true).redirectOutput(new File(baseDir, "install.log"));
		try {
			int exit = builder.start().waitFor();
			if (exit != 0)
				throw new IOException(builder.command().get(0) + " exited with " + exit + ", see " + new File(baseDir, "install.log"));
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	/** True while the server runs and takes connections on its port. */
	public synchronized boolean isRunning() {
		if (process == null || !process.isAlive())
			return false;
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// the probe wrote nothing
			}
		}
	}

	public synchronized void shutdown() {
		if (process == null)
			return;
		process.destroy();
		try {
			if (!process.waitFor(killDelay, java.util.concurrent.TimeUnit.MILLISECONDS))
				process.destroyForcibly();
		} catch (InterruptedException e) {
			process.destroyForcibly();
		}
	}
}
