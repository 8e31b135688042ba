/*
 * Runs timed order imports as an automation plugin, stores every option as a module setting, and
 * decides at run time which kind of import task to build. initialize creates the UI hook and a
 * Configuration that reads and writes its values through this object. It activates that
 * Configuration before the base class initializes, and deinitialize deactivates it first.
 * createImportTask looks up the import module for the current import type and returns an ODBC,
 * directory (local or FTP) or single import task depending on the importer's class. The enabled
 * flag is routed to the global auto-import preference.
 */
package com.selsavio.plugins.modules.autoimport;

import com.selsavio.autoimport.AutoImportConfiguration;
import com.selsavio.autoimport.Period;
import com.selsavio.cordage.base.Task;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.data.OrderFileImporter;
import com.selsavio.cordage.data.OrderImporter;
import com.selsavio.cordage.plugins.SettingPropertyAccessor;
import com.selsavio.cordage.plugins.automation.AutomationException;
import com.selsavio.cordage.plugins.automation.AutomationPlugin;
import com.selsavio.cordage.plugins.ordermaps.OdbcMapParser;
import com.selsavio.cordage.util.PropertyAccessor;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.importing.ImportExportModule;
import com.selsavio.plugins.modules.autoimport.ftp.FTPTalk;
import com.selsavio.ui.PageComposite;
import com.selsavio.ui.importdialog.FindImportModuleByTypeCommand;
import com.selsavio.ui.messageconsole.LinkHandler;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AutoImportPlugin extends AutomationPlugin {
    private static Logger log = Logger.getLogger(AutoImportPlugin.class);

    private final String helpText = "Use ReadyShipper to auto-import your order files.\n" +
            "\n" +
            "If you use flat-files for order import (.csv or .xml), this feature will automatically import your orders.\n" +
            "\n" +
            "Auto-import will run periodically with specified time interval. ReadyShipper will look into a folder with your order files and auto-import them. Each file will be moved after it has been imported.\n" +
            "\n" +
            "You can also use auto-import with ODBC-like import types. In this case you can leave folder fields empty.\n" +
            "\n";
    /**
     * Keys for storing the options through getSetting and setSetting; renaming a key loses the
     * value saved under the old one.
     */
    private static final String AUTOIMPORT_IMPORT_TYPE = "AUTOIMPORT_IMPORT_TYPE";
    private static final String AUTOIMPORT_SOURCE_FOLDER_SETTING = "AUTOIMPORT_SOURCE_FOLDER";
    private static final String AUTOIMPORT_DESTINATION_FOLDER_SETTING = "AUTOIMPORT_DESTINATION_FOLDER";
    private static final String AUTOIMPORT_OVERWRITE_EXISTING_ORDERS_SETTING = "AUTOIMPORT_OVERWRITE_EXISTING_ORDERS";
    private static final String AUTOIMPORT_PERIOD_SETTING = "AUTOIMPORT_PERIOD";
    private static final String AUTOIMPORT_FTP_USERNAME = "AUTOIMPORT_FTP_USERNAME";
    private static final String AUTOIMPORT_FTP_PASSWORD = "AUTOIMPORT_FTP_PASSWORD";
    /**
     * Refreshed by each createImportTask call, and null when no module matches the import type.
     */
    @Nullable
    private OrderImporter orderImporter;

    private Configuration configuration;

    /**
     * Reads and writes the passive-mode option under the setting key it names and converts the
     * stored text to DBBoolean.
     */
    private final PropertyAccessor<DBBoolean> passiveFtpMode = new SettingPropertyAccessor("AUTOIMPORT_FTP_PASSIVE").withConversionTo(DBBoolean.class);
    protected AutoImportConfigurationsViewController autoImportConfigurationsViewController;

    public String getHelpText() {
        return helpText;
    }


    public String getName() {
        return "Auto Import";
    }

    public String getDescription() {
        return "Automatic timed import of files or ODBC/FTP data.";
    }

    public void displayConfigWindow() {
        openAutoImportConfiguration("");
    }

    public void openAutoImportConfiguration(String name) {
        // The page path carries the configuration name after the slash.
        PageComposite.setPageView(new PageComposite.Page(4, 0, "Auto Import/" + name));
    }

    public void handleLink(String link) {
        // Only links whose first part is configurations are handled, and the second part is taken
        // as the configuration name to open. Any other link is ignored.
        String[] headAndTail = LinkHandler.headAndTail(link);
        if ("configurations".equals(headAndTail[0])) {
            openAutoImportConfiguration(headAndTail[1]);
        }
    }

    @Override
    public boolean initialize() {
        // The Configuration must exist and be loaded before activate runs. The base initialize
        // comes last, once this module's state is ready.
        pluginUI = new AutoImportPluginPluginUI(this);
        configuration = new Configuration(this);
        configuration.load();
        configuration.activate();
        return super.initialize();
    }

    @Override
    public void deinitialize() {
        // Deactivation comes before the base deinitialize, the reverse of the start-up order.
        configuration.deactivate();
        super.deinitialize();
    }

    public AutoImportConfiguration getAutoImportConfiguration() {
        return configuration;
    }

    protected Task createImportTask() throws AutomationException {
        // The importer is looked up again on each call, so a changed import type takes effect with
        // the next task.
        determineOrderImporter();
        if (orderImporter == null) {
            throw new AutomationException("No import module found for import type" + getImportType());
        }

        // ODBC is tested before file import, so an importer matching both classes gets an ODBC
        // task. An importer matching neither gets a single import task.
        if (isODBCBasedImport()) {
            return createODBCImportTask();
        }

        if (isFileBasedImport()) {
            return createDirectoryImportTask();
        }

        return createSingleImportTask();
    }

    private void determineOrderImporter() {
        FindImportModuleByTypeCommand importModuleByType = new FindImportModuleByTypeCommand();
        importModuleByType.importType = getImportType();
        ImportExportModule importModule = importModuleByType.find();
        if (importModule != null) {
            orderImporter = importModule.getOrderImporter();
        } else {
            orderImporter = null;
            log.warn("No import module found for import type " + importModuleByType.importType);
        }
    }

    private Task createSingleImportTask() {
        SingleImportTask singleInImportTask = new SingleImportTask(this);
        singleInImportTask.orderImporter = orderImporter;
        singleInImportTask.overwriteExistingOrders = isOverwriteExistingOrders();
        return singleInImportTask;
    }

    private Task createODBCImportTask() {
        OdbcImportTask odbcImportTask = new OdbcImportTask(this);
        odbcImportTask.orderODBCImporter = (OdbcMapParser) orderImporter;
        odbcImportTask.overwriteExistingOrders = isOverwriteExistingOrders();
        return odbcImportTask;
    }

    private Task createDirectoryImportTask() throws AutomationException {
        if (oneOfTheFoldersIsEmpty()) {
            // The source folder is checked first, so with both folders empty the message is
            // "Source Folder is Missing."
            throw new AutomationException(("".equals(getSourceFolder()) ? "Source" : "Destination") + " Folder is Missing.");
        }
        boolean sourceFolderIsFtpUrl = false;
        // An ftp or sftp URL in the source folder selects the FTP subclass; both kinds of task
        // receive the same fields below.
        if (FTPTalk.isFtpOrSFtpUrl(getSourceFolder())) {
            sourceFolderIsFtpUrl = true;
        }

        DirectoryImportTask directoryImportTask = sourceFolderIsFtpUrl ? new FTPDirectoryImportTask(this) : new DirectoryImportTask(this);

        directoryImportTask.orderFileImporter = (OrderFileImporter) orderImporter;
        directoryImportTask.sourceFolder = getSourceFolder();
        directoryImportTask.destinationFolder = getDestinationFolder();
        directoryImportTask.overwriteExistingOrders = isOverwriteExistingOrders();

        return directoryImportTask;
    }

    private boolean oneOfTheFoldersIsEmpty() {
        return "".equals(getSourceFolder()) || "".equals(getDestinationFolder());
    }

    private boolean isODBCBasedImport() {
        return OdbcMapParser.class.isInstance(orderImporter);
    }

    private boolean isFileBasedImport() {
        return OrderFileImporter.class.isInstance(orderImporter);
    }

    public void save() throws AutomationException {
    }

    /**
     * The automator's switch is the auto-import preference, which the schedule reads, so the
     * IS_ENABLED setting of this module is kept there.
     */
    @Override
    public String getSetting(@NotNull String name) {
        return IS_ENABLED.equals(name) ? String.valueOf(Preferences.getInstance().isAutoImportEnabled()) : super.getSetting(name);
    }

    @Override
    public void setSetting(@NotNull String name, @Nullable String value) {
        if (IS_ENABLED.equals(name)) {
            // Boolean.parseBoolean treats null and any text other than a case-insensitive true as
            // false, so such values disable auto import.
            Preferences.getInstance().setAutoImportEnabled(Boolean.parseBoolean(value));
        } else {
            super.setSetting(name, value);
        }
    }

    public String getDebugName() {
        return "Auto Import V" + getVersion();
    }

    public String getImportType() {
        // A module-level import type that is null or empty falls back to the import type chosen on
        // the orders panel.
        if (getImportTypeFromModuleSettings() != null && !getImportTypeFromModuleSettings().equals("")) {
            return getImportTypeFromModuleSettings();
        } else {
            return getImportTypeFromOrderImportSettings();
        }
    }

    private String getImportTypeFromModuleSettings() {
        return getSetting(AUTOIMPORT_IMPORT_TYPE);
    }

    private String getImportTypeFromOrderImportSettings() {
        return (String) Preferences.get(RegistryKey.ORDERS_PANEL_IMPORT_TYPE);
    }


    public void setImportType(String importType) {
        setSetting(AUTOIMPORT_IMPORT_TYPE, importType);
    }

    public String getSourceFolder() {
        return emptyStringIfNull(getSetting(AUTOIMPORT_SOURCE_FOLDER_SETTING));
    }

    public void setSourceFolder(String sourceFolder) {
        setSetting(AUTOIMPORT_SOURCE_FOLDER_SETTING, sourceFolder);
    }

    public String getDestinationFolder() {
        return emptyStringIfNull(getSetting(AUTOIMPORT_DESTINATION_FOLDER_SETTING));
    }

    public void setDestinationFolder(String destinationFolder) {
        setSetting(AUTOIMPORT_DESTINATION_FOLDER_SETTING, destinationFolder);
    }

    public boolean isOverwriteExistingOrders() {
        // A missing setting means false; otherwise only a case-insensitive true enables
        // overwriting.
        if (getSetting(AUTOIMPORT_OVERWRITE_EXISTING_ORDERS_SETTING) == null) {
            return false;
        }
        return Boolean.parseBoolean(getSetting(AUTOIMPORT_OVERWRITE_EXISTING_ORDERS_SETTING));
    }

    public void setOverwriteExistingOrders(Boolean overwrite) {
        // The argument must be non-null, since toString is called on it.
        setSetting(AUTOIMPORT_OVERWRITE_EXISTING_ORDERS_SETTING, overwrite.toString());
    }

    public String getPeriod() {
        if (getSetting(AUTOIMPORT_PERIOD_SETTING) == null) {
            // With no stored period, the OFF period's code is returned.
            return Period.OFF.code;
        }
        return getSetting(AUTOIMPORT_PERIOD_SETTING);
    }


    public void setPeriod(String period) {
        setSetting(AUTOIMPORT_PERIOD_SETTING, period);
    }

    private String emptyStringIfNull(String setting) {
        return setting != null ? setting : "";
    }

    public DBString getFtpUsername() {
        return DBString.of(getSetting(AUTOIMPORT_FTP_USERNAME));
    }

    public DBString getFtpPassword() {
        return DBString.of(getSetting(AUTOIMPORT_FTP_PASSWORD));
    }

    public void setFtpUsername(DBString username) {
        setSetting(AUTOIMPORT_FTP_USERNAME, username.toString());
    }

    public void setFtpPassword(DBString password) {
        setSetting(AUTOIMPORT_FTP_PASSWORD, password.toString());
    }

    public DBBoolean getFtpPassiveMode() {
        return passiveFtpMode.getValue(this);
    }

    public void setFtpPassiveMode(DBBoolean ftpPassiveMode) {
        passiveFtpMode.setValue(this, ftpPassiveMode);
    }

    public void setViewSelection(String viewSelection) {
        // Ignored for a null selection and until createConfigurationView has stored the
        // controller. Otherwise the named configuration is selected and shown.
        if (autoImportConfigurationsViewController != null && viewSelection != null) {
            autoImportConfigurationsViewController.openConfiguration(viewSelection);
        }
    }


}
