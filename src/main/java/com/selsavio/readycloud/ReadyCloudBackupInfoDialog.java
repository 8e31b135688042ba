/*
 * Builds a confirmation panel and retitles the containing shell. The panel shows a centered image,
 * a wrapped message whose product name is underlined as a link, and a bottom bar with a footer
 * line. A mouse-down listener on the message turns the click position into a character offset. If
 * the style range there is an underlined link, it opens the URL kept in that range's data. The
 * bottom bar repaints its background image from an image-based SColor on each resize, the same way
 * as the activation prompt's bar.
 */
package com.selsavio.readycloud;

import com.selsavio.ui.Colors;
import com.selsavio.ui.Images;
import com.selsavio.util.Native;
import com.selsavio.util.gui.SColor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

/**
 * Informs user that their orders were successfully backed up to ReadyCloud
 */
public class ReadyCloudBackupInfoDialog extends Composite {
	
	private static final String BACKED_UP_IMAGE = "/com/selsavio/images/wizards/readycloud-backup.png";

	public ReadyCloudBackupInfoDialog(Composite parent, int style) {
		super(parent, style);
		createContents();
	}
	
	public void createContents() {
		GridLayout gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.marginBottom = 0;
		setLayout(gl);
		// getShell returns the shell holding this composite, so creating the panel changes that
		// window's title.
		getShell().setText("ReadyCloud Back Up");
		
		Composite mainWrapper = new Composite(this, SWT.NONE);
		GridData mainData = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
		mainWrapper.setLayoutData(mainData);
		GridLayout mainLayout = new GridLayout(1, false);
		mainLayout.marginWidth = 20;
		mainWrapper.setLayout(mainLayout);
		
		Label imageLabel = new Label(mainWrapper, SWT.CENTER);
		GridData imageLabelGridData = new GridData(SWT.CENTER, SWT.CENTER, true, false);
		imageLabel.setLayoutData(imageLabelGridData);		
		imageLabel.setImage(Images.imageWithName(BACKED_UP_IMAGE));
		
		String message = "Your orders have been backed-up and can now be viewed in ReadyCloud!";
		GridData infoGridData = new GridData(SWT.CENTER, SWT.CENTER, true, false);
		final StyledText styledText = new StyledText(mainWrapper, SWT.READ_ONLY | SWT.WRAP | SWT.NO_FOCUS) {
			@Override
			protected void checkSubclass() {
			}
			@Override
			public boolean forceFocus() {
				return false;
			}
		};
		styledText.setEditable(false);
		styledText.setDoubleClickEnabled(false);
		styledText.setBlockSelection(false);
		styledText.setLayoutData(infoGridData);
		styledText.setText(message);
		
		StyleRange infoStyle = new StyleRange();
		infoStyle.start = message.indexOf("ReadyCloud");
		// The length is taken from the word itself, so editing the message only requires the word
		// to stay in it.
		infoStyle.length = "ReadyCloud".length();
		infoStyle.underlineStyle = SWT.UNDERLINE_LINK;
		infoStyle.underline = true;
		// The target URL is stored in the range's data and read back by the click handler below.
		infoStyle.data = "https://www.readycloud.com/";
		styledText.addListener(SWT.MouseDown, new Listener() {
			@Override
			public void handleEvent(Event event) {
				try {
					// getOffsetAtLocation throws when the point isn't over a character, so clicks
					// on empty space or past the text do nothing.
					int offset = styledText.getOffsetAtLocation(new Point(event.x, event.y));
					StyleRange style = styledText.getStyleRangeAtOffset(offset);				
					// Only a range styled as an underlined link opens a URL; clicks on the rest of
					// the message are ignored.
					if (style != null && style.underline && 
							style.underlineStyle == SWT.UNDERLINE_LINK) {
						Native.openURL(style.data.toString());
					}
				}
				catch (IllegalArgumentException e) {
					// no character under event.x, event.y
				}
			}
		});
		// Applying the range after adding the listener is fine, because the listener looks up
		// ranges at click time.
		styledText.setStyleRange(infoStyle);
		
		Canvas bottomBar = new Canvas(this, SWT.NONE);
		bottomBar.setBackgroundMode(SWT.INHERIT_FORCE);
		GridData bottomBarData = new GridData(SWT.FILL, SWT.FILL, true, false);
		bottomBarData.heightHint = 31;
		bottomBar.setLayoutData(bottomBarData);
		GridLayout bottomLayout = new GridLayout(1, false);
		bottomLayout.marginWidth = 8;
		bottomBar.setLayout(bottomLayout);
		
		final SColor bottomBackground = new SColor("/com/selsavio/images/wizards/rc-bottom-bar.png");
		// Disposes the previous background image before making a new one at the current size. A
		// zero width or height skips painting.
		bottomBar.addListener(SWT.Resize, new Listener() {
			
			@Override
			public void handleEvent(Event event) {
				if((bottomBar.getBackgroundImage() != null) 
						&& !bottomBar.getBackgroundImage().isDisposed()) {
					bottomBar.getBackgroundImage().dispose();
				}
				int width = bottomBar.getBounds().width;
				int height = bottomBar.getBounds().height;
				if(width > 0 && height > 0) {
					Image img = new Image(getDisplay(), 
							new Rectangle(0, 0, width, height));
					GC gc = new GC(img);
					bottomBackground.fillRect(gc, img.getBounds());
					bottomBar.setBackgroundImage(img);
					// The GC is released once filling is done; the image stays in use as the bar's
					// background.
					gc.dispose();
				}
			}
		});
		
		StyledText rcText = new StyledText(bottomBar, SWT.READ_ONLY | SWT.NO_FOCUS) {
			@Override
			protected void checkSubclass() {
			}
			@Override
			public boolean forceFocus() {
				return false;
			}
		};
		rcText.setEditable(false);
		rcText.setDoubleClickEnabled(false);
		rcText.setBlockSelection(false);
		rcText.setAlignment(SWT.CENTER);
		GridData rcTextData = new GridData(SWT.CENTER, SWT.CENTER, false, false);
		rcTextData.verticalIndent = 3;
		rcText.setLayoutData(rcTextData);
		String messageBottom = "Storage of up to 2000 orders at no extra charge included with your ReadyShipper license!";
		// One range covers the whole footer so all of it takes the hex color. It is applied after
		// setText because a range must fit within the current text.
		StyleRange style = new StyleRange();
		style.start = 0;
		style.length = messageBottom.length();
		style.foreground = Colors.getInstance().colorWithHexString("a9a9a9");
		rcText.setText(messageBottom);
		rcText.setStyleRange(style);
	}

}
