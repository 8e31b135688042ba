package com.selsavio.db.updates;

import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.db.UnknownDatabase;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Loads the country list.
 * Contains commands which migrate database from version 1.4.58 to 1.4.59.
 */
public class SMDBUpdater1_4_58 extends SMDBUpdater1_4_X {
	@Override
	public int getRequiredMinorVersionUpdate() {
		return 58;
	}

	@Override
	public int getMinorVersionPostUpdate() {
		return 59;
	}

	@Override
	public boolean update() throws UnknownDatabase, SQLException {
		//read sql with countries from jar
		String sql;
		try {
			// The country SQL ships gzip-compressed inside the jar and is decoded as UTF-8.
			sql = IOUtils.toString(
				new GZIPInputStream(
					CoreUtil.readInputStreamFromJar(getClass(), "SMDBUpdater1_4_58_countries.sql.gz")
				),
				"utf-8"
			);
		} catch (IOException e) {
			//throw runtime error, because SQL file should be included in jar
			final AssertionError ae = new AssertionError("Unable to read country list.");
			// The IOException is kept as the cause so the missing-resource failure stays
			// traceable.
			ae.initCause(e);
			throw ae;
		}

		//split it into queries
		String[] queries = sql.split(";");
		ArrayList<String> queriesCleaned = new ArrayList<>();
		// Splitting on ";" assumes no statement carries a semicolon inside a string literal. Blank
		// pieces, such as the text after the final semicolon, are dropped, and the separator is
		// put back on each kept query.
		for (String query : queries) {
			query = query.trim();
			if (query.length() > 0) queriesCleaned.add(query + ";");
		}

		//add version update
		queriesCleaned.add("UPDATE config SET value=\"59\" WHERE name=\"dbminor\";");

		// The version update is appended last, so dbminor becomes 59 only after all country
		// statements have run.
		execute(queriesCleaned.toArray(new String[queriesCleaned.size()]));

		return true;
	}

	@Override
	public @NotNull String getWorkTask() {
		return "Updating country database...";
	}
}
