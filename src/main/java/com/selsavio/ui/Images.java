/*
 * Loads SWT images by path on demand and keeps them in one process-wide cache, so repeated lookups
 * of a path return the same Image until dispose releases them. Callers go through the static
 * imageWithName, which reaches the single instance and its cached lookup.
 */
package com.selsavio.ui;

import com.google.common.base.Preconditions;
import com.selsavio.util.SImageUtil;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.jetbrains.annotations.NotNull;

public class Images {
	private static Images _instance = null;
	protected final Map<String, Image> imagesCache = new HashMap<>();

	private Images() {
	}

	public static Images getInstance() {
		if (_instance == null) {
			synchronized (Images.class) {
				if (_instance == null) {
					_instance = new Images();
				}
			}
		}
		return _instance;
	}

	private Image getImageByPath(@NotNull String imagePath) {
		Preconditions.checkNotNull(imagePath);
		if (imagePath.isEmpty()) {
			throw new IllegalArgumentException("Can't get Image by empty path!");
		}
		// A disposed Image left in the cache counts as missing and is reloaded and replaced under
		// the same path.
		Image image = imagesCache.get(imagePath);
		if (image != null && image.isDisposed()) {
			image = null;
		}
		if (image == null) {
			synchronized (imagesCache) {
				Throwable lastThrowable = null;
				try {
					// The jar is tried first and the disk only if that gave no image; a throwable
					// from either is kept so the final error can carry it as its cause.
					image = SImageUtil.readSWTImageFromJar(imagePath);
				} catch (Throwable t) {
					lastThrowable = t;
				}
				if (image == null) {
					try {
						image = SImageUtil.readSWTImageFromDisk(imagePath);
					} catch (Throwable t) {
						lastThrowable = t;
					}
				}
				if (image == null) {
					RuntimeException runtimeException = new RuntimeException(
						"Unable to read SWT Image neither from Jar nor from Disk! Image path: " + imagePath);
					// If both reads failed, the cause is the disk read's throwable when it threw,
					// otherwise the jar's.
					if (lastThrowable != null) {
						runtimeException.initCause(lastThrowable);
					}
					throw runtimeException;
				}
				imagesCache.put(imagePath, image);
			}
		}
		return image;
	}

	public static Image imageWithName(String imagePath) {
		return getInstance().getImageByPath(imagePath);
	}

	/**
	 * Disposes every cached image and empties the map, so a later imageWithName for the same path
	 * loads a fresh Image.
	 */
	public void dispose() {
		synchronized (imagesCache) {
			for (Image image : imagesCache.values()) {
				image.dispose();
			}
			imagesCache.clear();
		}
	}

}
