/*
 * Copies one file from a source path to a target path with Commons IO and logs both paths to the
 * trace logger. canCopy is true only when the source exists and the target does not, so callers
 * that check it first never overwrite an existing target.
 */
package com.selsavio.updater;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class CopyFileTo {
    private static final Logger trace = Logger.getLogger("trace");

    public String originalPath;
    public String targetPath;

    public CopyFileTo(String originalPath, String targetPath) {
        this.originalPath = originalPath;
        this.targetPath = targetPath;
    }

    public boolean canCopy() {
        return new File(originalPath).exists() && !new File(targetPath).exists();
    }

    public void doIt() throws IOException {
        FileUtils.copyFile(new File(originalPath), new File(targetPath));
        trace.info(String.format("Copied %s to %s.", originalPath, targetPath));
    }
}
