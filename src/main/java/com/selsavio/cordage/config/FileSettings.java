package com.selsavio.cordage.config;

import com.selsavio.cordage.base.CoreApplication;
import com.selsavio.cordage.base.Version;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The settings files in the library folder: the site defaults, shared by every user of the
 * folder, and the user's settings, which are read over them and are the only ones written.
 */
public class FileSettings
{
	private static final Logger log = Logger.getLogger(FileSettings.class);

	/**
	 * The file names are part of the stored format. Settings under other names are neither read
	 * nor written.
	 */
	private static final String SETTINGS_FILE = "settings7.json";
	private static final String SITE_DEFAULTS_FILE = "site_defaults7.json";
	private static final String TEMP_SUFFIX = ".tmp";
	private static final String SAVED_BY_BUILD = "saved-by-build";

	@NotNull
	private String getFolder()
	{
		return CoreApplication.getInstance().getCoreLibraryFolder();
	}

	@NotNull
	public String getDefaultSettingsFilePath()
	{
		return getFolder() + File.separator + SETTINGS_FILE;
	}

	@NotNull
	public String getSiteDefaultsFilePath()
	{
		return getFolder() + File.separator + SITE_DEFAULTS_FILE;
	}

	/**
	 * Reads the site defaults and then the user's settings over them. Missing files count as
	 * empty.
	 */
	@NotNull
	public JSONObject loadJsonSettings() throws IOException, JSONException
	{
		JSONObject result = new JSONObject();
		// Order matters: the user's file is read second, so a key in both files takes the user's
		// value. Top-level values replace each other whole; nested objects are not merged.
		for (String path : new String[] { getSiteDefaultsFilePath(), getDefaultSettingsFilePath() }) {
			File file = new File(path);
			if (!file.exists())
				continue;
			String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			// A blank file counts as missing instead of failing as invalid JSON.
			if (text.trim().isEmpty())
				continue;
			JSONObject o = new JSONObject(text);
			Iterator<?> keys = o.keys();
			while (keys.hasNext()) {
				String key = (String)keys.next();
				result.put(key, o.get(key));
			}
		}
		return result;
	}

	/**
	 * A mark of the state of the settings files on disk (times and sizes), which changes whenever
	 * either file is written.
	 */
	@NotNull
	public String getFilesStamp()
	{
		StringBuilder stamp = new StringBuilder();
		for (String path : new String[] { getSiteDefaultsFilePath(), getDefaultSettingsFilePath() }) {
			File file = new File(path);
			try {
				stamp.append(Files.getLastModifiedTime(file.toPath())).append(' ').append(file.length()).append(';');
			} catch (IOException e) {
				// A file that can't be stat'ed gives "none;". Creating or deleting either file
				// therefore also changes the stamp.
				stamp.append("none;");
			}
		}
		return stamp.toString();
	}

	/**
	 * Writes the user's settings, marked with the build that saved them. The file is written to a
	 * temporary file first and moved into place, so a failed write leaves the old file whole;
	 * temporary files left over by earlier saves are removed.
	 */
	public void saveJsonSettings(@NotNull JSONObject settings) throws IOException
	{
		// The class lock keeps saves from any FileSettings instance in this JVM from interleaving.
		// Other processes are not held off.
		synchronized (FileSettings.class) {
			writeJsonSettings(settings);
		}
	}

	private void writeJsonSettings(@NotNull JSONObject settings) throws IOException
	{
		File target = new File(getDefaultSettingsFilePath());
		File folder = target.getParentFile();
		if (folder != null && !folder.exists() && !folder.mkdirs())
			throw new IOException("Unable to create folder " + folder);
		String text;
		try {
			// This adds the build mark to the caller's object itself.
			settings.put(SAVED_BY_BUILD, Version.buildNumber);
			text = settings.toString(2);
		} catch (JSONException e) {
			throw new IOException("Unable to write settings", e);
		}
		// The temporary file is made in the target's folder so the move stays on one file system.
		File temp = File.createTempFile(SETTINGS_FILE + ".", TEMP_SUFFIX, folder);
		try {
			Files.write(temp.toPath(), text.getBytes(StandardCharsets.UTF_8));
			try {
				Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch (IOException e) {
				// Used where an atomic move is not supported; this replace is not atomic.
				Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} finally {
			// After a successful move the temporary file is gone, so this deletes only after a
			// failure.
			if (temp.exists() && !temp.delete())
				log.warn("Unable to delete " + temp);
		}
		removeObsoleteTempFiles(folder);
	}

	private static void removeObsoleteTempFiles(File folder)
	{
		File[] files = folder != null ? folder.listFiles() : null;
		if (files == null)
			return;
		for (File f : files) {
			String name = f.getName();
			// Matches the names createTempFile makes above: "settings7.json." followed by any text
			// and ".tmp".
			if (name.startsWith(SETTINGS_FILE + ".") && name.endsWith(TEMP_SUFFIX) && !f.delete())
				log.warn("Unable to delete " + f);
		}
	}
}
