/*
 * Extends the add-account form with a subtitle under the header, an account-number row and an
 * address block, all using one label width so the labels line up. These parts are built during the
 * superclass constructor through the createHeader and createCustomContents hooks, so the public
 * fields are already set when the constructor returns. Subclasses supply the address model and its
 * options through the two protected getters, which are also called during that construction.
 */
package com.selsavio.registration.accounts;

import com.selsavio.cordage.registration.accounts.AccountAddress;
import com.selsavio.util.Native;
import com.selsavio.util.gui.SwtAddress;
import com.selsavio.util.gui.SwtText;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

public class AccountWithAddressCreateView extends AccountCreateView {

    public static final int FIELD_WIDTH = 125;
    /**
     * Linux gets 80 instead of 70, in line with the wider width getPreferredWidth gives there.
     */
    public static final int LABEL_WIDTH = Native.isLinux() ? 80 : 70;

    public Text accountNumber;
    public SwtAddress address;

    public AccountWithAddressCreateView(Composite parent, int style, int createViewStyle) {
        super(parent, style, createViewStyle);
    }

    @Override
    protected void createHeader(){
        // Calling super first keeps the subtitle below the header label in the one-column grid.
        super.createHeader();

        createHeaderSubtitle();
    }

    private void createHeaderSubtitle(){
        Label subtitle = new Label(this, SWT.NONE);
        subtitle.setText("Please fill out the following information, all fields are required unless noted:");
        GridData ld = new GridData(SWT.LEFT, SWT.CENTER, true, false);
        ld.verticalIndent = 10;
        subtitle.setLayoutData(ld);
    }

    @Override
    protected void createCustomContents(Composite parent) {
        addAccountNumberLine(parent);

        address = new SwtAddress(parent, SWT.NONE, getAccountAddress(), true, getAddressOptions());
        // Sets the address block's first column to LABEL_WIDTH so its labels line up with "Account
        // No.:".
        address.setFirstColumnWidth(LABEL_WIDTH);
    }

    private void addAccountNumberLine(Composite parent){
        Composite line = new Composite(parent, SWT.NONE);
        GridLayout lineLayout = new GridLayout(2, false);
        // A 10-pixel top and bottom margin spaces this row from the subtitle and the address
        // block.
        lineLayout.marginHeight = 10;
        lineLayout.marginWidth = 0;
        line.setLayout(lineLayout);

        Label accountNumberLabel = new Label(line, SWT.NONE);
        accountNumberLabel.setText("Account No.:");
        GridData accountNumberLabelLayout = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
        accountNumberLabelLayout.widthHint = LABEL_WIDTH;
        accountNumberLabel.setLayoutData(accountNumberLabelLayout);

        accountNumber = new SwtText(line, SWT.BORDER);
        GridData accountNumberLayout = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        accountNumberLayout.widthHint = FIELD_WIDTH;
        accountNumber.setLayoutData(accountNumberLayout);
    }

    @Override
    public int getPreferredWidth() {
        // Replaces the superclass choice between 350 and SWT.DEFAULT with a fixed width that fits
        // this wider form.
        return Native.isLinux() ? 510 : 480;
    }


    @NotNull
    protected AccountAddress getAccountAddress() {
        // A new empty address, requested once while the view is being built.
        return new AccountAddress();
    }

    protected SwtAddress.Options getAddressOptions() {
        SwtAddress.Options addressOpts = new SwtAddress.Options();
        // Both false, so the residential choice and the required and optional hints stay visible.
        addressOpts.hideResidential = false;
        addressOpts.hideRequiredAndOptionalHints = false;
        return addressOpts;
    }

}
