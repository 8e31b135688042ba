/*
 * Returns a new SFtpURLConnection on each openConnection call; the proxy argument is not passed to
 * the connection.
 */
package com.selsavio.util.protocols.sftp;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import org.jetbrains.annotations.NotNull;

public class Handler extends URLStreamHandler {
    @NotNull
    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        return openConnection(url, null);
    }
    @NotNull
    @Override
    protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        return new SFtpURLConnection(url);

    }
}
