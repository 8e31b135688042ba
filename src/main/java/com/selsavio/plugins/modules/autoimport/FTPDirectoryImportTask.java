/*
 * Runs the directory import against a remote FTP or SFTP folder given as the source URL. doImport
 * picks the client from the URL scheme and hands an FTPConversation to FTPTalk.run. The
 * conversation downloads each matching remote file to a local temp file and imports it through the
 * inherited process. On success it moves the temp file to the destination folder under the remote
 * name and deletes the remote copy. If login fails, the relogin handler blocks the worker thread
 * while a login dialog is shown on the UI thread, and it saves accepted credentials back to the
 * auto-import settings.
 */
package com.selsavio.plugins.modules.autoimport;

import com.selsavio.base.MainFrame;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.plugins.modules.autoimport.ftp.FTPConversation;
import com.selsavio.plugins.modules.autoimport.ftp.FTPReloginHandler;
import com.selsavio.plugins.modules.autoimport.ftp.FTPTalk;
import com.selsavio.plugins.modules.autoimport.ftp.FTPTalkFTPCommonsClient;
import com.selsavio.util.ftp.FTPTalkClient;
import com.selsavio.util.ftp.FTPTalkException;
import com.selsavio.util.ftp.FTPTalkSFTPClient;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Import task based on the contents of an FTP or SFTP source directory.
 */
public class FTPDirectoryImportTask extends DirectoryImportTask {
	private static Logger trace = Logger.getLogger("trace");

	public FTPDirectoryImportTask(AutoImportPlugin autoImportPlugin) {
		super(autoImportPlugin);
	}

	@Override
	protected void doImport() throws Exception {
		URL url = new URL(sourceFolder);
		// Any scheme other than sftp, compared ignoring case, uses the Commons Net FTP client.
		final boolean sftp = "sftp".equalsIgnoreCase(url.getProtocol());
		final FTPTalkClient client = sftp ? new FTPTalkSFTPClient() : new FTPTalkFTPCommonsClient();
		final FTPTalk talk = new FTPTalk(client);
		final FTPConversation conversation = new FTPConversation() {
			@Override
			public void run(FTPTalk ftp) throws Exception {
				// A non-empty singleFile limits the run to the remote file with exactly that name,
				// and all other files are skipped.
				boolean isSingleFile = singleFile != null && singleFile.length() > 0;
				FTPFile[] files = ftp.listFiles(new OrderFileImportFilenameFilter(orderFileImporter));
				for (FTPFile file : files) {
					if (isCancelling()) {
						break;
					}

					if (file.isFile() && (!isSingleFile || (isSingleFile && file.getName().equals(singleFile)))) {
						final File temporaryFile;
						try {
							// The temp file goes in the default temp folder with the remote name
							// as its prefix. An IOException here is rethrown as FTPTalkException
							// so that it leaves the conversation.
							temporaryFile = File.createTempFile(file.getName(), ".tmp");
						} catch (IOException e) {
							throw new FTPTalkException(e);
						}
						ftp.downloadFileTo(file, temporaryFile);

						final boolean successful = process(temporaryFile);
						if (successful) {
							// Remove the original file if it actually was processed.
							moveFileToDestinationFolder(temporaryFile, file.getName());
							ftp.delete(file);
						} else {
							// On failure the remote file is kept and only the local copy is
							// removed, so a later listing offers it again.
							temporaryFile.delete();
						}
					}
				}
			}
		};
		talk.ftpReloginHandler = new FTPReloginHandler() {
			private FTPLoginDialog login;

			@Override
			public boolean changeLoginSettings(@Nullable final String previousLoginFailureMessage) {
				// The worker thread waits on this monitor until the UI-thread runnable has closed
				// the dialog and called notify.
				final Object self = new Object();
				MainFrame.getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						login = new FTPLoginDialog(MainFrame.getShell(), "Auto-Import FTP login");
						login.setUsername(talk.getUsername());
						login.setPassword(talk.getPassword());
						login.setPassiveMode(talk.isPassiveMode());
						if (previousLoginFailureMessage != null) {
							login.setLoginValidationWasFailed(previousLoginFailureMessage);
						}
						// Credentials go to both the live session and the stored settings, but
						// only when the dialog is accepted.
						if (login.open()) {
							talk.setUsername(login.getUsername());
							talk.setPassword(login.getPassword());
							autoImport.setFtpUsername(DBString.of(login.getUsername()));
							autoImport.setFtpPassword(DBString.of(login.getPassword()));
							autoImport.setFtpPassiveMode(DBBoolean.of(login.isPassiveMode()));
						}
						synchronized (self) {
							self.notify();
						}
					}
				});

				synchronized (self) {
					try {
						self.wait();
					} catch (InterruptedException e) {
						trace.error(e, e);
					}
				}
				// Returns whether the login dialog was accepted.
				return login.isAccepted();
			}
		};
		talk.setUrl(sourceFolder);
		talk.setPassiveMode(autoImport.getFtpPassiveMode().isTrue());
		// Stored credentials are set on talk only when both the username and the password are
		// non-empty; otherwise none are set.
		if (autoImport.getFtpUsername().isNotEmpty() && autoImport.getFtpPassword().isNotEmpty()) {
			talk.setUsername(autoImport.getFtpUsername().toString());
			talk.setPassword(autoImport.getFtpPassword().toString());
		}

		talk.run(conversation);
	}

}
