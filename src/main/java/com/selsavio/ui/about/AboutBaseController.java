/*
 * Fills an about panel with the program's edition name, version, licensee, shortened license key,
 * build number and, when enabled, the legal notices collected from loaded plugins. The constructor
 * adds a dispose listener, registers a notification observer if notices are shown, and then runs
 * updateAll once. After that, a plugin reload notification re-runs only the notices update.
 * Disposing the panel removes this object from the notification center, so the observer lives
 * exactly as long as the panel.
 */
package com.selsavio.ui.about;

import com.selsavio.base.Application;
import com.selsavio.base.SwtThread;
import com.selsavio.config.TypeSetting;
import com.selsavio.cordage.base.Version;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.plugins.Plugin;
import com.selsavio.cordage.util.CallbackTarget;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.plugins.PluginManager;
import com.selsavio.registration.KeyHandler;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;

public class AboutBaseController {
    private final AboutPanel aboutPanel;
    private final boolean showLegalNotices;

    public AboutBaseController(@NotNull AboutPanel aboutPanel) {
        this(aboutPanel, true);
    }

    public AboutBaseController(@NotNull AboutPanel aboutPanel, boolean showLegalNotices) {
        this.aboutPanel = aboutPanel;
        this.showLegalNotices = showLegalNotices;

        // The listener is tied to the panel's dispose event so that the notification registration
        // ends together with the panel.
        aboutPanel.addListener(SWT.Dispose, new Listener() {
            @Override
            public void handleEvent(Event e) {
                dispose();
            }
        });

        if (showLegalNotices) {
            monitorLegalNoticesChange();
        }

        updateAll();
    }

    public void updateAll() {
        // Every updater writes to panel widgets, so nothing runs once the panel is disposed.
        if (aboutPanel.isDisposed()) return;

        updateReadyShipperLabel();
        updateVersion();
        updateLicensee();
        updateBuildNumber();
        updateLegalNotices();
    }

    public void updateReadyShipperLabel() {
        // When the key has no program, the bare name is used; otherwise the edition name is added
        // after a space. Client installs also get a " Client" suffix.
        String programName = KeyHandler.getInstance().getKey().program == null ? "ReadyShipper" : "ReadyShipper " + KeyHandler.getInstance().getKey().program.editionName;
        if (Application.isClient()) {
            programName += " Client";
        }
        aboutPanel.getReadyshipperLabel().setText(programName);
    }

    public void dispose() {
        NotificationCenter.defaultCenter().removeObserver(this);
    }

    private void monitorLegalNoticesChange() {
        // The observer is called back through the method name given here, so it must keep matching
        // the public updateLegalNotices method.
        NotificationCenter.defaultCenter().addObserver(this, "updateLegalNotices", "PluginDidReloadNotification", null);
    }

    private void updateBuildNumber() {
        // Branch tag and build number are joined with no separator. The parent is then re-laid out
        // and the panel packed so the label can grow to fit the new text.
        aboutPanel.getBuildNumberLabelT().setText(Version.branchTag + Version.buildNumber);
        aboutPanel.getBuildNumberLabelT().getParent().layout();
        aboutPanel.pack();
    }

    private void updateLicensee() {
        aboutPanel.getLicenceeLabelT().setText(KeyHandler.getInstance().getCustomerName());
        // The label sits inside the two-column info block, so its grandparent, the panel, is
        // re-laid out to let that block widen.
        aboutPanel.getLicenceeLabelT().getParent().getParent().layout();

        String lkey = KeyHandler.getInstance().getKey().getDisplayKey();
        if (null != lkey) {
            // Only the text after the first ten characters is shown, behind "..."; a 16-character
            // key, for example, shows "..." followed by its last six characters.
            aboutPanel.getLicenceKeyLabelT().setText("..." + lkey.substring(10));
            aboutPanel.getLicenceKeyLabelT().getParent().getParent().layout();
        }

        aboutPanel.pack();
    }

    private void updateVersion() {
        String versionString = "Version " + Version.buildVersion;
        if (TypeSetting.isExpress1Edition()) {
            versionString += " - Express 1 Edition";
        }
        aboutPanel.getVersionLabelT().setText(versionString);
    }

    @CallbackTarget
    public void updateLegalNotices() {
        if (!showLegalNotices) return;

        // Both runnables run later on the UI thread in the order they were queued, so the clear
        // always lands before any rebuilt text. If plugins are not loaded yet, only the clear is
        // queued.
        SwtThread.asyncExec(new Runnable() {
            @Override
            public void run() {
                aboutPanel.clearLegalNotices();
            }
        });

        if (!PluginManager.getInstance().isLoaded()) return;
        SwtThread.asyncExec(new Runnable() {
            @Override
            public void run() {
                // The panel can be disposed between queuing and running, so it is checked again
                // here.
                if (aboutPanel.isDisposed()) return;

                List<String> legalNotices = new ArrayList<String>();
                // Plugins with no notice text are skipped, and the remaining notices are joined
                // with a blank line between each pair.
                for (Plugin each : PluginManager.getAllPlugins()) {
                    if (each.getLegalNoticeText() != null) {
                        legalNotices.add(each.getLegalNoticeText());
                    }
                }
                aboutPanel.setThirdPartyLegalNotices(CoreUtil.join(legalNotices, "\n\n"));
            }
        });
    }
}
