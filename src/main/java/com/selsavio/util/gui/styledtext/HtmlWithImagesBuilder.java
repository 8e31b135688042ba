package com.selsavio.util.gui.styledtext;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HtmlWithImagesBuilder {
    protected String text;
    protected List<EmbeddedImage> images;
    protected boolean includeTracking;

    /**
     * @param text the text into which to place the images
     * @param includeTracking whether or not to add tracking numbers to the end of the text
     * @param images the list of image data.  The offset data in each image must accurately
     * reflect its offset in the html text.
     */
    public HtmlWithImagesBuilder(String text, boolean includeTracking, List<EmbeddedImage> images) {
        this.text = text;
        this.includeTracking = includeTracking;
        this.images = images;
    }

    /**
     * Creates an HTML string with images at the given offsets.  If includeTracking in the constructor
     * is true, then this method appends the given string of tracking numbers to the end of the text.
     */
    public String build(@Nullable String trackingNumbers) {
        StringBuffer finalHtml = new StringBuffer();

        int position = 0;
        // Images must be sorted by ascending offset; an out-of-order offset makes substring fail
        // because the start would come after the end.
        for (EmbeddedImage img : images) {
            String imageSrc = prepareAndGetImageSrc(img);

            int newPosition = img.offset;
            finalHtml.append(text.substring(position, newPosition));
            finalHtml.append("<img src='").append(imageSrc).append("'>");
            // The single placeholder character at each image offset is skipped, so it is replaced
            // by the img tag. With text "ab?cd" and an image at offset 2, the output is "ab<img
            // src='...'>cd".
            position = newPosition + 1;
        }

        // Get the remaining until the end
        finalHtml.append(text.substring(position, text.length()));

        // Add the tracking numbers to the end
        if (includeTracking && trackingNumbers != null) {
            finalHtml.append("<br>").append(trackingNumbers);
        }

        // Newlines are converted after the tags are inserted, so the image offsets still line up
        // with the original text.
        return finalHtml.toString().replaceAll("\n", "<br/>\n");
    }

    protected String prepareAndGetImageSrc(@NotNull EmbeddedImage img) {
        // By default the image's file name is used as its source.
        return img.filename;
    }
}
