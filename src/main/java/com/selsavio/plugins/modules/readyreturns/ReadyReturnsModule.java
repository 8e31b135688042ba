/*
 * Plugin entry point that stores the ReadyReturns settings (license key, store URL, overwrite
 * flag) as setting properties and starts export tasks from them. Each export reads the current
 * settings at call time and strips any admin path from the store URL. It then starts a
 * ReadyReturnsExportOrdersTask with a progress dialog. The selected and all-shipped exports differ
 * only in the task input. The constructor attaches the plugin UI that supplies the menu.
 */
package com.selsavio.plugins.modules.readyreturns;

import com.selsavio.cordage.plugins.SettingPropertyAccessor;
import com.selsavio.cordage.util.PropertyAccessor;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.importing.ImportExportModule;
import com.selsavio.importing.UpdateOrdersTask;

import org.jetbrains.annotations.Nullable;

public class ReadyReturnsModule extends ImportExportModule {
    public static final String READYRETURNS = "ReadyReturns";
    public static final String READYRETURNS_LAST_UPDATE = "READYRETURNS_LAST_UPDATE";

    /**
     * Each accessor maps a setting key to a typed value that is read and written through this
     * module.
     */
    private final PropertyAccessor<DBString> licenseKey = new SettingPropertyAccessor("LICENSE_KEY").withConversionTo(DBString.class);
    private final PropertyAccessor<DBString> storeUrl = new SettingPropertyAccessor("STORE_URL").withConversionTo(DBString.class);
    private final PropertyAccessor<DBBoolean> overwrite = new SettingPropertyAccessor("OVERWRITE").withConversionTo(DBBoolean.class);

    public ReadyReturnsModule() {
        super();
        pluginUI = new ReadyReturnsModulePluginUI(this);
    }

    @Override
    public String getName() {
        return "ReadyReturns Module";
    }

    @Override
    public String getDebugName() {
        return "ReadyReturns Module V" + getVersion();
    }

    @Override
    public String getDescription() {
        return "Export orders to ReadyReturns.";
    }

    public void exportSelectedOrders() {
        ReadyReturnsExportOrdersTask t = new ReadyReturnsExportOrdersTask(UpdateOrdersTask.Input.SELECTED,
                getEffectiveStoreUrl(getStoreUrl().toString("")),
                getLicenseKey().toString(""),
                getOverwrite().booleanValue(false));
        t.startWithProgressDialog();
    }

    public void exportShippedOrders() {
        ReadyReturnsExportOrdersTask t = new ReadyReturnsExportOrdersTask(UpdateOrdersTask.Input.ALLSHIPPED_OUTDATED,
                getEffectiveStoreUrl(getStoreUrl().toString("")),
                getLicenseKey().toString(""),
                getOverwrite().booleanValue(false));
        t.startWithProgressDialog();
    }

    public void openSettings() {
        new SettingsDialogController(this).setVisible(true);
    }

    public void setLicenseKey(DBString licenseKey) {
        this.licenseKey.setValue(this, licenseKey);
    }

    @Nullable
    public DBString getLicenseKey() {
        return licenseKey.getValue(this);
    }

    public void setStoreUrl(DBString storeUrl) {
        this.storeUrl.setValue(this, storeUrl);
    }

    public DBString getStoreUrl() {
        return storeUrl.getValue(this);
    }

    public static String getEffectiveStoreUrl(String storeUrl) {
        // Case-insensitively removes "admin" and an optional following "/segment" of word
        // characters and dots, e.g. "store/admin/index.php" becomes "store/", leaving the store
        // root that the export task appends its API path to.
        return storeUrl.replaceAll("(?i)admin(/[\\w.]*)?", "");
    }

    public void setOverwrite(DBBoolean overwrite) {
        this.overwrite.setValue(this, overwrite);
    }

    public DBBoolean getOverwrite() {
        return overwrite.getValue(this);
    }
}
