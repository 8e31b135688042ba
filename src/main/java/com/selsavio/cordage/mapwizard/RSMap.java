package com.selsavio.cordage.mapwizard;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A named map between the program's fields and the columns of an outside table (a CSV file or a
 * database table), stored in a .rsmap file. The file holds the map's settings as properties.
 */
public abstract class RSMap {

	/** The kind of table a map reads or writes. */
	public enum MapType {
		/**
		 * The constant's name is written to map files as source.type, so renaming a constant
		 * changes how existing files are read.
		 */
		CSV, ODBC
	}

	/** File name extension of map files. */
	@NotNull
	public static final String EXTENSION = ".rsmap";

	/** True for a map that comes with the program or a module; it is never stored nor deleted. */
	public boolean isBuiltin = false;

	/** The map this one is an edited copy of, null if it isn't one. */
	@Nullable
	public RSMap originalMap;

	@NotNull
	private String name;

	protected RSMap(@NotNull String name) {
		this.name = name;
	}

	@NotNull
	public String getName() {
		return name;
	}

	public void setName(@NotNull String name) {
		// The map's file name is derived from its name, so a rename moves the map to another file
		// once it is saved through addMap.
		this.name = name;
	}

	/** @return the kind of table the map reads or writes */
	@NotNull
	public abstract MapType getSourceType();

	/**
	 * Writes the settings of the map. Subclasses add theirs after calling this.
	 * @param p the properties the map file is made of
	 */
	protected void writeProperties(@NotNull Properties p) {
		// The name is written into the file because the file name may differ from it.
		p.setProperty("name", name);
	}

	/**
	 * Reads the settings of the map. Subclasses read theirs after calling this.
	 * @param p the properties read from a map file
	 */
	protected void readProperties(@NotNull Properties p) {
		String n = p.getProperty("name");
		// Without a name in the file, the map keeps the one it was made with; GeneralMapManager
		// takes that from the file name.
		if (n != null) {
			name = n;
		}
	}

	/**
	 * @return the contents of the map's file
	 */
	@NotNull
	public String toMapString() {
		Properties p = new Properties();
		writeProperties(p);
		StringWriter w = new StringWriter();
		try {
			// Properties.store escapes keys and values, and Properties.load reverses this. The
			// class name goes into a comment line, which load ignores.
			p.store(w, getClass().getSimpleName());
		} catch (IOException e) {
			throw new IllegalStateException("Unable to write map " + name + ".", e);
		}
		return w.toString();
	}

	/**
	 * Sets this map from the contents of a map file.
	 * @param contents the contents
	 * @throws IOException if the contents are not a map
	 */
	public void load(@NotNull String contents) throws IOException {
		Properties p = new Properties();
		p.load(new StringReader(contents));
		readProperties(p);
	}

	@Override
	public String toString() {
		return name;
	}
}
