/*
 * Stores string values, or byte values decoded from base64 text, as files under a base directory,
 * and checks that each path stays inside it. setValue first completes the key's file name. A new
 * object gets its plain name or the first free name with an "_n" counter, and an existing file
 * gets the next "-" numbered version. A name is reserved by creating an empty file, and
 * createdFiles keeps reserved paths so no name is handed out twice until delete forgets it.
 * Version cleanup lists sibling files that share a prefix and extension.
 */
package com.selsavio.db.lcos;

import com.selsavio.cordage.util.Base64;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LocalFileLcosFs implements LcosFs {
    private static final Logger trace = Logger.getLogger("trace");
    /**
     * Absolute paths this instance created while picking names; createNewFile refuses them and
     * delete removes them. A Vector, so single adds, removes and lookups are synchronized.
     */
    private final List<String> createdFiles = new Vector<String>();
    /**
     * Held by completeKey so that the lookup in createdFiles and the file creation in
     * createNewFile cannot interleave between threads.
     */
    private final Object keyCompletionLock = new Object();

    private String basePath;

    public LocalFileLcosFs(String basePath)
    {
        this.basePath = basePath;
    }

    /**
     * Both base and target are canonicalized, so ".." segments resolve before the prefix test:
     * "../x" under base "/data" becomes "/x" and is rejected. Testing against base plus separator
     * keeps "/data2" from passing as inside "/data". The returned File is the non-canonical one.
     */
    private File resolveInsideBase(String relativePath) throws IOException
    {
        String base = new File(basePath + File.separator).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        File file = new File(basePath + File.separator + relativePath);
        String path = file.getCanonicalPath();
        if (!path.equals(base) && !path.startsWith(prefix)) {
            throw new IOException("Path outside of storage base: " + relativePath);
        }
        return file;
    }

    /**
     * Checks that the key's directory and current file stay inside base, then skips the current
     * name: "report-2.txt" yields "report-3.txt" or a later free version, and "report.txt" yields
     * "report-1.txt".
     */
    private String pickNewFileVersion(@NotNull LcosFsKey key, String basePath) throws IOException
    {
        resolveInsideBase(key.baseDir);
        resolveInsideBase(key.baseDir + File.separator + key.filename);
        return getNextFreeFileName(
                basePath + File.separator + key.baseDir,
                key.filename,
                false,
                "-"
        );
    }

    /**
     * Creates the whole directory chain, then tries "objectName.extension" itself before any
     * counted name: if "img.png" is taken, "img_n1.png" is tried next, then "img_n2.png".
     */
    private String pickNewFileName(@NotNull LcosFsKey key, String basePath) throws IOException
    {
        resolveInsideBase(key.baseDir);
        resolveInsideBase(key.baseDir + File.separator + key.objectName + "." + key.extension);
        new File(basePath + File.separator + key.baseDir).mkdirs();
        return getNextFreeFileName(
                basePath + File.separator + key.baseDir,
                key.objectName + "." + key.extension,
                true,
                "_n"
        );
    }

    /**
     * On return key.filename names a newly created empty file, picked as a new name if it was null
     * and as the next version otherwise.
     */
    public void completeKey(@NotNull LcosFsKey key) throws IOException
    {
        // picking and reserving a file name must not interleave
        synchronized (keyCompletionLock) {
            key.filename = key.filename == null ? pickNewFileName(key, basePath) : pickNewFileVersion(key, basePath);
        }
    }

    @Override
    @NotNull
    public LcosFsKey setValue(@NotNull LcosFsKey key, @Nullable String data, boolean base64)
            throws IOException
    {
        if (key.filename == null && data == null) {
            // nothing stored yet and nothing to write
            return key;
        }

        // With a filename present, null data still reserves a new version first, and
        // setValueDirect then deletes that file because it exists.
        completeKey(key);
        setValueDirect(key.baseDir, key.filename, data, base64);
        return key;
    }


    /**
     * Null data removes an existing file. Otherwise only the last directory level is created
     * (mkdir) and the file is overwritten, with base64 text decoded to bytes when asked.
     */
    protected void setValueDirect(String baseDir, String fileName, @Nullable String data, boolean base64)
            throws IOException
    {
        String fileParentDirPath = basePath + File.separator + baseDir;
        resolveInsideBase(baseDir);
        File file = resolveInsideBase(baseDir + File.separator + fileName);

        if (data == null && file.exists()) {
            delete(file);
        } else {
            new File(fileParentDirPath).mkdir();
            if (base64) {
                FileUtils.writeByteArrayToFile(file, Base64.base64Decode(data));
            } else {
                FileUtils.writeStringToFile(file, data);
            }
        }
    }


    /**
     * Forgetting the path lets createNewFile hand this name out again.
     */
    public void delete(@NotNull File file) {
        file.delete();
        createdFiles.remove(file.getAbsolutePath());
    }

    @Override
    @Nullable
    public String getStringValueDirect(String baseDir, String fileName)
            throws IOException
    {
        File file = resolveInsideBase(baseDir + File.separator + fileName);
        return file.exists() ? FileUtils.readFileToString(file) : null;
    }

    @Override
    @Nullable
    public byte[] getByteValueDirect(String baseDir, String fileName)
            throws IOException
    {
        File file = resolveInsideBase(baseDir + File.separator + fileName);
        return file.exists() ? FileUtils.readFileToByteArray(file) : null;
    }


    /**
     * Splits a name around a numbered version: with "-", "data-12.tar.gz" gives prefix "data",
     * version "12", extension "tar.gz". All fields stay null when the name does not match.
     */
    protected static class PrefixVersionExt {
        public String prefix;
        public String version;
        public String extension;

        public PrefixVersionExt(String prefix, String version, String extension) {
            this.prefix = prefix;
            this.version = version;
            this.extension = extension;
        }

        public PrefixVersionExt() {}

        public boolean isSet() {
            return prefix != null;
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PrefixVersionExt that = (PrefixVersionExt) o;

            if (prefix != null ? !prefix.equals(that.prefix) : that.prefix != null)
                return false;
            if (extension != null ? !extension.equals(that.extension) : that.extension != null)
                return false;
            if (version != null ? !version.equals(that.version) : that.version != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = prefix != null ? prefix.hashCode() : 0;
            result = 31 * result + (version != null ? version.hashCode() : 0);
            result = 31 * result + (extension != null ? extension.hashCode() : 0);
            return result;
        }

        @NotNull
        public static PrefixVersionExt parseFromFileName(String fileName, String versionPrefix)
        {
            // The greedy first group lets the last separator-digits-dot run win: "a-1.b-2.c" gives
            // prefix "a-1.b", version "2", extension "c". Quoting keeps the separator literal.
            Pattern p = Pattern.compile("(.*)" + Pattern.quote(versionPrefix) + "([0-9]+)\\.(.*)");
            Matcher m = p.matcher(fileName);
            if (m.matches()) {
                return new PrefixVersionExt(m.group(1), m.group(2), m.group(3));
            }
            return new PrefixVersionExt();
        }
    }

    @Override
    public void deleteAllVersions(String baseDir, String fileName)
    {
        deleteVersions(baseDir, fileName, true);
    }

    @Override
    public void deleteOtherVersions(String baseDir, String filename)
    {
        deleteVersions(baseDir, filename, false);
    }

    /**
     * Accepts the plain name prefix.extension and each prefix-N.extension. The separator here is
     * always "-".
     */
    private static class AllFileVersionsFilter implements FilenameFilter {
        private String pattern;
        private String zeroVersion;

        public AllFileVersionsFilter(String prefix, String extension)
        {
            pattern = Pattern.quote(prefix) + "-[0-9]+\\." + Pattern.quote(extension);
            zeroVersion = prefix + "." + extension;
        }

        @Override
        public boolean accept(File dir, @NotNull String name)
        {
            return name.matches(pattern) || name.equals(zeroVersion);
        }
    }

    /**
     * A name without a "-N" part counts as version 0, with the name minus its extension as prefix.
     * Nothing is thrown: a path outside base is logged and skipped, and a null listing (no such
     * directory or a read error) deletes nothing.
     */
    private void deleteVersions(String baseDir, String fileName, boolean deleteCurrentVersion) {
        String versionPrefix = "-";
        PrefixVersionExt pvs = PrefixVersionExt.parseFromFileName(fileName, versionPrefix);
        if (!pvs.isSet()) {
            pvs = new PrefixVersionExt(FilenameUtils.removeExtension(fileName), "0", FilenameUtils.getExtension(fileName));
        }
        File dir;
        try {
            dir = resolveInsideBase(baseDir);
        } catch (IOException e) {
            trace.warn("not deleting versions in " + baseDir + ": " + e.getMessage());
            return;
        }
        File[] foundFiles = dir.listFiles(new AllFileVersionsFilter(pvs.prefix, pvs.extension));
        if (foundFiles == null) {
            return;
        }
        List<File> filesToDelete = new ArrayList<File>(Arrays.asList(foundFiles));
        // Spares only the exact given name: for "report-3.txt", the files "report.txt",
        // "report-1.txt" and "report-2.txt" are deleted.
        if (!deleteCurrentVersion) {
            for (File f : new ArrayList<File>(filesToDelete)) {
                if (f.getName().equals(fileName)) {
                    filesToDelete.remove(f);
                    break;
                }
            }
        }
        for (File f : filesToDelete) {
            trace.debug("deleting " + f.getName());
            delete(f);
        }
    }

    /**
     * Reserves the first free candidate by creating it. Version 0 is written without a counter, so
     * with tryOriginalFileName the plain name comes first; without it, counting starts one past
     * the parsed version. An IOException from creation ends the loop.
     */
    public String getNextFreeFileName(String basePath, String fileName,
                                      boolean tryOriginalFileName, String versionPrefix)
            throws IOException
    {
        PrefixVersionExt pvs = PrefixVersionExt.parseFromFileName(fileName, versionPrefix);
        if (!pvs.isSet()) {
            pvs = new PrefixVersionExt(FilenameUtils.removeExtension(fileName), "0", FilenameUtils.getExtension(fileName));
        }
        Integer version = Integer.parseInt(pvs.version);
        if (!tryOriginalFileName) {
            version++;
        }
        String newFileName;
        do {
            newFileName = pvs.prefix + (version > 0 ? versionPrefix + version : "") + "." + pvs.extension;
            version++;
        } while (!createNewFile(new File(basePath, newFileName)));
        return newFileName;
    }

    /**
     * Any path reserved here is refused even if the file has since disappeared by other means,
     * until delete forgets it.
     */
    public boolean createNewFile(@NotNull File file)
            throws IOException
    {
        return createdFiles.contains(file.getAbsolutePath()) ? false : createNewFileWithSystemAndRemember(file);
    }


    private boolean createNewFileWithSystemAndRemember(@NotNull File file)
            throws IOException
    {
        boolean created = systemCreateNewFile(file);
        if (created) {
            createdFiles.add(file.getAbsolutePath());
        }
        return created;
    }

    protected boolean systemCreateNewFile(@NotNull File file)
            throws IOException
    {
        return file.createNewFile();
    }

}
