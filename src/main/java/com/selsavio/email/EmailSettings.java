package com.selsavio.email;

import com.selsavio.cordage.plugins.automation.AutomationException;
import com.selsavio.cordage.util.dbtypes.DBBoolean;

/**
 * Settings source for sending. Both the global Auto-Emailer plugin and automation rule nodes
 * implement it. The CONFIG_ constants are keys passed to getSetting.
 */
public interface EmailSettings {
  /** The getSettingsId() for the from address configuration variable. */
  public static final String CONFIG_SMTP_FROM_EMAIL = "SMTP_FROM_ADDRESS";
  /** The getSettingsId() for the login configuration variable. */
  public static final String CONFIG_SMTP_LOGIN = "SMTP_LOGIN";
  /** The getSettingsId() for the password configuration variable. */
  public static final String CONFIG_SMTP_PASSWORD = "SMTP_PASSWORD";
  /** The getSettingsId() for the host configuration variable. */
  public static final String CONFIG_SMTP_HOST = "SMTP_HOST";
  /** The getSettingsId() for the SSL configuration variable. */
  public static final String CONFIG_SMTP_SSL = "SMTP_SSL";
  /** The getSettingsId() for the TLS configuration variable. */
  public static final String CONFIG_SMTP_TLS = "SMTP_TLS";
  /** The getSettingsId() for the port setting variable. */
  public static final String CONFIG_SMTP_PORT = "SMTP_PORT";

  public Emailer getEmailer();
  
  /**
   * Emailer.getImageFiles joins this directly to each image filename, so it must end with a path
   * separator.
   */
  public String getSettingsPath();
  
  public String getEmailFrom();
  public void setEmailFrom(String emailFrom);
  public String getEmailCC();
  public void setEmailCC(String cc);
  public String getEmailBCC();
  public void setEmailBCC(String bcc);
  public String getEmailReplyTo();
  public void setEmailReplyTo(String replyTo);
  public String getEmailBody();
  public void setEmailBody(String body);
  public String getEmailSubject();
  public void setEmailSubject(String subject);
  public String getEmailImageOffsetsString();
  public void setEmailImageOffsetsString(String offsetsString);
  /**
   * Each offset pairs by index with an entry of getEmailImageFiles, so both arrays must be the
   * same length.
   */
  public int[] getEmailImageOffsets();
  public void setEmailImageOffsets(int[] offsets);
  public String getEmailImageFilesString();
  public void setEmailImageFilesString(String filesString);
  public String[] getEmailImageFiles();
  public void setEmailImageFiles(String[] imageFiles);
  public DBBoolean getEmailIncludeTrackingNumbers();
  public void setEmailIncludeTrackingNumbers(DBBoolean includeTrackingNumbers);
  public void displayAccountWizard();
  public void save() throws AutomationException;
  /**
   * Checked before each send. When it is false, sending is skipped with a console warning.
   */
  public boolean isConfigured();
  /**
   * The port passed to the SMTP client. When SSL is on, it is also used as the SSL port.
   */
  public int getEffectivePort();
  public boolean isAutosave();
}
