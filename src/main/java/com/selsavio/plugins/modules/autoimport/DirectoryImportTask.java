/*
 * Imports order files from a local source folder. doImport lists the entries that the importer's
 * filename filter accepts, sends each visible regular file through process, and moves a file to
 * the destination folder only when process reports no errors. process runs a BatchImportThread on
 * the configured OrderFileImporter and waits for it to finish, so files are imported one at a time
 * in listing order. The two-argument move lets a subclass store a file under a name other than its
 * own, which FTPDirectoryImportTask uses for downloaded temp files.
 */
package com.selsavio.plugins.modules.autoimport;

import com.selsavio.cordage.data.OrderFileImporter;
import com.selsavio.data.BatchImportThread;
import com.selsavio.ui.messageconsole.MessageConsole;
import com.selsavio.util.SUtility;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Import task based on source/destination directories.
 */
public class DirectoryImportTask extends SingleImportTask {
	private Logger log = Logger.getLogger(DirectoryImportTask.class);
	private Logger trace = Logger.getLogger("trace");

	// Parameters
	public String sourceFolder;
	public String destinationFolder;
	@Nullable
	public OrderFileImporter orderFileImporter;
	public boolean overwriteExistingOrders;

	public DirectoryImportTask(AutoImportPlugin autoImportPlugin) {
		super(autoImportPlugin);
	}

	@Override
	protected void doImport() throws Exception {
		File sourceDir = new File(sourceFolder);
		if (!sourceDir.exists()) {
			throw new Exception(String.format("Source directory %s doesn't exist.", sourceFolder));
		}
		for (File file : sourceDir.listFiles(new OrderFileImportFilenameFilter(orderFileImporter))) {
			// Cancellation is checked only between files, so a file that is already being imported
			// finishes first.
			if (isCancelling()) {
				break;
			}

			if (file.isFile() && !file.isHidden()) {
				// Failed files stay in the source folder, so a later doImport lists them again.
				if (process(file)) {
					moveFileToDestinationFolder(file);
				}
			}
		}
	}

	protected void moveFileToDestinationFolder(final File sourceFile, final String destinationFileName) throws Exception {
		// Rejects names that carry a path, so the file cannot land outside the destination folder.
		// Example: for "../a.xml", getName gives "a.xml", which differs from the name, so it is
		// refused.
		if (!isPlainFileName(destinationFileName)) {
			throw new Exception("Invalid destination file name: " + destinationFileName);
		}
		File destinationFile = new File(destinationFolder, destinationFileName);   // File, where to put the source
		// There is already a file with the same name? If so then backup it.
		if (destinationFile.exists()) {
			try {
				// An existing file of the same name is moved to a uniquely named .bkup file in the
				// destination folder. A failed backup move is only logged, and the move below
				// still goes ahead.
				File previousVersionOfDestinationFile = File.createTempFile(destinationFile.getName(), ".bkup", new File(destinationFolder));
				if (SUtility.moveFile(destinationFile, previousVersionOfDestinationFile)) {
					MessageConsole.addLineToHeader("Import Error", "Auto-Import", "Made backup of destination file to " + previousVersionOfDestinationFile);
				} else {
					MessageConsole.addLineToHeader("Import Error", "Auto-Import", "Can't backup the destination file " + destinationFile + " to the file " + previousVersionOfDestinationFile);
				}
			} catch (IOException e) {
				throw new Exception("Unable to backup destination file, which already exists: " + e.getMessage());
			}
			destinationFile = new File(destinationFolder, destinationFileName);
		}

		// A failed move is logged rather than thrown, so doImport carries on with the next file.
		if (!SUtility.moveFile(new File(sourceFile.getAbsolutePath()), destinationFile)) {
			MessageConsole.addLineToHeader("Import Error", "Auto-Import", "Can't move file " + sourceFile + " to " + destinationFolder);
		}
	}

	protected void moveFileToDestinationFolder(final File sourceFile) throws Exception {
		moveFileToDestinationFolder(sourceFile, sourceFile.getName());
	}

	private static boolean isPlainFileName(final String name) {
		return name != null && !name.isEmpty() && !".".equals(name) && !"..".equals(name)
				&& name.equals(new File(name).getName());
	}

	protected boolean process(File file) {
		trace.info("Auto import of " + file.getName());

		orderFileImporter.setFilename(file.getAbsolutePath());

		// When the import cannot start, the batch import is skipped and the file stays where it
		// is.
		if (!orderFileImporter.startImport(true)) {
			return false;
		}

		// Now import...
		currentBatchImportTask = new BatchImportThread(orderFileImporter, overwriteExistingOrders, null, true, true);
		currentBatchImportTask.start();
		try {
			currentBatchImportTask.join();
		} catch (InterruptedException e) {
			log.error(e, e);
		}

		boolean hasErrors = orderFileImporter.hasErrors();

		if (hasErrors) {
			MessageConsole.addLineToHeader("Import Error", "Auto-Import",
					"Auto-import of " + file.getName() +
							" was not successful. Please check that this file has appropriate format and is not broken." +
							" You should either fix or remove it from the auto-import source.");
		}

		// The reset clears importer state before the next file. Imported ids are added whether or
		// not the file had errors.
		orderFileImporter.resetImport();
		importedOrders.addAll(currentBatchImportTask.getImportedTids());
		return !hasErrors;
	}

	@Override
	@NotNull
	public String getWorkTask() {
		return "Directory import task";
	}
}
