/*
 * Moves the regular files of one directory into another and then removes the source directory. The
 * setters return this so calls can be chained, and both directories must be set before run.
 */
package com.selsavio.util;

import java.io.File;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class DirectoryRelocationCommand {
	private static final Logger trace = Logger.getLogger("trace");

    private String sourceDir;
	private String destinationDir;

    public String getSourceDir() {
        return sourceDir;
    }

    @NotNull
	public DirectoryRelocationCommand setSourceDir(String sourceDir) {
        this.sourceDir = sourceDir;
		return this;
    }

    public String getDestinationDir() {
        return destinationDir;
    }

    @NotNull
	public DirectoryRelocationCommand setDestinationDir(String destinationDir) {
        this.destinationDir = destinationDir;
		return this;
    }

    public void run() {
        File sourceDirFile = new File(sourceDir);
        File destDirFile = new File(destinationDir);

        trace.info("Relocating " + sourceDirFile.getAbsolutePath() + " to " + destDirFile.getAbsolutePath());

        if (!destDirFile.exists()) {
            trace.info("Creating destination directory " + destDirFile);

            // mkdir creates only the last path element, so the destination's parent must already
            // exist; a failure stops the run before any file moves.
            boolean destDirCreated = destDirFile.mkdir();

            if (!destDirCreated) {
                throw new RuntimeException("Unable to create destination directory " + destDirFile.getAbsolutePath());
            }
        }

        // Only regular files move, each under its own name into the destination; subdirectories
        // and their contents stay where they are.
        for (File each : sourceDirFile.listFiles()) {
            if (each.isFile()) {
                File destFile = new File(destDirFile, each.getName());
                trace.info("Moving " + each.getAbsolutePath() + " to " + destFile.getAbsolutePath());
    			SUtility.moveFile(each, destFile);
            }
        }
        
        trace.info("Removing source directory " + sourceDirFile.getAbsolutePath());
        // File.delete removes only an empty directory, so the source remains when subdirectories
        // were left in it.
        sourceDirFile.delete(); 
    }
}
