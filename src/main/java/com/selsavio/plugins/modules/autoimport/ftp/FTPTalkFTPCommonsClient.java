/*
 * Implements FTPTalkClient on top of an Apache Commons Net FTPClient held for the object's whole
 * life. Each operation wraps IOExceptions in FTPTalkException. Commands whose failure shows only
 * in the reply code, such as changing directory and deleting, check that code and throw with the
 * server's reply text. The port must be set before connect, and login reports failure through a
 * LoginResult instead of throwing.
 */
package com.selsavio.plugins.modules.autoimport.ftp;

import com.selsavio.util.ftp.FTPTalkClient;
import com.selsavio.util.ftp.FTPTalkException;
import com.selsavio.util.ftp.LoginResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class FTPTalkFTPCommonsClient implements FTPTalkClient {
  private Logger log = Logger.getLogger(FTPTalkFTPCommonsClient.class);
  private Logger trace = Logger.getLogger("trace");
  private FTPClient ftp = new FTPClient();
  private String host;
  /**
   * -1 means no port was given, and connect then uses FTP.DEFAULT_PORT.
   */
  private int port = -1;

  public void connect(String host) throws FTPTalkException {
    try {
      trace.debug("Connecting to " + host);
      this.host = host;
      // Both timeouts are one minute (60000 ms): one for opening the connection, one for waits on
      // data transfers.
      ftp.setConnectTimeout(1 * 60 * 1000);
      ftp.setDataTimeout(1 * 60 * 1000);

      ftp.connect(host, port == -1 ? FTP.DEFAULT_PORT : port);
    }
    catch (Exception e) {
      throw new FTPTalkException(e);
    }
  }

  public void setPort(int port) {
    this.port = port;
  }

  public void disconnect() throws FTPTalkException {
    try {
      ftp.disconnect();
    }
    catch (IOException e) {
      throw new FTPTalkException(e);
    }
  }

  public void changeDir(String dir) throws FTPTalkException {
    try {
      trace.debug("Changing dir to " + dir);
      ftp.cwd(dir);
    }
    catch (IOException e) {
      throw new FTPTalkException(e);
    }
    // cwd returns the reply instead of throwing when the server refuses, so the reply code is
    // checked here.
    if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
      throw new FTPTalkException(ftp.getReplyString());
    }
  }

  /**
   * An IOException during logout is only logged and not rethrown.
   */
  public void logout() {
    try {
      trace.debug("Logout from " + host);
      ftp.logout();
    }
    catch (IOException e) {
      log.error(e, e);
    }
  }

  public LoginResult login(String username, String password) throws IOException {
    // The boolean result of login is ignored. Success is judged from the last reply code, and on
    // failure the reply text becomes the error message.
    ftp.login(username, password);

    LoginResult loginResult = new LoginResult();
    loginResult.success = FTPReply.isPositiveCompletion(ftp.getReplyCode());
    if (!loginResult.success)
      loginResult.errorMessage = ftp.getReplyString();
    return loginResult;
  }

  public FTPFile[] listFiles() throws FTPTalkException {
    FTPFile files[];
    try {
      files = ftp.listFiles();
      trace.debug("Found " + files.length + " files");
    }
    catch (IOException e) {
      throw new FTPTalkException(e);
    }
    return files;
  }

  public void downloadFileTo(@NotNull FTPFile file, File destinationLocalFile) throws FTPTalkException {
    trace.debug("Downloading file " + file.getName() + " to " + destinationLocalFile);
    try {
      // Creates or truncates the local file before the transfer starts.
      FileOutputStream out = new FileOutputStream(destinationLocalFile);
      try {
        // retrieveFile does not throw on a failed transfer, so its result is turned into an exception.
        if (!ftp.retrieveFile(file.getName(), out)) {
          throw new FTPTalkException(ftp.getReplyString());
        }
      }
      finally {
        // Close errors are logged, not thrown, so they do not replace the transfer's own outcome.
        try {
          out.close();
        }
        catch (IOException e) {
          log.error(e);
        }
      }
    }
    catch (Exception e) {
      // Every exception, including the FTPTalkException thrown for a failed transfer, is wrapped
      // again in a new FTPTalkException.
      throw new FTPTalkException(e);
    }
  }

  public void delete(FTPFile file) throws FTPTalkException {
    try {
      // The file is addressed by its bare name, so it refers to the current remote directory
      // entered through changeDir.
      ftp.deleteFile(file.getName());
    }
    catch (IOException e) {
      throw new FTPTalkException(e);
    }
    // As with cwd, a refused delete shows only in the reply, so the code is checked and the reply
    // text thrown.
    if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
      throw new FTPTalkException(ftp.getReplyString());
    }
    trace.debug("File " + file.getName() + " was deleted successfully");
  }

  public void enterLocalPassiveMode() {
    ftp.enterLocalPassiveMode();
  }
}
