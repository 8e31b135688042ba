/*
 * Works out which schema updaters must run to bring the database from its stored version to the
 * newest one. Updaters are found by scanning a package and sorted by starting version, and the
 * last one defines the target. call walks from the stored dbversion/dbminor pair, repeatedly
 * taking the updater whose starting version matches and moving to its resulting version. It leaves
 * the ordered list in path for DatabaseUpdateMain.
 */
package com.selsavio.db;

import com.google.common.reflect.ClassPath;
import com.selsavio.cordage.base.Task;
import com.selsavio.cordage.util.dbtypes.DBString;

import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ArrayHandler;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DatabaseUpdatePathFinder extends Task {

	private final Logger trace = Logger.getLogger("trace");

	/**
	 * Null before call runs; empty when already up to date. It can stop short of the target when
	 * no updater matches the current version.
	 */
	protected @Nullable ArrayList<SMDBUpdater> path = null;
	/**
	 * Refreshed by call just before the path is built; true until then.
	 */
	protected boolean hasExistingData = true;

	@NotNull
	protected static SMDBUpdater[] getAvailableUpdaters() {
		ArrayList<SMDBUpdater> r = new ArrayList<>();
		try {
			for (ClassPath.ClassInfo classInfo : ClassPath.from(DatabaseUpdatePathFinder.class.getClassLoader()).getTopLevelClasses("com.selsavio.db.updates")) {
				Class<?> clz = classInfo.load();
				if (SMDBUpdater.class.isAssignableFrom(clz) && !Modifier.isAbstract(clz.getModifiers())) {
					r.add((SMDBUpdater)clz.newInstance());
				}
			}
		} catch (Exception e) {
			AssertionError ae = new AssertionError("Unable to find database updates.");
			ae.initCause(e);
			throw ae;
		}

		Collections.sort(r, new Comparator<SMDBUpdater>() {
			@Override
			public int compare(@NotNull SMDBUpdater o1, @NotNull SMDBUpdater o2) {
				// Orders by major version before the update, then by required minor version, so
				// the final element is taken as the latest update.
				if (o1.getMajorVersionPreUpdate()>o2.getMajorVersionPreUpdate()) return 1;
				else if (o2.getMajorVersionPreUpdate()>o1.getMajorVersionPreUpdate()) return -1;
				else return new Integer(o1.getRequiredMinorVersionUpdate()).compareTo(o2.getRequiredMinorVersionUpdate());
			}
		});

		return r.toArray(new SMDBUpdater[0]);
	}

	/**
	 * True if either orders or prodid_data holds at least one row. Each probe reads at most one
	 * row, and the connection is closed even when a query throws.
	 */
	protected static boolean hasExistingData() throws SQLException {
		QueryRunner qr = new QueryRunner();
		Connection c = Database.getInstance().getConnection();
		try {
			Object[] r;
			r = qr.query(c, "SELECT trueid FROM orders LIMIT 1", new ArrayHandler());
			if (r!=null && r.length>0) return true;
			r = qr.query(c, "SELECT id FROM prodid_data LIMIT 1", new ArrayHandler());
			if (r!=null && r.length>0) return true;
		} finally { Database.safeClose(c); }
		return false;
	}

	@Override
	@Nullable
	public Object call() throws Exception {

		path = new ArrayList<>();

		DBString major = DBConfig.getConfig("dbversion");
		DBString minor = DBConfig.getConfig("dbminor");

		@NotNull SMDBUpdater[] updaters = getAvailableUpdaters();

		if (trace.isDebugEnabled()) {
			for (SMDBUpdater updater : updaters) trace.debug(updater.getClass().getCanonicalName());
		}
		
		if (updaters==null || updaters.length==0) {
			path = null;
			return null;
		}
		@NotNull SMDBUpdater latest = updaters[updaters.length - 1];
		DBString wantMajor = DBString.of(latest.getMajorVersionPostUpdateString());
		DBString wantMinor = DBString.of("" + latest.getMinorVersionPostUpdate());
		// Already at the latest version: path stays empty and an empty array is returned.
		if (major.equals(wantMajor) && minor.equals(wantMinor)) {
			return new SMDBUpdater[0]; // No update needed.
		}
		// An unset minor version is treated as 0, and that value is saved back to the config.
		if (!minor.isSet()) { minor = DBString.of("0"); DBConfig.setConfig("dbminor", DBString.of("0")); }

		// Has existing data?
		hasExistingData = hasExistingData();

		boolean found = false;
		
		// Chain updaters from the current version until the latest version is reached.
		while ( !major.equals(wantMajor) || !minor.equals(wantMinor) ) {
			found = false;
			for (int i=0; i<updaters.length; i++) {
				SMDBUpdater t = updaters[i];
				DBString nmajor = DBString.of(t.getMajorVersionPreUpdateString());
				DBString nminor = DBString.of("" + t.getRequiredMinorVersionUpdate());
				if (major.equals(nmajor) && minor.equals(nminor)) {
					path.add(t);
					major = DBString.of(t.getMajorVersionPostUpdateString());
					minor = DBString.of("" + t.getMinorVersionPostUpdate());
					trace.info("Added path element " + t.getClass().toString());
					found = true;
					break;
				}
			}
			// No updater starts at the current version, so the path ends here without reaching the
			// target.
			if (!found) break;
		}

		return null;
	}
	
	@Nullable
	public ArrayList<SMDBUpdater> getPath() {
		return path;
	}
}
