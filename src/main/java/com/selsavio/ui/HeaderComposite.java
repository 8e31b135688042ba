/*
 * Draws the application's header strip: a background image rebuilt on every resize, a read-only
 * message area that scrolls through a SmoothScroller, and a panel of brand images to its right.
 * The constructor stores the shell, font, message widget and scroller in static fields. Because of
 * this, the static setMessage acts on the most recently built header, and a header must exist
 * before it is called. setMessage resizes the message widget to fit its text and resets the
 * scroller. clearAllBrands and addBrandImages replace the brand labels and relayout the whole
 * tree, and dispose stops the scroller first.
 */
package com.selsavio.ui;

import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.registration.KeyHandler;
import com.selsavio.util.Native;
import com.selsavio.util.gui.SColor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.Nullable;

public class HeaderComposite extends Canvas {

    /**
     * These static fields are overwritten by each constructor call rather than kept per instance.
     */
    private static Shell shell;
    private static SColor backgroundColor;
    private static RSLink messageText;
    private final Composite rightImagesPanel;
    /**
     * The labels currently shown in rightImagesPanel, kept so clearAllBrands can dispose exactly
     * those.
     */
    private final List<Label> brands;

    private static SmoothScroller smoothScroller;
    private static Font font;
    private static int lineSpacing = 1;
    private static int messageTextWidth = 325;
    /**
     * The height of three lines in the header font, measured once in the constructor. It sizes the
     * message area and is used to centre a single brand image.
     */
    private final int messageTextHeight;

    public HeaderComposite(final Shell parent) {
        super(parent, SWT.NONE);
        HeaderComposite.shell = parent;
        // 12-point Arial on macOS and 10-point elsewhere. The font must be set before
        // heightOf3LinesText, which measures with it.
        HeaderComposite.font = CoreUtil.isMac() ? new Font(shell.getDisplay(), "Arial", 12, SWT.NORMAL) : new Font(shell.getDisplay(), "Arial", 10, SWT.NORMAL);
        messageTextHeight = heightOf3LinesText();

        setBackgroundMode(SWT.INHERIT_FORCE);
        setBackground(Colors.getInstance().SHELL_BACKGROUND);

        // Only the first image path varies, chosen by whether the key's program is the pro
        // edition; the other two are fixed. drawBackgroundImage uses backgroundColor to paint the
        // whole strip.
        backgroundColor = new SColor(new String[]{KeyHandler.getInstance().getKey().program.isProEdition() ? "/com/selsavio/images/header/readyshipper-header-logo-pro.png" : "/com/selsavio/images/header/readyshipper-header-logo-express.png", "/com/selsavio/images/header/readyshipper-header-center.png", "/com/selsavio/images/header/readyshipper-header-right.png"}, false);

        FormLayout fl = new FormLayout();
        fl.marginWidth = 0;
        fl.marginHeight = 0;
        fl.spacing = 0;
        setLayout(fl);

        brands = new ArrayList<Label>();
        // Created before the message area because that area's right edge is attached 5 pixels to
        // the left of this panel.
        this.rightImagesPanel = new Composite(this, SWT.NONE);
        rightImagesPanel.setSize(1, 1);

        FormData fd3 = new FormData();
        // The panel sits 10 pixels from the right edge and 8 from the bottom; addBrandImages may
        // later replace this bottom offset.
        fd3.right = new FormAttachment(100, -10);
        fd3.bottom = new FormAttachment(100, -8);
        rightImagesPanel.setLayoutData(fd3);
        GridLayout gridLayout = new GridLayout(1, true);
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        rightImagesPanel.setLayout(gridLayout);

        ScrolledComposite scrolledText = new ScrolledComposite(this, SWT.NO_BACKGROUND);
        scrolledText.setAlwaysShowScrollBars(false);
        // INHERIT_FORCE here and on the message widget lets the parent's background image show
        // through the message area.
        scrolledText.setBackgroundMode(SWT.INHERIT_FORCE);

        FormData data = new FormData(messageTextWidth, messageTextHeight);
        // The bottom offset is half of 70 minus the text block height, using integer division. If
        // messageTextHeight were 45, it is (70 - 45) / 2 = 12, so the area ends 12 pixels above
        // the bottom.
        data.bottom = new FormAttachment(100, -((70 - messageTextHeight) / 2));
        data.right = new FormAttachment(rightImagesPanel, -5);
        scrolledText.setLayoutData(data);
        messageText = new RSLink(scrolledText, SWT.WRAP | SWT.NO_BACKGROUND);
        // The width is fixed; setMessage later replaces the height with the measured height of the
        // text.
        messageText.setSize(messageTextWidth, -1);
        messageText.setForeground(new Color(HeaderComposite.shell.getDisplay(), 51, 51, 51));
        messageText.setFont(font);
        messageText.setLineSpacing(lineSpacing);
        messageText.setBackgroundMode(SWT.INHERIT_FORCE);
        messageText.setEditable(false);
        scrolledText.setContent(messageText);

        addListener(SWT.Resize, new Listener() {

            @Override
            public void handleEvent(Event e) {
                drawBackgroundImage();
            }
        });

        // The scroller wraps the scrolled area; setMessage calls its reset and finish calls its
        // finish.
        smoothScroller = new SmoothScroller(scrolledText);
        smoothScroller.rotateFoverer();
    }

    /**
     * Lays out a single "M" with the header font and line spacing, takes its height and triples
     * it, so a 15-pixel line gives 45. The TextLayout is disposed right away because it holds
     * native resources.
     */
    private int heightOf3LinesText() {
        TextLayout tl = new TextLayout(getDisplay());
        tl.setFont(font);
        tl.setSpacing(lineSpacing);
        tl.setText("M"); // 'M' big as huge line
        int height = tl.getBounds().height;
        tl.dispose();
        return 3 * height;
    }

    /**
     * called when container is being resized
     */
    public void drawBackgroundImage() {
        // The previous background image is disposed before a new one replaces it, so each resize
        // releases the old native image.
        if (getBackgroundImage() != null && !getBackgroundImage().isDisposed()) {
            getBackgroundImage().dispose();
        }

        Display display = shell.getDisplay();
        int width = getBounds().width;
        int height = getBounds().height;
        Image img = new Image(display, new Rectangle(0, 0, width, height));
        GC gc = new GC(img);
        backgroundColor.fillRect(gc, img.getBounds());

        Color bottomDividerColor = new Color(display, 150, 150, 150);
        gc.setForeground(bottomDividerColor);
        // Only the rectangle's top edge falls inside the image. It starts at x = -1 and y = height
        // - 1 and is width + 1 wide, so its sides lie just past the left and right edges and its
        // bottom lies below the image. The result is a one-pixel grey line on the last row.
        gc.drawRectangle(-1, height - 1, width + 1, height - 1);
        setBackgroundImage(img);
        gc.dispose();
        bottomDividerColor.dispose();
    }

    /**
     * Each label is hidden and disposed. Disposing a Label does not dispose the Image it shows, so
     * the images stay with whoever supplied them. layout(true, true) then recomputes the size of
     * every descendant.
     */
    public void clearAllBrands() {
        for (Label brand : brands) {
            brand.setVisible(false);
            brand.dispose();
        }
        brands.clear();
        layout(true, true);
    }

    /**
     * An empty collection changes nothing and skips the relayout. Each image gets a centred Label,
     * appended after any existing ones.
     */
    public void addBrandImages(Collection<Image> images) {
        if (images.isEmpty()) {
            return;
        }
        for (Image image : images) {
            final Label brandLabel = new Label(rightImagesPanel, SWT.NONE);
            brandLabel.setImage(image);
            brandLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
            brands.add(brandLabel);
        }
        // Columns are half of this call's image count, rounded up. Five images give 5 / 2 + 5 % 2
        // = 3 columns, so the grid fills a row of three and then a row of two.
        int size = images.size();
        ((GridLayout) rightImagesPanel.getLayout()).numColumns = size / 2 + size % 2;

        // For one image shorter than the three-line text block, the panel's bottom offset grows by
        // half the difference. Text 45 high and an image 25 high give -8 - (45 - 25) / 2 = -18.
        if (size == 1) {// let's center the image related to the text.
            int imgHeight = images.iterator().next().getBounds().height;
            if (imgHeight < messageTextHeight) {
                ((FormData) rightImagesPanel.getLayoutData()).bottom = new FormAttachment(100, -8 - (((messageTextHeight - imgHeight)) / 2));
            }
        }

        layout(true, true);
    }

    private void doLink(Event e) {
        Native.openURL(e.text);
    }

    /**
     * Static and callable from any thread: syncExec runs the update on the UI thread and blocks
     * the caller until it finishes. It returns early once the shell or the message widget is
     * disposed. Null and an empty string both clear the text and leave the widget visible.
     */
    public static void setMessage(final @Nullable String message) {
        if (shell.isDisposed()) {
            return;
        }
        shell.getDisplay().syncExec(new Runnable() {
            @Override
            public void run() {

                if (HeaderComposite.messageText.isDisposed()) {
                    return;
                }
                if (message != null && !"".equals(message)) {
                    HeaderComposite.messageText.setVisible(true);
                    HeaderComposite.messageText.setText(message);
                } else {
                    messageText.setVisible(true);
                    HeaderComposite.messageText.setText("");

                }
                // Empty text gets height 0 instead of asking getTextBounds for the range 0 to -1.
                // Otherwise the bounds of the whole text give the height the widget is resized to.
                int height = HeaderComposite.messageText.getText().length() > 0 ? HeaderComposite.messageText.getTextBounds(0, HeaderComposite.messageText.getText().length() - 1).height : 0;
                // compute text size
                HeaderComposite.messageText.setSize(messageTextWidth, height);
                HeaderComposite.smoothScroller.reset();
            }
        });
    }

    /**
     * Launch the application.
     *
     * @param args the command line arguments.
     */
    public static void main(String[] args) {
        // demo
        try {
            // Standalone demo: a resizable window of 800 by 400, at least 600 by 200, with the
            // header across the top at 56 pixels high and a column of buttons on the right that
            // call the header's public methods.
            Display display = Display.getDefault();
            final Shell shell = new Shell(Display.getDefault(), SWT.SHELL_TRIM);
            shell.setMinimumSize(new Point(600, 200));

            FormLayout fl = new FormLayout();
            fl.marginHeight = 0;
            fl.marginWidth = 0;
            fl.spacing = 0;
            shell.setLayout(fl);

            final HeaderComposite header = new HeaderComposite(shell);
            header.setSampleText1();
            FormData fd = new FormData();
            fd.top = new FormAttachment(0);
            fd.left = new FormAttachment(0);
            fd.right = new FormAttachment(100);
            fd.height = 56;
            header.setLayoutData(fd);

            Button addBrandmarkButton = new Button(shell, SWT.PUSH);
            addBrandmarkButton.setText("Add one more brandmark");
            FormData fd2 = new FormData();
            fd2.top = new FormAttachment(header, 10);
            fd2.right = new FormAttachment(100, -5);
            addBrandmarkButton.setLayoutData(fd2);

            Button clearBrandmarksButton = new Button(shell, SWT.PUSH);
            clearBrandmarksButton.setText("Clear brandmarks");
            FormData fd3 = new FormData();
            fd3.top = new FormAttachment(addBrandmarkButton, 5);
            fd3.right = new FormAttachment(100, -5);
            clearBrandmarksButton.setLayoutData(fd3);

            Button text1 = new Button(shell, SWT.PUSH);
            text1.setText("Sample Text 1");
            FormData fd4 = new FormData();
            fd4.top = new FormAttachment(clearBrandmarksButton, 5);
            fd4.right = new FormAttachment(100, -5);
            text1.setLayoutData(fd4);

            Button text2 = new Button(shell, SWT.PUSH);
            text2.setText("Sample Text 2");
            FormData fd5 = new FormData();
            fd5.top = new FormAttachment(text1, 5);
            fd5.right = new FormAttachment(100, -5);
            text2.setLayoutData(fd5);

            Button text3 = new Button(shell, SWT.PUSH);
            text3.setText("Empty Text");
            FormData fd6 = new FormData();
            fd6.top = new FormAttachment(text2, 5);
            fd6.right = new FormAttachment(100, -5);
            text3.setLayoutData(fd6);

            addBrandmarkButton.addListener(SWT.Selection, new Listener() {
                @Override
                public void handleEvent(Event e) {
                    header.clearAllBrands();
                }
            });

            clearBrandmarksButton.addListener(SWT.Selection, new Listener() {
                @Override
                public void handleEvent(Event e) {
                    header.clearAllBrands();
                }
            });

            text1.addListener(SWT.Selection, new Listener() {
                @Override
                public void handleEvent(Event e) {
                    header.setSampleText1();
                }
            });

            text2.addListener(SWT.Selection, new Listener() {
                @Override
                public void handleEvent(Event e) {
                    header.setSampleText2();
                }
            });

            text3.addListener(SWT.Selection, new Listener() {
                @Override
                public void handleEvent(Event e) {
                    header.setEmptyText();
                }
            });

            shell.open();
            shell.setSize(800, 400);
            while (!shell.isDisposed()) {
                if (!display.readAndDispatch()) {
                    display.sleep();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setSampleText1() {
        setMessage("Checkout the latest news at <a href=\"http://www.vendor.example\">http://www.vendor.example</a>. "
                + "You want shipping software that's easy and reliable. But more than that, you want a "
                + "complete shipping software solution that's ready to install, import and ship your "
                + "orders today! The new ReadyShipper 4.3.1 gives you the tools to import, organize "
                + "and ship your orders with ease. Create standard 4 x 6 shipping labels instantly, "
                + "or produce all-in-one packing lists and labels for enterprise level efficiency. "
                + "If you are one of the many who cut and paste your order information, or has multiple "
                + "processes just to create your shipping labels, then look to ReadyShipper.");
    }

    public void setSampleText2() {
        setMessage("UPS, the UPS Shield trademark, the UPS Ready mark, the UPS OnLine Tools mark " + "and the Color Brown are trademarks of United Parcel Service of America, Inc. All Rights Reserved.");
    }

    public void setEmptyText() {
        setMessage("");
    }

    /**
     * Stops the scroller before the widget tree goes away. The brand labels, as children, are
     * disposed by super.dispose.
     */
    @Override
    public void dispose() {
        finish();
        brands.clear();
        super.dispose();
    }

    public void finish() {
        smoothScroller.finish();
    }
}
