/*
 * Builds the settings panel for an existing Volusion account. It has an Account Settings group
 * with the alias, a masked order URL box, a help link and a feedback line, and an Import Options
 * group laid out as a three-column grid of rows. Controls are protected fields so subclasses and
 * classes in this package can read and fill them. The CSV feedback row stays out of the layout
 * until setImportCsvFeedback shows a status other than NONE. Widths differ on macOS through the
 * static constants, and main opens the panel alone in a shell for viewing.
 */
package com.selsavio.plugins.modules.volusion.ui;

import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.util.gui.FeedbackLabel;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import com.selsavio.util.gui.SHintText;
import com.selsavio.util.gui.SwtCombo;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

public class VolusionAccountView extends Composite {
    // Controls
    protected Button chkBoxAutoDropShip;
    protected Button chkBoxImportBoxDimensions;
    protected Text orderUrl;
    protected SHintText orderStatuses;
    protected Combo comboImportInMessage;
    protected Link helpLink;
    protected SHintText accountNameText;
    protected ControlDecoration shippingTableLabelDecorator;
    private FeedbackLabel feedbackLabel;
    protected Button btnShippingTableImport;
    private FeedbackLabel importCsvFeedbackLabel;

    /**
     * Platform widths in pixels. On macOS COMBO_WIDTH is 195 + 3 = 198, and READ_ONLY_COMBO_WIDTH
     * adds COMBO_ADJUSTMENT for 198 + 3 = 201; elsewhere both equal FIELD_WIDTH, 220.
     */
    private static final int LABEL_WIDTH = CoreUtil.isMac() ? 210 : 255;
    private static final int FIELD_WIDTH = CoreUtil.isMac() ? 195 : 220;
    private static final int COMBO_ADJUSTMENT = CoreUtil.isMac() ? 3 : 1;
    protected static final int COMBO_WIDTH = CoreUtil.isMac() ? FIELD_WIDTH + 3 : FIELD_WIDTH;
    protected static final int READ_ONLY_COMBO_WIDTH = CoreUtil.isMac() ? COMBO_WIDTH + COMBO_ADJUSTMENT : COMBO_WIDTH;

    /**
     * Create the composite
     */
    public VolusionAccountView(Composite parent, int style) {
        super(parent, style);
        // Controls are built during construction, so unless a subclass overrides createContents
        // every control field is set once the constructor returns.
        createContents();
    }

    /**
     * Create contents of the composite.
     */
    protected void createContents() {
        // Groups are stacked top to bottom in the order they are created here.
        setupLayout();
        createAccountSettingsGroup();
        createImportOptionsGroup();
    }

    private void setupLayout() {
        GridLayout layout = new GridLayout();
        layout.horizontalSpacing = 10;
        layout.verticalSpacing = 10;
        layout.marginHeight = 15;
        layout.marginWidth = 0;
        setLayout(layout);
    }

    private void createAccountSettingsGroup() {
        // **** Account Settings group ****
        Group group = new Group(this, SWT.NONE);
        group.setText("Account Settings");
        group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        // Two columns: the alias label and field share one row, while the description, URL box,
        // link and feedback each span both columns.
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 10;
        group.setLayout(layout);

        Label accountNameLabel = new Label(group, SWT.NONE);
        accountNameLabel.setAlignment(SWT.RIGHT);
        accountNameLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        accountNameLabel.setText("Account alias:");

        accountNameText = new SHintText(group, SWT.BORDER);
        accountNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        Label orderUrlDescription = new Label(group, SWT.WRAP);
        orderUrlDescription.setText("Enter your Volusion (Generic) Order URL in the field below. This field is required to retrieve your Order data via the Volusion API.");
        GridData orderUrlDescriptionGridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
        orderUrlDescription.setLayoutData(orderUrlDescriptionGridData);

        // SWT.PASSWORD masks the URL as it is typed or shown. With no width hint the box asks for
        // only 100 pixels, keeping a long URL from widening the panel, and its FILL layout data
        // still stretches it across the columns. The empty checkSubclass is required because SWT
        // otherwise rejects subclasses of its widgets at construction.
        orderUrl = new Text(group, SWT.BORDER | SWT.PASSWORD) {
            @Override
            @NotNull
            public Point computeSize(int wHint, int hHint, boolean changed) {
                return wHint == SWT.DEFAULT ? new Point(100, super.computeSize(wHint, hHint, changed).y) : super.computeSize(wHint, hHint, changed);
            }

            @Override
            protected void checkSubclass() {
            }
        };
        orderUrl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        helpLink = new Link(group, SWT.NONE);
        // The href value is only handed to a selection listener; it does not point anywhere by
        // itself.
        helpLink.setText("<a href=\"0\">How to get your Volusion Order URL.</a>");
        helpLink.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        feedbackLabel = new FeedbackLabel(group, SWT.WRAP);
        feedbackLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
    }

    private void createImportOptionsGroup() {
        // **** Import Options group ****
        Group group = new Group(this, SWT.NONE);
        group.setText("Import Options");
        group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        // Three columns per row: label, control and a filler cell. Every row helper must add
        // exactly three cells, or one spanning three, or each later row shifts into the wrong
        // columns.
        GridLayout layout = new GridLayout(3, false);
        layout.marginWidth = 0;
        layout.marginLeft = 5;
        group.setLayout(layout);

        addReadyToShipOrderStatusRow(group);
        addMessageFieldImportRow(group);
        addShippingTableImportRow(group);
        addImportCsvFeedbackRow(group);
        addImportDropShipRow(group);
        addImportBoxDimensionsRow(group);
    }

    private void addReadyToShipOrderStatusRow(Composite parent) {
        Label label = new Label(parent, SWT.NONE);
        label.setText("Ready to Ship Order Status:");
        label.setAlignment(SWT.RIGHT);
        GridData gd_label = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
        gd_label.widthHint = LABEL_WIDTH;
        label.setLayoutData(gd_label);

        orderStatuses = new SHintText(parent, SWT.BORDER);
        orderStatuses.setHint("e.g. New, Processing, Pending");
        GridData gd_orderStatuses = new GridData(SWT.LEFT, SWT.CENTER, true, false);
        gd_orderStatuses.widthHint = FIELD_WIDTH;
        orderStatuses.setLayoutData(gd_orderStatuses);
        // Filler that takes up the leftover width in the third column.
        new Label(parent, SWT.NONE).setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
    }

    private void addMessageFieldImportRow(Composite parent) {
        Label label = new Label(parent, SWT.NONE);
        label.setText("Message Field Import:");
        label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

        // Fixed-width cell holding the combo
        Composite wrapper = new Composite(parent, SWT.NONE);
        // The wrapper cell gets FIELD_WIDTH, the same width as the status field above, so the
        // combo lines up with that field.
        GridData gd_wrapper = new GridData(SWT.LEFT, SWT.CENTER, true, false);
        gd_wrapper.widthHint = FIELD_WIDTH;
        wrapper.setLayoutData(gd_wrapper);
        GridLayout gl_wrapper = new GridLayout(1, false);
        gl_wrapper.marginWidth = 0;
        gl_wrapper.marginHeight = 0;
        wrapper.setLayout(gl_wrapper);

        comboImportInMessage = new SwtCombo(wrapper, SWT.READ_ONLY);
        comboImportInMessage.setItems(new String[]{"Order Comments", "Gift Notes"});
        GridData gd_combo = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gd_combo.widthHint = READ_ONLY_COMBO_WIDTH;
        comboImportInMessage.setLayoutData(gd_combo);
        // Starts on "Order Comments", the first item.
        comboImportInMessage.select(0);
        new Label(parent, SWT.NONE).setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
    }

    private void addShippingTableImportRow(Composite parent) {
        // Label, info decoration and colon share one cell
        Composite wrapper = new Composite(parent, SWT.NONE);
        // This wrapper is the row's first cell; inside it the label and the " :" text sit in two
        // columns of their own.
        wrapper.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        GridLayout gl_wrapper = new GridLayout(2, false);
        gl_wrapper.marginHeight = 0;
        gl_wrapper.marginWidth = 0;
        wrapper.setLayout(gl_wrapper);

        Label label = new Label(wrapper, SWT.NONE);
        label.setText("Shipping Table CSV");
        label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

        // The info icon sits at the label's top right and is drawn on parent, the group, rather
        // than on the narrow wrapper.
        shippingTableLabelDecorator = new ControlDecoration(label, SWT.RIGHT | SWT.TOP, parent);
        Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_INFORMATION).getImage();
        shippingTableLabelDecorator.setImage(image);

        new Label(wrapper, SWT.NONE).setText(" :");

        btnShippingTableImport = new Button(parent, SWT.NONE);
        btnShippingTableImport.setText("Import");
        GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        // Negative indent on macOS only, pulling the button 5 pixels to the left.
        gd.horizontalIndent = CoreUtil.isMac() ? -5 : 0;
        btnShippingTableImport.setLayoutData(gd);
        new Label(parent, SWT.NONE).setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
    }

    private void addImportCsvFeedbackRow(Group group) {
        importCsvFeedbackLabel = new FeedbackLabel(group, SWT.FILL);
        GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
        // Excluded at start, so the feedback row takes no space until a status is set.
        gd.exclude = true;
        importCsvFeedbackLabel.setLayoutData(gd);
    }

    private void addImportDropShipRow(Composite parent) {
        Label label = new Label(parent, SWT.RIGHT);
        label.setText("Import products marked as Drop Ship:");
        GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        gd.widthHint = LABEL_WIDTH;
        label.setLayoutData(gd);
        chkBoxAutoDropShip = new Button(parent, SWT.CHECK);
        chkBoxAutoDropShip.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        // Empty third cell completes the row.
        new Label(parent, SWT.NONE);
    }

    private void addImportBoxDimensionsRow(Composite parent) {
        Label label = new Label(parent, SWT.RIGHT);
        label.setText("Import Box Dimensions:");
        GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        gd.widthHint = LABEL_WIDTH;
        label.setLayoutData(gd);
        chkBoxImportBoxDimensions = new Button(parent, SWT.CHECK);
        chkBoxImportBoxDimensions.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        new Label(parent, SWT.NONE);
    }

    protected void setImportCsvFeedback(FeedbackLabel.FeedbackStatus status) {
        importCsvFeedbackLabel.setFeedback(status);
        GridData gd = (GridData) importCsvFeedbackLabel.getLayoutData();
        // NONE excludes the row again, and any other status brings it back; layout(true) on the
        // group re-runs the grid so the row appears or collapses at once.
        gd.exclude = (status == FeedbackLabel.FeedbackStatus.NONE);
        importCsvFeedbackLabel.getParent().layout(true);
    }

    protected void setFeedback(FeedbackLabel.FeedbackStatus status, String message) {
        feedbackLabel.setFeedback(status, message);
    }

    public FeedbackLabel getFeedbackLabel() {
        return feedbackLabel;
    }

    /**
     * Standalone preview: opens the panel in its own shell and runs the event loop until the shell
     * is closed, printing any exception to standard error.
     */
    public static void main(String[] args) {
        try {
            Display display = Display.getDefault();
            Shell shell = new Shell(display.getActiveShell(), SWT.SHELL_TRIM);
            shell.setLayout(new FillLayout());
            new VolusionAccountView(shell, SWT.NONE);

            shell.pack();

            shell.open();
            while (!shell.isDisposed()) {
                if (!display.readAndDispatch()) {
                    display.sleep();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
