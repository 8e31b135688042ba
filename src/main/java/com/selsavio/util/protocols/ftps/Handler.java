/*
 * Gives URLs handled here a new FtpsURLConnection on each openConnection call, and the overload
 * without a proxy passes null as the proxy.
 */
package com.selsavio.util.protocols.ftps;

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
        return new FtpsURLConnection(url, proxy);
    }
}
