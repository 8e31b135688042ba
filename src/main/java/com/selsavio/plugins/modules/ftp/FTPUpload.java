package com.selsavio.plugins.modules.ftp;

import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.util.SUtility;
import com.selsavio.util.ftp.FTPTalkSFTPClient;
import com.selsavio.util.ftp.LoginResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Uploads one file to the URL, over SFTP when the scheme is sftp and otherwise through the URL's
 * own connection.
 */
public class FTPUpload {
  private static Logger log = Logger.getLogger(FTPUpload.class);

  @Nullable
  protected URLConnection urlc;
  private final URL url;

  private static final Exception invalidTargetPath = new Exception("The FTP server rejected the upload. Please check your path setting,\n or contact your system administator and ensure that you have write\n permissions for the given folder.");
  private static final LoginException loginException = new LoginException("Unable to log into the FTP server. Please check your login,\npassword, and host settings.");
  /**
   * Message fragments mapped to user-facing exceptions; several keys share one exception instance.
   */
  private final Map<String, Exception> knownExceptions = CoreUtil.map(new Object[] {
      "login", loginException,
      "Not logged in", loginException,
      "550", invalidTargetPath,
      "450", invalidTargetPath,
      "553", invalidTargetPath}, String.class, Exception.class);
  
  public FTPUpload(URL url) {
    this.url = url;
  }

  /**
   * Creates a connection to the {@code url} and returns the
   * {@link OutputStream} used to write data to that URL. The caller is responsible
   * for closing the stream.
   * 
   * @return the OutputStream to upload bytes to the target machine
   * @throws Exception
   *           if the connection cannot be established
   */
  protected OutputStream openUploadStream() throws Exception {
    urlc = url.openConnection();
    // Bounds only the connect phase to 3000 ms, not reads or writes.
    urlc.setConnectTimeout(3000);
    OutputStream os = null;
    try {
      urlc.connect();
      os = urlc.getOutputStream();
    } catch (UnknownHostException unknownHost) {
      throw new Exception("Unknown host " + unknownHost.getMessage() + ". Please check your host setting.");
    } catch (IOException e) {
      tryToGuessAnExceptionAndThrow(e);
    }
    // Null only when the IOException branch did not throw, which tryToGuessAnExceptionAndThrow
    // never allows.
    return os;
  }

  /**
   * Throws a user-friendly exception matching the message of {@code e}, or a
   * generic one wrapping {@code e} if none matches.
   */
  private void tryToGuessAnExceptionAndThrow(IOException e) throws Exception {
    Exception known = SUtility.getMatchingValue(e.getMessage(), knownExceptions);
    if (known != null) {
      throw known;
    } else {
      Exception generic = new Exception("There was an error when trying to transfer your CSV data."
          + (e.getMessage() != null
              ? "\n" + e.getMessage()
              : ""));
      generic.initCause(e);
      throw generic;
    }
  }
  
  protected void close() {
    urlc = null;
  }

  public void uploadFileToServer(File file) throws Exception {
    File localfile = file;
    if ("sftp".equalsIgnoreCase(url.getProtocol())) {
      sftpUpload(localfile);
      return;
    }
    // Errors opening the stream or the file propagate; errors while copying are logged and
    // rethrown to the caller.
    OutputStream os = openUploadStream();
    FileInputStream is = new FileInputStream(localfile);
    try {
      // Copies in 16 KB chunks until read returns zero or -1 at end of file.
      byte[] buf = new byte[16 * 1024];
      while (os != null) {
        int c = is.read(buf);
        if (c <= 0)
          break;
        os.write(buf, 0, c);
      }
      if (os != null) {
        os.close();
      }
      is.close();
      close();
    } catch (Exception e) {
      log.error(e, e);
      throw e;
    }
  }

  public void sftpUpload(File file) throws Exception {
    FTPTalkSFTPClient sftp = new FTPTalkSFTPClient();

    try {
      sftp.connect(url.getHost());
      String p = FTPSettings.getPort();
      // A blank or absent port gives -1; a non-numeric port throws NumberFormatException, which
      // the catch below turns into logout and disconnect.
      int port = p == null || "".equals(p.trim()) ? -1 : Integer.parseInt(p);
      sftp.setPort(port);
      LoginResult login = sftp.login(FTPSettings.getUser(), FTPSettings.getPassword());
      if (!login.success) {
        sftp.logout();
        sftp.disconnect();
        throw new Exception(login.errorMessage);
      }

      // The leading slash is dropped, so the path is taken relative to the login directory.
      sftp.uploadFile(file, url.getPath().substring(1));
    } catch (Exception ex) {
      sftp.logout();
      sftp.disconnect();
      throw ex;
    }
  }
}
