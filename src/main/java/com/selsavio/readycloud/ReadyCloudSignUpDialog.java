/*
 * Builds the sign-up form. It has a heading with a key icon, first and last name on one row, wide
 * email and password fields, a terms link that opens in the system browser, an agree checkbox, a
 * feedback label, and a bottom bar with a painted background and a note. The main area is a
 * four-column grid, and each field adds a label cell plus a wrapper cell that holds the text box,
 * a hidden status icon and sometimes a spacer. Each field is a TextWithDecoration, whose icon can
 * show a success image or a spinner animated by display timers. The widgets are protected so that
 * code in the same package or a subclass can read and validate them.
 */
package com.selsavio.readycloud;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.ui.Colors;
import com.selsavio.ui.Fonts;
import com.selsavio.ui.Images;
import com.selsavio.ui.PNGAnimation;
import com.selsavio.util.Native;
import com.selsavio.util.gui.FeedbackLabel;
import com.selsavio.util.gui.SColor;
import com.selsavio.util.gui.SwtText;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class ReadyCloudSignUpDialog extends Composite {

    private static final String SUCCESS_ICON = "/com/selsavio/images/icons/success-icon-16x16.png";

    private int FIELD_WIDTH = 85;
    private int FIELD_INDENT = 20;
    /**
     * On Mac the wide fields are 250 pixels, elsewhere 270.
     */
    private int LONG_FIELD_WIDTH = CoreUtil.isMac() ? 250 : 270;

    protected Composite mainWrapper;

    protected Text firstNameField;
    protected Text lastNameField;
    protected Text emailField;
    protected Text passwordField;
    protected Text confirmPasswordField;
    protected Button termsAgree;

    protected FeedbackLabel feedbackLabel;
    
    public ReadyCloudSignUpDialog(Composite parent, int style) {
        super(parent, style);
        createContents();
    }

    public void createContents() {
        GridLayout gl = new GridLayout(1, false);
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        gl.horizontalSpacing = 5;
        gl.marginBottom = 0;
        this.setLayout(gl);
        
        mainWrapper = new Composite(this, SWT.NONE);
        // Four columns fit both row shapes. The name row is label, field, label, field, and each
        // wide row is one label plus a wrapper that spans three columns.
        GridLayout mainGL = new GridLayout(4, false);
        mainGL.marginHeight = 0;
        mainGL.marginWidth = 0;
        mainGL.horizontalSpacing = 5;
        mainWrapper.setLayout(mainGL);

        Composite topLabelWrapper = new Composite(mainWrapper, SWT.NONE);
        // The heading spans all four columns.
        GridData topLayoutData = new GridData(SWT.FILL, SWT.CENTER, false, false, 4, 1);
        topLayoutData.verticalIndent = 15;
        topLayoutData.horizontalIndent = FIELD_INDENT;
        topLabelWrapper.setLayoutData(topLayoutData);
        GridLayout topLabelLayout = new GridLayout(2, false);
        topLabelWrapper.setLayout(topLabelLayout);
        
        GridData keyIconGD = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        Label keyIcon = new Label(topLabelWrapper, SWT.NONE);
        keyIcon.setImage(Images.imageWithName("/com/selsavio/images/wizards/key-icon.png"));
        keyIcon.setLayoutData(keyIconGD);
        keyIcon.setAlignment(SWT.CENTER);
        
        String createAccount = "Get Your ReadyCloud Account";
        GridData createAccountGD = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        createAccountGD.horizontalIndent = 20;
        StyledText createAccountLabel = createStyledText(topLabelWrapper, "Benton Sans ExtraLight", 14, createAccount, createAccountGD);
        StyleRange createAccountStyle = new StyleRange();
        createAccountStyle.start = 0;
        // The style range covers the whole heading, so the grey colour applies to every character.
        createAccountStyle.length = createAccount.length();
        createAccountStyle.foreground = Colors.getInstance().colorWithHexString("6A6A6A");
        createAccountLabel.setStyleRange(createAccountStyle);

        // Only the first name gets the left indent, because the last name sits beside it on the
        // same row. The first name also gets no spacer column.
        firstNameField = createField("First Name:", "firstName", FIELD_WIDTH, 1, FIELD_INDENT, false, false);
        lastNameField = createField("Last Name:", "lastName", FIELD_WIDTH, 1, 0, false, true);
        emailField = createField("Email:", "email", LONG_FIELD_WIDTH, 3, FIELD_INDENT, false, true);
        // The last flag but one adds SWT.PASSWORD, which masks the typed text.
        passwordField = createField("Your Password:", "password", LONG_FIELD_WIDTH, 3, FIELD_INDENT, true, true);
        confirmPasswordField = createField("Confirm Password:", "confirmPassword", LONG_FIELD_WIDTH, 3, FIELD_INDENT, true, true);
        
        String terms = "View Our Terms & Conditions";
        GridData termsGD = new GridData(SWT.CENTER, SWT.CENTER, false, false, 4, 1);
        termsGD.verticalIndent = 10;
        final StyledText termsText = createStyledText(mainWrapper, "Benton Sans ExtraLight", 10, terms, termsGD);
        final StyleRange termsStyle = new StyleRange();
        termsStyle.start = 0;
        termsStyle.length = terms.length();
        termsStyle.underlineStyle = SWT.UNDERLINE_LINK;
        termsStyle.underline = true;
        // The link target is stored in the style's data and read back by the click handler.
        termsStyle.data = "https://www.cloudline.example/terms-of-service/";
        termsText.addListener(SWT.MouseDown, new Listener() {
            @Override
            public void handleEvent(Event event) {
                try {
                    // getOffsetAtLocation throws IllegalArgumentException when the point is not
                    // over a character, and that exception is caught below.
                    int offset = termsText.getOffsetAtLocation(new Point(event.x, event.y));
                    StyleRange style = termsText.getStyleRangeAtOffset(offset);
                    // One link style covers the whole text, so a click on any character opens the
                    // same target.
                    if (style != null 
                            && style.underline 
                            && style.underlineStyle == SWT.UNDERLINE_LINK 
                            )
                    {
                        Native.openURL(style.data.toString());
                    }
                } catch (IllegalArgumentException e) {
                  // no character under event.x, event.y
                }
            }

        });
        // The range is set after the listener is added. This order is harmless, because the style
        // is looked up at click time.
        termsText.setStyleRange(termsStyle);
        
        Composite termsAgreeWrapper = new Composite(mainWrapper, SWT.NONE);
        GridData termsAgreelayoutData = new GridData(SWT.CENTER, SWT.CENTER, false, false, 4, 1);
        termsAgreelayoutData.verticalIndent = 15;
        termsAgreeWrapper.setLayoutData(termsAgreelayoutData);
        GridLayout termsAgreeLayout = new GridLayout(2, false);
        termsAgreeLayout.marginHeight = 0;
        termsAgreeLayout.marginWidth = 0;
        termsAgreeWrapper.setLayout(termsAgreeLayout);
        termsAgree = new Button(termsAgreeWrapper, SWT.CHECK);
        GridData termsAgreeGD = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
        termsAgree.setLayoutData(termsAgreeGD);
        Label termsAgreeLabel = new Label(termsAgreeWrapper, SWT.NONE);
        termsAgreeLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
        termsAgreeLabel.setText("I agree to the Cloudline.example Terms &&& Conditions");
        
        // The feedback wrapper belongs to this composite, not to mainWrapper, so it sits below the
        // form in the outer single-column layout.
        Composite feedbackWrapper = new Composite(this, SWT.NONE);
        GridLayout feedbackLayout = new GridLayout(1, false);
        feedbackWrapper.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        feedbackWrapper.setLayout(feedbackLayout);
        
        feedbackLabel = new FeedbackLabel(feedbackWrapper, SWT.NONE);
        GridData feedbackGD = new GridData(SWT.FILL, SWT.CENTER, true, false);
        feedbackGD.horizontalIndent = FIELD_INDENT;
        feedbackLabel.setLayoutData(feedbackGD);
        
        final Canvas bottomBar = new Canvas(this, SWT.NONE);
        // INHERIT_FORCE makes children such as the note text draw over the bar's background image.
        bottomBar.setBackgroundMode(SWT.INHERIT_FORCE);
        GridData bottomBarData = new GridData(SWT.FILL, SWT.FILL, true, false);
        bottomBarData.heightHint = 31;
        bottomBar.setLayoutData(bottomBarData);
        GridLayout bottomLayout = new GridLayout(1, false);
        bottomBar.setLayout(bottomLayout);
        final SColor bottomBackground = new SColor("/com/selsavio/images/wizards/rc-bottom-bar.png");
        // Each resize disposes the previous background image and paints a new one at the bar's
        // size, so a 400×31 bar gets a 400×31 image. The zero-size case is skipped because an
        // Image cannot have zero width or height.
        bottomBar.addListener(SWT.Resize, new Listener() {
            @Override
            public void handleEvent (Event event) {
                if (bottomBar.getBackgroundImage () != null && !bottomBar.getBackgroundImage ().isDisposed()) {
                    bottomBar.getBackgroundImage ().dispose ();
                }
                int width = bottomBar.getBounds ().width;
                int height = bottomBar.getBounds ().height;
                if (width > 0 && height > 0) {
                    Image img = new Image(getDisplay (), new Rectangle (0, 0, width, height));
                    GC gc = new GC(img);
                    bottomBackground.fillRect(gc, img.getBounds());
                    bottomBar.setBackgroundImage (img);
                    // Only the GC is disposed here. The image stays on the bar until the next
                    // resize replaces it.
                    gc.dispose ();
                }
          }
        });
        StyledText rcText = new StyledText(bottomBar, SWT.READ_ONLY | SWT.NO_FOCUS){
            protected void checkSubclass () { }
            // Returning false keeps the note from ever taking keyboard focus.
            public boolean forceFocus() {
                return false;
            }
        };
        rcText.setEditable(false);
        rcText.setDoubleClickEnabled(false);
        rcText.setBlockSelection(false);
        rcText.setAlignment(SWT.CENTER);
        GridData rcTextData = new GridData(SWT.CENTER, SWT.CENTER, true, false);
        rcTextData.verticalIndent = 3;
        rcText.setLayoutData(rcTextData);
        String messageBottom = " New and complimentary accounts may be limited by storage restrictions.";
        StyleRange style = new StyleRange();
        style.start = 0;
        style.length = messageBottom.length();
        style.foreground = Colors.getInstance().colorWithHexString("a9a9a9");
        rcText.setText(messageBottom);
        rcText.setStyleRange(style);
    }
    
    /**
     * Makes a read-only, wrapping label that cannot take focus, in the given font and point size.
     * The caller supplies the grid data and any style range.
     */
    private StyledText createStyledText(Composite parent, String font, int size, String message, GridData gridData) {
        final StyledText styledText = new StyledText(parent, SWT.READ_ONLY | SWT.WRAP | SWT.NO_FOCUS){
            protected void checkSubclass () { }
            public boolean forceFocus() {
                return false;
            }
        };
        styledText.setEditable(false);
        styledText.setDoubleClickEnabled(false);
        styledText.setBlockSelection(false);
        styledText.setLayoutData(gridData);
        styledText.setFont(Fonts.fontWithName(font, size, false, false));
        styledText.setText(message);
        return styledText;
    }
    
    /**
     * Adds two cells to mainWrapper: a right-aligned label, then a wrapper that spans
     * horizontalSpan columns. For email that is 1 + 3 = 4 cells, a full row. The wrapper has two
     * columns (field and icon), or three when indentForIcon adds an empty spacer label.
     */
    private Text createField(String label, String fieldName, int width, int horizontalSpan, int horizontalIndent, boolean password, boolean indentForIcon) {
        GridData layoutData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
        layoutData.horizontalIndent = horizontalIndent;
        StyledText labelField = createStyledText(mainWrapper, "Benton Sans ExtraLight", 10, label, layoutData);
        StyleRange labelStyle = new StyleRange();
        labelStyle.start = 0;
        labelStyle.length = label.length();
        // This range sets no colour, so the label keeps the default foreground.
        labelField.setStyleRange(labelStyle);

        Composite fieldWithDecorationWrapper = new Composite(mainWrapper, SWT.NONE);
        GridData fieldWithDecorationGD = new GridData(SWT.LEFT, SWT.CENTER, false, false, horizontalSpan, 1);
        fieldWithDecorationWrapper.setLayoutData(fieldWithDecorationGD);
        int cols = 2;
        if(indentForIcon) {
            cols =3;
        }
        GridLayout fieldWithDecorationLayout = new GridLayout(cols, false);
        fieldWithDecorationLayout.marginHeight = 0;
        fieldWithDecorationLayout.marginWidth = 0;
        fieldWithDecorationWrapper.setLayout(fieldWithDecorationLayout);
        
        Text field = new TextWithDecoration(fieldWithDecorationWrapper, SWT.BORDER | (password ? SWT.PASSWORD : SWT.NONE) , fieldName);
        GridData gd = new GridData(SWT.LEFT, SWT.CENTER, true, false);
        gd.widthHint = width;
        field.setLayoutData(gd);

        // The icon starts hidden but still holds its grid cell, so showing it later does not shift
        // the layout.
        Label iconLabel = new Label(fieldWithDecorationWrapper, SWT.None);
        iconLabel.setVisible(false);
        GridData iconData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        iconLabel.setLayoutData(iconData);
        iconLabel.setImage(Images.imageWithName(SUCCESS_ICON));
        
        if(indentForIcon) {
            new Label(fieldWithDecorationWrapper, SWT.NONE);
        }
        
        ((TextWithDecoration) field).decoration = iconLabel;
        
        return field;
    }
    
    /**
     * A text field that knows its form field name and drives the icon label next to it. decoration
     * is assigned by createField after construction, so the show, hide and progress methods need
     * that assignment first.
     */
    public static class TextWithDecoration extends SwtText {
        Label decoration;
        String fieldName;
        boolean doLoadAnimation;
        int progressFrame;
        PNGAnimation animatedImage;
        private Image progressFrameShown;

        public TextWithDecoration(Composite parent, int style, String fieldName) {
            super(parent, style);
            this.fieldName = fieldName;
            // Each field loads its own copy of the spinner frames when it is built.
            animatedImage = new PNGAnimation("/com/selsavio/images/16x16 Spinner Transparent.png");
        }
        
        public void hideDecoration() {
            decoration.setVisible(false);
        }
        
        public void showDecoration() {
            // The success image is set again because the spinner may have replaced it on the
            // label.
            decoration.setImage(Images.imageWithName(SUCCESS_ICON));
            decoration.setVisible(true);
        }
        
        /**
         * Draws the first frame at once. Each frame then schedules the next one until the flag is
         * cleared.
         */
        public void startLoadProgress() {
            doLoadAnimation = true;
            doLoadProgress();
        }
        /**
         * Only clears the flag. The timer already scheduled fires once more and returns without
         * drawing, so the last spinner frame stays visible until showDecoration or hideDecoration
         * is called.
         */
        public void stopLoadProgress() {
            doLoadAnimation = false;
        }
        private void doLoadProgress() {
            if(!doLoadAnimation) {
                return;
            }
            
            // A new Image is built on every frame. The previous frame image is disposed once it
            // has been replaced on the label.
            Image progressFrameImage = new Image(SwtThread.getDisplay(), animatedImage.getFrame(progressFrame).getImageData());
            // The new frame is put on the label before the previous one is disposed, so the label
            // never holds a disposed image.
            decoration.setImage(progressFrameImage);
            if (progressFrameShown != null && !progressFrameShown.isDisposed()) {
                progressFrameShown.dispose();
            }
            progressFrameShown = progressFrameImage;
            decoration.setVisible(true);
            decoration.redraw();
            // The index wraps around: with 8 frames, the frame after 7 is 0.
            progressFrame = (progressFrame == animatedImage.getFrameNumbers() - 1) ? 0 : progressFrame + 1;
            
            // The wait uses the delay of the frame about to be shown, multiplied by 10 to give
            // milliseconds. A delay of 5 waits 50 ms.
            SwtThread.getDisplay().timerExec(animatedImage.getFrame(progressFrame).getDelay() * 10, new Runnable() {

                @Override
                public void run() {
                    // Stops the loop once the label has been disposed, so no frame is drawn on a
                    // dead widget.
                    if (decoration.isDisposed()) {
                        return;
                    }
                    doLoadProgress();
                }
            });
        }
        
        public String getFieldName() {
            return fieldName;
        }
    }
}
