/*
 * Runs the order import dialog. It builds the SWT view and fills the import type combo from the
 * registered importers, sorted by type rank. It restores and saves the selected type and the
 * overwrite flag through Preferences, and sends each button click to an import action. The
 * selected combo entry is looked up as an Importer by name. A plain import either opens the
 * importer's own browser or runs a BatchImportTask under a progress dialog, while a keyed import
 * hands the OrderImporter to KeyedOrderImportDriver. The view field is null outside initView and
 * destroyView, so several entry points check it before use.
 */
package com.selsavio.ui.importdialog;

import com.google.common.collect.ImmutableMap;
import com.sun.istack.NotNull;
import com.selsavio.autoimport.AutoImportConfiguration;
import com.selsavio.base.MainFrame;
import com.selsavio.base.Rs;
import com.selsavio.controllers.ShellController;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.data.OrderImporter;
import com.selsavio.cordage.plugins.automation.AutomationManager;
import com.selsavio.cordage.plugins.automation.AutomationPlugin;
import com.selsavio.cordage.plugins.ordermaps.CSVMapParser;
import com.selsavio.cordage.plugins.ordermaps.OrderMap;
import com.selsavio.cordage.plugins.ordermaps.OrderMapParser;
import com.selsavio.cordage.util.CallbackTarget;
import com.selsavio.data.BatchImportTask;
import com.selsavio.data.OrderImporterSourceUI;
import com.selsavio.importing.Importer;
import com.selsavio.mapwizard.MapNewWizard;
import com.selsavio.mapwizard.MappingWizard;
import com.selsavio.ui.importmapdialog.ImportMapsViewController;
import com.selsavio.util.gui.SGuiUtil;
import com.selsavio.util.gui.SStandardDialog;
import com.selsavio.util.gui.task.TaskProgressDialog;

import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.jetbrains.annotations.Nullable;

public class ImportDialogController extends ShellController {

  private static Logger log = Logger.getLogger(ImportDialogController.class);

  @Nullable
  private ImportDialog view;

  public ImportDialogController() {
    super("com.selsavio.ui.importdialog.ImportDialogController");
  }

  @Override
  public void initView() {
    // The view must exist before the next calls, because refreshImportTypeCombo,
    // updateAutoImportEnabledStatus and updateActionsStatus use it without a null check, and
    // updateActionsStatus depends on the combo selection that the refresh sets.
    view = new ImportDialog(MainFrame.getShell(), SWT.DIALOG_TRIM);
    // The cast unboxes the stored preference, so it must hold a non-null Boolean.
    view.getOverwriteExistingButton().setSelection((boolean)Preferences.get(RegistryKey.ORDERS_PANEL_OVERWRITE));
    refreshImportTypeCombo();
    updateAutoImportEnabledStatus();
    updateActionsStatus();
    SGuiUtil.centerShellRelative(view, MainFrame.getShell());

    view.getEditMapsButton().addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        doEditMapsClicked();
      }
    });

    view.getNewMapButton().addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        doNewMapClicked();
      }
    });

    view.getKeyedImportButton().addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        doKeyedImportClicked();
      }
    });

    view.getImportButton().addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        doImportClicked();
      }
    });

    view.getAutoImportButton().addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        doAutoImportClicked();
      }
    });

    view.getImportTypeCombo().addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        doImportTypeChanged();
      }
    });

    view.getOverwriteExistingButton().addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        doOverwriteChanged();
      }
    });

    // Registers the view with the base controller; destroyView later passes null through the same
    // call.
    setView(view);
  }

  private void doImportTypeChanged() {
    if ((view == null) || view.isDisposed()) {
      return;
    }
    updateActionsStatus();
    // Runs after updateActionsStatus, so the keyed import button already matches the new selection
    // when the preferences are written.
    saveImportTypeAndOverwriteFlag();
  }

  private void doOverwriteChanged() {
    if ((view == null) || view.isDisposed()) {
      return;
    }
    saveImportTypeAndOverwriteFlag();
  }

  private void saveImportTypeAndOverwriteFlag() {
    // Callers check the view before calling this, because it reads the checkbox directly.
    Preferences.put(RegistryKey.ORDERS_PANEL_OVERWRITE, view.getOverwriteExistingButton().getSelection());
    Importer importer = getImporter();
    if (importer != null) {
      // The type is saved only when the selected name resolves to an importer; otherwise the
      // previously stored type is kept.
      Preferences.put(RegistryKey.ORDERS_PANEL_IMPORT_TYPE, importer.getParserComboLine());
    }
  }

  private void updateActionsStatus() {
    Importer importer = getImporter();
    // Keyed import needs an OrderImporter, so it is disabled when nothing resolves or when the
    // importer uses its own browser.
    view.getKeyedImportButton().setEnabled((importer != null) && !importer.hasImportOrdersBrowser());
  }

  private void doNewMapClicked() {
    MappingWizard wizard = new MapNewWizard("Order Map Wizard", false, null, new OrderMap("unnamed"));
    wizard.setVisible(true);
  }

  private void doEditMapsClicked() {
    ImportMapsViewController.getInstance().setVisible(true);
  }

  @CallbackTarget
  public void handlePluginReload() {
    if ((view == null) || view.isDisposed()) {
      return;
    }
    refreshImportTypeCombo();
  }

  private void refreshImportTypeCombo() {
    // equals is called on this value later, so the stored type is assumed to be non-null.
    String option = (String)Preferences.get(RegistryKey.ORDERS_PANEL_IMPORT_TYPE);
    // Clearing first means a plugin reload rebuilds the list instead of appending duplicates.
    view.getImportTypeCombo().removeAll();
    List<String> itemList = getImportersNames();
    Collections.sort(itemList, new SortImportComboItem());
    for (String line : itemList) {
      view.getImportTypeCombo().add(line);
      if (option.equals(line)) {
        // Selects the item just added, at index itemCount - 1; if the same label appears twice,
        // the last match stays selected.
        view.getImportTypeCombo().select(view.getImportTypeCombo().getItemCount() - 1);
      }
    }
    view.getImportTypeCombo().setEnabled(view.getImportTypeCombo().getItemCount() != 0);
    // Falls back to the first item when the saved type is no longer listed; on an empty combo SWT
    // ignores the out-of-range index.
    if (view.getImportTypeCombo().getSelectionIndex() == -1) {
      view.getImportTypeCombo().select(0);
    }
  }

  /**
   * Only importers that provide a combo line are listed, in registry order; sorting happens in the
   * caller.
   */
  private ArrayList<String> getImportersNames() {
    ArrayList<String> itemList = new ArrayList<>();
    List<Importer> importers = Rs.getInstance().importers.getImporters();
    for (Importer importer : importers) {
      if (importer.hasImporterComboLine()) {
        String line = importer.getParserComboLine();
        itemList.add(line);
      }
    }
    return itemList;
  }

  /**
   * Checks the saved type, not the current combo selection, so it can be used without a view.
   */
  public boolean isImportTypeAvailable() {
    String option = (String)Preferences.get(RegistryKey.ORDERS_PANEL_IMPORT_TYPE);
    return (Rs.getInstance().importers.getByName(option) != null);
  }

  private void doImportClicked() {
    Importer importer = getImporterAndHideView();
    if (importer == null) {
      return;
    }

    // Browser-based importers run their own flow and never reach the OrderImporter path.
    if (importer.hasImportOrdersBrowser()) {
      importer.openImportOrdersBrowser();
      return;
    }

    final OrderImporter orderImporter = importer.getOrderImporter();
    if (orderImporter == null) {
      return;
    }
    // When the source cannot be started, no task will take the order importer, so it is disposed
    // here.
    if (!orderImporter.startImport(new OrderImporterSourceUI(), false)) {
      orderImporter.dispose();
      return;
    }

    // CSVMapParser is tested first; other OrderMapParser types record nothing, and every non-map
    // importer records the XML key.
    if (orderImporter instanceof CSVMapParser) {
      Preferences.put(RegistryKey.ORDERS_LAST_CSV_IMPORT_TYPE, importer.getParserComboLine());
    } else if ((orderImporter instanceof OrderMapParser) == false) {
      Preferences.put(RegistryKey.ORDERS_LAST_XML_IMPORT_TYPE, importer.getParserComboLine());
    }

    // The disposal Runnable is handed to the task, so after this point disposing the importer is
    // left to it.
    BatchImportTask task = new BatchImportTask(orderImporter,
        (boolean)Preferences.get(RegistryKey.ORDERS_PANEL_OVERWRITE),
        new Runnable() {
          @Override
          public void run() { orderImporter.dispose(); }
        });
    TaskProgressDialog.execute(task.asBackgroundTask());
  }

  private void updateAutoImportEnabledStatus() {
    view.getAutoImportButton().setEnabled(findAutoImportPlugin() != null);
  }

  private void doAutoImportClicked() {
    Importer importer = getImporter();
    // The importer is resolved before closing, while the combo selection can still be read.
    view.close();

    // Without an importer that supports auto import, the general Auto Import plugin configuration
    // is opened instead.
    if ((importer == null) || (importer.hasAutoImportSupport() == false)) {
      openAutoImportPluginConfiguration();
      return;
    }

    AutoImportConfiguration autoImportConfiguration = importer.getAutoImportConfiguration();
    if (autoImportConfiguration == null)
      return;
    autoImportConfiguration.openInAutoImport();
  }

  private void openAutoImportPluginConfiguration() {
    AutomationPlugin plugin = findAutoImportPlugin();
    if (plugin != null) {
      plugin.displayConfigWindow();
    }
  }

  /**
   * Returns the first plugin whose name is exactly "Auto Import", or null, which also disables the
   * auto import button.
   */
  private AutomationPlugin findAutoImportPlugin() {
    AutomationPlugin plugin = null;
    for (AutomationPlugin p : AutomationManager.getAutomationPlugins()) {
      if ("Auto Import".equals(p.getName())) {
        plugin = p;
        break;
      }
    }
    return plugin;
  }

  private void doKeyedImportClicked() {
    if ((view == null) || view.isDisposed()) {
      return;
    }

    // The checkbox is read before the view is hidden; the plain import reads the saved preference
    // instead.
    boolean overwrite = view.getOverwriteExistingButton().getSelection();
    Importer importer = getImporterAndHideView();
    if (importer == null) {
      return;
    }
    OrderImporter orderImporter = importer.getOrderImporter();
    if (orderImporter == null) {
      return;
    }
    new KeyedOrderImportDriver(orderImporter, overwrite).open();
  }

  /**
   * Name of the importer selected in the combo, null if none is selected;
   * without a view, the saved import type is returned.
   */
  private String getImporterName() {
    if (view != null) {
      int index = view.getImportTypeCombo().getSelectionIndex();
      if (index == -1) {
        return null;
      }
      return view.getImportTypeCombo().getItem(index);
    }
    return (String)Preferences.get(RegistryKey.ORDERS_PANEL_IMPORT_TYPE);
  }

  public Importer getImporter() {
    String importerName = getImporterName();
    if (importerName == null) {
      return null;
    }
    // May still return null when the selected name is no longer registered.
    return findImporterByName(importerName);
  }

  @Nullable
  private Importer getImporterAndHideView() {
    Importer importer = getImporter();
    if (importer == null) {
      SStandardDialog.displayErrorDialog("No import map was selected.", true);
      return null;
    }
    setVisible(false);
    return importer;
  }

  private Importer findImporterByName(String importerName) {
    return Rs.getInstance().importers.getByName(importerName);
  }

  @Override
  protected void destroyView() {
    view.dispose();
    // Clearing the field makes the view guards in the handlers return early after disposal.
    view = null;
    setView(view);
  }

  /**
   * Orders labels by the rank of their last word, and breaks ties on the whole label ignoring
   * case. For example, "Shop XML" (rank "1") comes before "Orders CSV" (rank "4"), which comes
   * before "Legacy Feed" (rank "5"). Single-digit ranks compare as strings in numeric order.
   */
  public static class SortImportComboItem implements Comparator<String> {
    @Override
    public int compare(@NotNull String o1, @NotNull String o2) {
      String s1 = getSortExpression(o1);
      String s2 = getSortExpression(o2);
      int ret = s1.compareToIgnoreCase(s2);
      if (ret == 0) {
        return o1.compareToIgnoreCase(o2);
      }
      return ret;
    }

    static final Map<String, String> IMPORTER_TYPE_RANKS = ImmutableMap.<String, String>builder()
        .put("xml", "1")
        .put("odbc", "2")
        .put("import", "3")
        .put("csv", "4")
        .build();

    @NotNull
    private String getSortExpression(String importerLabel) {
      String[] words = importerLabel.split(" ");
      // An empty label splits to one empty word, which ranks "5" below; a zero-length array comes
      // only from labels made of spaces, such as " ".
      if (words.length == 0) {
        return "5";
      }
      // Lowercasing lets "CSV" and "csv" both map to rank "4".
      String importerType = words[words.length - 1].toLowerCase();
      if (IMPORTER_TYPE_RANKS.containsKey(importerType)) {
        return IMPORTER_TYPE_RANKS.get(importerType);
      }
      return "5";
    }
  }
}
