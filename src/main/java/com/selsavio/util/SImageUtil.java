/*
 * Loads, converts and compares images across AWT and SWT. Images come from the class path, disk
 * files or byte arrays; the byte-based SWT loaders decode through createSWTImageFromBytes, which
 * turns any failure into null, so they return null rather than throw. convertToSWT copies an AWT
 * image pixel by pixel into SWT ImageData, and equals and countPixelDifferences compare two AWT
 * images pixel by pixel.
 */
package com.selsavio.util;

import com.selsavio.cordage.plugins.OrderIssue;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.ui.Images;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DirectColorModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SImageUtil {

    public static final int DEFAULT_GRAYSCALE_THRESHOLD = 70;

    @Nullable
    public static BufferedImage readImageFromJar(String path) throws IOException {
        // Loads through this class's loader, from the class path; paths must be absolute.
        InputStream in = SImageUtil.class.getResourceAsStream(path);
        // Null when no resource exists at the path; ImageIO.read can also return null when no
        // reader recognises the data.
        if (in == null){
            return null;
        }
        return ImageIO.read(in);
    }

    public static BufferedImage readImageFromFile(String path) throws IOException {
        // The stream is closed once the image has been read.
        try (InputStream in = new FileInputStream(path)) {
            return ImageIO.read(in);
        }
    }

    public static byte[] readAndResizeImageFromDisk(String path, int maximumWidth, int maximumHeight) {
        ImageData imgData = new ImageData(path);
        // Only one side is fitted, width first, keeping the aspect ratio: an 800x600 image with
        // limits 400x400 becomes 400x300 (400 * 600 / 800), and a 300x600 image fits by width and
        // is scaled by height to 200x400. Images within both limits are only re-encoded.
        if(imgData.width > maximumWidth) {
            int newHeight = (int) (maximumWidth * (imgData.height * 1.0 / imgData.width));
            imgData = imgData.scaledTo(maximumWidth, newHeight);
        } else if (imgData.height > maximumHeight) {
            int newWidth = (int) (maximumHeight * (imgData.width * 1.0 / imgData.height));
            imgData = imgData.scaledTo(newWidth, maximumHeight);
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        ImageLoader loader = new ImageLoader();
        loader.data = new ImageData[] {imgData};
        // The result is always PNG bytes, whatever the input format.
        loader.save(stream, SWT.IMAGE_PNG);
        return stream.toByteArray();
    }

    @Nullable
    public static Image getPNG(@NotNull Image inputImage) {
        // Round-trips the image through PNG encoding to build a new SWT image; null when those
        // bytes can't be decoded back.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        ImageLoader loader = new ImageLoader();
        loader.data = new ImageData[]{inputImage.getImageData()};
        loader.save(stream, SWT.IMAGE_PNG);
        return createSWTImageFromBytes(stream.toByteArray());
    }

    @NotNull
    public static ImageIcon readImageFromJar(Class<?> loaderClass, String path) {
        return new ImageIcon(CoreUtil.readFileFromJar(loaderClass, path));
    }

    @Nullable
    public static Image readSWTImageFromJar(Class<?> loaderClass, String path) {
        byte[] imageData = CoreUtil.readFileFromJar(loaderClass, path);
        if (imageData == null) {
            return null;
        }

        return createSWTImageFromBytes(imageData);
    }

    @Nullable
    public static Image readSWTImageFromDisk(String path) {
        try {
            byte[] imageData = CoreUtil.readFileFromDisk(path);
            if (imageData == null) {
                return null;
            }

            return createSWTImageFromBytes(imageData);
        } catch (Exception e) {
            return null;
        }
    }

    @Nullable
    public static Image createSWTImageFromBytes(byte[] imageData) {
        try {
            // Any exception while decoding, such as for unsupported data, gives null.
            return new Image(Display.getDefault(), new ByteArrayInputStream(imageData));
        } catch (Exception e) {
            return null;
        }
    }

    @Nullable
    public static Image readSWTImageFromJar(String path) {
        return readSWTImageFromJar(SImageUtil.class, path);
    }

    @NotNull
    public static Image getSwtImage(@NotNull BufferedImage awtDrawBuffer) {
        // Display.getCurrent is null unless called on a thread that owns a Display, so this must
        // run on the UI thread.
        return new Image(Display.getCurrent(), convertToSWT(awtDrawBuffer));
    }

    // Convert buffered image to a new graphic
    @NotNull
    static BufferedImage convertBufferedImageType(@NotNull BufferedImage input, int newType) {
        BufferedImage outputImage = new BufferedImage(input.getWidth(), input.getHeight(), newType);
        Graphics g = outputImage.getGraphics();
        // The canvas is filled white before drawing, so transparent areas of the input become
        // white in the output.
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, outputImage.getWidth(), outputImage.getHeight());
        g.drawImage(input, 0, 0, null);
        g.dispose();
        return outputImage;
    }

    @NotNull
    static ImageData convertToSWT(@NotNull BufferedImage bufferedImage) {
        // Non-ARGB images are redrawn into TYPE_INT_ARGB first, so the color model below is a
        // 32-bit DirectColorModel with alpha.
        if ((bufferedImage.getType() != BufferedImage.TYPE_INT_ARGB)) {
            BufferedImage argbImage = new BufferedImage(bufferedImage.getWidth(), bufferedImage.getHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics g = argbImage.getGraphics();
            g.drawImage(bufferedImage, 0, 0, null);
            g.dispose();
            bufferedImage = argbImage;
        }
        DirectColorModel colorModel = (DirectColorModel) bufferedImage.getColorModel();
        if ((colorModel.getPixelSize() != 32)) {
            throw new IllegalArgumentException("Unsupported buffered image format with " + colorModel.getPixelSize() + " pixel size.");
        }

        // The palette takes only the red, green and blue masks; alpha is stored separately with
        // setAlpha in the loop.
        PaletteData palette = new PaletteData(colorModel.getRedMask(), colorModel.getGreenMask(), colorModel.getBlueMask());
        ImageData data = new ImageData(bufferedImage.getWidth(), bufferedImage.getHeight(), colorModel.getPixelSize(), palette);
        WritableRaster raster = bufferedImage.getRaster();
        int[] pixelArray = new int[4];
        for (int y = 0; y < data.height; y++) {
            for (int x = 0; x < data.width; x++) {
                // For TYPE_INT_ARGB the raster yields red, green, blue and alpha in elements 0 to
                // 3.
                raster.getPixel(x, y, pixelArray);
                int pixel1 = palette.getPixel(new RGB(pixelArray[0], pixelArray[1], pixelArray[2]));
                data.setPixel(x, y, pixel1);
                data.setAlpha(x, y, pixelArray[3]);
            }
        }
        return data;
    }

    public static boolean equals(@Nullable BufferedImage a, @Nullable BufferedImage b) {
        // Two nulls are equal; one null is not.
        if ((a == null) || (b == null)){
            return a == b;
        }
        if ((a.getHeight() != b.getHeight()) || (a.getWidth() != b.getWidth())){
            return false;
        }
        for (int y = 0; y < a.getHeight(); ++y) {
            for (int x = 0; x < a.getWidth(); ++x) {
                // getRGB gives each pixel as ARGB in the default color model, so alpha differences
                // count and images of different types can still compare equal.
                if (a.getRGB(x, y) != b.getRGB(x, y)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static int countPixelDifferences(@Nullable BufferedImage a, @Nullable BufferedImage b) {
        if ((a == null) || (b == null)) {
            // Integer.MAX_VALUE marks images that can't be compared, null or of different sizes;
            // otherwise the count of differing pixels is returned, e.g. 3 for two 10x10 images
            // differing in three pixels.
            return Integer.MAX_VALUE;
        }
        if ((a.getHeight() != b.getHeight()) || (a.getWidth() != b.getWidth())) {
            return Integer.MAX_VALUE;
        }
        int count = 0;
        for (int y = 0; y < a.getHeight(); ++y) {
            for (int x = 0; x < a.getWidth(); ++x) {
                if (a.getRGB(x, y) != b.getRGB(x, y)) {
                    count++;
                }
            }
        }
        return count;
    }

    @Nullable
    public static Image getImageForIssue(@NotNull OrderIssue.Severity severity) {
        String imagePathForIssue = OrderIssue.getImagePathForIssue(severity);
        // Null when the severity has no image path; otherwise the lookup is left to
        // Images.imageWithName.
        if (imagePathForIssue == null) {
            return null;
        }
        return Images.imageWithName(imagePathForIssue);
    }
}
