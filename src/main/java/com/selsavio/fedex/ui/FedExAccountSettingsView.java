/*
 * Builds an SWT panel for editing a FedEx account's settings, arranged as stacked groups (account
 * data, settings and defaults, SmartPost, third-party billing), followed by test-mode controls, a
 * re-register button and a notice line. The constructor gives the view a one-column grid, then
 * createContents builds every widget into the protected fields, then wireEvents adds listeners to
 * those fields. Those listeners pass child events through handleEvent to listeners registered on
 * the view, so outside code listens on this composite rather than on each control. Apart from the
 * package type items, no widget is filled with data here; the protected fields are the way values
 * get in and out.
 */
package com.selsavio.fedex.ui;

import com.selsavio.base.Application;
import com.selsavio.cordage.fedex.MaskedLabelData;
import com.selsavio.ui.Fonts;
import com.selsavio.util.gui.SwtAddress;
import com.selsavio.util.gui.SwtCombo;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

public class FedExAccountSettingsView extends Composite {
    /**
     * Starts with an "N/A" account number text; setAccountInfoVisible hides or shows this label
     * and reclaims its row.
     */
    protected Label accountNumber;
    protected Combo packageTypeCombo;
    protected Text taxId;
    protected Combo taxIdType;
    protected Button useThirdPartyAccount;
    protected Text thirdPartyAccount;
    protected Combo thirdPartyCountry;
    protected Button testMode;
    /**
     * Assigned only when Application.isDeveloper() is true and stays null otherwise, so any code
     * that touches it needs a null check.
     */
    protected Button testEnvironment;
    protected Button advanceAddressValidation;
    protected Button defaultOneRate;
    protected Text smartPostHubId;
    protected Combo endorsementServiceCombo;
    /**
     * Indexed by MaskedLabelData ordinal, with one check box per enum constant in declaration
     * order.
     */
    protected Button[] maskLabelDataButtons;
    protected SwtAddress addressComposite;
    protected Text accountNameText;
    /**
     * wireEvents adds no listener to this button, so a listener on the view never sees its clicks.
     */
    protected Button reregister;
    
    public FedExAccountSettingsView(Composite parent, final int style) {
        super(parent, style);
        
        // Zero margins keep the groups flush with the parent, and one column stacks each child
        // below the previous one with 10 pixels between them.
        final GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        gridLayout.verticalSpacing = 10;
        setLayout(gridLayout);
        
        // Order matters: wireEvents dereferences the fields that createContents assigns, so
        // calling it first would throw NullPointerException.
        createContents();
        wireEvents();
    }
    
    private void createContents() {
        Group accountGroup = new Group(this, SWT.NONE);
        accountGroup.setText("Account Data");
        final GridData accountGroupLayout = new GridData(SWT.FILL, SWT.CENTER, true, false);
        accountGroup.setLayoutData(accountGroupLayout);
        // Two columns let full-width rows span both cells; zero vertical spacing keeps the account
        // number, address and tax rows tight.
        final GridLayout account_gl = new GridLayout(2, false);
        account_gl.marginHeight = 10;
        account_gl.marginWidth = 10;
        account_gl.verticalSpacing = 0;
        accountGroup.setLayout(account_gl);
        
        accountNumber = new Label(accountGroup, SWT.NONE);
        accountNumber.setText("Your FedEx Account #: N/A");
        accountNumber.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
        
        addressComposite = new SwtAddress(accountGroup, SWT.NONE);
        // Read-only display of the account address; its FocusOut is still forwarded by wireEvents.
        addressComposite.setEditable(false);
        final GridData address_gd = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
        address_gd.verticalIndent = 10;
        addressComposite.setLayoutData(address_gd);
        
        final Label separatorLine = new Label(accountGroup, SWT.SEPARATOR | SWT.HORIZONTAL);
        separatorLine.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        
        Composite wrapper = new Composite(accountGroup, SWT.NONE);
        // Four columns lay the tax fields out as two rows: "Tax ID:", text, blank, blank; then
        // "Tax ID Type:", combo, and a filler spanning the last two cells.
        GridLayout wrapperLayout = new GridLayout(4, false);
        wrapperLayout.marginWidth = 0;
        wrapperLayout.marginHeight = 0;
        wrapper.setLayout(wrapperLayout);
        final GridData wrapper_gd = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
        wrapper_gd.verticalIndent = 5;
        wrapper.setLayoutData(wrapper_gd);
        
        Label taxIdLabel = new Label(wrapper, SWT.NONE);
        taxIdLabel.setText("Tax ID:");
        taxIdLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        
        taxId = new Text(wrapper, SWT.BORDER);
        final GridData taxId_gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        taxId_gd.widthHint = 125;
        taxId.setLayoutData(taxId_gd);
        
        // These two empty labels fill cells 3 and 4 of the first row, which pushes "Tax ID Type:"
        // to the start of the second row.
        new Label(wrapper, SWT.NONE);
        new Label(wrapper, SWT.NONE);
        Label taxIdTypeLabel = new Label(wrapper, SWT.NONE);
        taxIdTypeLabel.setText("Tax ID Type:");
        taxIdTypeLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        
        taxIdType = new SwtCombo(wrapper, SWT.BORDER | SWT.READ_ONLY);
        final GridData taxIdType_gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
        taxIdType.setLayoutData(taxIdType_gd);

        // Not a drawn separator: a plain label spanning two cells that grabs spare width so the
        // tax controls stay packed on the left.
        Label separator = new Label(wrapper, SWT.NONE);
        separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        Group settingsGroup = new Group(this, SWT.NONE);
        settingsGroup.setText("Settings and Defaults");
        settingsGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        // Left column holds right-aligned captions and the right column holds controls; rows
        // without a caption start with an empty label.
        final GridLayout default_gl = new GridLayout(2, false);
        default_gl.marginHeight = 10;
        default_gl.marginWidth = 10;
        settingsGroup.setLayout(default_gl);
        
        Label accountNameLabel = new Label(settingsGroup, SWT.NONE);
        accountNameLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        accountNameLabel.setText("Account alias:");
        accountNameText = new Text(settingsGroup, SWT.BORDER);
        accountNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        
        Label packageTypeLbl = new Label(settingsGroup, SWT.NONE);
        packageTypeLbl.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        packageTypeLbl.setText("Default Package Type:");
        packageTypeCombo = new Combo(settingsGroup, SWT.READ_ONLY);
        packageTypeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        packageTypeCombo.setItems(new String[] { "Package Type 1", "Package Type 2" });
        // Lets the drop-down show up to 20 entries before scrolling, which matters once more items
        // than the two fixed ones are set.
        packageTypeCombo.setVisibleItemCount(20);
        
        // Empty label takes the caption column so the check box lines up under the other controls.
        new Label(settingsGroup, SWT.NONE);
        advanceAddressValidation = new Button(settingsGroup, SWT.CHECK);
        advanceAddressValidation.setText("Advanced Address Validation");
        
        new Label(settingsGroup, SWT.NONE);
        defaultOneRate = new Button(settingsGroup, SWT.CHECK);
        defaultOneRate.setText("Default FedEx One Rate");
        
        final Label maskLabelDataTitle = new Label(settingsGroup, SWT.NONE);
        maskLabelDataTitle.setText("Mask Label Data:");
        maskLabelDataTitle.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        
        // The array is sized to the enum so each constant gets a slot at its ordinal. Only the
        // first button sits beside the "Mask Label Data:" caption; each later one is preceded by
        // an empty label. With three constants the rows are caption|b0, blank|b1, blank|b2.
        maskLabelDataButtons = new Button[MaskedLabelData.values().length];
        for (MaskedLabelData d : MaskedLabelData.values()) {
            int index = d.ordinal();
            
            if (index > 0) {
                new Label(settingsGroup, SWT.NONE);
            }
            
            Button button = new Button(settingsGroup, SWT.CHECK);
            button.setText(d.getTitle());
            maskLabelDataButtons[index] = button;
        }

        Group smartPostGroup = new Group(this, SWT.NONE);
        smartPostGroup.setText("SmartPost Settings and Defaults");
        smartPostGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        final GridLayout smartPost_gl = new GridLayout(2, false);
        smartPost_gl.marginHeight = 10;
        smartPost_gl.marginWidth = 10;
        smartPostGroup.setLayout(smartPost_gl);
        
        Label smartPostHubIdLabel = new Label(smartPostGroup, SWT.NONE);
        smartPostHubIdLabel.setText("SmartPost Hub ID:");
        smartPostHubIdLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        smartPostHubId = new Text(smartPostGroup, SWT.BORDER);
        smartPostHubId.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        
        Label endorsementServiceLabel = new Label(smartPostGroup, SWT.NONE);
        // This label gets no layout data, so it uses the grid's default alignment rather than the
        // right alignment of the other captions.
        endorsementServiceLabel.setText("Ancillary Endorsement:");
        endorsementServiceCombo = new Combo(smartPostGroup, SWT.BORDER | SWT.READ_ONLY);
        final GridData gd_endorsementService = new GridData(SWT.FILL, SWT.CENTER, false, false);
        gd_endorsementService.widthHint = 200;
        endorsementServiceCombo.setLayoutData(gd_endorsementService);
        
        Group thirdPartyGroup = new Group(this, SWT.NONE);
        thirdPartyGroup.setText("Third Party Billing");
        thirdPartyGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        final GridLayout thirdParty_gl = new GridLayout(2, false);
        thirdParty_gl.marginHeight = 10;
        thirdParty_gl.marginWidth = 10;
        thirdPartyGroup.setLayout(thirdParty_gl);
        
        // Empty label fills the caption column so the check box sits in the control column.
        new Label(thirdPartyGroup, SWT.NONE);
        useThirdPartyAccount = new Button(thirdPartyGroup, SWT.CHECK);
        useThirdPartyAccount.setText("Use Third Party Account");
        
        Label thirdPartyLabel = new Label(thirdPartyGroup, SWT.NONE);
        thirdPartyLabel.setText("Third Party Account #:");
        thirdPartyLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        thirdPartyAccount = new Text(thirdPartyGroup, SWT.BORDER);
        thirdPartyAccount.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        
        Label thirdPartyCountryLabel = new Label(thirdPartyGroup, SWT.NONE);
        thirdPartyCountryLabel.setText("Third Party Country:");
        thirdPartyCountryLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        // SWT.DROP_DOWN without READ_ONLY makes this combo editable, unlike the other combos, so
        // typed text is accepted as well as list items.
        thirdPartyCountry = new Combo(thirdPartyGroup, SWT.DROP_DOWN);
        final GridData gd_thirdPartyCountry = new GridData(SWT.FILL, SWT.CENTER, false, false);
        gd_thirdPartyCountry.widthHint = 160;
        thirdPartyCountry.setLayoutData(gd_thirdPartyCountry);

        // Placed directly in the view's one-column layout, below the groups.
        testMode = new Button(this, SWT.CHECK);
        testMode.setText("Enable Test Mode");
        testMode.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        
        if (Application.isDeveloper()) {
            testEnvironment = new Button(this, SWT.CHECK);
            testEnvironment.setText("Test Environment");
            // Created disabled, and nothing in this class enables it.
            testEnvironment.setEnabled(false);
            testEnvironment.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        }
        
        reregister = new Button(this, SWT.PUSH);
        reregister.setText("Re-register Account");
        reregister.setToolTipText("Re-register an account with FedEx if required.");
        reregister.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
    
        // SWT.WRAP with grab-horizontal lets the notice wrap to the view's width instead of
        // widening it.
        final Label legalNoticeLabel = new Label(this, SWT.WRAP);
        GridData legalNoticeLayout =  new GridData(SWT.LEFT, SWT.CENTER, true, false);
        legalNoticeLabel.setLayoutData(legalNoticeLayout);
        legalNoticeLabel.setFont(Fonts.fontWithName("Helvetica", 9, false, false));
        // System colors are owned by the Display, so this color must not be disposed here.
        legalNoticeLabel.setForeground(getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
        legalNoticeLabel.setText("FedEx service marks are owned by Federal Express Corporation and used with permission.");
    }
    
    /**
     * Alias text uses Modify, which fires on every keystroke; the other text fields and combos use
     * FocusOut, so an edit is reported once when focus leaves; check boxes use Selection. Adding a
     * control to the view means adding its listener here too, or the view's listeners will not
     * hear about it.
     */
    private void wireEvents() {
        accountNameText.addListener(SWT.Modify, new Listener() {
            public void handleEvent(Event e) {
                FedExAccountSettingsView.this.handleEvent(e);
            }
        });
        addressComposite.addListener(SWT.FocusOut, new Listener() {
            public void handleEvent(Event e) {
                FedExAccountSettingsView.this.handleEvent(e);
            }
        });
        taxId.addListener(SWT.FocusOut, new Listener() {
            public void handleEvent(Event e) {
                FedExAccountSettingsView.this.handleEvent(e);
            }
        });
        taxIdType.addListener(SWT.FocusOut, new Listener() {
            public void handleEvent(Event e) {
                FedExAccountSettingsView.this.handleEvent(e);
            }
        });
        smartPostHubId.addListener(SWT.FocusOut, new Listener() {
            public void handleEvent(Event e) {
                FedExAccountSettingsView.this.handleEvent(e);
            }
        });
        endorsementServiceCombo.addListener(SWT.FocusOut, new Listener() {
            public void handleEvent(Event e) {
                FedExAccountSettingsView.this.handleEvent(e);
            }
        });
        packageTypeCombo.addListener(SWT.FocusOut, new Listener() {
            public void handleEvent(Event e) {
                FedExAccountSettingsView.this.handleEvent(e);
            }
        });
        advanceAddressValidation.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                FedExAccountSettingsView.this.handleEvent(e);
            }
        });
        defaultOneRate.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                FedExAccountSettingsView.this.handleEvent(e);
            }
        });
        // Each mask check box gets its own forwarding listener; the loop covers every slot filled
        // in createContents.
        for(Button b : maskLabelDataButtons) {
            b.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event e) {
                    FedExAccountSettingsView.this.handleEvent(e);
                }
            });
        }
        useThirdPartyAccount.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                FedExAccountSettingsView.this.handleEvent(e);
            }
        });
        thirdPartyAccount.addListener(SWT.FocusOut, new Listener() {
            public void handleEvent(Event e) {
                FedExAccountSettingsView.this.handleEvent(e);
            }
        });
        thirdPartyCountry.addListener(SWT.FocusOut, new Listener() {
            public void handleEvent(Event e) {
                FedExAccountSettingsView.this.handleEvent(e);
            }
        });
        testMode.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                FedExAccountSettingsView.this.handleEvent(e);
            }
        });
    }
    
    // Re-dispatches child widget events to the listeners registered on this view
    private void handleEvent(@NotNull Event e) {
        // Re-sends the same Event object under its original type, so a listener added to the view
        // for SWT.FocusOut, SWT.Modify or SWT.Selection receives the child's events.
        notifyListeners(e.type, e);
    }
    
    protected void setAccountInfoVisible(boolean visible){
        accountNumber.setVisible(visible);
        ((GridData)accountNumber.getLayoutData()).exclude = !visible;
        // Relayout of the account group is needed because changing exclude has no effect until the
        // parent lays out again.
        accountNumber.getParent().layout();
    }

}
