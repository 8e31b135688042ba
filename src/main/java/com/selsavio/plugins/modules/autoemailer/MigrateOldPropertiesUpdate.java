/*
 * Migrates auto-emailer settings from a legacy Java-serialized map file into the plugin's
 * settings, once, during plugin startup. run acts only when the sender setting is still null and
 * the file exists; it copies each known key through the plugin's setters, or queues a startup
 * message if the file can't be read. The file is then deleted either way, so a failed read is not
 * retried on later starts.
 */
package com.selsavio.plugins.modules.autoemailer;

import com.selsavio.base.StartupMonitor;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.ui.messageconsole.MessageConsole;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class MigrateOldPropertiesUpdate {
    private static Logger log = Logger.getLogger(MigrateOldPropertiesUpdate.class);
    private static Logger trace = Logger.getLogger("trace");

    /**
     * Evaluated when the class first loads, so AutoEmailerPlugin.instance must already be set or
     * getInstance() returns null and this throws.
     */
    public static final String SETTINGS_FILE_PATH = AutoEmailerPlugin.getInstance().getSettingsPath() + "emailer.dat";

    private final AutoEmailerPlugin autoEmailer;

    public MigrateOldPropertiesUpdate(AutoEmailerPlugin autoEmailer){
        this.autoEmailer = autoEmailer;
    }

    public void run(){
        // A null sender is the sign that settings were never written, so existing settings are
        // never overwritten.
        if (autoEmailer.getEmailFrom() == null && new File(SETTINGS_FILE_PATH).exists()) {
            trace.info("Auto Emailer settings is empty, but old settings found in " + SETTINGS_FILE_PATH + ". Migrating old settings.");
            Map<String, Object> properties = load();
            if (properties == null){
                // Deferred so the message appears once startup finishes rather than during plugin
                // initialization.
                StartupMonitor.addStartupEvent(new Runnable() {
                    public void run() {
                        MessageConsole.logOther("Auto Emailer", "Unable to restore settings during upgrade.");
                    }
                });
            } else {
                autoEmailer.setEmailFrom((String) properties.get("from"));
                autoEmailer.setEmailCC((String) properties.get("cc"));
                autoEmailer.setEmailReplyTo((String) properties.get("replyTo"));
                autoEmailer.setEmailSubject((String) properties.get("subject"));
                autoEmailer.setEmailBody((String) properties.get("body"));
                // Each cast must match the stored type; for example "offsets" must hold an int[]
                // and "tracking" a String, or a ClassCastException aborts the copy.
                autoEmailer.setEmailImageOffsets((int[]) properties.get("offsets"));
                autoEmailer.setEmailImageFiles((String[]) properties.get("imageFiles"));
                // A missing or non-"true" tracking value parses to false.
                autoEmailer.setEmailIncludeTrackingNumbers(DBBoolean.of(Boolean.parseBoolean((String)properties.get("tracking"))));
            }

            // The file is removed whether or not loading succeeded.
            boolean deleteSuccessfully = new File(SETTINGS_FILE_PATH).delete();
            trace.info("Old settings file " + SETTINGS_FILE_PATH + " removed: " + deleteSuccessfully);
        }
    }

    /**
     * @return null if the file can't be read for some reason
     */
    @Nullable
    public Map<String, Object> load() {
        FileInputStream istream = null;
        try {
            // A missing file returns null quietly; both read failures below are logged and also
            // return null.
            istream = new FileInputStream(SETTINGS_FILE_PATH);
        } catch (FileNotFoundException e) {
            //Don't log here -- a missing file is not an error
            return null;
        }

        try {
            ObjectInputStream objectIn = new ObjectInputStream(istream);
            // The unchecked cast assumes the serialized root object is a string-keyed map.
            return (Map<String, Object>) objectIn.readObject();
        } catch (IOException e) {
            log.error("Couldn't create input stream for Auto-Emailer Plugin settings.", e);
            return null;
        } catch (ClassNotFoundException e) {
            log.error("Couldn't read settings object for Auto-Emailer Plugin.", e);
            return null;
        } finally {
            if (istream != null) {
                try {
                    istream.close();
                } catch (IOException e) {
                    //ignored; nothing more is read from the stream
                }
            }
        }
    }
}
