/*
 * Drives the FTP export dialog: it builds the shell, fills the type combo from ExportTypes.all(),
 * and keeps an ExportOptions model in step with the widgets. setExportOptions must be called
 * before the user can touch the dialog, since every handler reads the model. Changing the type
 * stores its name in the plugin settings and regenerates the file name, while editing the field
 * writes the text straight back into the model. Clicking Export hands the orders, a temp file and
 * the chosen name to a fresh FTPExporter, then hides the dialog.
 */
package com.selsavio.plugins.modules.ftp;

import com.selsavio.util.gui.SGuiUtil;

import org.apache.log4j.Logger;

import java.io.File;
import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

public class ExportDialogController {

    private static Logger log = Logger.getLogger(ExportDialogController.class);

    private ExportDialogShell view;

    private ExportOptions exportOptions;
    private ExportTypes exportTypes;

    private FTPPlugin module;
    
    
    public ExportDialogController(FTPPlugin module, Shell parent) {
        this.module = module;
        initView(parent);
    }

    private void initView(Shell parent) {
        view = new ExportDialogShell(parent, SWT.DIALOG_TRIM);
        exportTypes = ExportTypes.all();
        refreshExportTypeCombo();

        view.getExportButton().addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doExportClicked();
            }
        });

        view.getExportTypeCombo().addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doExportTypeChanged();
            }
        });

        view.getFileNameField().addListener(SWT.Modify, new Listener() {
            public void handleEvent(Event e) {
                doFileNameFieldChanged();
            }
        });

        SGuiUtil.centerShellRelative(view, parent);
        view.pack(true);
    }

    public void doFileNameFieldChanged() {
        exportOptions.setFileName(view.getFileNameField().getText());
    }

    public void doExportTypeChanged() {
        String exportTypeName = view.getExportTypeCombo().getText();
        module.setSelectedExportType(exportTypeName);
        ExportType selected = exportTypes.findByName(exportTypeName);
        exportOptions.setExportType(selected);
        exportOptions.setGeneratedFileName();
        updateFromModel();
    }

    private void refreshExportTypeCombo() {
        view.getExportTypeCombo().removeAll();
        view.getExportTypeCombo().setItems(exportTypes.getNames());
    }

    public void setVisible(boolean b) {
        view.setVisible(b);
    }

    private void doExportClicked() {
        FTPExporter ftpExporter = new FTPExporter(view.getShell());
        try {
            // File.createTempFile rejects prefixes shorter than three characters, so the fixed
            // "exp" keeps an empty file name valid; the null suffix gives the default ".tmp".
            File tempFile = File.createTempFile("exp" + exportOptions.getFileName(), null);
            ftpExporter.export(exportOptions.getOrdersToExport(),
                    tempFile,
                    exportOptions.getFileName(),
                    exportOptions.getExportType());
        } catch (IOException e) {
            AssertionError ae = new AssertionError("Unable to create temp file ");
            ae.initCause(e);
            throw ae;
        }
        // export() only schedules the work, so the dialog hides while the local write and the
        // upload are still running.
        setVisible(false);
    }

    public void setExportOptions(@NotNull ExportOptions exportOptions) {
        this.exportOptions = exportOptions;
        if (exportOptions.getExportType() == null) {
            ExportType selected = exportTypes.findByName(module.getSelectedExportType());
            // Falls back to the first type when no remembered name matches; a list from all() is
            // never empty because it always ends with a TrueExportType.
            exportOptions.setExportType(selected != null ? selected : exportTypes.get(0));
        }
        updateFromModel();
    }

    private void updateFromModel() {
        view.updateOrdersCount(exportOptions.getOrdersToExport().length);
        // Setting the text fires the Modify listener, which copies the same value back into the
        // model.
        view.getFileNameField().setText(exportOptions.getFileName());
        SGuiUtil.select(view.getExportTypeCombo(), exportOptions.getExportType() != null ? exportOptions.getExportType().getName() : "");
    }

}
