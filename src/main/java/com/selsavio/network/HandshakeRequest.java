/*
 * Numbered request carrying the client's id, computer name, license and password. The version
 * string and number are not passed in; they are filled from the running application at
 * construction.
 */
package com.selsavio.network;

import com.selsavio.base.Application;

public class HandshakeRequest extends NumberedRequest {
    public final String clientId;
    public final String clientVersion;
    public final long clientVersionNumber;
    public final String clientComputerName;
    public final String clientLicense;
    public final String clientPassword;

    /**
     * Passes null for all four arguments but still reads the version from the running application.
     */
    @Deprecated
    protected HandshakeRequest() {
        this(null, null, null, null);
    }

    public HandshakeRequest(final String id, final String name, final String license, final String password) {
        super();
        clientId = id;
        clientVersionNumber = Application.getSharedApplication().getNumericVersion();
        clientVersion = Application.getVersionString();
        clientComputerName = name;
        clientLicense = license;
        clientPassword = password;
    }
}
