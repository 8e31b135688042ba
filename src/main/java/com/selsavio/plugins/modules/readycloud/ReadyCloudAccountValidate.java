/*
 * Checks a username and password by running ReadyCloud's authenticate task to completion and
 * reporting its Boolean result, with a fixed message for failure.
 */
package com.selsavio.plugins.modules.readycloud;

import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.readycloud.ReadyCloudAPI;
import com.selsavio.registration.accounts.ValidateAccount;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ReadyCloudAccountValidate extends ValidateAccount {
    private static final Logger log = Logger.getLogger(ReadyCloudAccountValidate.class);

    private final String password;
    private final String username;

    public ReadyCloudAccountValidate(String username, String password) {
        super("Validate ReadyCloud Account...");
        this.username = username;
        this.password = password;
    }

    public Object call() throws Exception {
        return validate();
    }

    protected boolean validate() {
        try {
            // start().finish() runs the task to its end before returning. Any exception gives
            // false, including a failed cast of a non-Boolean result or unboxing a null one.
            BackgroundTask authTask = ReadyCloudAPI.getInstance().createAuthenticateTask(username, password, false);
            authTask.start().finish();
            return (Boolean) authTask.getResult();
        } catch (Exception ex) {
            return false;
        }
    }

    @NotNull
    public String getErrorMessage() {
        return "Credentials are not valid.";
    }
}
