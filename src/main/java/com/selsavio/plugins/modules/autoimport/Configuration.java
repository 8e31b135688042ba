/*
 * Adapts the generic auto-import configuration to the plugin by forwarding each property getter
 * and setter to the plugin's module settings. The only value kept here is the period that the base
 * class holds. load copies the stored period and overwrite flag in, and buildSpecificPropetiesUI
 * supplies the extra options pane wired to its controller. Task creation is delegated to the
 * plugin.
 */
package com.selsavio.plugins.modules.autoimport;

import com.selsavio.autoimport.AutoImportConfiguration;
import com.selsavio.autoimport.Period;
import com.selsavio.cordage.base.Task;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBString;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.Nullable;

public class Configuration extends AutoImportConfiguration {
    private final AutoImportPlugin module;

    public Configuration(@Nullable AutoImportPlugin module) {
        // The module is required despite the annotation, because every delegating method
        // dereferences it.
        if (module == null) {
            throw new IllegalArgumentException("module");
        }
        this.module = module;
    }

    public Task createAutoImportTask() throws Exception {
        return module.createImportTask();
    }

    public void load() {
        // setPeriod is overridden to write back to the module, so loading also stores the period's
        // code. Loading the overwrite flag likewise writes back the value just read, which turns a
        // missing setting into an explicit false.
        setPeriod(Period.values.getByCode(DBString.of(module.getPeriod())));
        setOverwriteExistingOrders(module.isOverwriteExistingOrders());
    }

    @Override
    public void setPeriod(Period period) {
        // The base class keeps the Period and the module keeps its code, and this override keeps
        // the two in step for every caller.
        super.setPeriod(period);
        module.setPeriod(period.code);
    }

    public void setOverwriteExistingOrders(Boolean overwriteExistingOrders) {
        module.setOverwriteExistingOrders(overwriteExistingOrders);
    }

    public boolean isOverwriteExistingOrders() {
        return module.isOverwriteExistingOrders();
    }

    public String getDescription() {
        return "Use ReadyShipper to auto-import your order files.\n" +
                "\n" +
                "If you use flat-files for order import (.csv or .xml), this feature will automatically import your orders. " +
                "First, select a time interval for auto-import. " +
                "Next, tell ReadyShipper where to look by locating the file folder that has your order file. " +
                "Now select a location where that file can be moved after it has been imported.\n" +
                "\n" +
                "You can also use remote FTP directory as a source folder by providing an FTP URL, like this ftp://corp.com/orders.\n" +
                "\n" +
                "ReadyShipper will now automatically look to your import folder for new orders.";
    }

    @Override
    public String getName() {
        return "Directory/FTP/ODBC";
    }

    public Composite buildSpecificPropetiesUI(Composite parent) {
        Composite pane = new Composite(parent, SWT.NONE);
        GridLayout gl = new GridLayout();
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        pane.setLayout(gl);

        // The view is created before its controller, which receives both the view and this
        // configuration. The caller gets the outer pane, which has zero margins.
        CustomConfigurationView addittionalOptionsView = new CustomConfigurationView(this, pane, SWT.NONE);
        new CustomConfigurationViewController(addittionalOptionsView, this);
        return pane;
    }

    public String getSourceFolder() {
        return module.getSourceFolder();
    }

    public void setSourceFolder(String sourceFolder) {
        module.setSourceFolder(sourceFolder);
    }

    public String getDestinationFolder() {
        return module.getDestinationFolder();
    }

    public void setDestinationFolder(String destinationFolder) {
        module.setDestinationFolder(destinationFolder);
    }

    public DBString getFtpUsername() {
        return module.getFtpUsername();
    }

    public DBString getFtpPassword() {
        return module.getFtpPassword();
    }

    public void setFtpUsername(DBString username) {
        module.setFtpUsername(username);
    }

    public void setFtpPassword(DBString password) {
        module.setFtpPassword(password);
    }

    public DBBoolean getFtpPassiveMode() {
        return module.getFtpPassiveMode();
    }

    public void setFtpPassiveMode(DBBoolean ftpPassiveMode) {
        module.setFtpPassiveMode(ftpPassiveMode);
    }

    public String getImportType() {
        return module.getImportType();
    }

    public void setImportType(String importType) {
        module.setImportType(importType);
    }


}
