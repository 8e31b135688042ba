/*
 * Extends the base account-creation view with a clickable promo link, created for every instance.
 * When the SHOW_PROMO_CONTENT style bit is set, it also adds an opt-in group of three wrapped text
 * labels and a selectable button. The controller reads and writes the protected fields directly;
 * express1OptinGroup and useExpress1ForPriorityMail stay null when that style bit is absent.
 */
package com.selsavio.stamps.ui;

import com.selsavio.registration.accounts.AccountCreateView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

public class StampsAccountCreateView extends AccountCreateView {
    /**
     * Its text and selection listener are set by the controller, not here.
     */
    protected Link promoDescription;
    protected Composite express1OptinGroup;
    protected Button useExpress1ForPriorityMail;

    /**
     * createViewStyle is the flag mask that hasStyle tests; the controller passes SHOW_CREDENTIALS
     * with or without SHOW_PROMO_CONTENT.
     */
    public StampsAccountCreateView(Composite parent, int style, int createViewStyle) {
        super(parent, style, createViewStyle);
    }

    @Override
    protected void createCustomContents(Composite parent) {
        // the SHOW_PROMO_CONTENT style shows the Express 1 opt-in group
        if (hasStyle(SHOW_PROMO_CONTENT)) {
            createExpress1OptinGroup(parent);
        }

        // The wrapper gives the link 15 px of space above and below and none at the sides, filling
        // the row horizontally without growing vertically.
        Composite promoWrapper = new Composite(parent, SWT.NONE);
        GridLayout promoLayout = new GridLayout(1, false);
        promoLayout.marginHeight = 15;
        promoLayout.marginWidth = 0;
        promoLayout.verticalSpacing = 10;
        promoWrapper.setLayout(promoLayout);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
        promoWrapper.setLayoutData(gd);

        // SWT.WRAP lets the link text break within the wrapper's width.
        promoDescription = new Link(promoWrapper, SWT.WRAP);
        promoDescription.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
    }

    private void createExpress1OptinGroup(Composite parent) {
        express1OptinGroup = new Composite(parent, SWT.NONE);
        express1OptinGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        GridLayout express1OptinGroupLayout = new GridLayout(1, false);
        express1OptinGroupLayout.marginHeight = 10;
        express1OptinGroupLayout.marginWidth = 10;
        express1OptinGroup.setLayout(express1OptinGroupLayout);

        Label optinLabel = new Label(express1OptinGroup, SWT.WRAP);
        optinLabel.setAlignment(SWT.LEFT);
        GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        // A width hint of 440 makes SWT.WRAP break the label text at that width. With the group's
        // 10 px side margins that gives 460, inside the 490 preferred width.
        gd.widthHint = 440;
        optinLabel.setLayoutData(gd);
        optinLabel.setText("Get the most out of your preferred Stamps.com account with postage discounts from Express 1!");

        Label optinLabel2 = new Label(express1OptinGroup, SWT.WRAP);
        optinLabel.setAlignment(SWT.LEFT);
        gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        gd.widthHint = 440;
        optinLabel2.setLayoutData(gd);
        optinLabel2.setText("Stamps.com's partnership with Express 1 means that you get the same great Priority and Express mail labels for less.");

        Label optinLabel3 = new Label(express1OptinGroup, SWT.WRAP);
        optinLabel.setAlignment(SWT.LEFT);
        gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        gd.widthHint = 440;
        optinLabel3.setLayoutData(gd);
        optinLabel3.setText("There are no monthly fees and the service, tracking and labels are exactly the same. The only difference is that you pay less for postage.");

        // The button goes last, below the three labels.
        createUseExpress1ForPriorityMail(express1OptinGroup);
    }

    /**
     * Protected so a subclass can build the button differently. The empty Label takes one cell in
     * the one-column grid, leaving a blank row above the button.
     */
    protected void createUseExpress1ForPriorityMail(Composite parent) {
        new Label(parent, SWT.NONE);
        useExpress1ForPriorityMail = new Button(parent, 97);
        useExpress1ForPriorityMail.setText("Enable automatic postage savings through Express 1");
    }

    @Override
    public int getPreferredWidth() {
        // Fixed width in pixels, wide enough for the 440-wide labels plus the group margins.
        return 490;
    }
}
