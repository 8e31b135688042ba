package com.selsavio.util.gui.styledtext;

import com.selsavio.util.gui.KeyboardShortcut;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.PaintObjectEvent;
import org.eclipse.swt.custom.PaintObjectListener;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;

/**
 * Use this class to generate tagged styled text using embedded images.
 *
 */
public class SwtStyledText extends StyledText implements DropTargetListener {
    Logger log = Logger.getLogger(SwtStyledText.class);

    public SwtStyledText(Composite parent, int style) {
        super(parent, style);
        addPaintObjectListener(new Painter());
        enableDropSupport();
        enableSelectAll();
    }

    private void enableSelectAll() {
        this.addListener(SWT.KeyDown, new Listener() {
            public void handleEvent(@NotNull Event e) {
                handleKeyDown(e);
            }
        });
    }

    /**
     * Adds an image to the text, and keep track of its byte data and file name.
     * You must set its offset beforehand.
     * @param image the image to add at its offset
     */
    public void addImage(@NotNull EmbeddedImage image) {
        // Insert a placeholder character so the image gets its own offset
        replaceTextRange(image.offset, 0, "x");

        // The style range covers the one inserted placeholder character, and its glyph metrics
        // make room for the image.
        setStyleRange(SwtStyledTextModel.createStyleRangeForImage(image));
    }

    /**
     * Selects all text when the select-all shortcut is pressed.
     * @param e the event to process
     */
    public void handleKeyDown(@NotNull Event e) {
        if (KeyboardShortcut.SELECT_ALL.matches(e)) {
            selectAll();
        }
    }

    /**
     * Paints custom SWT objects on the control based on the data stored in the style range
     */
    public class Painter implements PaintObjectListener {
        public void paintObject(@NotNull PaintObjectEvent event) {
            StyleRange style = event.style;

            // Only style ranges carrying an embedded image are painted here
            if (style.data instanceof EmbeddedImage) {
                paintImage(event, style);
            }
        }

        private void paintImage(@NotNull PaintObjectEvent event, @NotNull StyleRange style) {
            EmbeddedImage image = (EmbeddedImage) style.data;

            // An image that failed to load has a null image and would throw here; only images that
            // passed the load check reach this point.
            if (image.image.isDisposed()) {
                // A disposed image can't be drawn
                return;
            }

            int x = event.x;
            // Lines the image's baseline, whose ascent is the image height, up with the line's
            // baseline, so the bottom of the image sits on that baseline.
            int y = event.y + event.ascent - style.metrics.ascent;
            event.gc.drawImage(image.image, x, y);
        }
    }

    public void enableDropSupport() {
        DropTarget target = new DropTarget(this, DND.DROP_DEFAULT | DND.DROP_COPY);
        target.setTransfer(new Transfer[] { FileTransfer.getInstance(), TextTransfer.getInstance() });
        target.addDropListener(this);
    }

    public void dragEnter(@NotNull DropTargetEvent event) {
        // Before anything else, check operations
        if (event.detail == DND.DROP_DEFAULT) {
            if ((event.operations & DND.DROP_COPY) != 0) {
                event.detail = DND.DROP_COPY;
            } else {
                event.detail = DND.DROP_NONE;
            }
        } else {
            event.detail = DND.DROP_NONE;
        }

        // Prefer file data when it is offered
        for (int i = 0; i < event.dataTypes.length; i++) {
            if (FileTransfer.getInstance().isSupportedType(event.dataTypes[i])) {
                event.currentDataType = event.dataTypes[i];
                break;
            }
        }
    }

    public void dragOver(@NotNull DropTargetEvent event) {
        event.feedback = DND.FEEDBACK_SELECT | DND.FEEDBACK_SCROLL;
    }

    public void dragLeave(DropTargetEvent event) {}   // Do nothing

    public void dragOperationChanged(DropTargetEvent event) {} // Do nothing

    public void drop(@NotNull DropTargetEvent event) {
        if (FileTransfer.getInstance().isSupportedType(event.currentDataType)) {
            String[] files = (String[]) event.data;
            handleFilesDrop(files);
        } else if (TextTransfer.getInstance().isSupportedType(event.currentDataType)) {
            String text = (String) event.data;
            handleTextDrop(text);
        }
    }

    private void handleFilesDrop(@NotNull String[] files) {
        for (String file : files) {
            handleFileDrop(file);
        }
    }

    private void handleTextDrop(String text) {
        insert(text);
    }

    private void handleFileDrop(String file) {
        EmbeddedImage image = null;
        try {
            image = EmbeddedImage.fromFile(new File(file));
        } catch (IOException e) {
            log.error("User attempted to drag a file that can't be read: " + file);
            return;
        }

        // If it didn't load, then perhaps it's the wrong format
        if (image.image == null) {
            log.error("User attempted to drag unsupported/unknown image type from file " + file);
            return;   // We can't do anything here
        }

        // The image goes in at the caret, not at the drop point.
        image.offset = getCaretOffset();
        addImage(image);
    }

    public void dropAccept(DropTargetEvent event) {}   // Do nothing

    @Override
    protected void checkSubclass() {}

    @Override
    public void paste() {
        checkWidget();
        FileTransfer fileTransfer = FileTransfer.getInstance();
        Clipboard c = new Clipboard(getDisplay());
        boolean supportFilesTransfer = false;
        // When the clipboard holds files, they are always inserted as images, even if text is also
        // on it.
        for (TransferData dataType : c.getAvailableTypes()) {
            if (fileTransfer.isSupportedType(dataType)) {
                supportFilesTransfer = true;
            }
        }

        if (supportFilesTransfer) {
            // getContents can return null if the clipboard changes between these calls, and
            // handleFilesDrop would then throw.
            String[] files = (String[]) c.getContents(fileTransfer);
            handleFilesDrop(files);
        }
        else {
            super.paste();
        }

        // The clipboard holds native resources and is disposed after every paste.
        c.dispose();
    }
}
