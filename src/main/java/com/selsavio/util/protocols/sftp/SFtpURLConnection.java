/*
 * Connection stub whose connect always throws UnsupportedOperationException, so connecting to any
 * URL it is given fails.
 */
package com.selsavio.util.protocols.sftp;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class SFtpURLConnection extends URLConnection {
    protected SFtpURLConnection(URL url) {
        super(url);
    }

    @Override
    public void connect() throws IOException {
        throw new UnsupportedOperationException("SFTP URL connection not supported");
    }
}
