package com.selsavio.ui.settings;

import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.printing.JasperForm;
import com.selsavio.cordage.util.Base64;
import com.selsavio.cordage.util.CallbackTarget;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.util.Native;
import com.selsavio.util.SImageUtil;
import com.selsavio.util.gui.SFileDialog;
import com.selsavio.util.gui.SGuiUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.ImageTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Logo tab for the settings dialog.
 */
public class SettingsLogoTabController {
    private static Logger log = Logger.getLogger(SettingsLogoTabController.class);

    //region Static Fields
    @Nullable
    private static SettingsLogoTabController instance = null;
    //endregion

    //region Instance Fields
    @Nullable
    private SettingsLogoTab view = null;
    //endregion

    //region Constructors
    private SettingsLogoTabController() {
        super();
        // Registers for settings reloads for the life of the singleton; dispose removes the
        // registration.
        NotificationCenter.defaultCenter().addObserver(this, "handleSettingsReload", "SettingsDidReloadNotification", null);
    }
    //endregion

    //region Static Factory Methods
    @NotNull
    public static SettingsLogoTabController getInstance() {
        // Double-checked creation under the class lock; the field is not volatile.
        if (instance == null) {
            synchronized(SettingsLogoTabController.class) {
                if (instance == null) {
                    instance = new SettingsLogoTabController();
                }
            }
        }
        return instance;
    }
    //endregion

    //region Instance Methods
    public Control getView(Composite parent) {
        if (view == null) initView(parent);
        return view;
    }

    public void updateFormPreview(JasperForm form) {
        // Thermal forms have their link data set to null, so doFormLinkClicked ignores clicks on
        // the message. Requires getView to have run first, because view is dereferenced without a
        // check.
        if (isThermalForm(form)) {
            view.formLink.setText("Logo not supported for thermal forms.");
            view.formLink.setData(null);
        } else {
            // The link data holds the URL itself, and doFormLinkClicked casts getData back to URL.
            view.formLink.setText(form.getPurchaseUrl() != null ? "<a>Buy ReadyLabels</a>" : "");
            view.formLink.setData(form.getPurchaseUrl());
        }
        FormPreviewManager.getInstance().updateFormLabel(form.getPreviewLogo(), view.formLabel);
    }

    public void dispose() {
        NotificationCenter.defaultCenter().removeObserver(this);
    }

    @Override
    protected void finalize() throws Throwable {
        dispose();
        super.finalize();
    }
    //endregion

    //region Notification Callbacks
    @CallbackTarget
    public void handleSettingsReload() {
        // Runs refreshUI on the SWT thread, since the notification may arrive on another thread.
        SwtThread.asyncExec(new Runnable() { public void run() {
            refreshUI();
        }});
    }
    //endregion

    //region Private Methods
    private void initView(Composite parent) {
        view = new SettingsLogoTab(parent);
        // refreshUI runs before listeners are wired, so loading the initial logo fires no widget
        // events.
        refreshUI();
        wireEvents();
    }

    /**
     * Reads the cached logo bytes and the saved path back from preferences. An empty cache string
     * means no bytes, so setLogo falls back to the file and then the default. The cache value is
     * cast to String and dereferenced, so it must never be null.
     */
    private void refreshUI() {
        byte[] imageData = null;
        String imgDataStr = (String)Preferences.getInstance().getValue(RegistryKey.SETTINGS_LOGO_CACHE);
        if (!imgDataStr.equals("")) imageData = Base64.base64Decode(imgDataStr);
        setLogo(Preferences.getInstance().getValue(RegistryKey.SETTINGS_LOGO_PATH).toString(),imageData);    
    }

    private void wireEvents() {
        view.formLink.addSelectionListener( new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doFormLinkClicked();
            }
        });
        // Pressing the mouse on the file name field opens the same browse dialog as the button.
        view.logoFileName.addListener(SWT.MouseDown, new Listener(){
            public void handleEvent(Event e) {
                doBrowseClick();
            }
        });
        view.browseButton.addSelectionListener( new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doBrowseClick();
            }
        });
        view.resetButton.addSelectionListener( new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doResetClick();
            }
        });
        FileTransfer fileTransfer = FileTransfer.getInstance();
	ImageTransfer imageTransfer = ImageTransfer.getInstance();
        Transfer[] transfers = new Transfer[] { fileTransfer,imageTransfer };
        // Accepts both file and image transfers, but handleDrop only acts on file-name arrays.
        DropTarget target = new DropTarget(view.logoPreview, DND.DROP_DEFAULT | DND.DROP_LINK | DND.DROP_COPY);
        target.setTransfer(transfers);
        target.addListener(DND.DragEnter, new Listener(){
            public void handleEvent(Event e) {
                handleDrag(e);
            }
        });
        target.addListener(DND.Drop, new Listener() {
            public void handleEvent(Event e) {
                handleDrop(e);
            }
        });
    }

    /**
     * Update the preview logo displayed on the logo tab.
     * @param fileName Filename of a logo to load.
     * @param cachedImageData (Optional) Image data from the registy to display if {@code filename} is not or
     *         cannot be loaded.
     */
    private void setLogo(String fileName, @Nullable byte[] cachedImageData) {
        if (view==null || view.isDisposed()) return;
        if (SGuiUtil.checkNullOrDisposed(view.logoFileName, view.logoPreview)) return;

        Image img = null;

        // First, try to load the desired logo (assuming it's not the default logo) as set by the user.
        if (!fileName.equalsIgnoreCase("DefaultLogo.jpg")) {
            try {
                img = new Image(view.getDisplay(), fileName);
            } catch (Exception e) { // Indicates the image could not be loaded or is invalid.
                img = null;
            }
        }
        // Second, if a logo could not be displayed from the desired file on disk, try to use the
        // cached image from the registry.
        if (img == null && cachedImageData != null) {
            try {
                img = new Image(view.getDisplay(), new ByteArrayInputStream(cachedImageData));
            } catch (Exception e) { // Indicates the image could not be loaded or is invalid.
                img = null;
            }
        }
        // Lastly, if a logo could not be loaded by using either the user's chosen file OR the
        // cached data, use the default logo packaged with the application.
        if (img == null) {
            // This step has no catch, so an unreadable packaged default propagates to the caller.
            byte[] imgData = CoreUtil.readFileFromJar("/com/selsavio/images/icons/DefaultLogo.jpg");
            fileName = "DefaultLogo.jpg";
            img = new Image(view.getDisplay(), new ByteArrayInputStream(imgData));
        }

        // Converts every loaded logo to PNG before showing it, whichever of the three sources it
        // came from.
        img = SImageUtil.getPNG(img);
        // The text of fileName is used to indicate what filename we should save to the database.

        // Note that we may be setting fileName to "DefaultLogo.jpg" here despite having loaded it
        // from the database.
        view.logoFileName.setText(fileName);
        view.logoPreview.setImage(img);
        // Every call persists the result, so refreshUI also rewrites the path preference. A
        // missing user file therefore gets saved as "DefaultLogo.jpg" once the default has been
        // shown.
        doSaveClick();
    }

    private void doFormLinkClicked() {
        if(view.formLink.getData()==null){
           return;
        }
        Native.openURL(((URL) view.formLink.getData()).toExternalForm());
    }

    private void doSaveClick() {
        try {
            Preferences.getInstance().setValue(RegistryKey.SETTINGS_LOGO_PATH, view.logoFileName.getText());
            // The cached logo is cleared on every save, before the new path is checked.
            Preferences.getInstance().clearOptionsCachedLogo();
            // Only an existing file refreshes the cache, resized to fit 396 by 105. A path that no
            // longer exists and is not the default keeps the old cache, which refreshUI can still
            // display.
            if (new File(view.logoFileName.getText()).exists()) {
                byte[] imageData = SImageUtil.readAndResizeImageFromDisk(view.logoFileName.getText(),
                                                                                396, 105);
                Preferences.getInstance().setValue(RegistryKey.SETTINGS_LOGO_CACHE,
                                                           Base64.base64Encode(imageData));
            } else if (view.logoFileName.getText().equalsIgnoreCase("DefaultLogo.jpg")) {
                // Clear bad cached logos when resetting to the default
                Preferences.getInstance().setValue(RegistryKey.SETTINGS_LOGO_CACHE, "");
            }
        } catch (Exception e) { log.error(e, e); }
    }

    private void doBrowseClick() {
        SFileDialog dlg = new SFileDialog(MainFrame.getShell(),SWT.OPEN);
        String fileName = view.logoFileName.getText();
        dlg.setFileName(fileName);
        dlg.setFilterExtensions(new String[] {"*.jpg","*.gif","*.bmp","*.png"});
        dlg.setFilterNames(new String[] {"JPEGs (*.jpg)","GIFs (*.gif)","Bitmaps (*.bmp)","PNGs (*.png)"});
        fileName = dlg.open();
        if (fileName != null) {
            setLogo(fileName, null);
        }
    }

    private void doResetClick() {
        setLogo("DefaultLogo.jpg", null);
    }
    private void handleDrop(Event event){
        if(event.data instanceof String[]){
                String[] imageFileName = (String[])event.data;
                if (imageFileName.length > 0) {
                    // Only the first dropped file is used; an empty array is ignored.
                    setLogo(imageFileName[0], null);
                }
        }
    }
    private void handleDrag(Event event){
            // Forces copy on drag enter so the drop is accepted, whatever operation the source
            // proposed.
            event.detail = DND.DROP_COPY;
    }

    private static boolean isThermalForm(JasperForm form) {
      // A form counts as thermal when its name contains "thermal" in any case.
      return form.getName().toLowerCase().contains("thermal");
    }
    //endregion
}
