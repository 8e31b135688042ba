/*
 * Adds the Account Invoice Authentication (AIA) parts to the account-creation form, all placed in
 * the address section's content wrapper. createCustomContents appends a checkbox and a wrapped
 * description whose "contact support" phrase is drawn as a clickable link. addAIAFields and
 * removeAIAFields add and dispose four labelled entry fields, so callers can show them on demand.
 * The getters hand these widgets to other code, and they are only live between an addAIAFields
 * call and the next removeAIAFields call.
 */
package com.selsavio.upsonline;

import com.selsavio.registration.accounts.AccountWithAddressCreateView;
import com.selsavio.util.Native;
import com.selsavio.util.gui.SwtText;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

public class UPSAccountCreateView extends AccountWithAddressCreateView {

  /**
   * Entry fields built by addAIAFields; they stay null until that runs and are disposed by
   * removeAIAFields, so their getters can return null or disposed widgets outside that window.
   */
  private SwtText    invoiceNumberField;
  private SwtText    dateField;
  private SwtText    amountField;
  private SwtText    controlID;

  /**
   * Built in createCustomContents and exposed through getNeedsAIA so other code can read or listen
   * to the checkbox.
   */
  private Button needsAIA;

  /**
   * Labels are kept as fields only so removeAIAFields can dispose them along with the entry
   * fields.
   */
  private Label             invoiceNumberLabel;
  private Label             separator;
  private Label             separator2;
  private Label             dateLabel;
  private Label             amountLabel;
  private Label             controlIDLabel;
  private Label             topSeparator;
  private Label             bottomSeparator;    

  public UPSAccountCreateView(Composite parent, int style, int createViewStyle) {

    super(parent, style, createViewStyle);

  }

  @Override
  protected void createCustomContents(Composite parent) {

    // The superclass contents are built first, so the checkbox and description land after them in
    // the wrapper's creation order, which GridLayout follows.
    super.createCustomContents(parent);

    final Composite contentWrapper = address.getContentWrapper();

    needsAIA = new Button(contentWrapper, SWT.CHECK);
    // Spans five columns, the same span used by the separators in addAIAFields, so the checkbox
    // takes a whole row.
    needsAIA.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 5, 1));
    needsAIA.setText("My account needs the Account Invoice Authentication (AIA).");

    String aiaTextString = "AIA is required to add an account to a profile " +
        "if that account has generated an invoice within the past 90 days " +
        "(US & Canada) and 45 days (all other countries)." +
        "Authentication is performed as a security measure to ensure that " +
        "only authorized customers can add accounts to profiles."+
        "For more information, contact support.";

    GridData aia_gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 5, 1);
    // With SWT.WRAP the preferred width makes the text wrap at about this many pixels instead of
    // stretching the form.
    aia_gd.widthHint = 405;
    final StyledText aiaDescription = createStyledText(contentWrapper, aiaTextString, aia_gd);

    final Color backgroundColor = contentWrapper.getBackground();
    aiaDescription.setLineBackground(0, 1, backgroundColor);

    StyleRange linkStyle1 = new StyleRange();
    // The phrase must stay in aiaTextString exactly as written; if it is edited out, indexOf
    // returns -1 and the range no longer marks the link text.
    linkStyle1.start = aiaTextString.indexOf("contact support");
    linkStyle1.length = "contact support".length();
    linkStyle1.underlineStyle = SWT.UNDERLINE_LINK;
    linkStyle1.underline = true;
    // The range's data field holds the link target that the MouseDown handler below reads back.
    linkStyle1.data = "http://www.vendor.example/support/";
    linkStyle1.background = backgroundColor;
    aiaDescription.setStyleRanges(new StyleRange[] { linkStyle1 });

    aiaDescription.addListener(SWT.MouseDown, new Listener() {
      public void handleEvent(final Event event) {
        try {
          // Converts the click point to a character offset and then looks up the style at that
          // offset, so only clicks that land on styled text can match.
          final int offset = aiaDescription.getOffsetAtLocation(new Point(event.x, event.y));
          final StyleRange style = aiaDescription.getStyleRangeAtOffset(offset);
          // Only a range carrying the link underline style opens its URL; clicks on plain text
          // find no style or a non-link style and are ignored.
          if (style != null && style.underline && style.underlineStyle == SWT.UNDERLINE_LINK) {
            Native.openURL(style.data.toString());
          }
        } catch (final IllegalArgumentException e) {
          // No character under event.x, event.y
        }
      }
    });
  }
  
  /*
   * Returns a StyledText widget, configured as a read-only, non-focusable
   * word-wrapping label
   */
  private StyledText createStyledText(final Composite parent, final String message,
      final GridData gridData) {
    // An anonymous subclass, so that focus handling can be overridden on this one widget.
    final StyledText styledText = new StyledText(parent, SWT.WRAP | SWT.READ_ONLY
        | SWT.NO_FOCUS) {

      // SWT's checkSubclass rejects subclasses of its widgets by default; this empty override lets
      // the anonymous subclass be created.
      protected void checkSubclass() {
        // allow SubClasses
      }

      // Refuses focus even when it is requested directly, so the text acts like a label and never
      // takes keyboard focus.
      public boolean forceFocus() {
        // never takes the focus
        return false;
      }
    };
    styledText.setEditable(false);
    styledText.setDoubleClickEnabled(false);
    styledText.setBlockSelection(false);
    styledText.setLayoutData(gridData);
    styledText.setText(message);
    styledText.setBackgroundMode(SWT.INHERIT_FORCE);
    return styledText;
  }

  /**
   * Must run after createCustomContents has built the wrapper. Each of the two middle rows fills
   * five cells (label, field, spacer, label, field), matching the five-column spans of the top and
   * bottom separators.
   */
  public void addAIAFields() {
    
    final Composite contentWrapper = address.getContentWrapper();
    
    topSeparator = new Label(contentWrapper, SWT.NONE);
    topSeparator.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 5, 1));
    
    invoiceNumberLabel = new Label(contentWrapper, SWT.NONE);
    invoiceNumberLabel.setText("Invoice No.:");
    invoiceNumberLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

    invoiceNumberField = new SwtText(contentWrapper, SWT.BORDER);
    GridData invoiceNumberFieldLayout = new GridData(SWT.FILL, SWT.CENTER, true, false);
    invoiceNumberFieldLayout.widthHint = FIELD_WIDTH;
    invoiceNumberField.setLayoutData(invoiceNumberFieldLayout);
    
    // Empty label that takes the middle cell between the invoice pair and the date pair.
    separator = new Label(contentWrapper, SWT.NONE);
    separator.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, true));
    
    dateLabel = new Label(contentWrapper, SWT.NONE);
    dateLabel.setText("Date (yyyyMMdd):");
    dateLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

    dateField = new SwtText(contentWrapper, SWT.BORDER);
    GridData dateFieldLayout = new GridData(SWT.FILL, SWT.CENTER, true, false);
    dateFieldLayout.widthHint = FIELD_WIDTH;
    dateField.setLayoutData(dateFieldLayout);
    
    amountLabel = new Label(contentWrapper, SWT.NONE);
    amountLabel.setText("Amount:");
    amountLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

    amountField = new SwtText(contentWrapper, SWT.BORDER);
    GridData amountFieldLayout = new GridData(SWT.FILL, SWT.CENTER, true, false);
    amountFieldLayout.widthHint = FIELD_WIDTH;
    amountField.setLayoutData(amountFieldLayout);
    
    separator2 = new Label(contentWrapper, SWT.NONE);
    separator2.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, true));
    
    controlIDLabel = new Label(contentWrapper, SWT.NONE);
    controlIDLabel.setText("Control ID:");
    controlIDLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

    controlID = new SwtText(contentWrapper, SWT.BORDER);
    GridData controlIDLayout = new GridData(SWT.FILL, SWT.CENTER, true, false);
    controlIDLayout.widthHint = FIELD_WIDTH;
    controlID.setLayoutData(controlIDLayout);
    
    bottomSeparator = new Label(contentWrapper, SWT.NONE);
    bottomSeparator.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 5, 1));
  }

  /**
   * Needs a prior addAIAFields call, since every field is null before that and the first dispose
   * would throw NullPointerException.
   */
  public void removeAIAFields()
  {
    topSeparator.dispose();
    bottomSeparator.dispose();
    
    invoiceNumberField.dispose();
    invoiceNumberLabel.dispose();
    amountField.dispose();
    amountLabel.dispose();
    dateField.dispose();
    dateLabel.dispose();
    
    separator.dispose();
    separator2.dispose();
    
    controlID.dispose();
    controlIDLabel.dispose();
  }
  
  public SwtText getInvoiceNumberField() {
    return invoiceNumberField;
  }

  public SwtText getDateField() {
    return dateField;
  }

  public SwtText getAmountField() {
    return amountField;
  }

  public SwtText getControlID() {
    return controlID;
  }

  public Button getNeedsAIA() {
    return needsAIA;
  }

}
