package com.selsavio.util.gui.styledtext;

import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.util.SImageUtil;

import java.io.File;
import java.io.IOException;

import org.eclipse.swt.graphics.Image;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Embedded images hold their data (file name and bytes) together with the image object.
 * The offset information is also stored for convenience.
 *
 */
public class EmbeddedImage {
    @Nullable public Image image;
    /**
     * The raw bytes are kept next to the decoded image so the picture can later be written back to
     * disk without re-encoding.
     */
    public byte[] data;
    public String filename;
    public int offset;
    /**
     * Once true, saveImagesForAutoEmailer skips this image, so its renamed filename and saved file
     * stay as they are.
     */
    public boolean wasSavedByAutoEmailer = false;   // Need to remember which images we saved

    /**
     * Use this method to create an image given a file.  The offset can be set afterwards with setOffset().
     */
    @NotNull
    public static EmbeddedImage fromFile(@NotNull File file) throws IOException {
        EmbeddedImage im = new EmbeddedImage();
        im.data = CoreUtil.readFileFromDisk(file.getAbsolutePath());
        // The image can be null here when the bytes are not in a format that can be decoded;
        // callers must check.
        im.image = SImageUtil.createSWTImageFromBytes(im.data);
        im.filename = file.getName();
        return im;
    }

    @NotNull
    public static EmbeddedImage fromJar(Class<?> resourceClass, String path) {
        EmbeddedImage im = new EmbeddedImage();
        im.data = CoreUtil.readFileFromJar(resourceClass, path);
        im.image = SImageUtil.createSWTImageFromBytes(im.data);
        // A jar image that won't decode is treated as a programming error rather than a
        // recoverable failure.
        if (im.image == null) {
            throw new AssertionError("failed to load jar image");
        }
        // For jar images the filename is the resource path, not a bare file name as in fromFile.
        im.filename = path;
        return im;
    }

    @NotNull
    public EmbeddedImage setOffset(int offset) {
        this.offset = offset;
        return this;
    }

    @NotNull
    public EmbeddedImage setWasSavedByAutoEmailer(boolean wasSavedByAutoEmailer) {
        this.wasSavedByAutoEmailer = wasSavedByAutoEmailer;
        return this;
    }
}
