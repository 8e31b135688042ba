/*
 * Binds one ReadyCloud account's credentials and import status filters to an SWT view, in both
 * directions. createView builds the view only once: initView calls setView, which fills the
 * widgets from the account and then attaches listeners. Text edits write the credentials back to
 * the account. When the account then reports a username or password change, the controller asks
 * validateController to check them. Checkbox toggles rebuild both status sets. Disposing the view
 * drops the account listeners and clears view, so the next createView builds a fresh one.
 */
package com.selsavio.plugins.modules.readycloud;

import com.selsavio.cordage.orders.BillingStatus;
import com.selsavio.cordage.orders.ShippingStatus;
import com.selsavio.registration.accounts.AccountAliasViewController;
import com.selsavio.registration.accounts.AccountSettingsController;
import com.selsavio.registration.accounts.ValidateAccountTaskController;
import com.selsavio.util.gui.FeedbackLabel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.EnumSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.Nullable;

public class ReadyCloudAccountViewController extends AccountSettingsController<ReadyCloudAccount> implements PropertyChangeListener {
    /**
     * Null before the first createView and again after the view is disposed, since destroyView
     * clears it.
     */
    @Nullable
    private ReadyCloudAccountView view;
    /**
     * Assigned in initView after setView has run; handleCredentialsChanged depends on it being
     * set.
     */
    private ValidateAccountTaskController validateController;

    public ReadyCloudAccountViewController(ReadyCloudAccount account) {
        super(account);
    }

    /**
     * Repeat calls return the same composite; only a null view, at first use or after dispose,
     * makes it build a new one.
     */
    public Composite createView(Composite parent) {
        if (view == null) initView(parent);
        return view;
    }

    /**
     * Only the username decides the feedback: an empty username shows ERROR with "Credentials are
     * not valid.", any other value clears it. The password is not checked here.
     */
    private void fillInData() {
        if (view == null || view.isDisposed()) return;
        boolean success = !account.getUsername().isEmpty();
        view.setFeedback(success ? FeedbackLabel.FeedbackStatus.NONE : FeedbackLabel.FeedbackStatus.ERROR, success ? "" : "Credentials are not valid.");
        view.username.setText(account.getUsername());
        view.password.setText(account.getPassword());

        // Each checkbox is ticked exactly when its status is in the account's import set; an empty
        // set leaves every box unticked.
        view.billingStatusPaid.setSelection(account.getImportBillingStatuses().contains(BillingStatus.PAID));
        view.billingStatusPartiallyPaid.setSelection(account.getImportBillingStatuses().contains(BillingStatus.PARTIALLY_PAID));
        view.billingStatusPending.setSelection(account.getImportBillingStatuses().contains(BillingStatus.PENDING));
        view.billingStatusRefunded.setSelection(account.getImportBillingStatuses().contains(BillingStatus.REFUNDED));
        view.billingStatusPartiallyRefunded.setSelection(account.getImportBillingStatuses().contains(BillingStatus.PARTIALLY_REFUNDED));
        view.billingStatusCancelled.setSelection(account.getImportBillingStatuses().contains(BillingStatus.CANCELLED));
        view.shippingStatusUnfulfilled.setSelection(account.getImportShippingStatuses().contains(ShippingStatus.UNFULFILLED));
        view.shippingStatusFulfilled.setSelection(account.getImportShippingStatuses().contains(ShippingStatus.FULFILLED));
        view.shippingStatusPartiallyFulfilled.setSelection(account.getImportShippingStatuses().contains(ShippingStatus.PARTIALLY_FULFILLED));
    }

    /**
     * Runs from the view's Dispose listener and undoes the two registrations made in wireEvents,
     * so the account no longer calls propertyChange on a controller with no view.
     */
    protected void destroyView() {
        account.removePropertyChangeListener("readycloud_password", this);
        account.removePropertyChangeListener("readycloud_username", this);

        view = null;
    }

    /**
     * setView fills and wires the view first; the alias controller and the delayed validator are
     * attached afterwards to the same view.
     */
    protected void initView(Composite parent) {
        setView(new ReadyCloudAccountView(parent, SWT.NONE));

        new AccountAliasViewController(account, view.accountNameText);

        validateController = new ValidateAccountTaskController(view.getFeedbackLabel()).withDelayer();
    }

    /**
     * Needs a non-null view, so it is reached only through setView.
     */
    private void wireEvents() {
        view.addListener(SWT.Dispose, new Listener() {
            public void handleEvent(Event e) {
                destroyView();
            }
        });
        view.password.addListener(SWT.Modify, new Listener() {
            public void handleEvent(Event e) {
                saveCredentials();
            }
        });
        view.username.addListener(SWT.Modify, new Listener() {
            public void handleEvent(Event e) {
                saveCredentials();
            }
        });

        // One listener serves all nine checkboxes, and any toggle rewrites both the billing and
        // the shipping set from the current ticks.
        Listener importSettingsChangedListener = new Listener() {
            public void handleEvent(Event e) {
                saveImportSettings();
            }
        };
        view.billingStatusPaid.addListener(SWT.Selection, importSettingsChangedListener);
        view.billingStatusPartiallyPaid.addListener(SWT.Selection, importSettingsChangedListener);
        view.billingStatusPending.addListener(SWT.Selection, importSettingsChangedListener);
        view.billingStatusRefunded.addListener(SWT.Selection, importSettingsChangedListener);
        view.billingStatusPartiallyRefunded.addListener(SWT.Selection, importSettingsChangedListener);
        view.billingStatusCancelled.addListener(SWT.Selection, importSettingsChangedListener);
        view.shippingStatusUnfulfilled.addListener(SWT.Selection, importSettingsChangedListener);
        view.shippingStatusFulfilled.addListener(SWT.Selection, importSettingsChangedListener);
        view.shippingStatusPartiallyFulfilled.addListener(SWT.Selection, importSettingsChangedListener);

        // These two property names match the ones checked in propertyChange and removed in
        // destroyView.
        account.addPropertyChangeListener("readycloud_password", this);
        account.addPropertyChangeListener("readycloud_username", this);
    }

    /**
     * fillInData runs before wireEvents because setText fires SWT Modify events. If the listeners
     * were attached first, filling the fields would call saveCredentials and write the values
     * straight back to the account.
     */
    public void setView(ReadyCloudAccountView readyCloudAccountView) {
        this.view = readyCloudAccountView;
        fillInData();
        wireEvents();
    }


    /**
     * Every keystroke in either field writes both values. The password is stored as typed and the
     * username is trimmed, so " bob " is saved as "bob".
     */
    private void saveCredentials() {
        account.setPassword(view.password.getText());
        account.setUsername(view.username.getText().trim());
    }

    /**
     * Validates the values held by the account, not the widget text, so it sees the trimmed
     * username.
     */
    public void handleCredentialsChanged() {
        validateController.validate(new ReadyCloudAccountValidate(account.getUsername(), account.getPassword()));
    }

    public void propertyChange(PropertyChangeEvent evt) {
        if ("readycloud_password".equals(evt.getPropertyName()) || "readycloud_username".equals(evt.getPropertyName())) handleCredentialsChanged();
    }

    private void saveImportSettings() {
        account.setImportBillingStatuses(getSelectedBillingStatuses());
        account.setImportShippingStatuses(getSelectedShippingStatuses());
    }

    /**
     * Builds a fresh EnumSet each call; with nothing ticked the account gets an empty set.
     */
    private Set<BillingStatus> getSelectedBillingStatuses() {
        Set<BillingStatus> billingStatuses = EnumSet.noneOf(BillingStatus.class);
        if (view.billingStatusPaid.getSelection()) billingStatuses.add(BillingStatus.PAID);
        if (view.billingStatusPartiallyPaid.getSelection()) billingStatuses.add(BillingStatus.PARTIALLY_PAID);
        if (view.billingStatusPending.getSelection()) billingStatuses.add(BillingStatus.PENDING);
        if (view.billingStatusRefunded.getSelection()) billingStatuses.add(BillingStatus.REFUNDED);
        if (view.billingStatusPartiallyRefunded.getSelection()) billingStatuses.add(BillingStatus.PARTIALLY_REFUNDED);
        if (view.billingStatusCancelled.getSelection()) billingStatuses.add(BillingStatus.CANCELLED);
        return billingStatuses;
    }

    private Set<ShippingStatus> getSelectedShippingStatuses() {
        Set<ShippingStatus> ShippingStatuses = EnumSet.noneOf(ShippingStatus.class);
        if (view.shippingStatusUnfulfilled.getSelection()) ShippingStatuses.add(ShippingStatus.UNFULFILLED);
        if (view.shippingStatusFulfilled.getSelection()) ShippingStatuses.add(ShippingStatus.FULFILLED);
        if (view.shippingStatusPartiallyFulfilled.getSelection()) ShippingStatuses.add(ShippingStatus.PARTIALLY_FULFILLED);
        return ShippingStatuses;
    }
}
