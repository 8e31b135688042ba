/*
 * Shows an SWT shell that plays the animated Progress.gif under an "ACTIVITY" heading. The
 * constructor loads every GIF frame, creates one offscreen image the size of the GIF's logical
 * screen, and fills it with the sidebar background. doAdvanceProgressAnimation then draws one
 * frame into that image through a GC kept for the shell's lifetime. It then reschedules itself
 * with the frame delay until the shell is disposed. Each redraw triggers doRepaint, which paints
 * the separator line, the shadowed title and the offscreen image.
 */
package com.selsavio.ui.activity;

import com.selsavio.base.SwtThread;
import com.selsavio.ui.Colors;
import com.selsavio.util.gui.SGuiUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.Nullable;

public class LabActivitySpinner extends Shell {
	private int progressFrame = 0;
	/**
	 * Frames are composited here rather than shown alone, because each GIF frame carries its own x
	 * and y offset and may cover only part of the logical screen.
	 */
	@Nullable private Image progressFrameImage = null; // the animation frames are drawn into this image through progressGC

	/**
	 * Holds the decoded GIF; data has one ImageData per frame, and logicalScreenWidth and
	 * logicalScreenHeight give the full animation size.
	 */
	private ImageLoader progressLoader;

	/**
	 * Created once in the constructor and kept so that every frame is drawn onto the same
	 * accumulated image.
	 */
	private GC progressGC = null;
    /**
     * Native image for the frame drawn last; it is replaced on every frame.
     */
    private Image progressTmpImage;

	/**
	 * Create the shell.
	 * @param parent
	 * @param style
	 */
	public LabActivitySpinner(Composite parent, int style) {
		super(Display.getDefault(), style);
		setLayout(new GridLayout());
		progressLoader = new ImageLoader();
		progressLoader.load(this.getClass().getResourceAsStream("/com/selsavio/images/icons/Progress.gif"));

	    progressFrameImage = new Image(getDisplay(), progressLoader.logicalScreenWidth, progressLoader.logicalScreenHeight);
        progressGC = new GC(progressFrameImage);
        progressGC.setAdvanced(true);

        progressGC.setTransform(null);
        progressGC.setForegroundPattern(null);
        progressGC.setAlpha(progressLoader.data[0].alpha); // Why do I need to do this..?
        progressGC.setBackground(Colors.getInstance().SIDEBAR_BACK);
        // The fill gives the offscreen image the sidebar background before the first frame is
        // drawn over it.
        progressGC.fillRectangle(0, 0, progressLoader.logicalScreenWidth, progressLoader.logicalScreenHeight);

		addListener(SWT.Paint, new Listener() {
			@Override
			public void handleEvent(Event e) {
				doRepaint(e);
			}
		});

		// Starts the self-rescheduling frame loop; the first frame is drawn before the shell is
		// sized and shown.
		doAdvanceProgressAnimation();

		setSize(100, 100);
		setVisible(true);
	}

	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	// Draws the current frame and schedules the next one using the frame's delay
	private void doAdvanceProgressAnimation() {
		// The disposed check is what ends the chain of timer callbacks once the shell closes.
		if (isDisposed()) return;
		loadProgressFrame();

		// Wraps the index back to zero after the last frame; with 8 frames the index runs 0
		// through 7 and then returns to 0.
		progressFrame = (progressFrame == progressLoader.data.length-1) ? 0 : progressFrame+1;
		// GIF delay times are in hundredths of a second, so multiplying by 10 gives milliseconds;
		// a delay of 5 waits 50 ms. The delay read is that of the frame drawn next, since the
		// index has just been advanced.
		getDisplay().timerExec(progressLoader.data[progressFrame].delayTime * 10, new Runnable() {
			@Override
			public void run() {
				doAdvanceProgressAnimation();
			}
		});
	}

	private synchronized void loadProgressFrame() {
		// The previous frame's native image is disposed before a new one is created, so only one
		// such image is held at a time.
		if (progressTmpImage != null) {
			progressTmpImage.dispose();
		}
		progressTmpImage = new Image(getDisplay(), progressLoader.data[progressFrame]);
		progressGC.drawImage(progressTmpImage, progressLoader.data[progressFrame].x, progressLoader.data[progressFrame].y);
		redraw(); // redraws the whole shell, not just the progress region
	}

	private void doRepaint(Event e) {
		if (isDisposed()) return;
		PaintEvent pe = new PaintEvent(e);
		GC gc = pe.gc;
		gc.setAdvanced(true);

		// Centering example: a clip width of 101 gives rightSide 100, and a title 60 pixels wide
		// is drawn at x 50 - 30 = 20.
		int rightSide = gc.getClipping().width - 1;  // for getting rid of the extra pixel in clipping rectangle

		gc.setForeground(Colors.getInstance().SEPARATOR_COLOR);
		gc.drawLine(0, 0, rightSide, 0);

		String title = "ACTIVITY";
		int titleMarginTop = 8;

		Point titleSize = gc.stringExtent(title);
		gc.setFont(SGuiUtil.deriveStyledFont(getFont(), SWT.BOLD));
		gc.setForeground(Colors.getInstance().SIDEBAR_TEXT_BACK);
		// The title is drawn twice: first one pixel lower in the text-shadow color, then over it
		// with a transparent background in the text color, which gives a shadowed look.
		gc.drawString(title, (rightSide / 2) - (titleSize.x / 2), titleMarginTop + 1);
		gc.setForeground(Colors.getInstance().SIDEBAR_TEXT);
		gc.drawString(title, (rightSide / 2) - (titleSize.x / 2), titleMarginTop, true);

		// Vertical position below the title: with a text height of 15 this is 8 + 1 + 15 + 8 = 32.
		int top = titleMarginTop + 1 + titleSize.y + titleMarginTop;

		int width = getSize().x;
		int height = getSize().y;

		gc.drawImage(progressFrameImage, 0, 0);

		// Example: a shell 100 wide with a 16-pixel logical screen puts this second copy at x 50 +
		// 8 + 10 = 68 and y top + 10.
		gc.drawImage(progressFrameImage, (width / 2) + (progressLoader.logicalScreenWidth / 2) + 10, top + 10);
	}

	public static void main(String[] args) {
		SwtThread.launchInDebugEnvironment(new Runnable() {
			@Override
			public void run() {
				final LabActivitySpinner sh = new LabActivitySpinner(null, SWT.SHELL_TRIM);
				// Closing the window disposes the shell, which ends blockUntilDisposed.
				sh.addListener(SWT.Close, new Listener() {
					@Override
					public void handleEvent(Event e) {
						sh.dispose();
					}
				});
				SwtThread.blockUntilDisposed(sh);

				// Reached only after the shell is disposed, and ends the process.
				System.exit(0);
			}
		});
	}
}
