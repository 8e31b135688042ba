/*
 * Turns stored preview image bytes into a label image scaled to 250 pixels wide, and falls back to
 * a bundled placeholder image when no bytes are given. The single lazily created instance reads
 * the placeholder once at construction. updateFormLabel then decodes, scales, swaps the label's
 * image and relayouts its parent, so it must run on the SWT display thread.
 */
package com.selsavio.ui.settings;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.util.CoreUtil;

import java.io.ByteArrayInputStream;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.Nullable;

public class FormPreviewManager {
	private static final String NO_PREVIEW_PATH =
	"/com/selsavio/images/form_thumbnails/No-Preview.jpg";

	private static FormPreviewManager instance;

	private byte[] defaultPreviewBytes;

	private FormPreviewManager() {
		loadDefaultPreview();
	}

	protected static synchronized FormPreviewManager getInstance() {
		if (instance == null) {
			instance = new FormPreviewManager();
		}
		return instance;
	}

	private void loadDefaultPreview() {
		defaultPreviewBytes = CoreUtil.readFileFromJar(NO_PREVIEW_PATH);
		// A missing placeholder makes construction throw, so getInstance fails instead of
		// returning a manager that has no fallback image.
		if (defaultPreviewBytes == null)
			throw new AssertionError("Missing resource " + NO_PREVIEW_PATH);
	}

	protected void updateFormLabel(@Nullable byte[] previewBytes, Label formLabel) {
		if (previewBytes == null)
			previewBytes = defaultPreviewBytes;

		Image previewUnscaled = new Image(SwtThread.getDisplay(),
				new ByteArrayInputStream(previewBytes)
		);

		Image preview = scaleImage(previewUnscaled);
		/*
		 * cleanup
		 */
		previewUnscaled.dispose();
		previewUnscaled = null;
		// SWT images hold native resources, so both the unscaled copy and the label's previous
		// image are disposed once the new one is built.
		if (formLabel.getImage() != null) {
			formLabel.getImage().dispose();
		}
		formLabel.setImage(preview);
		formLabel.setSize(preview.getBounds().width, preview.getBounds().height);
		formLabel.getParent().layout(true);
	}

	private Image scaleImage(Image image) {
		// Width is fixed at 250 and height keeps the aspect ratio. A 500x300 image gives ratio 0.6
		// and becomes 250x150, and a 400x1000 image gives 2.5 and becomes 250x625.
		double ratio = (float) image.getBounds().height / image.getBounds().width;
		ImageData scaled = image.getImageData().scaledTo(250,
				(int) (250 * ratio));

		return new Image(SwtThread.getDisplay(), scaled);
	}

}
