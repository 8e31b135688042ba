/*
 * Identifies a stored object by base folder, object name, extension and an optional file name;
 * only the file name can change after construction, and it may be null.
 */
package com.selsavio.db.lcos;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LcosFsKey {
	@Nullable
	public final String baseDir;
	@Nullable
	public final String objectName;
	@Nullable
	public final String extension;
	public String filename;

	private LcosFsKey() {
		this.baseDir = null;
		this.objectName = null;
		this.extension = null;
	}

	public LcosFsKey(String baseDir, String objectName, String extension) {
		this(baseDir, objectName, extension, null);
	}

	public LcosFsKey(String baseDir, String objectName, String extension, String filename) {
		this.baseDir = baseDir;
		this.objectName = objectName;
		this.extension = extension;
		this.filename = filename;
	}

	@NotNull
	public String getFilePath(String basePath) {
		// Joins with slashes, e.g. base "/data", folder "labels", file "a.png" gives
		// "/data/labels/a.png"; a null part appears as the text "null".
		return basePath + "/" + baseDir + "/" + filename;
	}

	@Override
	public boolean equals(@Nullable Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		LcosFsKey key = (LcosFsKey) o;

		// Calls methods directly on baseDir, extension and objectName, so equals and hashCode need
		// those three to be non-null; only filename may be null.
		if (!baseDir.equals(key.baseDir)) return false;
		if (!extension.equals(key.extension)) return false;
		if (filename != null ? !filename.equals(key.filename) : key.filename != null) return false;
		if (!objectName.equals(key.objectName)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = baseDir.hashCode();
		result = 31 * result + objectName.hashCode();
		result = 31 * result + extension.hashCode();
		result = 31 * result + (filename != null ? filename.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return String.format("(%s, %s, %s, %s)", baseDir, objectName, extension, filename);
	}
}
