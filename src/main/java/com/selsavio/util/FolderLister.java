/*
 * Walks a directory tree depth first, summing the byte lengths of all non-directory entries and
 * collecting their paths into one result that every recursive call adds to. A path with no
 * listable entries yields a zero total and an empty list; paths are built from the given path, so
 * they are relative when it is.
 */
package com.selsavio.util;

import com.selsavio.cordage.util.Debug;

import java.io.File;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class FolderLister {
    
    public static class FolderListResult {
        public long totalSize = 0;
        @NotNull
    	public ArrayList<String> files = new ArrayList<String>();
    }
    
    @NotNull
    public static FolderListResult listDir(String path) {
        File pathF = new File(path);
        
        FolderListResult result = new FolderListResult ();
        addToResult(result, pathF);
        
        return result;
    }
    
    private static void addToResult(@NotNull FolderListResult result, @NotNull File path) {
        // listFiles returns null for unreadable paths or paths that are not directories; such
        // paths are skipped.
        File[] subpaths = path.listFiles();
        if (subpaths == null) {
            return;
        }
        for (File subpath : subpaths) {
            if (subpath.isDirectory()) {
               // Passes the same result down, so sizes and paths from every level end up in one
               // total and one list.
               addToResult(result,subpath);
            } else {
                result.totalSize += subpath.length();
                result.files.add(subpath.getPath());
            }
        }
    }
    
    public static void main(String[] args) {
        System.out.println(Debug.dump(listDir("/Users/sampleuser/Virtual/eq/RS/shipman/output")));
    }
}
