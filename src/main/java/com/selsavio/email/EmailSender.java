package com.selsavio.email;

import com.selsavio.cordage.email.TemplateEngine;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.plugins.Plugin;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.orders.OrderService;
import com.selsavio.plugins.PluginManager;
import com.selsavio.ui.messageconsole.MessageConsole;

import javax.mail.AuthenticationFailedException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * This class sends email over SMTP.
 */
public class EmailSender {
  private static final Logger log = Logger.getLogger(EmailSender.class);
  private static final Logger trace = Logger.getLogger("trace");
  private static final TemplateEngine templateEngine = new TemplateEngine();

  /**
   * Recognised causes are rewrapped with a short message, and the original cause is kept. Anything
   * else is rethrown unchanged.
   */
  public static void sendEmailWithImprovedErrors(Email email) throws EmailException {
    try {
      email.send();
    } catch (EmailException e) {
      Throwable cause = e.getCause();
      if (cause != null) {
        if (cause instanceof AuthenticationFailedException) {
          throw new EmailException("Authentication failed.", cause);
        } else if (cause.getMessage() != null
            && cause.getMessage().contains("Could not connect to SMTP host")) {
          //
          // Thrown if the hostname or port is not correct.
          //
          throw new EmailException("Could not connect to email server.", cause);
        }
      }
      // Also covers an EmailException that has no cause.
      throw e;
    }
  }

  /**
   * Sends an email and returns a reasonable error message if an exception occurs.
   *
   * @param email The email to send.
   * @return An descriptive error message. Null is returned if an exception did 
   * not occur.
   */
  public static @Nullable String sendEmailReturnStatus(Email email) {
    try {
      sendEmailWithImprovedErrors(email);
    } catch (EmailException e) {
      log.error(e, e);
      String errorMessage = e.getMessage();
      if (errorMessage == null) errorMessage = "";
      return (errorMessage);
    }
    return (null);
  }

  /**
   * Prepares, and sends a confirmation email to the shipping address, or to
   * the billing address if the shipping address has no email.
   *
   * @param emailer An emailer to send.
   * @param order The order to send the the email to.
   * @throws IllegalArgumentException if order is null.
   * @throws EmailException if no email address is available, or there is an
   *         error preparing or sending the confirmation email.
   */
  public static void prepAndSendEmail(Emailer emailer, Order order) throws EmailException {
    if (order == null) throw new IllegalArgumentException("null order");

    // Assumes the order always has a shipping address and a billing address that are non-null.
    DBString toEmail = order.getShippingAddress().getEmail();
    DBString toName = order.getShippingAddress().getName();

    /** If the shipping email is empty, use the billing email. */
    if (toEmail.isEmpty()) {
      toEmail = order.getBillingAddress().getEmail();
      // The name switches together with the email, so the recipient's name always matches the
      // address used.
      toName = order.getBillingAddress().getName();

      if (toEmail.isEmpty()) {
        throw (new EmailException("No shipping or billing email address available."));
      }
    }

    try {
      // toName.toString("") yields an empty name when none is set.
      prepAndSendEmail(emailer, order, toEmail.toString(), toName.toString(""));
    } catch (EmailException ex) {
      // Only address-parse failures are handled here. The user is told on the console and no
      // exception reaches the caller. Every other EmailException is rethrown.
      if (!(ex.getCause() instanceof AddressException)) throw ex;
      log.error(ex.getMessage(), ex);
      String falseEmail = ((AddressException)ex.getCause()).getRef();
      MessageConsole.addLineToHeader("Other Messages", "Invalid Email Address",
          String.format("`%s` is not a valid email address for " + order + ".", falseEmail));
    }
  }

  /**
   * Prepares, and sends a confirmation email to the given address.
   *
   * @param emailer An emailer to send.
   * @param order The order to send the the email to.
   * @throws EmailException if there is an error preparing or sending
   *         the confirmation email.
   */
  public static void prepAndSendEmail(Emailer emailer,
      Order order, String toEmail, String toName) throws EmailException {
    Plugin plugin = PluginManager.getPluginById("Auto-Emailer V2");
    // Without the plugin, the email is dropped with no message at all.
    if (plugin == null) return;
    if (!((EmailSettings)plugin).isConfigured()) {
      trace.info(String.format(
          "Failed to auto email to %s: no configuration set.", toName));
      MessageConsole.addLineToHeader("Other Messages", "Auto Emailer Warning",
          "Failed to send email."
          + "Configure your email setting before using the auto emailer.");
      return;
    }

    /** Sets up the emailer with attachments and SMTP. */
    HtmlEmail email = new HtmlEmail();
    // The global plugin supplies the SMTP host, credentials, from-address and port. The emailer
    // argument supplies only the from-name, recipients and content.
    email.setHostName(plugin.getSetting(EmailSettings.CONFIG_SMTP_HOST));

    /*
     *
     * Set auth
     */
    String login = plugin.getSetting(EmailSettings.CONFIG_SMTP_LOGIN, null);
    // A null or empty login skips authentication, so the password setting is only read when a
    // login exists.
    if (login != null && login.length() > 0) {
      email.setAuthentication(login,
          plugin.getSetting(EmailSettings.CONFIG_SMTP_PASSWORD,""));
    }

    /* Set SSL/TLS options. */
    boolean ssl = Boolean.valueOf(plugin.getSetting(EmailSettings.CONFIG_SMTP_SSL,
        "false")).booleanValue();
    // SSL and TLS are read separately and can both be on. Any value other than "true", ignoring
    // case, counts as false.
    boolean tsl = Boolean.valueOf(plugin.getSetting(EmailSettings.CONFIG_SMTP_TLS,
        "false")).booleanValue();
    email.setSSL(ssl);
    email.setTLS(tsl);

    /* Set the ports; the SSL port too when SSL is on. */
    int port = ((EmailSettings)plugin).getEffectivePort();
    // When SSL is on, the same port is used for the SSL port and the plain port.
    if (ssl) email.setSslSmtpPort(String.valueOf(port));
    email.setSmtpPort(port);

    // Don't wait forever if we can't connect.
    email.setSocketTimeout(10000);
    // Both values are in milliseconds, 10000 ms being 10 s. They cover the connect step and each
    // read, so a dead server fails within seconds.
    email.setSocketConnectionTimeout(10000);

    /* Sets recipient and sender info. */
    email.addTo(toEmail, toName);
    // The from-address comes from plugin settings, while the display name comes from the emailer.
    email.setFrom(plugin.getSetting(EmailSettings.CONFIG_SMTP_FROM_EMAIL), emailer.getFromName());

    // A null array skips that header. An array from parsing an empty string has no entries and
    // adds nothing.
    if (emailer.getReplyTo() != null) {
      for (InternetAddress itr : emailer.getReplyTo()) {
        email.addReplyTo(itr.getAddress(), itr.getPersonal());
      }
    }
    if (emailer.getCC() != null) {
      for (InternetAddress itr : emailer.getCC()) {
        email.addCc(itr.getAddress(), itr.getPersonal());
      }
    }
    if (emailer.getBCC() != null) {
      for (InternetAddress itr : emailer.getBCC()) {
        email.addBcc(itr.getAddress(), itr.getPersonal());
      }
    }

    /* Fills in the subject. */
    email.setSubject(emailer.getSubject());

    // Fills the HTML message with the text with just the images and ending tags
    // added.
    String text = emailer.getBody().getText();

    /* Add the optional tracking line to the end of the message. */
    String trackingNumbers = null;
    // The tracking line is built through OrderService, not Emailer.prepareTrackingNumbers.
    if (emailer.getIncludeTracking()) {
      trackingNumbers =  "<hr><br>Tracking numbers: "
          + OrderService.getTrackingNumbers(order);
    }
    /*
     * The HtmlEmail must be passed to build because it sets embedded image URLs
     * with CIDs which is different depending on the email implementation.
     */
    String finalHtml =  new HtmlWithImagesBuilderForHtmlEmail(text,
        emailer.getBody().getEmbeddedImages(), emailer.getIncludeTracking(), email
        ).build(trackingNumbers);
    /* If we have template tags, render them now. */
    finalHtml = templateEngine.render(finalHtml, order);

    // The full message body goes to the trace log for every email sent.
    trace.info(finalHtml);
    email.setHtmlMsg(finalHtml);

    sendEmailWithImprovedErrors(email);
  }
}
