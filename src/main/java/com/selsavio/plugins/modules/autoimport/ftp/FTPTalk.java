/*
 * Drives one FTP session from a URL and delegates the protocol work to an FTPTalkClient. run
 * connects to the URL's host and port, optionally switches to passive mode, and logs in. It then
 * changes to the URL's directory and gives the URL's file name to the conversation before calling
 * it. Once login has been attempted, a finally block disconnects. Login failures go to
 * ftpReloginHandler, a public field whose replacement can decide to retry. The listing, download
 * and delete methods forward to the client and are available to the conversation through the
 * FTPTalk it receives.
 */
package com.selsavio.plugins.modules.autoimport.ftp;

import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.util.ftp.FTPTalkClient;
import com.selsavio.util.ftp.FTPTalkException;
import com.selsavio.util.ftp.LoginResult;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class FTPTalk {
  private final Logger trace = Logger.getLogger("trace");
  private final FTPTalkClient ftp;
  private String url;
  private URL theURL;
  public FTPReloginHandler ftpReloginHandler = new FTPReloginHandler();
  @Nullable
  private String username = null;
  private String password = null;
  private boolean passiveMode = false;

  public FTPTalk(FTPTalkClient ftp) {
    this.ftp = ftp;
  }

  /**
   * Returns true when the handler wants another attempt; the default handler always declines.
   */
  public boolean reloginNeeded(String previousLoginFailureMessage) {
    return ftpReloginHandler.changeLoginSettings(previousLoginFailureMessage);
  }

  public void run(FTPConversation conversation) throws Exception {
    trace.debug("Started talk");

    connect();

    // Passive mode is switched on after connect and before login, from the flag set through
    // setPassiveMode.
    if (isPassiveMode())
      ftp.enterLocalPassiveMode();

    try {
      if (login()) {
        changeDirToSpecifiedUrlPath();

        String fileName = extractFileNameFromUrlPath();
        conversation.setFileName(fileName);
        conversation.run(this);
        ftp.logout();
      }
    }
    finally {
      ftp.disconnect();
    }
  }

  public boolean isPassiveMode() {
    return passiveMode;
  }

  public void setPassiveMode(boolean passiveMode) {
    this.passiveMode = passiveMode;
  }

  private String extractFileNameFromUrlPath() {
    String dir = theURL.getPath();
    if (dir == null || dir.length() == 0)
      return null;
    // The last segment keeps its leading slash, so "/in/orders.csv" gives "/orders.csv". A dot in
    // that segment marks it as a file name, and substring(1) drops the slash.
    String endPath = dir.substring(dir.lastIndexOf('/'));
    return endPath.contains(".") ? endPath.substring(1) : null;
  }

  private void changeDirToSpecifiedUrlPath() throws FTPTalkException {
    String dir = theURL.getPath();
    String fileName = extractFileNameFromUrlPath();
    if (fileName != null)
      dir = dir.substring(0, dir.lastIndexOf('/'));
    if (DBString.of(dir).isNotEmpty()) {
      // The leading slash is dropped so the directory is sent as relative: "in" rather than "/in".
      dir = dir.substring(1);
      ftp.changeDir(dir);
    }
  }

  /**
   *
   * @return true if login successfully performed
   * @throws FTPTalkException - for any ftp problem
   */
  private boolean login() throws FTPTalkException {
    try {
      // Without a username, the handler is asked first with a null message. If it declines, no
      // login is attempted and run skips the conversation.
      if (username == null)
        if (!reloginNeeded(null))
          return false;
      LoginResult loginResult = ftpLogin();
      // Each failed attempt passes the server's reply text to the handler. The loop repeats until
      // login succeeds or the handler returns false, re-reading the username and password on every
      // try.
      while (!loginResult.success)
        if (reloginNeeded(loginResult.errorMessage))
          loginResult = ftpLogin();
        else
          return false;
      return true;
    }
    catch (IOException e) {
      throw new FTPTalkException(e);
    }
  }

  private LoginResult ftpLogin() throws IOException, FTPTalkException {
    trace.debug("Logging in using username: " + getUsername());
    String username = getUsername();
    String password = getPassword();
    return ftp.login(username, password);
  }

  private void connect() throws FTPTalkException {
    try {
      // setUrl must be called before run; a malformed URL is wrapped in FTPTalkException.
      theURL = new URL(url);
    }
    catch (MalformedURLException e) {
      throw new FTPTalkException(e);
    }
    String host = theURL.getHost();

    // URL.getPort returns -1 when the URL names no port, and FTPTalkFTPCommonsClient maps that to
    // the default FTP port.
    ftp.setPort(theURL.getPort());
    ftp.connect(host);
  }

  public FTPFile[] listFiles() throws FTPTalkException {
    return ftp.listFiles();
  }

  public FTPFile[] listFiles(final FilenameFilter filter) throws FTPTalkException {
    Collection<FTPFile> files = CollectionUtils.select(Arrays.asList(listFiles()),
      new Predicate() {
        public boolean evaluate(Object ftpFileAsObject) {
          FTPFile file = (FTPFile) ftpFileAsObject;
          // The directory argument is null, so the filter may rely only on the name, as
          // OrderFileImportFilenameFilter does.
          return filter.accept(null, file.getName());
        }
      });
    trace.debug("Found " + files.size() + " for given filter");
    return files.toArray(new FTPFile[0]);
  }

  public void downloadFileTo(FTPFile file, File destinationLocalFile) throws FTPTalkException {
    ftp.downloadFileTo(file, destinationLocalFile);
  }

  public void delete(FTPFile file) throws FTPTalkException {
    ftp.delete(file);
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getUsername() {
    return username;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getPassword() {
    return password;
  }

  /**
   * Returns true for text that java.net.URL parses with the protocol ftp or sftp, ignoring case;
   * text that fails to parse yields false.
   */
  public static boolean isFtpOrSFtpUrl(String text) {
    try {
      URL url = new URL(text);
      return "ftp".equalsIgnoreCase(url.getProtocol()) || "sftp".equalsIgnoreCase(url.getProtocol());
    }
    catch (MalformedURLException e) {
      return false;
    }
  }
}
