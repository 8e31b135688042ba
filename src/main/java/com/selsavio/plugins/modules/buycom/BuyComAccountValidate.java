/*
 * Checks Buy.com FTP credentials by connecting to the host, switching to active mode, logging in
 * and logging out. The login result becomes the result of call. A failed connection or any other
 * exception is logged and reported as false.
 */
package com.selsavio.plugins.modules.buycom;

import com.selsavio.registration.accounts.ValidateAccount;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class BuyComAccountValidate extends ValidateAccount {

    private static final Logger log = Logger.getLogger(BuyComAccountValidate.class);

    private final String url, password, username;

    public BuyComAccountValidate(String url, String username, String password) {
        super("Validate Buy.com Account...");
        this.url = url;
        this.username = username;
        this.password = password;
    }

    @Override
    public Object call() throws Exception {
        return validate();
    }

    /**
     * The login result is kept before logout; an exception thrown by logout still reaches the
     * catch and turns the result into false.
     */
    protected boolean validate() {
        try {
            FTPClient ftp = new FTPClient();
            ftp.connect(url);
            ftp.enterLocalActiveMode();
            boolean success = ftp.login(username, password);
            ftp.logout();
            return success;
        } catch (Exception ex) {
            log.error(ex, ex);
            return false;
        }
    }

    @Override
    @NotNull
    public String getErrorMessage() {
        // Fixed message, whatever the reason validation failed.
        return "Credentials are not valid.";
    }
}
