/*
 * Storage back end: setValue stores text under a key and returns a key whose filename the caller
 * records. Reads and deletes address files by base directory and file name.
 */
package com.selsavio.db.lcos;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public interface LcosFs {
	LcosFsKey setValue(LcosFsKey key, String value, boolean base64) throws IOException;

	@Nullable
	String getStringValueDirect(String baseDir, String filename) throws IOException;

	byte[] getByteValueDirect(String baseDir, String filename) throws IOException;

	void deleteAllVersions(String baseDir, String filename);

	void deleteOtherVersions(String baseDir, String filename);
}
