/*
 * Wraps an Apache Commons Net FTPClient to fetch files from an FTP server into local temporary
 * files. A caller sets the URL and credentials through the setters, then calls configure, connect,
 * login and changeWorkingDirectory in that order on the one shared FTPClient before calling
 * listFiles and downloadFiles. Failures are logged and reported through boolean or null returns
 * rather than thrown. Only entries whose type is FILE_TYPE are counted or downloaded.
 */
package com.selsavio.plugins.modules.buycom.ws;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class BuyComFTPClient {

    private static Logger trace = Logger.getLogger("trace");

    private String ftpUrl;
    private String ftpUsername;
    private String ftpPassword;
    private String destinationDir;

    /**
     * One connection shared by every method, so the session state set by connect, login and
     * changeWorkingDirectory carries over to later calls.
     */
    private FTPClient ftpClient = new FTPClient();

    public void configure() {
        trace.debug("Setting FTPClient configuration.");
        FTPClientConfig conf = new FTPClientConfig(FTPClientConfig.SYST_UNIX);
        ftpClient.configure(conf);
    }

    public boolean connect() {
        trace.debug("Connecting to " + getFtpUrl());
        int replyCode;
        try {
            ftpClient.connect(getFtpUrl());
            replyCode = ftpClient.getReplyCode();
            // A non-2xx greeting means the server refused the session; disconnecting closes the
            // socket that connect already opened.
            if (!FTPReply.isPositiveCompletion(replyCode)) {
                ftpClient.disconnect();
                trace.debug("FTP Server refused Connection.");
                return false;
            }
        } catch (SocketException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean login() {
        trace.debug("Performing Login... ");
        boolean login = false;
        try {
            // Returns false for rejected credentials; an IOException also leaves login false.
            login = ftpClient.login(getFtpUsername(), getFtpPassword());
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (login) {
            trace.debug("Login Successful!");
        } else {
            trace.debug("Invalid login credentials.");
        }
        return login;
    }

    public boolean changeWorkingDirectory(String directory) {
        boolean changeWorkingDirectory = false;
        try {
            changeWorkingDirectory = ftpClient.changeWorkingDirectory(directory);
            trace.debug("Change Directory to Orders: " + changeWorkingDirectory);
            // ASCII transfer mode is set even when the directory change failed, and it applies to
            // every later retrieveFile call.
            ftpClient.setFileType(FTPClient.ASCII_FILE_TYPE);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return changeWorkingDirectory;
    }

    public FTPFile[] listFiles() {
        // Stays null if the listing throws, so callers get null rather than an empty array on
        // failure.
        FTPFile[] ftpFiles = null;
        try {
            ftpFiles = ftpClient.listFiles();
            int fileCount = 0;
            for (FTPFile ftpFile : ftpFiles) {
                if (ftpFile.getType() == FTPFile.FILE_TYPE) {
                    fileCount = fileCount + 1;
                }
            }
            // Counts of 0 and 1 both use the singular, for example "0 file found."
            String fileString = (fileCount > 1) ? "files" : "file";
            trace.debug(fileCount + " " + fileString + " found.");
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ftpFiles;
    }

    @Nullable
    public File[] downloadFiles(FTPFile[] files) {
        if (files == null || files.length == 0) {
            trace.debug("No file found to download.");
            return null;
        }
        trace.debug("Downloading " + files.length + " files from " + getFtpUrl() + " ftp server.");
        int count = 0;
        // Sized for every entry but filled from index 0 with regular files only; with entries
        // [dir, a, b], slots 0 and 1 hold a and b and slot 2 stays null.
        File[] tempFiles = new File[files.length];
        for (FTPFile ftpFile : files) {
            // only regular files are downloaded, directories are skipped
            if (ftpFile.getType() == FTPFile.FILE_TYPE) {
                count = count + 1;
                String localFileName = ftpFile.getName();
                File file = null;
                try {
                    // The remote name becomes the temp-file prefix; createTempFile throws for a
                    // prefix shorter than three characters, and the catch below logs that.
                    file = File.createTempFile(localFileName, ".txt");
                    trace.debug(count + " Downloading " + localFileName);
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        // retrieveFile signals a failed transfer by returning false, so it is
                        // turned into an IOException to reach the same cleanup path.
                        if (!ftpClient.retrieveFile(ftpFile.getName(), out)) {
                            throw new IOException("Transfer failed for " + localFileName + ": " + ftpClient.getReplyString());
                        }
                    } finally {
                        try {
                            out.close();
                        } catch (IOException ignore) {
                            // do nothing
                        }
                    }
                } catch (Exception e) {
                    trace.error("Failed to download " + localFileName, e);
                    // The partial temp file is removed, and this entry's slot is left null.
                    if (file != null) {
                        file.delete();
                    }
                    file = null;
                }
                tempFiles[count - 1] = file;
            }
        }
        trace.debug("Download completed!");
        // count here includes regular files whose download failed.
        trace.debug(count + " files downloaded to " + getDestinationDir());
        return tempFiles;
    }


    /**
     * The same regular-file count that listFiles logs, returning 0 for a null or empty array.
     */
    public int getOrderFileCount(FTPFile[] files) {
        if (files == null || files.length == 0) {
            return 0;
        } else {
            int fileCount = 0;
            for (FTPFile file : files) {
                if (file.getType() == FTPFile.FILE_TYPE) {
                    fileCount = fileCount + 1;
                }
            }
            return fileCount;
        }
    }

    public String getFtpUrl() {
        return ftpUrl;
    }

    public void setFtpUrl(String ftpUrl) {
        this.ftpUrl = ftpUrl;
    }

    public String getFtpUsername() {
        return ftpUsername;
    }

    public void setFtpUsername(String ftpUsername) {
        this.ftpUsername = ftpUsername;
    }

    public String getFtpPassword() {
        return ftpPassword;
    }

    public void setFtpPassword(String ftpPassword) {
        this.ftpPassword = ftpPassword;
    }

    public String getDestinationDir() {
        return destinationDir;
    }

    public void setDestinationDir(String destinationDir) {
        this.destinationDir = destinationDir;
    }
}
