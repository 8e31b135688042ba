/*
 * Static helpers read image bytes from the classpath or the file system and decode them into SWT
 * images on the default display, and also compare two AWT images pixel by pixel. The disk image
 * reader returns null on any failure. The classpath image reader returns null only when decoding
 * fails and lets lookup errors propagate.
 */
package org.eclipse.swt.widgets.tmp;

import com.google.common.io.Files;
import com.google.common.io.Resources;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.Nullable;

public class SImageUtil {

    @Nullable
    public static Image readSWTImageFromJar(Class<?> loaderClass, String path) {
        byte[] imageData = readFileFromJar(loaderClass, path);
        if (imageData == null) return null;
        return createSWTImageFromBytes(imageData);
    }

    @Nullable
    public static Image readSWTImageFromDisk(String path) {
        try {
            byte[] imageData = readFileFromDisk(path);
            if (imageData == null) {
                return null;
            } else {
                return createSWTImageFromBytes(imageData);
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] readFileFromJar(String path) {
        return readFileFromJar(SImageUtil.class, path);
    }

    public static byte[] readFileFromJar(Class loaderClass, String path) {
        try {
            // Resources.getResource resolves the path against loaderClass and throws
            // IllegalArgumentException when nothing is found. Only I/O errors while reading are
            // rewrapped, as a RuntimeException naming the path.
            return Resources.toByteArray(Resources.getResource(loaderClass, path));
        } catch (IOException e) {
            throw new RuntimeException("Unable to load resource: " + path);
        }
    }

    public static byte[] readFileFromDisk(String path) throws IOException {
        return Files.toByteArray(new File(path));
    }

    @Nullable
    public static Image createSWTImageFromBytes(byte[] imageData) {
        try {
            // Any decode failure, such as unsupported or corrupt data, yields null instead of an
            // exception.
            return new Image(Display.getDefault(), new ByteArrayInputStream(imageData));
        } catch (Exception e) {
            return null;
        }
    }

    @Nullable
    public static Image readSWTImageFromJar(String path) {
        return readSWTImageFromJar(SImageUtil.class, path);
    }

    /**
     * Compares two images pixel by pixel.
     */
    public static boolean equals(@Nullable BufferedImage a, @Nullable BufferedImage b) {
        // Two nulls count as equal; a single null counts as unequal.
        if (a == null || b == null) {
            return a == b;
        }

        if (a.getHeight() != b.getHeight() || a.getWidth() != b.getWidth()) {
            return false;
        }

        for (int y = 0; y < a.getHeight(); y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                // getRGB returns packed ARGB, so alpha differences count too. The scan stops at
                // the first mismatch; for example, 2x2 images differing only at (1, 0) stop on the
                // second pixel read.
                if (a.getRGB(x, y) != b.getRGB(x, y)) {
                    return false;
                }
            }
        }

        return true;
    }

}
