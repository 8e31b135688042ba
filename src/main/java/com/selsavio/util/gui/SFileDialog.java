/*
 * Wraps an SWT FileDialog and, when the wrapper is given a name, remembers the last directory used
 * under that name. Before opening, open() looks the name up in the FILE_DIALOG_MEMORY preference
 * map and uses the stored directory as the filter path. After a file is chosen, it writes the
 * parent directory of that file back into the same map instance under the same name.
 * getFileNames() joins the dialog's filter path with each selected name.
 */
package com.selsavio.util.gui;

import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

/**
 * Wraps FileDialog. Allows of saving last working directory preference by
 * implicit instance name.
 */
public class SFileDialog {
	/**
	 * Created in the constructor and used for the whole life of the wrapper.
	 */
	private FileDialog dialog;
	/**
	 * Key into the FILE_DIALOG_MEMORY map; null turns directory memory off.
	 */
	private String name;

	public SFileDialog(Shell parent, int flags) {
		// Passes a null name, so this dialog neither restores nor stores a directory.
		this(null, parent, flags);
	}

	public SFileDialog(String name, Shell parent, int flags) {
		this.name = name;
		dialog = new FileDialog(parent, flags);
		// In save dialogs SWT then asks for confirmation before an existing file is overwritten.
		dialog.setOverwrite(true);
	}

	@SuppressWarnings("unchecked")
	public String open() {
		if (name != null) {
			HashMap<String, String> fileDialogMemoryMap = (HashMap<String, String>) Preferences.getInstance().getValue(
					RegistryKey.FILE_DIALOG_MEMORY);
			String defaultSource = fileDialogMemoryMap.get(name);
			// A missing or empty entry leaves the dialog's default starting directory.
			if (defaultSource != null && !"".equals(defaultSource)) {
				File def = new File(defaultSource);
				dialog.setFilterPath(def.getAbsolutePath());
			}
		}
		// SWT returns null when the user cancels, which skips the store below.
		String filename = dialog.open();
		if (filename != null && name != null) {
			File def = new File(filename);
			HashMap<String, String> fileDialogMemoryMap = (HashMap<String, String>) Preferences.getInstance().getValue(
					RegistryKey.FILE_DIALOG_MEMORY);
			// Stores the directory rather than the file, e.g. "/home/u/docs/a.txt" stores
			// "/home/u/docs"; File.getParent yields null for a bare root.
			fileDialogMemoryMap.put(name, def.getParent());
		}
		return filename;
	}

	/**
	 * Gets filenames as a list of absolute paths
	 *
	 * @return list of absolute paths
	 */
	@NotNull
	public List<String> getFileNames() {
		// The filter path holds the directory the user selected in, and getFileNames holds bare
		// names only.
		if (dialog != null) {
			String path = dialog.getFilterPath();
			String[] fileNames = dialog.getFileNames();
			List<String> fileNamesWithPath = new ArrayList<String>(fileNames.length);
			for (String fName : fileNames) {
				// E.g. path "C:\data" with names {"a.csv", "b.csv"} gives "C:\data\a.csv" and
				// "C:\data\b.csv".
				fileNamesWithPath.add(path + File.separator + fName);
			}
			return fileNamesWithPath;
		}
		return Collections.emptyList();
	}

	public void setText(String title) {
		dialog.setText(title);
	}

	public void setFilterNames(String[] filterNames) {
		dialog.setFilterNames(filterNames);
	}

	public void setFilterExtensions(String[] filterExtensions) {
		dialog.setFilterExtensions(filterExtensions);
	}

	/**
	 * @param fileName for eg. "*.txt"
	 */
	public void setFileName(String fileName) {
		dialog.setFileName(fileName);
	}

}
