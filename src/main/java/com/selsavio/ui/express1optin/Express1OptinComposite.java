/*
 * Builds the fixed-size opt-in panel inside a dialog shell, in one of two variants chosen when the
 * panel is constructed: one for the daily-limit case and one for orders that qualify by weight.
 * Both variants lay out a two-column grid in which each text spans both columns and is indented to
 * the same left edge. Each text comes from createStyledText, and per-message style ranges add
 * bold, grey, or link styling. A centered image whose file name includes the shipper sits between
 * the top and bottom texts. In the weight variant, the link style on the bottom text is what a
 * mouse listener uses to open its link.
 */
package com.selsavio.ui.express1optin;

import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.ui.Colors;
import com.selsavio.ui.Fonts;
import com.selsavio.ui.Images;
import com.selsavio.util.Native;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

public class Express1OptinComposite extends Composite {

    /**
     * Width hint, in pixels, that wrapped texts use.
     */
    private static final int TEXT_WIDTH = 390;
    private static final int HORIZONTAL_INDENT = 57;
    private static final int HORIZONTAL_INDENT_B = 51;
    private static final String MAC_FONT = "Helvetica Neue";
    private static final String FONT = "Arial";
    private static final int FONT_SIZE = 10;
    private static final int FONT_SIZE_MAC = 13;

    /**
     * Shipper name that is put into the messages and into the image path.
     */
    private String shipper;

    public Express1OptinComposite(Composite parent, int style, String shipper, boolean isLimitedReached) {
        super(parent, style);
        this.shipper = shipper;
        // Builds the contents once here; the variant cannot change after construction.
        if (isLimitedReached) {
            createContentsLimitReached();
        } else {
            createContentsWeightsQualified();
        }
    }

    /**
     * Only makes the panel visible; the contents already exist.
     */
    public void showDialog() {
        setVisible(true);
    }

    private void createContentsLimitReached() {
        // Both variants swap to a different font and a larger size on the Mac.
        String fontToUse = FONT;
        int fontSize = FONT_SIZE;
        if (CoreUtil.isMac()) {
            fontToUse = MAC_FONT;
            fontSize = FONT_SIZE_MAC;
        }

        // Two columns without margins; the texts span both columns and set their own indent.
        GridLayout gl = new GridLayout(2, false);
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        setLayout(gl);

        setSize(475, 475);
        // Sets the title of the enclosing shell, so it replaces any title already set there.
        getShell().setText("USPS Priority mail through Express 1.");

        // The heading is centered across both columns, unlike the left-aligned texts below it.
        GridData shippingTextData = new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1);
        shippingTextData.verticalIndent = 25;
        String shippingMessage = "Congratulations!";
        StyledText shippingText = createStyledText(fontToUse, fontSize, shippingMessage, shippingTextData);
        // Applies bold over the full length of the heading.
        StyleRange shippingMessageBoldStyle = new StyleRange();
        shippingMessageBoldStyle.start = 0;
        shippingMessageBoldStyle.length = shippingMessage.length();
        shippingMessageBoldStyle.fontStyle = SWT.BOLD;
        shippingText.setStyleRange(shippingMessageBoldStyle);

        String optinMessage = "You qualify for deep discounts on USPS Priority and Express Mail!";
        GridData optinTextData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
        optinTextData.verticalIndent = 10;
        optinTextData.horizontalIndent = HORIZONTAL_INDENT_B;
        optinTextData.widthHint = TEXT_WIDTH;
        StyledText optinText = createStyledText(fontToUse, fontSize, optinMessage, optinTextData);
        // This range covers the whole message and sets no font style or color.
        StyleRange boldStyle1 = new StyleRange();
        boldStyle1.start = 0;
        boldStyle1.length = optinMessage.length();
        optinText.setStyleRange(boldStyle1);

        // The shipper name is put into the message, so the line length depends on it; the width
        // hint and word wrap keep it within the text width.
        String optinMessage2 = String.format("Create the same %s labels for less. " +
                "There are no surcharges or monthly fees, you pay only for your discounted postage.", shipper);
        GridData optinTextData2 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
        optinTextData2.horizontalIndent = HORIZONTAL_INDENT_B;
        optinTextData2.widthHint = TEXT_WIDTH;
        StyledText optinText2 = createStyledText(fontToUse, fontSize, optinMessage2, optinTextData2);
        StyleRange boldStyle6 = new StyleRange();
        boldStyle6.start = 0;
        boldStyle6.length = optinMessage2.length();
        // Grey covers the whole secondary message.
        boldStyle6.foreground = Colors.getInstance().colorWithHexString("a1a1a1");
        optinText2.setWordWrap(true);
        optinText2.setStyleRange(boldStyle6);

        GridData optinTextData3 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
        optinTextData3.verticalIndent = 15;
        optinTextData3.horizontalIndent = HORIZONTAL_INDENT_B;
        String optinText3 = "Start now by activating your Express 1 account.";
        StyledText optinStyledText3 = createStyledText(fontToUse, fontSize, optinText3, optinTextData3);
        StyleRange optinText3Style = new StyleRange();
        optinText3Style.start = 0;
        optinText3Style.length = optinText3.length();
        optinStyledText3.setStyleRange(optinText3Style);

        // A single-column cell that spans 20 rows and is 475 pixels wide, the same as the panel
        // size.
        GridData gridData = new GridData(SWT.CENTER, SWT.CENTER, false, false);
        gridData.widthHint = 475;
        gridData.verticalSpan = 20;
        gridData.verticalIndent = 20;
        Label optin = new Label(this, SWT.NONE);
        // The image path is built from the shipper name, so each shipper needs its own image file.
        optin.setImage(Images.imageWithName(String.format("/com/selsavio/images/express1info_%s.png", shipper)));
        optin.setLayoutData(gridData);
        optin.setAlignment(SWT.CENTER);

        String bottomMessage1 = "Don't pay too much for postage.";
        String bottomMessage2 = "Click below to get started!";

        GridData bottomTextData1 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
        bottomTextData1.verticalIndent = 20;
        bottomTextData1.horizontalIndent = HORIZONTAL_INDENT_B;
        bottomTextData1.widthHint = TEXT_WIDTH;
        StyledText bottomText1 = createStyledText(fontToUse, fontSize, bottomMessage1, bottomTextData1);
        bottomText1.setWordWrap(true);
        StyleRange boldStyle8 = new StyleRange();
        boldStyle8.start = 0;
        boldStyle8.length = bottomMessage1.length();
        boldStyle8.foreground = Colors.getInstance().colorWithHexString("a1a1a1");
        bottomText1.setStyleRange(boldStyle8);

        GridData bottomTextData2 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
        // The fixed height leaves room below the last line of text.
        bottomTextData2.heightHint = 45;
        bottomTextData2.horizontalIndent = HORIZONTAL_INDENT_B;
        bottomTextData2.widthHint = TEXT_WIDTH;
        StyledText bottomText2 = createStyledText(fontToUse, fontSize, bottomMessage2, bottomTextData2);
        StyleRange boldStyle11 = new StyleRange();
        boldStyle11.start = 0;
        boldStyle11.length = bottomMessage2.length();
        bottomText2.setStyleRange(boldStyle11);
    }

    private void createContentsWeightsQualified() {
        String fontToUse = FONT;
        int fontSize = FONT_SIZE;
        if (CoreUtil.isMac()) {
            fontToUse = MAC_FONT;
            fontSize = FONT_SIZE_MAC;
        }

        GridLayout gl = new GridLayout(2, false);
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        setLayout(gl);

        setSize(475, 475);
        getShell().setText("USPS Priority mail through Express 1.");

        GridData shippingTextData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
        shippingTextData.verticalIndent = 25;
        shippingTextData.horizontalIndent = HORIZONTAL_INDENT_B;
        shippingTextData.widthHint = TEXT_WIDTH;
        // String.format with no format arguments leaves this text unchanged.
        String shippingMessage = String.format("Congratulations! You qualify for discount USPS Priority mail through Express 1.");
        createStyledText(fontToUse, fontSize, shippingMessage, shippingTextData);

        String optinMessage = String.format("Get the same great %s labels for less.", shipper);
        GridData optinTextData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
        optinTextData.verticalIndent = 10;
        optinTextData.horizontalIndent = HORIZONTAL_INDENT_B;
        optinTextData.widthHint = TEXT_WIDTH;
        StyledText optinText = createStyledText(fontToUse, fontSize, optinMessage, optinTextData);
        StyleRange boldStyle1 = new StyleRange();
        // The shipper is always in the formatted message, so indexOf finds it; for a shipper named
        // ABC the bold range starts at 19 and has length 3.
        boldStyle1.start = optinMessage.indexOf(shipper);
        boldStyle1.length = shipper.length();
        boldStyle1.fontStyle = SWT.BOLD;
        optinText.setStyleRange(boldStyle1);

        GridData optinTextData3 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
        optinTextData3.horizontalIndent = HORIZONTAL_INDENT_B;
        optinTextData3.widthHint = TEXT_WIDTH;

        GridData gridData = new GridData(SWT.CENTER, SWT.CENTER, false, false);
        gridData.widthHint = 475;
        gridData.verticalSpan = 20;
        gridData.verticalIndent = 20;
        Label optin = new Label(this, SWT.NONE);
        optin.setImage(Images.imageWithName(String.format("/com/selsavio/images/express1info_%s.png", shipper)));
        optin.setLayoutData(gridData);
        optin.setAlignment(SWT.CENTER);

        String bottomMessage1 = "It's free and there are no volume restrictions or requirements.";
        String bottomMessage2 = "Questions? Contact our support.";

        GridData bottomTextData1 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
        bottomTextData1.verticalIndent = 20;
        bottomTextData1.horizontalIndent = HORIZONTAL_INDENT_B;
        bottomTextData1.widthHint = TEXT_WIDTH;
        StyledText bottomText1 = createStyledText(fontToUse, fontSize, bottomMessage1, bottomTextData1);
        bottomText1.setWordWrap(true);
        StyleRange boldStyle8 = new StyleRange();
        // Length 4 covers exactly the word found by indexOf.
        boldStyle8.start = bottomMessage1.indexOf("free");
        boldStyle8.length = 4;
        boldStyle8.fontStyle = SWT.BOLD;
        StyleRange boldStyle9 = new StyleRange();
        boldStyle9.start = bottomMessage1.indexOf("no volume");
        // Length 22 covers "no volume restrictions".
        boldStyle9.length = 22;
        boldStyle9.fontStyle = SWT.BOLD;
        StyleRange boldStyle10 = new StyleRange();
        boldStyle10.start = bottomMessage1.indexOf("requirements");
        // Length 13 covers the final word and its period.
        boldStyle10.length = 13;
        boldStyle10.fontStyle = SWT.BOLD;
        StyleRange[] bottomText1Ranges = {boldStyle8, boldStyle9, boldStyle10};
        bottomText1.setStyleRanges(bottomText1Ranges);

        GridData bottomTextData2 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
        bottomTextData2.heightHint = 45;
        bottomTextData2.horizontalIndent = HORIZONTAL_INDENT_B;
        bottomTextData2.widthHint = TEXT_WIDTH;
        // Declared final so that the mouse listener below can capture it.
        final StyledText bottomText2 = createStyledText(fontToUse, fontSize, bottomMessage2, bottomTextData2);
        StyleRange boldStyle11 = new StyleRange();
        // The link range starts at offset 23 and covers the seven letters of the word.
        boldStyle11.start = bottomMessage2.indexOf("support");
        boldStyle11.length = 7;
        boldStyle11.underlineStyle = SWT.UNDERLINE_LINK;
        boldStyle11.underline = true;
        // The style's data holds the link target; the listener reads it on click.
        boldStyle11.data = "http://www.shipping-vendor.example/support/";
        bottomText2.addListener(SWT.MouseDown, new Listener() {
            public void handleEvent(Event event) {
                try {
                    // Turns the click point into a character offset and reads the style range at
                    // that offset.
                    int offset = bottomText2.getOffsetAtLocation(new Point(event.x, event.y));
                    StyleRange style = bottomText2.getStyleRangeAtOffset(offset);
                    // Value 4 equals SWT.UNDERLINE_LINK, so only the link-styled range opens a
                    // link.
                    if (style != null && style.underline && style.underlineStyle == 4) {
                        Native.openURL(style.data.toString());
                    }
                } catch (IllegalArgumentException e) {
                }
            }
        });
        // The range is set after the listener is added; the listener only reads ranges at click
        // time, so this order does not matter.
        bottomText2.setStyleRange(boldStyle11);
    }

    private StyledText createStyledText(String font, int size, String message, GridData gridData) {
        // Each text is wrapped, read-only, and cannot take focus.
        StyledText styledText = new StyledText(this, SWT.WRAP | SWT.NO_FOCUS | SWT.READ_ONLY) {
            // Allows subclassing StyledText
            protected void checkSubclass() {
            }

            @Override
            public boolean forceFocus() {
                // Refusing focus keeps a caret and focus ring off these texts.
                return false;
            }
        };
        // Editing, double-click word selection, and block selection are turned off so the text
        // acts as a static label.
        styledText.setEditable(false);
        styledText.setDoubleClickEnabled(false);
        styledText.setBlockSelection(false);
        styledText.setLayoutData(gridData);
        // Plain style; any bold or color comes from the style ranges each caller sets.
        styledText.setFont(Fonts.fontWithName(font, size, false, false));
        styledText.setText(message);
        return styledText;
    }
}
