package com.selsavio.util.inspector;

import com.selsavio.cordage.base.RSObject;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.inspector.InspectorRowProvider;
import com.selsavio.util.Native;
import com.selsavio.util.gui.SGuiUtil;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Value column: draws boolean rows as checkbox images captured once from real SWT buttons, and
 * unset values in italics.
 */
public class OrderInspectorRowValueColumnLabelProvider extends InspectorRowColumnLabelProvider {
	
	/*
	 * Image registry keys for the checkbox images.
	 */
	protected static final String CHECKED_KEY = "CHECKED";
	private static final String UNCHECK_KEY = "UNCHECKED";
	private static final String DISABLED_CHECKED_KEY = "DISABLED_CHECKED";
	private static final String DISABLED_UNCHECK_KEY = "DISABLED_UNCHECKED";

	protected Font unsetFont;
	
	public OrderInspectorRowValueColumnLabelProvider(Inspector inspector, @NotNull ColumnViewer treeViewer) {
		super(inspector);
		
		// The images sit in the shared JFace registry, so only the first instance creates them;
		// checking one key assumes all four were registered together.
		if (JFaceResources.getImageRegistry().getDescriptor(CHECKED_KEY) == null) {
			makeShots(treeViewer.getControl());
		}
			
		// Derived font owned by this provider and released in dispose.
		unsetFont = SGuiUtil.deriveStyledFont(treeViewer.getControl().getFont(), SWT.ITALIC);
	}
	
	/*
	 *  TEXT
	 */
	@Nullable
	public String getText(Object element) {
		
		InspectorRowProvider source = (InspectorRowProvider) element;
		
		if (source.getValueClass() == Boolean.class) {
			// Boolean rows show only the checkbox image, no text.
			return "";
			
		} else if (source.getValueClass() == DBBoolean.class) {

			if (source.isSet()) {
				return "";
			} else {
				if (source.hasEffectiveValue()) {
					// A DBBoolean that is not set but has an effective value shows "(auto)"; with
					// neither it shows "<not set>".
					return "(auto)";
				} else {
					return "<not set>";
				}
			}
		} else {
			if (source.getDisplayValue() != null) {
				return RSObject.toDisplayString(source.getDisplayValue());
			} else {
				// Blank when there is no display value
				return "";
			}
		}
	}
	
	/*
	 *  IMAGE
	 */
	@Nullable
	public Image getImage(Object element) {
		
		InspectorRowProvider source = (InspectorRowProvider) element;
		
		if (source.getValueClass() == Boolean.class || source.getValueClass() == DBBoolean.class ) {
			// The same four images serve Boolean and DBBoolean; the editable state chooses the
			// enabled or greyed variant.
			return JFaceResources.getImage(
						Boolean.TRUE.equals(source.getDisplayValue()) || DBBoolean.TRUE.equals(source.getDisplayValue()) ? 
						(source.isEditable() ? CHECKED_KEY : DISABLED_CHECKED_KEY) : 
						(source.isEditable() ? UNCHECK_KEY : DISABLED_UNCHECK_KEY)
					);
		} else {
			return null;
		}
	}
	
	/**
	 * If value is not set render in italics. 
	 */
	@Override
	public Font getFont(Object element) {
	   
	    // Source
    	InspectorRowProvider source = (InspectorRowProvider) element;

    	// Result font
	    Font baseFont = super.getFont( element );

	    // Styled font
	    if (!source.isSet()) {  
	        return unsetFont;
	    } else {
	        return baseFont;
	    }
	    
	}
	
	/**
	 * Lays out the given shell, generates an image of the checkbox and
	 * registers it under the given key.
	 * 
	 * @param shell
	 * @param button
	 * @param key
	 */
	protected void makeShotOffScreen(@NotNull Shell shell, @NotNull Button button, String key) {
		
		// Copy background to be same as shell
		button.setBackground(shell.getBackground());
		
		// Show the shell on Linux and Windows 10 or above
		if (Native.isLinux() || Native.isWindows10OrAbove()) {
			// On these platforms the shell is made visible before capture, so the button has been
			// drawn when print runs.
			shell.setVisible(true);
		}
			
		// Size it based on button
		shell.layout(true);
		shell.pack();
		
		// Print the button onto an image filled with the shell background
		Image image = new Image(shell.getDisplay(), button.getBounds());
		GC gc = new GC(image);
		gc.setBackground(shell.getBackground());
		gc.fillRectangle(image.getBounds());
		// Flushes pending paints so print copies the button as it is drawn now.
		shell.getDisplay().update();
		if (button.print(gc)) {					
			gc.dispose();
		} else {
			// Throws before disposing the GC and image.
			throw new AssertionError("Unable to generate checkbox image.");
		}
			
		// Make the shell background transparent and register the image
		ImageData imageData = image.getImageData();
		// Any pixel matching the shell background becomes transparent, so the checkbox blends into
		// whatever row colour it is drawn on.
		imageData.transparentPixel = imageData.palette.getPixel(shell.getBackground().getRGB());
		JFaceResources.getImageRegistry().put(key, new Image(shell.getDisplay(), imageData));
		image.dispose();
	}
	
	/**
	 * Create a series of shots of buttons for the provider to render checkboxes.
	 */
	protected void makeShots(@NotNull Control control) {
		
		// Make a shell of for this device
		Color greenScreen = new Color(control.getDisplay(), 222, 223, 224);
		// Throwaway shell that hosts the buttons only while they are captured.
		Shell shell = new Shell(control.getDisplay());
		shell.setSize(new Point(200,100));
		shell.setBackground(greenScreen);
		// Four columns with no spacing or margins, one per button, so each button's bounds hold
		// only the checkbox.
		GridLayout layout = new GridLayout(4, false);
		layout.horizontalSpacing = 0;
    	layout.verticalSpacing = 0;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		shell.setLayout(layout);
		
		// Draw UNCHECKED
		Button button = new Button(shell, SWT.CHECK);
		button.setSelection(false);
		makeShotOffScreen(shell, button, UNCHECK_KEY);
		
		// Draw CHECKED
		Button buttonChecked = new Button(shell, SWT.CHECK);
		buttonChecked.setSelection(true);
		makeShotOffScreen(shell, buttonChecked, CHECKED_KEY);
		
		// Draw DISABLED_UNCHECKED
		Button buttonDisabled = new Button(shell, SWT.CHECK);
		buttonDisabled.setSelection(false);
		buttonDisabled.setEnabled(false);
		makeShotOffScreen(shell, buttonDisabled, DISABLED_UNCHECK_KEY);
		
		// Draw DISABLED_CHECKED
		Button buttonDisabledChecked = new Button(shell, SWT.CHECK);
		buttonDisabledChecked.setSelection(true);
		buttonDisabledChecked.setEnabled(false);
		makeShotOffScreen(shell, buttonDisabledChecked, DISABLED_CHECKED_KEY);
		
		// Clean up
		greenScreen.dispose();
		// Disposing the shell also disposes the buttons; the registered images are separate copies
		// and stay valid.
		shell.dispose();
	}
	
	@Override
	public void dispose() {
		super.dispose();
		// Only the italic font was created here; the base font belongs to the control.
		if (unsetFont != null) unsetFont.dispose();
	}
	
}
