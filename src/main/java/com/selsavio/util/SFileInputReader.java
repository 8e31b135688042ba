/*
 * Reads a whole file into one byte array, sized from the file length taken when the reader is
 * opened.
 */
package com.selsavio.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class SFileInputReader {
    FileInputStream fi;

    private long length;

    public SFileInputReader(String filename) throws FileNotFoundException {
        File f = new File(filename);
        length = f.length();
        fi = new FileInputStream(f);
    }

    @NotNull
    public byte[] readAll() throws IOException {
        byte[] r = new byte[(int)length];

        int n;
        int pos;
        // read may return fewer bytes than asked, so the loop keeps filling from pos; at end of
        // stream the rest of the array stays zero.
        for (pos = 0; pos < length; pos += n) {
            n = fi.read(r, pos, (int)(length - pos));
            if (n == -1){
                break;
            }
        }

        return r;
    }

    public void close() throws IOException {
        fi.close();
    }
}
