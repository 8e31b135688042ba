/*
 * Declares the operations a file-transfer client offers: connecting to a host, logging in,
 * changing and listing the remote directory, downloading and deleting remote files, and logging
 * out, with remote entries described as Commons Net FTPFile objects.
 */
package com.selsavio.util.ftp;

import java.io.File;
import java.io.IOException;

import org.apache.commons.net.ftp.FTPFile;

public interface FTPTalkClient {
    void connect(String hostAddress) throws FTPTalkException;

    /** Sets the port to connect to, -1 for the protocol's standard port. */
    void setPort(int port);

    void disconnect() throws FTPTalkException;

    void changeDir(String pathname) throws FTPTalkException;

    void logout();

    LoginResult login(String username, String password) throws IOException, FTPTalkException;

    FTPFile[] listFiles() throws FTPTalkException;

    void downloadFileTo(FTPFile file, File destinationLocalFile) throws FTPTalkException;

    void delete(FTPFile file) throws FTPTalkException;

    void enterLocalPassiveMode();
}
