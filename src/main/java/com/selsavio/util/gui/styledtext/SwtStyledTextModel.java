package com.selsavio.util.gui.styledtext;

import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.util.SUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.graphics.Rectangle;
import org.jetbrains.annotations.NotNull;

public class SwtStyledTextModel {
    private String text;
    private StyleRange[] styleRanges;

    public SwtStyledTextModel() {
        this("", new StyleRange[0]);
    }

    public SwtStyledTextModel(String text, StyleRange[] styleRanges) {
        this.text = text;
        this.styleRanges = styleRanges;
    }

    /**
     * Populates the model information and applies all embedded images to their appropriate style ranges
     * @param images a list of Embedded images from which all information will be read
     */
    public SwtStyledTextModel(String bodyText, @NotNull List<EmbeddedImage> images) {
        text = bodyText;
        setStyleRanges(images);
    }

    /**
     * Creates one style range for each embedded image
     * @param images a list of Embedded images from which all information will be read
     */
    private void setStyleRanges(@NotNull List<EmbeddedImage> images) {
        ArrayList<StyleRange> styleRanges = new ArrayList<StyleRange>();
        for (EmbeddedImage im : images) {
            styleRanges.add(createStyleRangeForImage(im));
        }
        // Ranges come out in the list's order; StyledText expects them sorted by start and must
        // not overlap.
        this.styleRanges = styleRanges.toArray(new StyleRange[0]);
    }

    public String getText() {
        return text;
    }

    public StyleRange[] getStyleRanges() {
        return styleRanges;
    }

    @NotNull
    public int[] getImageOffsets() {
        ArrayList<Integer> offsets = new ArrayList<Integer>();
        for (StyleRange each : getStyleRanges()) {
            if (each.data instanceof EmbeddedImage) {
                offsets.add(each.start);
            }
        }
        return SUtility.toInt(offsets);
    }
    
    @NotNull
    public List<EmbeddedImage> getEmbeddedImages() {
        ArrayList<EmbeddedImage> images = new ArrayList<EmbeddedImage>();
        for (StyleRange each : getStyleRanges()) {
            if (each.data instanceof EmbeddedImage) {
                EmbeddedImage im = (EmbeddedImage) each.data;

                // Keep the image's offset in step with its style range
                im.setOffset(each.start);
                
                images.add(im);
            }
        }
        return images; 
    }

    /**
     * Creates a style range suitable for embedding an image and returns it.  The caller is responsible for
     * actually placing the image in the text.  For example, one should call replaceTextRange() etc.
     */
    @NotNull
    public static StyleRange createStyleRangeForImage(@NotNull EmbeddedImage taggedImage) {
        StyleRange style = new StyleRange();
        style.start = taggedImage.offset;
        // The image takes up exactly the one placeholder character inserted at its offset.
        style.length = 1;
        style.data = taggedImage;

        // Throws if the image failed to load and is null.
        Rectangle rect = taggedImage.image.getBounds();
        // The ascent equals the image height, with zero descent, so the image sits fully above the
        // baseline.
        style.metrics = new GlyphMetrics(rect.height, 0, rect.width);
        return style;
    }

    /**
     * Saves all this model's images to disk (if they haven't already been saved) to the given location, changing
     * each image's filename in the process.  The location is prepended as is, so it must end with the separator character.
     * @param location the full path, including the trailing separator character
     */
    public void saveImagesForAutoEmailer(String location) {
        String timestamp = Long.toString(System.currentTimeMillis());
        // Images saved in the same call share one timestamp, so the counter keeps their names
        // apart: "1700000000000" with count 0 and "a.png" gives "17000000000000-a.png".
        int count = 0;  // Generate more unique names to prevent unlikely conflicts
        for (EmbeddedImage im : getEmbeddedImages()) {
            if (im.wasSavedByAutoEmailer) {
                continue;
            }
            // The counter is joined onto the timestamp with no separator, so these names are
            // unique only within one timestamp.
            String newUniqueFilename = timestamp + count++ + "-" + im.filename;
            im.filename = newUniqueFilename;
            String outName = location + newUniqueFilename;
            CoreUtil.saveFileFromBytes(new File(outName), im.data);
            im.wasSavedByAutoEmailer = true;
        }
    }

    public String asHTML(String path) {
        // Save images
        saveImagesForAutoEmailer(path);

        // Tag images
        HtmlWithImagesBuilder htmlBuilder = new HtmlWithImagesBuilder(getText(), false, getEmbeddedImages());
        String html = htmlBuilder.build(null);

        return html;
    }
}
