/*
 * Runs one export in two stages: export() records the target file, remote name and order count in
 * fields, then on the SWT thread builds the type's background task and runs it under a progress
 * dialog. When the task reports done, localExportDone builds the upload URL from FTPSettings,
 * sends the file, posts a success box and deletes the local copy. The shared fields tie the stages
 * together, so each export needs its own instance, as the dialog controller provides by creating
 * one per click.
 */
package com.selsavio.plugins.modules.ftp;

import com.selsavio.base.Application;
import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.util.DoneMethod;
import com.selsavio.util.gui.SGuiUtil;
import com.selsavio.util.gui.task.TaskProgressDialog;

import java.io.File;
import java.net.URL;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

public class FTPExporter {
    private static Logger log = Logger.getLogger(FTPExporter.class);
    
    private File localFile;

    private String remoteFileName;

    int orderSize;
    
    Shell shell;

    public FTPExporter(Shell shell) {
        this.shell = shell;
    }

    private void localExportDone() {

        URL uploadUrl;
        try {
            uploadUrl = FTPSettings.getUploadURL(remoteFileName);
        } catch (Exception e) {
            Application.getSharedApplication().displayErrorDialog(e.getMessage(), true);
            // Without a URL there is nothing to upload, so the local file is kept and the method
            // stops.
            return;
        }

        try {

            FTPUpload ul = new FTPUpload(uploadUrl);

            ul.uploadFileToServer(localFile);

            Runnable mRun = new Runnable() {
                public void run() {
                    MessageBox m = new MessageBox(shell, SWT.OK| SWT.ICON_INFORMATION
                            | SWT.ON_TOP);
                    m.setMessage(orderSize + " orders successfully exported to "
                            + remoteFileName);
                    m.setText("Success");

                    m.getParent().setImage(SGuiUtil.getIconForShell());

                    m.open();
                }
            };
            // asyncExec runs the message box on the display's UI thread, where SWT widgets must be
            // created.
            MainFrame.getDisplay().asyncExec(mRun);

            // Reached only after a successful upload; any failure above skips the delete and
            // leaves the file in place.
            localFile.delete();

        } catch (Exception e) {
            log.error(e, e);
            Application.getSharedApplication().displayErrorDialog(e.getMessage(), true);
        }

    }


    public void export(@NotNull final long[] ordersToExport, final File newLocalFile, String remoteFileName, final ExportType exportType) {
        this.localFile = newLocalFile;
        this.remoteFileName = remoteFileName;
        this.orderSize = ordersToExport.length;

        SwtThread.asyncExec(new Runnable() {

            @Override
            public void run() {
                final BackgroundTask fileExporter = exportType.createFileExportThread(newLocalFile, ordersToExport);
                fileExporter.done = new DoneMethod() {
                    @Override
                    public void done() {
                        localExportDone();
                    }
                 };
                TaskProgressDialog.execute(fileExporter);
            }
            
        });
        
    }
}
