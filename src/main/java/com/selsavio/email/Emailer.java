package com.selsavio.email;

import com.selsavio.base.Application;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.plugins.Plugin;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.orders.OrderBoxService;
import com.selsavio.plugins.PluginManager;
import com.selsavio.util.gui.styledtext.EmbeddedImage;
import com.selsavio.util.gui.styledtext.SwtStyledTextModel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the content of one email template: the from-name, CC, BCC and reply-to, the subject, the
 * body with embedded images, and the tracking flag. Listeners are told when setProperties resets
 * it.
 */
public class Emailer {
  private static Logger log = Logger.getLogger(Emailer.class);
  private static Logger trace = Logger.getLogger("trace");

  private String fromName;
  private String subject;
  private InternetAddress[] cc;
  private @Nullable InternetAddress[] bcc;
  private InternetAddress[] replyTo;
  private SwtStyledTextModel doc;
  private boolean includeTracking;
  // TODO: remove programatic change if it stays that way
  private final boolean programaticChange = false;

  /* Various listeners that are notified when this object has changed. */
  private final List<SChangeListener> changeListeners = new ArrayList<SChangeListener>();
  private InternetAddress[] toAddresses;

  public static String addressesToCSV(InternetAddress[] addresses) {
    // Null gives an empty string. For example, two addresses join as "a@x, b@y".
    if (addresses == null) return ("");
    StringBuffer sb = new StringBuffer();

    boolean first = true;
    for (InternetAddress address : addresses) {
      if (!first) sb.append(", ");
      sb.append(address.toString());
      first = false;
    }

    return (sb.toString());
  }

  /**
   * Creates a new eamil object.
   *
   *  @param fromName The from name.
   *  @param cc The CC recipients.
   *  @param bcc The BCC recipients.
   *  @param replyTo The REPLY-TO email address.
   *  @param subject The subject of the email.
   *  @param body The body of the email, with the HTML tags and <x> markers for
   *         images.
   *  @param offsets An array of offsets for every <x>
   *         position in the Strings above.
   *  @param imageFiles An array of local file names that
   *         are loaded into every <x> position of the strings above.
   *  @param includeTracking If the email should include the tracking num.
   */
  public Emailer(String fromName, String cc, @Nullable String bcc,
      String replyTo, String subject, String body, int[] offsets,
      String[] imageFiles, boolean includeTracking) {
    setProperties(fromName, cc, bcc, replyTo, subject, body, offsets,
        imageFiles, includeTracking);
  }

  /**
   * Creates a new, empty emailer.
   */
  public Emailer() {
    this.doc = new SwtStyledTextModel();
  }

  /**
   * Resets the contents of the emailer with the given parameters. See
   * Emailer param description.
   *
   * @param imageFiles The relative or absolute location of each image file.
   *
   */
  public void setProperties(String fromName, String cc, @Nullable String bcc,
      String replyTo, String subject, String body, int[] offsets,
      String[] imageFiles, boolean includeTracking) {
    // Each address setter has its own try, so a bad CC does not stop BCC and reply-to from being
    // set. A list that can't be parsed is logged and keeps its old value.
    this.setFromName(fromName);
    try {
      // setCC and setReplyTo trim without a null check, so a null argument throws
      // NullPointerException, which these catches do not cover.
      this.setCC(cc);
    } catch (AddressException e) {
      log.error("Unable to parse CC addresses " + cc, e);
    }
    try {
      this.setBCC(bcc);
    } catch (AddressException e) {
      log.error("Unable to parse BCC addresses " + bcc, e);
    }
    try {
      this.setReplyTo(replyTo);
    } catch (AddressException e) {
      log.error("Unable to parse reply-to addresses " + replyTo, e);
    }

    this.setSubject(subject);

    /* Do the html building. */
    String bodyText = body;
    this.setIncludeTracking(includeTracking);
    // An empty or null body ignores offsets and imageFiles and leaves an empty document.
    if(bodyText != null && ! bodyText.equals("")) {
      ArrayList<EmbeddedImage> images = new ArrayList<EmbeddedImage>();
      // imageFiles must be at least as long as offsets, or an ArrayIndexOutOfBoundsException
      // follows.
      for (int i = 0; i < offsets.length; i++) {
        int offset = offsets[i];
        String file = imageFiles[i];

        EmbeddedImage image = null;
        try {
          image = EmbeddedImage.fromFile(new File(file)).setOffset(offset)
                                .setWasSavedByAutoEmailer(true);
        } catch (IOException e) {
          log.error("Unable to load images from email directory " + file, e);
          // An image that cannot be read is replaced by a placeholder at the same offset, so the
          // body's layout stays the same.
          image = EmbeddedImage.fromJar(Application.class,
              "/com/selsavio/images/icons/missing-image.png")
              .setOffset(offset).setWasSavedByAutoEmailer(true);
          image.filename = "missing-image.png";
          // TODO this needs to be more user friendly. maybe just don't autoembed.
        }
        images.add(image);
      }
      doc = new SwtStyledTextModel(bodyText, images);
    } else {
      doc = new SwtStyledTextModel();
    }

    fireChangeEvent();
  }

  /**
   * Prepares tracking numbers to be outputted in an email. Each box is turned
   * into a string representing the tracking number. This method is responsible
   * for adding any additional html tags to make it nicely formatted
   * within the email.
   *
   * @param order The order to generate tracking numbers from.
   * @return An HTML string representing the desired representation in the
   *         email. For orders without tracking numbers only the heading is
   *         returned.
   */
  protected String prepareTrackingNumbers(Order order) {
    // Boxes with no tracking number set are left out. The heading is always added, even when the
    // list is empty.
    StringBuffer numbers = new StringBuffer();
    boolean first = true;
    Iterator<OrderBox> boxes = order.boxIterator();
    while (boxes.hasNext()) {
      OrderBox box = boxes.next();
      DBString num = OrderBoxService.getEffectiveTrackingNumber(box);

      if (num.isSet()) {
        if (!first) numbers.append(", ");

        numbers.append(num.toString());
        first = false;
      }
    }
    return ("<hr><br>Tracking numbers: " + numbers.toString());
  }

  public void setFromName(String from) {
    fromName = from;
  }

  public String getFromName() {
    return fromName;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public String getSubject() {
    return subject;
  }

  public void setBody(SwtStyledTextModel doc) {
    this.doc = doc;
  }

  public SwtStyledTextModel getBody() {
    return doc;
  }

  /**
   * Returns the body text without images in any format. This will not have
   * html.
   */
  public String getBodyText() {
    return (getBody().getText());
  }

  public String[] getImageFiles() {
    Plugin autoEmailerPlugin = PluginManager.getPluginById("Auto-Emailer V2");
    if (autoEmailerPlugin == null) return (new String[0]);

    EmailSettings plugin = (EmailSettings) autoEmailerPlugin;
    ArrayList<String> imageFiles = new ArrayList<String>();

    for (EmbeddedImage im : doc.getEmbeddedImages()) {
      // Returns an empty array when the plugin is missing, even if the body has images.
      imageFiles.add(plugin.getSettingsPath() + im.filename);
    }

    return imageFiles.toArray(new String[0]);
  }

  public List<EmbeddedImage> getImages() {
    return doc.getEmbeddedImages();
  }

  public void setIncludeTracking(boolean includeTracking) {
    this.includeTracking = includeTracking;
  }

  public boolean getIncludeTracking() {
    return includeTracking;
  }

  public void setCC(String cc) throws AddressException {
    // A blank string parses to an empty array, not null.
    this.cc = InternetAddress.parse(cc.trim());
  }

  public InternetAddress[] getCC() {
    return cc;
  }

  public String getCCString() {
    return (addressesToCSV(getCC()));
  }

  public InternetAddress[] getBCC() {
    return bcc;
  }

  public void setBCC(String bcc) throws AddressException {
    // Null stays null here, unlike CC and reply-to.
    this.bcc = bcc != null ? InternetAddress.parse(bcc.trim()) : null;
  }

  public String getBCCString() {
    return (addressesToCSV(getBCC()));
  }

  public void setReplyTo(String replyTo) throws AddressException {
    this.replyTo = InternetAddress.parse(replyTo.trim());
  }

  public InternetAddress[] getReplyTo() {
    return replyTo;
  }

  public String getReplyToString() {
    return (addressesToCSV(getReplyTo()));
  }

  /**
   * Adds a listener for this object that is notified when the values
   * of this object has changed.
   * @param listener The listener to add.
   */
  public void addChangeListener(SChangeListener listener) {
    changeListeners.add(listener);
  }

  public void fireChangeEvent() {
    // Listeners are called in the order they were added, on the caller's thread.
    if (programaticChange) return;

    Iterator<SChangeListener> i = changeListeners.iterator();
    while (i.hasNext()) {
      (i.next()).stateChanged(this);
    }
  }

  /**
   * Just for testing!
   * @param args
   * @throws AddressException
   * @throws MessagingException
   */
  public static void main(String[] args) throws AddressException, MessagingException {
    // Test harness only. It needs an SMTP server on the local machine and a logo.jpg file in the
    // working directory.
    String server = "127.0.0.1";

    Properties props = new Properties();
    props.put("mail.smtp.host", server);

    Session session = Session.getDefaultInstance(props);
    session.setDebug(true);

    Message msg = new MimeMessage(session);

    msg.setFrom(new InternetAddress("YourSenderAdress@YourMailServer.com"));
    msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse("recipient@localhost"));
    msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse("recipient@localhost"));
    msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse("recipient@mail.example"));
    msg.setSubject("foo?");

    // "related" lets the HTML part refer to the image parts through cid: URLs. Each Content-ID
    // must match a src in the HTML.
    Multipart mp = new MimeMultipart("related");

    // Create body part for text of email
    BodyPart bp2 = new MimeBodyPart();
    bp2.setContent("<html><body><img src=\"cid:logo2\"><h1>who whoa!</h1><img src=\"cid:logo1\"></body></html>", "text/HTML");
    mp.addBodyPart(bp2);

    BodyPart embedImage2 = new MimeBodyPart();
    DataSource ds2 = new FileDataSource(new File("logo.jpg"));
    embedImage2.setDataHandler(new DataHandler(ds2));
    embedImage2.setHeader("Content-ID", "<logo2>");
    mp.addBodyPart(embedImage2);

    BodyPart embedImage1 = new MimeBodyPart();
    DataSource ds1 = new FileDataSource(new File("logo.jpg"));
    embedImage1.setDataHandler(new DataHandler(ds1));
    embedImage1.setHeader("Content-ID", "<logo1>");
    mp.addBodyPart(embedImage1);

    msg.setContent(mp);

    msg.setSentDate(new Date());
    Transport.send(msg);
  }

  public InternetAddress[] getToAddresses() {
    return toAddresses;
  }

  public void setToAddresses(InternetAddress[] toAddresses) {
    this.toAddresses = toAddresses;
  }
}
