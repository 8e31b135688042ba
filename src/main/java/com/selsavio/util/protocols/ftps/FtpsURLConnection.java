/*
 * Opens an FTPS session for a URL and exposes the file named by the URL path as a download or
 * upload stream. connect logs in with the URL's user info or anonymously, protects the data
 * channel, and switches to passive mode and binary type. While the client stays connected, connect
 * does nothing. getInputStream and getOutputStream call connect first, then wrap the transfer
 * stream so that closing it also disconnects the shared client. setConnectTimeout must be called
 * before connect, because only connect reads the stored timeout.
 */
package com.selsavio.util.protocols.ftps;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.log4j.Logger;

public class FtpsURLConnection extends URLConnection {
    static private final Logger trace=Logger.getLogger("trace");
    private final Proxy proxy;
    /**
     * Created by connect and shared by both stream methods and their wrappers.
     */
    private FTPSClient ftps;
    private Output out;
    private InputStream in;
    private int timeout;

    public FtpsURLConnection(URL url, Proxy proxy) {
        super(url);
        this.proxy = proxy;
    }

    @Override
    public void connect() throws IOException {
        // Skips all setup when an earlier call already connected, so opening a stream after
        // connect reuses that session.
        if (ftps!=null && ftps.isConnected())
            return;

        ftps = new FTPSClient();
        ftps.setConnectTimeout(timeout);

        trace.info("Connecting to "+getURL().getHost());
        // A port of -1 means the URL names none, so the client's default port is used.
        if (getURL().getPort()!=-1)
            ftps.connect(getURL().getHost(), getURL().getPort());
        else
            ftps.connect(getURL().getHost());

        String username;
        String password;

        // User info must contain a colon: "bob:p%40ss" decodes to user "bob" and password "p@ss",
        // while "bob" alone falls back to anonymous with an empty password.
        if (getURL().getUserInfo()!=null && getURL().getUserInfo().contains(":")) {
            String[] login = getURL().getUserInfo().split(":");
            username = URLDecoder.decode(login[0], "UTF-8");
            password = URLDecoder.decode(login[1], "UTF-8");
        }
        else {
            username = "anonymous";
            password = "";
        }

        // Checks the server greeting from connect before any login attempt.
        int reply = ftps.getReplyCode();

        if(!FTPReply.isPositiveCompletion(reply)) {
            ftps.disconnect();
            throw new IOException(String.format("FTP server refused connection (%d)", reply));
        }

        trace.info("Logging in as "+username);

        boolean loginSuccessfully= ftps.login(username, password);
        reply = ftps.getReplyCode();
        // Both the reply code and the login result are checked, and each failure disconnects
        // before throwing.
        if(!FTPReply.isPositiveCompletion(reply)) {
            ftps.disconnect();
            throw new IOException(String.format("Unable to login (%d)", reply));
        }
        if (!loginSuccessfully) {
            ftps.disconnect();
            throw new IOException("Login failed");
        }

        // The data channel is protected like the control channel: PBSZ 0, then PROT P.
        try {
            ftps.execPBSZ(0);
            ftps.execPROT("P");
        } catch (IOException e) {
            // Disconnects before rethrowing so a failed protection setup does not leave the
            // session connected.
            ftps.disconnect();
            throw e;
        }

        // The returned directory is not used; only the reply code decides success.
        ftps.pwd();
        reply = ftps.getReplyCode();
        if(!FTPReply.isPositiveCompletion(reply)) {
            ftps.disconnect();
            throw new IOException(String.format("Unable to pwd (%d)", reply));
        }

        ftps.pasv();
        reply = ftps.getReplyCode();
        if(!FTPReply.isPositiveCompletion(reply)) {
            ftps.disconnect();
            throw new IOException(String.format("Unable to PASV (%d)", reply));
        }
        ftps.enterLocalPassiveMode();

        // Binary type keeps file bytes unchanged instead of translating line endings.
        ftps.setFileType(FTP.BINARY_FILE_TYPE);
    }

    /**
     * Closes the wrapped stream and then disconnects the client, so closing one stream ends the
     * whole session.
     */
    private static class Input extends FilterInputStream {
        private final FTPSClient ftps;
        public Input(FTPSClient ftps, InputStream in) {
            super(in);
            this.ftps = ftps;
        }

        @Override
        public void close() throws IOException {
            super.close();
            ftps.disconnect();
        }
    }

    /**
     * Same close order as Input, applied to uploads.
     */
    private static class Output extends FilterOutputStream {
        private final FTPSClient ftps;
        public Output(FTPSClient ftps, OutputStream out) {
            super(out);
            this.ftps = ftps;
        }

        @Override
        public void close() throws IOException {
            super.close();
            ftps.disconnect();
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        connect();
        if(in==null) {
            trace.info("Opening download stream for "+getURL().getFile());
            // retrieveFileStream returns null when the transfer is refused, and the reply string
            // then supplies the error text.
            final InputStream ftpsinput = ftps.retrieveFileStream(getURL().getFile());
            in = new Input(ftps, ftpsinput);
            final String reply = ftps.getReplyString();
            if (ftpsinput == null) {
                ftps.disconnect();
                throw new IOException(String.format("Unable to open download stream: %s", reply));
            }
        }
        // Cached, so later calls return the same stream.
        return in;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        connect();
        if(out==null) {
            trace.info("Opening upload stream for "+getURL().getFile());
            // A null result means the upload was refused, and the reply text gives the reason.
            final OutputStream ftpsOutput = ftps.storeFileStream(getURL().getFile());
            out = new Output(ftps, ftpsOutput);
            final String reply = ftps.getReplyString();
            if (ftpsOutput == null) {
                ftps.disconnect();
                throw new IOException(String.format("Unable to open upload stream: %s", reply));
            }
        }
        return out;
    }

    @Override
    public void setConnectTimeout(int timeout) {
        // Only stored here; connect passes it to the client.
        this.timeout=timeout;
    }
}
