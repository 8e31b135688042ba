/*
 * Loads SWT images by path and caches them in a process-wide singleton map keyed by path. A lookup
 * first reads the cache under its lock. A missing or disposed image is reloaded, again under the
 * lock, trying the classpath through SImageUtil and then the file system, and the result replaces
 * the cache entry. When both fail, a RuntimeException is thrown with the last loader failure as
 * its cause. dispose frees every cached image and empties the map, after which later lookups load
 * afresh.
 */
package org.eclipse.swt.widgets.tmp;

import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.jetbrains.annotations.NotNull;

public class Images {

    /**
     * Singleton instance
     */
    private static Images _instance;

    /**
     * Access to the cache is under the lock, lookups included.
     */
    protected final Map<String, Image> imagesCache = new HashMap<String, Image>();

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
        // Null fails in checkNotNull with a NullPointerException; an empty path fails with
        // IllegalArgumentException.
        if (Preconditions.checkNotNull(imagePath).isEmpty()) {
            throw new IllegalArgumentException("Can't get Image by empty path!");
        }

        Image image;
        synchronized (imagesCache) {
            image = imagesCache.get(imagePath);
        }

        if (image != null && image.isDisposed()) { // Image disposed, so forget it.
            image = null;
        }

        if (image == null) {
            // Holding the lock while loading serialises loads, so only one thread at a time writes
            // the map.
            synchronized (imagesCache) {

                Throwable lastThrowable = null;

                try {
                    // Failures here, such as a resource that cannot be found, are caught so the
                    // disk is tried next.
                    image = SImageUtil.readSWTImageFromJar(imagePath);
                } catch (Throwable e) {
                    lastThrowable = e;
                }

                if (image == null) { // Try to read from disk.
                    try {
                        image = SImageUtil.readSWTImageFromDisk(imagePath);
                    } catch (Throwable e) {
                        lastThrowable = e;
                    }
                }

                if (image == null) { // Not read, so throw runtime exception.
                    RuntimeException runtimeException = new RuntimeException("Unable to read SWT Image neither from Jar nor from Disk! Image path: " + imagePath);
                    // The cause is the disk failure if both loaders threw, otherwise whichever one
                    // did.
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

    public void dispose() {
        synchronized (imagesCache) {

            for (Image image : imagesCache.values()) {
                image.dispose();
            }

            imagesCache.clear();
        }
    }
}
