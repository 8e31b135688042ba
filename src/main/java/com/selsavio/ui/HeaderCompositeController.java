/*
 * Keeps a header's brand images in step with the loaded plugins. The constructor subscribes
 * updateBrandmarks to "PluginDidReloadNotification" and runs it once for the current plugins. It
 * unsubscribes when the header is disposed.
 */
package com.selsavio.ui;

import com.selsavio.base.Application;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.util.CallbackTarget;
import com.selsavio.plugins.PluginManager;
import com.selsavio.plugins.PluginUI;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class HeaderCompositeController {

    private final HeaderComposite view;

    public HeaderCompositeController(HeaderComposite header) {
        view = header;

        NotificationCenter.defaultCenter().addObserver(this, "updateBrandmarks", "PluginDidReloadNotification", null);

        view.addListener(SWT.Dispose, new Listener() {
            @Override
            public void handleEvent(Event e) {
                handleDispose();
            }
        });
        updateBrandmarks();
    }

    @CallbackTarget
    public void updateBrandmarks() {
        // Does nothing during application shutdown or once the header is gone. Widget work is
        // posted through SwtThread.asyncExec, with the clear posted before the add, while the
        // plugin images are gathered on the calling thread.
        if (Application.inShutDownState() || view.isDisposed()) {
            return ;
        }
        SwtThread.asyncExec(new Runnable() {
            public void run() {
                view.clearAllBrands();
            }
        });
        // Only plugins whose UI reports a header image contribute. Images are ordered by ascending
        // height, so heights 30, 20 and 25 become 20, 25, 30 and the shortest comes first in the
        // grid.
        List<Image> headerImages = PluginManager.getAllPlugins().stream()
                .filter(p -> p.<PluginUI>getPluginUI().hasHeaderImage())
                .map(p -> p.<PluginUI>getPluginUI().getHeaderImage())
                .sorted((img1, img2) -> {
                    int h1 = img1.getBounds().height, h2 = img2.getBounds().height;
                    if (h1 < h2) {
                        return -1;
                    }
                    if (h1 > h2) {
                        return 1;
                    }
                    return 0;
                })
                .collect(Collectors.toList());

        // With no images, only the clear is posted.
        if (!headerImages.isEmpty()) {
            SwtThread.asyncExec(()-> { view.addBrandImages(headerImages); } );
        }
    }

    public void handleDispose() {
        NotificationCenter.defaultCenter().removeObserver(this);
    }

}
