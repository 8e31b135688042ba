/*
 * Lays out the settings panel as a single column with two groups. The account group holds the
 * number and alias fields. The options group holds the reference-fields checkbox, a spacer row and
 * a tracking link. The panel only builds widgets; the controller reaches them through the
 * protected getters and does all filling and saving.
 */
package com.selsavio.plugins.modules.apc;

import com.selsavio.cordage.util.CoreUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

public class ApcAccountSettingsView extends Composite {
    /**
     * Width hint, in pixels, shared by both text fields so they line up at the same size.
     */
    public static final int TEXT_FIELD_WIDTH = 200;
    private Link trackLink;
    private Text accountNumberText;
    private Button referenceFields;
    private Text accountNameText;

    public ApcAccountSettingsView(Composite parent, int style) {
        super(parent, style);

        // Zero margins let the two groups sit flush with the panel's edges.
        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        setLayout(gridLayout);
        createContents();
    }

    private void createContents() {
        createAccountGroup();
        createOptionsGroup();
    }

    private void createAccountGroup() {
        Group accountGroup = new Group(this, SWT.NONE);
        accountGroup.setText("Account Data");
        accountGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        // Two columns pair each right-aligned label with its field on one row.
        GridLayout account_gl = new GridLayout(2, false);
        account_gl.marginHeight = 10;
        account_gl.marginWidth = 10;
        accountGroup.setLayout(account_gl);

        Label accountNumberLabel = new Label(accountGroup, SWT.NONE);
        accountNumberLabel.setText("APC Account:");
        accountNumberLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

        accountNumberText = new Text(accountGroup, SWT.BORDER);
        GridData gd_accountNumberText = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        // The hint fixes the field at 200 pixels wide rather than sizing it to its text.
        gd_accountNumberText.widthHint = TEXT_FIELD_WIDTH;
        accountNumberText.setLayoutData(gd_accountNumberText);

        Label accountNameLabel = new Label(accountGroup, SWT.NONE);
        accountNameLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        accountNameLabel.setText("Account Alias:");

        accountNameText = new Text(accountGroup, SWT.BORDER);
        GridData gd_accountNameText = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        gd_accountNameText.widthHint = TEXT_FIELD_WIDTH;
        accountNameText.setLayoutData(gd_accountNameText);
    }

    private void createOptionsGroup() {
        Group group = new Group(this, SWT.NONE);
        group.setText("Options");
        group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        setupOptionGroupLayout(group);

        createReferenceFieldsRow(group);
        createEmptyRow(group);
        createTrackLinkRow(group);
    }

    private void setupOptionGroupLayout(Group group) {
        // Three columns hold a label, the checkbox and a filler cell; rows that span all three use
        // a horizontal span of 3.
        GridLayout layout = new GridLayout(3, false);
        layout.marginHeight = 10;
        layout.marginWidth = 0;
        // Only the left side gets a margin, since marginWidth is zero and marginLeft is 10.
        layout.marginLeft = 10;
        group.setLayout(layout);
    }

    private void createReferenceFieldsRow(Composite parent) {
        Label label = new Label(parent, SWT.RIGHT);
        label.setText("Include Reference Fields on Label:");
        label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

        referenceFields = new Button(parent, SWT.CHECK);
        GridData gd_referenceFields = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        // On Mac the checkbox shifts 3 pixels left to sit closer to its label.
        gd_referenceFields.horizontalIndent = CoreUtil.isMac() ? -3 : 0;
        referenceFields.setLayoutData(gd_referenceFields);

        // The filler grabs spare width, so the label and checkbox stay packed to the left.
        new Label(parent, SWT.NONE).setLayoutData(new GridData(SWT.LEFT, SWT.CENTER , true, false));
    }

    private void createEmptyRow(Composite parent) {
        // An empty link spanning all three columns only adds vertical space between the checkbox
        // row and the tracking link.
        new Link(parent, SWT.NONE).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 3, 1));
    }
    private void createTrackLinkRow(Composite parent) {
        // SWT.WRAP lets the long link text wrap when the panel is narrow. The controller opens the
        // anchor's href when the link is selected.
        trackLink = new Link(parent, SWT.WRAP);
        trackLink.setText("<a href=\"https://dm.mytracking.net/apc/dmportalv2/externaltracking.aspx\">Track packages with APC Postal Logistics.</a>");
        trackLink.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
    }

    protected Text getAccountNumber() {
        return accountNumberText;
    }

    protected Link getTrackLink() {
        return trackLink;
    }

    protected Button getReferenceFieldsButton() {
        return referenceFields;
    }

    protected Text getAccountName() {
        return accountNameText;
    }
}
