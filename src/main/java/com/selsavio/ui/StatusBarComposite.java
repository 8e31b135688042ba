/*
 * Custom-painted status bar that draws one line of shadowed text, shortened with an ellipsis to
 * fit, optionally preceded by an animated icon. The animation copies the current PNGAnimation
 * frame into an Image it owns and advances on a display timer chain. That chain ends when the
 * widget is disposed or resetImage clears the animation. Each frame change and text change
 * triggers a repaint through the paint listener.
 */
package com.selsavio.ui;

import com.selsavio.util.gui.SGuiUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.Nullable;

public class StatusBarComposite extends Composite {
    private String statusText = "";
    private int progressFrame = 0;
    @Nullable
    private Image progressFrameImage = null;
    private PNGAnimation animatedImage = null;
    private int alignment = SWT.LEFT;

    public StatusBarComposite(Composite parent, int style) {
        super(parent, style);
        addListener(SWT.Paint, new Listener() {
            public void handleEvent(Event e) {
                doRepaint(e);
            }
        });
    }

    public void setText(String text) {
        statusText = text == null ? "" : text;
        redraw();
    }

    /**
     * Only SWT.CENTER changes the layout; the new alignment shows on the next paint, since nothing
     * is redrawn here.
     */
    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    /**
     * Ignored while an animation is already set, so resetImage must be called before switching
     * images. The frame-0 image made here only lets the guard in doAdvanceProgressAnimation pass,
     * and it is replaced at once.
     */
    public void setImage(PNGAnimation image) {
        if (animatedImage == null && image != null) {
            animatedImage = image;
            progressFrame = 0;
            progressFrameImage = new Image(getDisplay(), animatedImage.getFrame(0).getImageData());
            doAdvanceProgressAnimation();
        }
    }

    /**
     * Clearing both fields makes the pending timer callback return, which ends the animation
     * chain.
     */
    public void resetImage() {
        animatedImage = null;
        if (progressFrameImage != null) {
            progressFrameImage.dispose();
            progressFrameImage = null;
        }
    }

    /**
     * Shows the current frame, then advances the index with wrap-around, so index 3 of 4 frames
     * goes back to 0. It then waits the new frame's delay value times 10 ms.
     */
    private void doAdvanceProgressAnimation() {
        if (isDisposed() || animatedImage == null || progressFrameImage == null) {
            return;
        }
        loadProgressFrame();
        progressFrame = progressFrame == animatedImage.numFrames - 1 ? 0 : progressFrame + 1;
        getDisplay().timerExec(animatedImage.getFrame(progressFrame).getDelay() * 10, new Runnable() {
            public void run() {
                doAdvanceProgressAnimation();
            }
        });

    }

    /**
     * Disposes the previous frame image before replacing it, so only one frame image is held at a
     * time.
     */
    private synchronized void loadProgressFrame() {
        if (progressFrameImage != null) {
            progressFrameImage.dispose();
        }
        progressFrameImage = new Image(getDisplay(), animatedImage.getFrame(progressFrame).getImageData());
        redraw();
    }

    private void doRepaint(Event e) {
        if (isDisposed())
            return;
        final PaintEvent pe = new PaintEvent(e);
        final int height = getClientArea().height;
        final int width = getClientArea().width;
        final int margin = 9;
        String title = statusText;
        final GC gc = pe.gc;

        gc.setAdvanced(true);
        final Point titleSize = gc.stringExtent(title);
        final int top = height / 2 - titleSize.y / 2;

        int spaceForText = width - 2 * margin;
        int startOffset = margin;

        // Centered text starts at the margin plus half the width minus half the text width: width
        // 300 and text 100 give 9 + 150 - 50 = 109. Text wider than the bar stays left-aligned.
        if ((alignment & SWT.CENTER) != 0 && width > titleSize.x) {
            startOffset += width / 2 - titleSize.x / 2;
        }

        // The icon sits at the left margin, vertically centered; it pushes the text right and
        // narrows the text space by the icon width plus one margin.
        if (animatedImage != null) {
            gc.drawImage(progressFrameImage, margin, height / 2 - progressFrameImage.getBounds().height / 2);
            int imageWidth = progressFrameImage.getBounds().width + margin;
            startOffset += imageWidth;
            spaceForText -= imageWidth;
        }
        SGuiUtil.drawShadowedText(gc,
                SGuiUtil.getTextWithEllipsis(gc, title, spaceForText),
                startOffset,
                top,
                getDisplay().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND),
                255,
                Colors.getInstance().SIDEBAR_TEXT_BACK,
                255);
    }
}
