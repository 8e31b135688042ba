/*
 * Replaces HttpRequest's fetch with canned bytes keyed by the exact URL string, ignoring
 * credentials; setReturnForUrl registers a response and replaces any earlier one, and an
 * unregistered URL raises IOException.
 */
package com.selsavio.util;

import com.selsavio.cordage.util.HttpRequest;

import java.io.IOException;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

public class MockHttpRequest extends HttpRequest {
    
    @NotNull
    public HashMap<String, byte[]> perUrlBytes = new HashMap<String, byte[]>();

    @Override
    public byte[] getWebBytes(String inURL, String credentials) throws IOException {
        if (perUrlBytes.containsKey(inURL)) {
            return perUrlBytes.get(inURL);
        } else
            throw new IOException("No sucn URL found: " + inURL);
    }
    
    public void setReturnForUrl(String inUrl, byte[] sampleBytes) {
        perUrlBytes.put(inUrl, sampleBytes);
    }
}
