/*
 * Builds the prompt content once in the constructor. It holds a centered question label one point
 * larger than its default font, a centered infographic image and a full-width bottom bar. The
 * bar's background is painted from an image-based SColor and redrawn on every resize. On top of it
 * sits a read-only, non-focusable, centered StyledText holding a promotional line in which three
 * words are colored through style ranges.
 */
package com.selsavio.readycloud;

import com.selsavio.ui.Colors;
import com.selsavio.ui.Fonts;
import com.selsavio.ui.Images;
import com.selsavio.util.Native;
import com.selsavio.util.gui.SColor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

public class ReadyCloudActivateDialog extends Composite {

		public ReadyCloudActivateDialog(Composite parent, int style) {
			super(parent, style);
			createContents();
		}

		private void createContents() {
			GridLayout layout = new GridLayout(1, false);
			layout.marginHeight = 0;
			layout.marginWidth = 0;
			layout.marginTop = Native.V_MARGIN + 5;
			layout.verticalSpacing = 15;
			setLayout(layout);
			
			Label connectLabel = new Label(this, SWT.NONE);
			connectLabel.setText("Would you like to connect this copy of ReadyShipper to ReadyCloud?");
			connectLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
			// Only the first FontData entry is used; its name and its height plus one build the
			// new font.
			FontData thisFontData = connectLabel.getFont().getFontData()[0];
			connectLabel.setFont(Fonts.fontWithName(thisFontData.getName(), thisFontData.getHeight() + 1, false, false));
			
			Label infoLabel = new Label(this, SWT.NONE);
			infoLabel.setImage(Images.imageWithName("/com/selsavio/images/wizards/rc-infographic.png")); 
			infoLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
			
			Canvas bottomBar = new Canvas(this, SWT.NONE);
			// INHERIT_FORCE makes the child text show the bar's painted background instead of
			// filling in its own.
			bottomBar.setBackgroundMode(SWT.INHERIT_FORCE);
			GridData bottomBarData = new GridData(SWT.FILL, SWT.FILL, true, false);
			// The bar asks for 31 pixels of height and takes the full width (horizontal fill and
			// grab).
			bottomBarData.heightHint = 31;
			bottomBar.setLayoutData(bottomBarData);
			GridLayout bottomLayout = new GridLayout(1, false);
			bottomLayout.marginWidth = 10;
			bottomBar.setLayout(bottomLayout);
			
			final SColor bottomBackground = new SColor("/com/selsavio/images/wizards/rc-bottom-bar.png");
			// On each resize, the previous background image is disposed before a new one is made,
			// so bar images don't pile up. A zero width or height skips painting.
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
						// Only the GC is disposed; the image stays in use as the bar's background.
						gc.dispose();
					}
				}
			});
			
			// The empty checkSubclass lets this anonymous StyledText subclass be created.
			// forceFocus returning false keeps the text from taking keyboard focus.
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
			String trialMessage = "Get ReadyCloud FREE for up to 2000 orders! Subscriptions start as low as $9.95 a month.";
			rcText.setText(trialMessage);
			
			StyleRange blueStyle = new StyleRange();
			// Start offsets come from indexOf on the same string, but the lengths 10, 4 and 5 are
			// literal word lengths. Any change to trialMessage must keep the words present and
			// these lengths matching.
			blueStyle.start = trialMessage.indexOf("ReadyCloud");
			blueStyle.length = 10;
			blueStyle.foreground = Colors.getInstance().colorWithHexString("0052a3");
			
			StyleRange greenStyle1 = new StyleRange();
			greenStyle1.start = trialMessage.indexOf("FREE");
			greenStyle1.length = 4;
			greenStyle1.foreground = Colors.getInstance().colorWithHexString("74b942");
			
			StyleRange greenStyle2 = new StyleRange();
			greenStyle2.start = trialMessage.indexOf("$9.95");
			greenStyle2.length = 5;
			greenStyle2.foreground = Colors.getInstance().colorWithHexString("74b942");
			
			// The ranges are in ascending start order ("ReadyCloud" at 4, then "FREE" at 15, then
			// the price) and do not overlap, which setStyleRanges expects.
			rcText.setStyleRanges(new StyleRange[]{blueStyle, greenStyle1, greenStyle2});
		}

	}
