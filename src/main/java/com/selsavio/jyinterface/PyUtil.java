/*
 * Java face of the Python Util instance that Jyb stores in its static Util field; the methods run
 * in Python.
 */
package com.selsavio.jyinterface;

import java.io.IOException;

public interface PyUtil {
    public boolean isJavaVersion(String version, int major, int minor, int revision, int bugfix);

    public void copyTree(String srcFolder, String dstFolder) throws IOException;

    public long getFolderSize(String dstFolder) throws IOException;

    public long getFreeSize(String dstFolder) throws IOException;
}
