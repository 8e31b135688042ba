package com.selsavio.util.ftp;

import java.io.File;
import java.io.IOException;

import org.apache.commons.net.ftp.FTPFile;

/**
 * File-transfer operations shared by protocol clients. An implementation may delay the real
 * connection until login, as the SFTP client does.
 */
public interface FTPTalkClient {
    void connect(String hostAddress) throws FTPTalkException;

    void disconnect() throws FTPTalkException;

    void changeDir(String pathname) throws FTPTalkException;

    void logout();

    LoginResult login(String username, String password) throws IOException, FTPTalkException;

    FTPFile[] listFiles() throws FTPTalkException;

    void downloadFileTo(FTPFile file, File destinationLocalFile) throws FTPTalkException;

    void delete(FTPFile file) throws FTPTalkException;

    void enterLocalPassiveMode();
}
