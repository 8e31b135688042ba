package com.selsavio.plugins.modules.ftp;

import com.selsavio.cordage.util.Base64;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.registration.KeyHandler;

import java.net.MalformedURLException;
import java.net.URL;

import org.jetbrains.annotations.Nullable;

public class FTPSettings {

    /**
     * Read once at class load, so FTPPlugin.initialize must have run before any method here is
     * first called; otherwise every lookup dereferences null.
     */
    private static FTPPlugin instance = FTPPlugin.getInstance();

    private static String decode(String encrypted) {
        byte[] data = Base64.base64Decode(encrypted);
        // new String with no charset uses the platform default, as does getBytes in encode, so the
        // round trip relies on both sides sharing it.
        String unencrypted = new String(KeyHandler.bogoDecrypt(data));
        return unencrypted;
    }

    private static String encode(String unencrypted) {
        byte[] data = KeyHandler.bogoEncrypt(unencrypted.getBytes());
        String b64 = Base64.base64Encode(data);
        return b64;
    }

    private static final String PREF_HOST = "HOST";
    private static final String PREF_PORT = "PORT";
    private static final String PREF_USERNAME = "USERNAME";
    private static final String PREF_PASSWORD = "PASSWORD";
    private static final String PREF_FOLDER = "FOLDER";

    
    private FTPSettings() {}

    public static String getFolder() {
        String folder = instance.getSetting(PREF_FOLDER);
        if (folder != null) {
            return folder;
        }
        return "./";
    }

    public static String getHost() {
        String host = instance.getSetting(PREF_HOST);
        if (host != null) {
            return host;
        }
        return "ftp://";
    }

    @Nullable
    public static String getPort() {
        return DBString.of(instance.getSetting(PREF_PORT)).toString("");
    }

    public static void setPort(String port) {
        instance.setSetting(PREF_PORT,
                DBString.of(port).toString(null));

    }

    public static String getPassword() {        
        String password = instance.getSetting(PREF_PASSWORD);
        if (password != null) {
            return decode(password);
        }
        return "";
    }

    public static URL getUploadURL(String targetFile) throws MalformedURLException {

        return FtpUrl.create(
                getHost(),
                getPort(),
                getFolder(),
                targetFile,
                getUser(),
                getPassword());
    }

    public static String getUser() {
        String user = instance.getSetting(PREF_USERNAME);
        if (user != null) {
            return decode(user);
        }
        return "";
    }

    public static boolean isConfigured() {
        // Only the host key is checked, so a stored host with an empty user or folder still counts
        // as configured.
        return instance.getSetting(PREF_HOST) != null;
    }

    public static void setFTPdata(String user, String pass, String hostName, String port, String folder) {
        instance.setSetting(PREF_USERNAME, encode(user));

        instance.setSetting(PREF_PASSWORD, encode(pass));

        instance.setSetting(PREF_FOLDER, folder);

        instance.setSetting(PREF_HOST, hostName);

        instance.setSetting(PREF_PORT, port);
    }

}
