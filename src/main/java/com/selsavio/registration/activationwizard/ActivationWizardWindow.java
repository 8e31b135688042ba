/*
 * Builds the wizard shell as a one-column grid of up to three bands: an optional headline painted
 * from three images, a white main area that page controllers fill, and a gradient button bar. The
 * bar holds left, middle and Next buttons plus a hint label that trades places with a progress
 * spinner during page transitions. Controllers reach the widgets through the getters.
 * adjustWindowSize packs the shell on its first call and animates later size changes, re-centering
 * the shell.
 */
package com.selsavio.registration.activationwizard;

import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.ui.Colors;
import com.selsavio.ui.Fonts;
import com.selsavio.ui.Images;
import com.selsavio.ui.SMainMenu;
import com.selsavio.util.Native;
import com.selsavio.util.gui.FeedbackLabel;
import com.selsavio.util.gui.SColor;
import com.selsavio.util.gui.SGuiUtil;

import org.eclipse.nebula.cwt.animation.AnimationRunner;
import org.eclipse.nebula.cwt.animation.effects.MoveControl;
import org.eclipse.nebula.cwt.animation.effects.Resize;
import org.eclipse.nebula.cwt.animation.movement.LinearInOut;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.Nullable;

/**
 * ActivationWizardWindow is the main window of the ActivationWizard
 *
 */
public class ActivationWizardWindow extends Shell {
   
   	/**
   	 * Used both as the bar's height hint and as its initial size, which sets the height of the
   	 * gradient image.
   	 */
   	private static final int BUTTONS_BAR_HEIGHT = 48;
   	
   	/**
   	 * Exists only when exactly three image paths were given; it is disposed together with the
   	 * shell.
   	 */
   	private SColor headlineBackground;
   	private String headlineMessage;
   	private Canvas headlineCanvas;
	
   	private Composite mainArea;
   	private Button leftButton;
   	private Button middleButton;
   	private Button next;
   	private Label nextHintLabel;
   	/**
   	 * Excluded from the layout until setTransitionSpinnerVisible(true) swaps it in for the hint
   	 * label.
   	 */
   	private FeedbackLabel nextTransitionSpinner;
   	/**
   	 * Stays null until the first adjustWindowSize call, which marks whether the shell has been
   	 * sized before.
   	 */
   	private AnimationRunner animationRunner;
   	
    public ActivationWizardWindow(Display display, String[] imagePaths, String headlineMessage, boolean withMenu, int style) {
   		super(display, style);
   		this.headlineMessage=headlineMessage;
   		createContents(imagePaths, withMenu);
    }
    
    public ActivationWizardWindow(Shell parentShell, String[] imagePaths, String headlineMessage, boolean withMenu, int style) {
   		super(parentShell, style); 
   		this.headlineMessage=headlineMessage;
   		createContents(imagePaths, withMenu);
    }
    
    private void createContents(final @Nullable String[] imagePaths, boolean withMenu) {
    	// Only on macOS and only when the page asks for a menu; the menu is created disabled.
    	if (CoreUtil.isMac() && withMenu) {
    		SMainMenu menu=new SMainMenu(this);
    		menu.setEnabled(false);
    		menu.refreshEditMenu(new Event());
    	}
    	setText("ReadyShipper Setup");
		setImage(SGuiUtil.getIconForShell());

		setLayout();
		if (imagePaths != null) {
			// headline background from the left, middle and right images
			if (imagePaths.length == 3) {
				// With any other number of paths, no headline area is created and drawHeadline
				// never runs.
				headlineBackground = new SColor(imagePaths, false);
				addDisposeListener(new DisposeListener() {
					public void widgetDisposed(DisposeEvent e) {
						if (headlineBackground != null) {
							headlineBackground.dispose();
				}}});
				createHeadlineArea();
			}
		}
		// Creation order sets the top-to-bottom order in the shell's one-column grid: headline,
		// main area, buttons.
		createMainArea();
		createButtons();
    }
    
    private void createButtons() {
		final Composite buttons = new Composite(this, SWT.NONE);
		GridData buttonsLayoutData = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
		buttonsLayoutData.heightHint = BUTTONS_BAR_HEIGHT;
		// Gives the bar a real height before the gradient is built from its client area; without
		// it the area would be empty.
		buttons.setSize(1, BUTTONS_BAR_HEIGHT);
		buttons.setLayoutData(buttonsLayoutData);
        setGradientBackgroundForButtons(buttons);
		
		// Five columns for six children, because the spinner is excluded: left, middle, filler,
		// hint and Next.
		GridLayout buttonsLayout = new GridLayout(5, false);
		buttonsLayout.marginWidth = Native.H_MARGIN;
		buttonsLayout.marginTop   = 5;
		buttons.setLayout(buttonsLayout);

		// Lets the child widgets show the bar's gradient through their backgrounds.
		buttons.setBackgroundMode(SWT.INHERIT_DEFAULT);
		
		leftButton = new Button(buttons, SWT.NONE);
		leftButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		leftButton.setText("");
		leftButton.setVisible(false);

		middleButton = new Button(buttons, SWT.NONE);
		middleButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		middleButton.setText("");
		middleButton.setVisible(false);
		
		// free space
		Label freeSpaceLabel = new Label(buttons, SWT.NONE);
		freeSpaceLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		nextHintLabel = new Label(buttons, SWT.NONE);
		nextHintLabel.setForeground(Colors.getInstance().colorWithHexString("a9a9a9"));
		nextHintLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		// Takes the hint label's current font and switches to a bold variant of the same name and
		// size.
		FontData thisFontData = nextHintLabel.getFont().getFontData()[0];
		nextHintLabel.setFont(Fonts.fontWithName(
				thisFontData.getName(), 
				thisFontData.getHeight(),
				true,
				false));
		
		nextTransitionSpinner = new FeedbackLabel(buttons, 4);
		nextTransitionSpinner.setVisible(false);
		GridData spinnerData=new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		spinnerData.exclude=true;
		nextTransitionSpinner.setLayoutData(spinnerData);
			
		next = new Button(buttons, SWT.PUSH);
		next.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		next.setText("Next");
		next.setEnabled(false);
		// Pressing Enter triggers Next.
		setDefaultButton(next);
    }
    
    private void setGradientBackgroundForButtons(Composite composite) {
    	/*
    	 * The image created is 1 pixel wide.
    	 * This is enough because the background image is tiled across the composite.
    	 */
    	Rectangle rect=composite.getClientArea();
		// Math.max keeps the image at least one pixel high, since an image cannot have zero
		// height.
		Image newImage=new Image(composite.getDisplay(), 1, Math.max(1, rect.height));
		GC gc=new GC(newImage);
		// compute the two colors 
		Color lighterGray = new Color(composite.getDisplay(), 226, 226, 226);
		Color darkerGray = new Color(composite.getDisplay(), 177, 177, 177);
		// draw the gradient
		gc.setForeground(lighterGray); // for top
		gc.setBackground(darkerGray); // for bottom
		// A vertical gradient from light gray at the top to darker gray at the bottom, spanning
		// the bar's height.
		gc.fillGradientRectangle(0, 0, 1, rect.height, true);
		// draw a separator
		Color separatorDarkGray = new Color(composite.getDisplay(), 130, 130, 130);
		gc.setForeground(separatorDarkGray);
		// Marks the top row of the tiled image, which draws a darker line along the bar's upper
		// edge.
		gc.drawLine(0, 0, 1, 1);
		gc.dispose();
        composite.setBackgroundImage(newImage);
	}

	private void createHeadlineArea() {
		final Canvas headlineArea = new Canvas(this, SWT.NONE);
		headlineCanvas = headlineArea;
		headlineArea.setBackgroundMode(SWT.INHERIT_FORCE);
		headlineArea.setBackground(Colors.getInstance().SHELL_BACKGROUND);
		GridData headlineAreaLayoutData = new GridData(SWT.FILL, SWT.TOP, true, false);
		headlineAreaLayoutData.heightHint = 73;
		headlineArea.setLayoutData(headlineAreaLayoutData);
		// The background image is rebuilt on every resize so the three-part headline matches the
		// new width.
		headlineArea.addListener(SWT.Resize, new Listener() {
			public void handleEvent(Event event) {
				drawHeadline(headlineArea);
			}
		});
		FillLayout headlineAreaLayout = new FillLayout();
		headlineAreaLayout.marginHeight = 0;
		headlineAreaLayout.marginWidth = 0;
		headlineArea.setLayout(headlineAreaLayout);
	}
	
	private void drawHeadline(Canvas headlineArea) {
		// The previous image is disposed before a new one is made, so each resize does not keep
		// another image alive.
		if (headlineArea.getBackgroundImage() != null && !headlineArea.getBackgroundImage().isDisposed()) {
			headlineArea.getBackgroundImage().dispose();
		}
		int width = headlineArea.getBounds().width;
		int height = headlineArea.getBounds().height;
		// A zero-sized canvas, for example before the first layout, gets no image.
		if (width > 0 && height > 0 ) {
			Image img = new Image(getDisplay(), new Rectangle(0, 0, width, height));
			GC gc = new GC(img);
			headlineBackground.fillRect(gc, img.getBounds());
			headlineArea.setBackgroundImage(img);

			boolean isMac = CoreUtil.isMac();
			gc.setForeground(Colors.getInstance().colorWithHexString("535353"));
			gc.setFont(Fonts.fontWithName(
					isMac ? "Helvetica" : "Arial", 
					isMac ? 14 : 12, 
					true, 
					false));
			Point textSize = gc.textExtent(headlineMessage, SWT.DRAW_TRANSPARENT);
			// The text starts 195 pixels left of the right edge and is vertically centered. For
			// example, height 73 and a text height of 15 give y = 36 - 7 = 29.
			gc.drawText(headlineMessage, width-195, height/2-textSize.y/2, true);
			gc.dispose();
		}
	}
	
	private void createMainArea() {	
		mainArea = new Composite(this, SWT.NONE);
		GridData mainAreaLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		mainArea.setLayoutData(mainAreaLayoutData);
		mainArea.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
		mainArea.setBackgroundMode(SWT.INHERIT_DEFAULT);
		GridLayout mainAreaLayout = new GridLayout(1, false);
		mainAreaLayout.marginHeight = 0;
		mainAreaLayout.marginWidth = 0;
		mainAreaLayout.marginTop = 0;
		mainArea.setLayout(mainAreaLayout);
	}
	
	private void setLayout() {
		GridLayout gl = new GridLayout(1, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		setLayout(gl);
	}
    
	/**
	 * Getters and Setters...
	 */
	public Composite getMainArea() {
		return mainArea;
	}
	
	public Button getLeftButton() {
		return leftButton;
	}
	
	public Button getMiddleButton() {
		return middleButton;
	}

	public Button getNextButton() {
		return next;
	}

	public Label getNextHintLabel() {
		return nextHintLabel;
	}
	
	public void setHeadlineMessage(String headlineMessage) {
		// null becomes an empty string. The headline is redrawn only if the headline canvas exists
		// and is still alive.
		this.headlineMessage = (headlineMessage != null) ? headlineMessage : "";
		if (headlineCanvas != null && !headlineCanvas.isDisposed()) {
			drawHeadline(headlineCanvas);
		}
	}
	
	/**
	 * Shows/Hides the "next transition" controls. The next hint label is hidden and its place is filled
	 * with an IN PROGRESS status icon.
	 */
	public void setTransitionSpinnerVisible(boolean isVisible) {
		// The two widgets swap visibility and layout exclusion together, so exactly one of them
		// fills the cell next to Next.
		nextHintLabel.setVisible(!isVisible);
		((GridData)nextHintLabel.getLayoutData()).exclude = isVisible;
		nextTransitionSpinner.setVisible(isVisible);
		((GridData)nextTransitionSpinner.getLayoutData()).exclude = !isVisible;
		nextTransitionSpinner.setFeedback(isVisible ? FeedbackLabel.FeedbackStatus.IN_PROGRESS : FeedbackLabel.FeedbackStatus.NONE);
	}
	
	public void setBottomHint(String textValue, boolean isImage) {
		if (isImage) {
			nextHintLabel.setImage(Images.imageWithName(textValue));
		} else {
			nextHintLabel.setText(textValue);
		}
		// Relayouts the bar so the label's cell fits the new text or image.
		nextHintLabel.getParent().layout();
	}
	
	public void adjustWindowSize() {
		Point src = this.getSize();
		// The first call packs the shell without animation; later calls animate.
		if (animationRunner == null) {
			pack();
			animationRunner = new AnimationRunner();
		} else {
			// The preferred size of the new content becomes the target of the animation.
			Point destination = this.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			// animate to the preferred size and move the shell to the centered location
			Rectangle shellBounds = getBounds();
			shellBounds.width = destination.x;
			shellBounds.height = destination.y;
			// A 200 ms resize that packs at the end so the final size matches the layout exactly.
			animationRunner.runEffect(new Resize(this, src, destination, 200, new LinearInOut(), new Runnable() {
				public void run() {
					ActivationWizardWindow.this.pack();
				}
			}, null));
			
			// Centering uses the current position with the target size, so the shell ends up
			// centered at its final size.
			Point centerLocation = SGuiUtil.getCenterShellRelativeLocation(null, shellBounds);
			// Runs on a separate runner so the move happens at the same time as the resize.
			new AnimationRunner().runEffect(new MoveControl(this, shellBounds.x, centerLocation.x, shellBounds.y, centerLocation.y, 200, new LinearInOut(), null, null));
		}
	}

	// allows subclassing Shell
	@Override
	protected void checkSubclass() {}
	
}
