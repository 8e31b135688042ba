/*
 * Base for the map wizards: holds the ImportMap that pages share through getMappingModel, while
 * subclasses supply the pages and the finish step.
 */
package com.selsavio.mapwizard;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.mapwizard.ImportMap;
import com.selsavio.cordage.plugins.ordermaps.OrderMap;
import com.selsavio.util.gui.wizard.SwtWizard;

import org.eclipse.swt.widgets.Shell;

public abstract class MappingWizard extends SwtWizard {
    protected PickSourceController pickSourceController;
    private ImportMap mappingModel;

    /**
     * Date pattern strings, ranging from month/day/year forms to a year-first form with 24-hour
     * time.
     */
    public static final String[] DATE_FORMATS = new String[]{"M/d/y", "M/d/y H:m", "M/d/y h:m:s aa",
            "MMM d, y h:m:s aa", "yyyy-M-d HH:mm:ss"};

    public MappingWizard(String title, boolean modal, Shell parent, ImportMap mappingModel) {
        super(title, modal, parent);
        this.mappingModel = mappingModel;
    }

    @Override
    public void setVisible(boolean vis) {
        super.setVisible(vis);
    }

    public static void main(String[] args) {
        SwtThread.launchInDebugEnvironment(new Runnable() {
            public void run() {
                // Debug entry point: opens a new-map wizard on an empty-named OrderMap with no
                // parent shell.
                MappingWizard wiz = new MapNewWizard("Map Wizard", false, null, new OrderMap(""));
                wiz.setVisible(true);
            }

        });

        try {
            // Waits for the SWT thread to end, keeping main alive while the wizard runs.
            SwtThread.getInstance().join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public ImportMap getMappingModel() {
        return mappingModel;
    }

    public void setMappingModel(ImportMap mappingModel) {
        this.mappingModel = mappingModel;
    }
}
