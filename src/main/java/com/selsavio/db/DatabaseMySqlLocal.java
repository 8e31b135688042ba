/*
 * Locates, starts and stops a local MySQL server for the application. determineInstanceLocation
 * chooses the runtime and data folders once and caches them in static fields. The constructor
 * clears that cache and resolves the location again; when the location is auto-deployed, it starts
 * an embedded mysqld before init runs. autoDeployMySQL picks one of two option maps, based on
 * whether the existing InnoDB log files already have the configured size, and adds a buffer pool
 * size scaled from physical memory. _shutdown stops that server with a bounded wait, and the
 * static size helpers measure the folder that getBackupDir reports.
 */
package com.selsavio.db;

import com.google.common.base.Preconditions;
import com.mysql.management.MysqldResource;
import com.selsavio.base.Application;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.jyinterface.Jyb;
import com.selsavio.util.Native;
import com.selsavio.util.SUtility;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DatabaseMySqlLocal extends DatabaseMySql {

	@NotNull private static Logger log = Logger.getLogger(DatabaseMySqlLocal.class);
	@NotNull private static Logger trace = Logger.getLogger("trace");

	/**
	 * Options passed to mysqld on start. The port is read from preferences once, when the class is
	 * initialized. autoDeployMySQL adds innodb_buffer_pool_size to whichever map it uses, so the
	 * shared map keeps that entry afterwards.
	 */
	@NotNull
	public static Map<String, String> mysqlOptionsMap;
	/**
	 * Same options without innodb_log_file_size. This map is chosen when InnoDbLogFilesSizeUpdater
	 * finds log files outside the 30 to 34 MB range, so no 32M log size is requested against
	 * existing files of another size.
	 */
	@NotNull
	public static Map<String, String> mysqlBefore20Sep2011optionsMap;

	static {
		mysqlOptionsMap = CoreUtil.map(new String[] {
			"port", "" + Preferences.get(RegistryKey.DATABASE_PORT),
			"max_allowed_packet", "9500000",
			"query_cache_size", "32M",
			"temp-pool", "FALSE",
			"innodb_log_file_size", "32M",
			"key_buffer_size", "20M"
			});

		mysqlBefore20Sep2011optionsMap = CoreUtil.map(new String[] {
			"port", "" + Preferences.get(RegistryKey.DATABASE_PORT),
			"max_allowed_packet", "9500000",
			"query_cache_size", "32M",
			"temp-pool", "FALSE",
			"key_buffer_size", "20M"
			});
	}

	/** Embedded MySQL server. */
	@Nullable private MysqldResource mr;

	/** Location of the database runtime and data folders. */
	@NotNull private final InstanceLocation instanceLocation;

	/**
	 * Holds the result of the first determineInstanceLocation call. The constructor clears it, so
	 * each new instance checks the folders again.
	 */
	@Nullable
	private static InstanceLocation cachedInstanceLocation;
	/**
	 * Set only while a location is being determined, when a legacy Windows data folder exists on
	 * Vista or later. The constructor throws it after the location is resolved.
	 */
	@Nullable
	private static LegacyMysqlOnVistaException legacyMysqlOnVistaException;

	/**
	 * Retrieves the data directories, checking as necessary.
	 * @return database instance location.
	 */
	@NotNull
	public static synchronized InstanceLocation determineInstanceLocation() {
		if (cachedInstanceLocation == null) {
			// First step, get the legacy location and check if it exists.
			InstanceLocation legacy = CoreUtil.isWindows()
				? getLegacyWindowsLocation()
				: getLegacyMacAndLinuxLocation();

			// checkExistence needs the legacy data folder to exist and hold at least one entry, so
			// an empty legacy folder falls through to the unified location.
			if (legacy.checkExistence()) {
				if (CoreUtil.isWindows()) {
					// On Windows the legacy data folder stays in use, but the runtime moves to the
					// writable data folder and the server becomes auto-deployed.
					cachedInstanceLocation = getNewLocationForLegacyWindowsInstallations();
					if (Native.isWindowsVistaOrAbove()) {
						// The exception carries the legacy and unified data paths. It is only
						// stored here and thrown by the constructor, so static callers still get a
						// usable location.
						legacyMysqlOnVistaException = new LegacyMysqlOnVistaException(
							  legacy.getDataDir().getAbsolutePath()
							, getUnifiedLocation().getDataDir().getAbsolutePath()
						);
					}
				} else {
					cachedInstanceLocation = legacy;
				}

				trace.info("Using legacy " + cachedInstanceLocation);
			} else {
				cachedInstanceLocation = getUnifiedLocation();
				trace.info("Using " + cachedInstanceLocation);
			}
		}
		assert cachedInstanceLocation != null;
		return cachedInstanceLocation;
	}

	/**
	 * True when the resolved data folder equals the unified one, for example when no legacy data
	 * was found.
	 */
	public static boolean hasUnifiedLocation() {
		InstanceLocation location = determineInstanceLocation();
		return getUnifiedLocation().getDataDir().equals(location.getDataDir());
	}

	@NotNull
	private static InstanceLocation getLegacyWindowsLocation() {
		String path = Application.getSharedApplication().getPath();
		return new InstanceLocation(
			  false
			, new File(path, "/mysql")
			, new File(path, "/mysql/data")
		);
	}

	@NotNull
	private static InstanceLocation getLegacyMacAndLinuxLocation() {
		return new InstanceLocation(
			  true
			, new File(Native.getWriteableDataFolder(), "db_runtime")
			, new File(Native.getWriteableDataFolder(), "db")
		);
	}

	@NotNull
	public static InstanceLocation getUnifiedLocation() {
		return new InstanceLocation(
			  true
			, new File(Native.getWriteableDataFolder(), "db_runtime")
			, new File(Application.getLibraryFolder(), "database")
		);
	}

	@NotNull
	private static InstanceLocation getNewLocationForLegacyWindowsInstallations() {
		return new InstanceLocation(
			  true
			, new File(Native.getWriteableDataFolder(), "db_runtime")
			, new File(Application.getSharedApplication().getPath() + File.separator + "mysql" + File.separator + "data")
		);
	}

	/**
	 * Pairs a runtime folder with a data folder, plus whether the server is launched in-process;
	 * both folders are checked for null once, in the constructor.
	 */
	public static class InstanceLocation {
		private final boolean isAutoDeployed;
		@NotNull private final File runtimeDir;
		@NotNull private final File dataDir;

		public InstanceLocation(boolean isAutoDeployed, @NotNull File runtimeDir, @NotNull File dataDir) {
			this.isAutoDeployed = isAutoDeployed;
			this.runtimeDir = Preconditions.checkNotNull(runtimeDir);
			this.dataDir = Preconditions.checkNotNull(dataDir);
		}
		@NotNull public File getRuntimeDir() { return runtimeDir; }
		@NotNull public File getDataDir() { return dataDir; }
		public boolean checkExistence() {
			return getDataDir().exists() && getDataDir().list().length > 0;
		}
		public boolean isAutoDeployed() { return isAutoDeployed; }
		/**
		 * Auto-deployed instances back up the data folder; service instances back up the whole
		 * runtime folder.
		 */
		@NotNull public File getBackupDir() { return isAutoDeployed() ? getDataDir() : getRuntimeDir(); }
		@Override
		@NotNull
		public String toString() {
			return "Database "
			+ ( getDataDir() != null ? "data dir: " + getDataDir().getAbsolutePath() : "" )
			+ " running " + (isAutoDeployed() ? "Auto-Deployed MySQL" : "MYSQL Service")
			+ " in " + getRuntimeDir().getAbsolutePath();
		}
	}

	/**
	 * Connects to the preference port on the loopback address. Clearing both statics before
	 * determineInstanceLocation forces a fresh folder check and discards an exception left from an
	 * earlier instance. init runs only after an auto-deployed server reports running.
	 */
	protected DatabaseMySqlLocal() throws SQLException {

		super("127.0.0.1", (int) Preferences.get(RegistryKey.DATABASE_PORT), "root", "");

		cachedInstanceLocation = null;
		legacyMysqlOnVistaException = null;

		instanceLocation = determineInstanceLocation();
		if (legacyMysqlOnVistaException != null) throw legacyMysqlOnVistaException;
		
		if (instanceLocation.isAutoDeployed()) autoDeployMySQL();

		init();
	}
	
	@NotNull
	public static File getDatabasePath() {
		return determineInstanceLocation().getBackupDir();
	}
	
	/**
	 * Sets up and launches our MySQLD server.
	 */
	private void autoDeployMySQL() throws SQLException {

		// Boolean.valueOf accepts "true" in any letter case, and that value blocks deployment.
		if (Boolean.valueOf(System.getProperty("com.selsavio.db.nodeploy"))) {
			throw new IllegalStateException("Database auto-deploy is disabled.");
		}

		// This marker records that the current runtime was deployed. Without it, the old runtime
		// folder is removed so deployment starts from an empty folder; a failed delete is only
		// logged.
		File versionMarker = new File(instanceLocation.getRuntimeDir().getAbsolutePath() + "/5-1-40b.installed");
		boolean installed = versionMarker.exists();
		if (!installed) {
			log.info("Deleting old database runtime.");
			try { deleteRuntime(); } catch (IOException e) { log.error("Unable to delete old database runtime.", e); }
		}

		// This runs before the server is created because it inspects the log files left in the
		// data folder to pick the option map.
		InnoDbLogFilesSizeUpdater innoDbLogFilesSizeUpdater = new InnoDbLogFilesSizeUpdater(instanceLocation);
		boolean innodbHasOldLogFiles = innoDbLogFilesSizeUpdater.checkOldLogFilesExists();

		mr = new MysqldResource(instanceLocation.getRuntimeDir(), instanceLocation.getDataDir());
		
		// Set the shutdown delay to 1 second less, so we can end our code cleaner.
		mr.setKillDelay((int) Preferences.get(RegistryKey.MYSQL_SHUTDOWN_TIMEOUT)-1000);
		
		Map<String, String> mysqldArgs = innodbHasOldLogFiles ? mysqlBefore20Sep2011optionsMap : mysqlOptionsMap;

		long innodbBufferPoolSize = computeInnodbBufferPoolSize();
		trace.info("Setting innodb_buffer_pool_size to: " + innodbBufferPoolSize + " bytes.");
		// This mutates whichever shared static map was chosen above.
		mysqldArgs.put("innodb_buffer_pool_size", "" + innodbBufferPoolSize);

		mr.start("ReadyShipper MySQL", mysqldArgs);

		long start = System.currentTimeMillis();
		int timeout = (int) Preferences.get(RegistryKey.MYSQL_STARTUP_TIMEOUT);
		
		trace.info(String.format("Waiting up to %d ms for database startup...", timeout));
		
		// Polls every 100 ms and ignores an interrupted sleep. It keeps polling until the server
		// runs or the startup timeout passes, which raises SQLException.
		while (!mr.isRunning()) {
			try { Thread.sleep(100); } catch (InterruptedException e) { /**/ }
			if (start + timeout < System.currentTimeMillis()) {
				throw new SQLException("A timeout occured while waiting for database to start.");
			}
		}

		// The marker is written only after a successful start, so after a failed start the next
		// deployment wipes the runtime again. A write failure is logged, not thrown.
		if (!versionMarker.exists()) {
			try {
				CoreUtil.writeFile(versionMarker, new byte[] { 'Y' });
			} catch (IOException e) {
				log.error("Unable to record runtime version.", e);
			}
		}
	}

	/**
	 * Scales the InnoDB buffer pool with physical memory: 1 GB at 8 GB and above; from 4 GB, 512
	 * MB plus 128 MB per whole GB above 4 GB; 256 MB from 3 GB; otherwise 128 MB. For 6 GB, 2
	 * whole GB above 4 GB gives 512 + 2×128 = 768 MB; 7.9 GB gives 512 + 3×128 = 896 MB.
	 */
	private long computeInnodbBufferPoolSize() {

		long physicalMemorySize = Native.getTotalPhysicalMemorySize();
		trace.info("Total physical memory limit: " + physicalMemorySize + " bytes.");

		// Each product is computed in int and fits, the largest being 2^30, before widening to
		// long.
		long _128MB = 1024 * 1024 * 128;
		long _256MB = 1024 * 1024 * 256;
		long _512MB = 1024 * 1024 * 512;
		long _1GB   = 1024 * 1024 * 1024;

		// Simple cases.
		if (physicalMemorySize >= (_1GB * 8)) return _1GB;

		long amountAbove4GB = physicalMemorySize - (_1GB * 4);
		if (amountAbove4GB >= 0) {

			long multiplier = amountAbove4GB / _1GB;
			return _512MB + multiplier * _128MB;

		} else {

			// 3221225472 equals 3 × 1073741824.
			if (physicalMemorySize >= 3221225472L) return _256MB;
			else return _128MB;

		}
		
	}

	/**
	 * The base shutdown runs first. The embedded server is then stopped under this object's lock
	 * and polled every 100 ms up to the shutdown timeout. On timeout an error is logged and the
	 * method returns without waiting further.
	 */
	@Override
	protected void _shutdown() {
		
		super._shutdown();
		
		synchronized (this) {
			if (mr!=null && mr.isRunning()) {
				try {
					mr.shutdown();
				} catch (NullPointerException e) { log.error(e, e); }
			}
		}
		
		long start = System.currentTimeMillis();
		int timeout = (int) Preferences.get(RegistryKey.MYSQL_SHUTDOWN_TIMEOUT);
		
		while (mr!=null && mr.isRunning()) {
			try { Thread.sleep(100); } catch (InterruptedException e) { /**/ }
			if (start + timeout < System.currentTimeMillis()) {
				log.error(new Error("A timeout occured while waiting for the database to stop."));
				break;
			}
		}
	}

	/**
	 * Removes the runtime folder of the resolved location when it exists. autoDeployMySQL calls it
	 * before creating the server.
	 */
	public static void deleteRuntime() throws IOException {
		InstanceLocation location = determineInstanceLocation();
		if (location.getRuntimeDir().exists()) SUtility.deleteDir(location.getRuntimeDir());
	}

	/**
	 * Calls Jyb.getInstance before using the Util helper. After logging an IOException it returns
	 * 0, so 0 can mean an empty folder or a failure.
	 */
	public static long getDatabaseSize() {
		try {
			Jyb.getInstance();
			return Jyb.Util.getFolderSize(getDatabasePath().getAbsolutePath());
		} catch (IOException e) {
			log.error(e, e);
			return 0;
		}
	}

	/**
	 * Reports the free size for the same backup folder path, and 0 after an IOException.
	 */
	public static long getSpaceAvailable() {
		try {
			Jyb.getInstance();
			return Jyb.Util.getFreeSize(getDatabasePath().getAbsolutePath());
		} catch (IOException e) {
			log.error(e, e);
			return 0;
		}
	}

}
