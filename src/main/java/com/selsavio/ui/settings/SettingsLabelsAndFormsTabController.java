/*
 * Connects the labels-and-forms settings tab to the application's Preferences. getView builds the
 * tab once, fills each combo with its option list and copies the stored values into the widgets
 * through refreshUI. Only after that does it attach listeners, so the initial population runs with
 * no handlers attached. Each listener converts widget state into a preference value and stores it;
 * picking a form style also refreshes the preview here and on the logo and terms tabs. A
 * settings-reload notification, registered in the constructor and removed in dispose, queues
 * refreshUI again.
 */
package com.selsavio.ui.settings;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.printing.JasperForm;
import com.selsavio.cordage.printing.JasperReportsTemplateHandler;
import com.selsavio.cordage.util.CallbackTarget;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.orders.PackingSlipOrderNumber;
import com.selsavio.util.Native;
import com.selsavio.util.SUtility;
import com.selsavio.util.gui.SGuiUtil;

import java.net.URL;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.Nullable;

public class SettingsLabelsAndFormsTabController {

    /**
     * Null until the first getView call; the update and save methods are reached only after that,
     * which their asserts state.
     */
    @Nullable
    private SettingsLabelsAndFormsTab view = null;

    public SettingsLabelsAndFormsTabController() {
        // The observer is registered by method name, so handleSettingsReload must keep that name
        // and stay public. Registration happens even if no view is ever built, which is why
        // refreshUI checks for a null view.
        NotificationCenter.defaultCenter().addObserver(this, "handleSettingsReload", "SettingsDidReloadNotification", null);
    }

    /**
     * Builds the view on the first call only; later calls return the same view and ignore the
     * parent passed in.
     */
    public Control getView(Composite parent) {
        if (view == null) {
            this.initView(parent);
        }
        return this.view;
    }

    private void initView(Composite parent) {
        this.view = new SettingsLabelsAndFormsTab(parent);
        // Item lists must be set before refreshUI, because the update methods select among these
        // items by index, ordinal or text.
        this.view.formStyleCombo.setItems(JasperReportsTemplateHandler.getInstance().getAvailableForms());

        this.view.formNameCombo.setItems(CoreUtil.toString(Preferences.FormNamingStyle.values()));
        this.view.sortItemsCombo.setItems(CoreUtil.toString(Preferences.FormItemSort.values()));
        // The order of these three labels is the contract for updateBarcode and doSaveBarcode:
        // index 0 is PRIMARY_ID, 1 is ORDER_NUMBER and 2 is TRACKING_NUMBER.
        this.view.barcodeCombo.setItems(new String[]{"Primary ID", "Order Number", "Tracking Number"});
        this.view.orderNumberCombo.setItems(CoreUtil.toString(PackingSlipOrderNumber.all.toDBStrings()));

        this.refreshUI();
        // Wired after refreshUI so the initial population runs with no listeners attached and
        // cannot write back to Preferences.
        this.wireEvents();
    }

    private void refreshUI() {
        // Also reached from reload notifications, which can arrive before getView has built a view
        // or after it was disposed.
        if (this.view == null || this.view.isDisposed()) {
            return;
        }

        this.updateFormStyle();
        this.updateFormName();
        this.updateSortItems();
        this.updateBarcode();
        this.updateOrderNumber();
        this.updatePrintPrice();
        // Runs last because it reads the form style selection that updateFormStyle has just set.
        this.updateFormPreview();
    }

    private void updateFormStyle() {
        assert this.view != null;

        if (this.view.formStyleCombo == null || this.view.formStyleCombo.isDisposed()) {
            return;
        }

        String formStyle = (String) Preferences.getInstance().getValue(RegistryKey.SETTINGS_FORM_STYLE);
        // Compares the stored style name with every item, and the loop does not stop at a match,
        // so if two items were equal the later one would stay selected.
        for (int i = 0; i < this.view.formStyleCombo.getItemCount(); i++) {
            if (formStyle.equals(this.view.formStyleCombo.getItem(i))) {
                this.view.formStyleCombo.select(i);
            }
        }
        // A stored style that matches no item leaves the selection at -1, so the first form is
        // chosen instead.
        if (-1 == this.view.formStyleCombo.getSelectionIndex()) {
            this.view.formStyleCombo.select(0);
        }
    }

    private void updateFormName() {
        assert this.view != null;

        if (this.view.formNameCombo == null || this.view.formNameCombo.isDisposed()) {
            return;
        }

        Preferences.FormNamingStyle name = (Preferences.FormNamingStyle) Preferences.getInstance().getValue(RegistryKey.SETTINGS_FORM_NAME);
        // On a read-only combo, setText selects the item with the same text, so this relies on
        // name.toString() matching one of the strings built from FormNamingStyle.values() in
        // initView.
        this.view.formNameCombo.setText(name.toString());
    }

    private void updatePrintPrice() {
        assert this.view != null;
        if (this.view.pricePrintCheck == null || this.view.pricePrintCheck.isDisposed()) {
            return;
        }
        // A checked box means pricing is removed; the stored Boolean is unboxed here, so the key
        // must hold a non-null value.
        this.view.pricePrintCheck.setSelection((Boolean) Preferences.getInstance().getValue(RegistryKey.OPTIONS_DISABLE_PRINT_PRICE));
    }

    private void updateOrderNumber() {
        assert this.view != null;

        if (this.view.orderNumberCombo == null || this.view.orderNumberCombo.isDisposed()) {
            return;
        }
        // Both the combo items and this lookup use descriptions, the same text that
        // doOrderNumberComboChanged maps back to a PackingSlipOrderNumber.
        SGuiUtil.select(this.view.orderNumberCombo, Preferences.getInstance().getPackingSlipOrderNumber().description);
    }

    private void updateBarcode() {
        assert this.view != null;

        if (this.view.barcodeCombo == null || this.view.barcodeCombo.isDisposed()) {
            return;
        }

        Preferences.ReferenceBarcodeContent barContent = (Preferences.ReferenceBarcodeContent) Preferences.getInstance().getValue(RegistryKey.SETTINGS_FORM_REFERENCE_BARCODE);
        switch (barContent) {
            case PRIMARY_ID:
                this.view.barcodeCombo.select(0);
                break;
            case ORDER_NUMBER:
                this.view.barcodeCombo.select(1);
                break;
            case TRACKING_NUMBER:
                this.view.barcodeCombo.select(2);
                break;
            // Any other value leaves the current selection unchanged.
            default:
                break;
        }
    }

    private void updateSortItems() {
        assert this.view != null;

        if (this.view.sortItemsCombo == null || this.view.sortItemsCombo.isDisposed()) {
            return;
        }

        Preferences.FormItemSort itemSort = (Preferences.FormItemSort) Preferences.getInstance().getValue(RegistryKey.SETTINGS_FORM_ITEM_SORT);
        // This works because the items were built from FormItemSort.values(), so an item's index
        // equals the value's ordinal; for example, a stored value with ordinal 2 selects item 2.
        this.view.sortItemsCombo.select(itemSort.ordinal());
    }

    private void wireEvents() {
        // Modify listeners fire on any text change of these combos, not only when the user picks
        // an item.
        this.view.formStyleCombo.addListener (SWT.Modify, new Listener () {
            @Override
            public void handleEvent (Event e) {
                doSaveFormStyle();
            }
        });  
        this.view.formNameCombo.addListener (SWT.Modify, new Listener () {
            @Override
            public void handleEvent (Event e) {
                doSaveFormName();
            }
        });  
        this.view.sortItemsCombo.addListener (SWT.Modify, new Listener () {
            @Override
            public void handleEvent (Event e) {
                doSaveSort();
            }
        });          
        this.view.barcodeCombo.addListener (SWT.Modify, new Listener () {
            @Override
            public void handleEvent (Event e) {
                doSaveBarcode();
            }
        });  
        // Uses a Selection listener, which SWT raises for user choices and not for programmatic
        // selection, so the select call in updateOrderNumber does not trigger a save.
        this.view.orderNumberCombo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                doOrderNumberComboChanged();
            }
        });
        this.view.pricePrintCheck.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doSavePricePrintCheck();
            }
        });
        this.view.formLink.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doFormLinkClicked();
            }
        });
        this.view.chargesButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doChargesClick();
            }
        });

        // A second listener on formStyleCombo: the Modify listener above saves the style, and this
        // one refreshes the previews when the user picks a form.
        this.view.formStyleCombo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                updateFormPreview();
            }
        });
    }

    /**
     * Stores the form style as the selected item's text, the same string that updateFormStyle
     * compares against.
     */
    private void doSaveFormStyle() {
        Preferences.getInstance().setValue(RegistryKey.SETTINGS_FORM_STYLE,
                this.view.formStyleCombo.getItem(this.view.formStyleCombo.getSelectionIndex()));
    }

    /**
     * Maps the combo text back to a FormNamingStyle by string, passing ORDER_NUMBER as the value
     * used when nothing matches.
     */
    private void doSaveFormName() {
        Preferences.FormNamingStyle nameStyle = (Preferences.FormNamingStyle) SUtility.matchOrDefaultByString(Preferences.FormNamingStyle.values(),
                this.view.formNameCombo.getText(), Preferences.FormNamingStyle.ORDER_NUMBER);
        Preferences.getInstance().setValue(RegistryKey.SETTINGS_FORM_NAME, nameStyle);
    }

    /**
     * Inverse of updateSortItems: selecting index 2 stores FormItemSort.values()[2].
     */
    private void doSaveSort() {
        Preferences.getInstance().setValue(RegistryKey.SETTINGS_FORM_ITEM_SORT,
                Preferences.FormItemSort.values()[this.view.sortItemsCombo.getSelectionIndex()]);
    }

    private void doSaveBarcode() {
        // Stays null when the selection is outside 0 to 2, such as -1 for no selection, and that
        // null is then stored.
        Preferences.ReferenceBarcodeContent barContent = null;
        switch (this.view.barcodeCombo.getSelectionIndex()) {
            case 0:
                barContent = Preferences.ReferenceBarcodeContent.PRIMARY_ID;
                break;
            case 1:
                barContent = Preferences.ReferenceBarcodeContent.ORDER_NUMBER;
                break;
            case 2:
                barContent = Preferences.ReferenceBarcodeContent.TRACKING_NUMBER;
                break;
            default:
                break;
        }
        Preferences.getInstance().setValue(RegistryKey.SETTINGS_FORM_REFERENCE_BARCODE, barContent);
    }

    private void doSavePricePrintCheck() {
        Preferences.getInstance().setValue(RegistryKey.OPTIONS_DISABLE_PRINT_PRICE, this.view.pricePrintCheck.getSelection());
    }

    /**
     * Wraps the combo text in a DBString because the lookup is keyed by description.
     */
    private void doOrderNumberComboChanged() {
        Preferences.getInstance().setPackingSlipOrderNumber(
                PackingSlipOrderNumber.all.getByDescription(DBString.of(this.view.orderNumberCombo.getText())));
    }

    private void doFormLinkClicked() {
        // The link data is the purchase URL set by updateFormPreview and is null for forms without
        // one, so a click then does nothing.
        if (this.view.formLink.getData() == null) {
            return;
        }

        Native.openURL(((URL) this.view.formLink.getData()).toExternalForm());
    }

    /**
     * Creates a new charges controller on every click.
     */
    private void doChargesClick() {
        new SettingsChargesController().open();
    }

    private void updateFormPreview() {
        assert this.view != null;

        // Skips the preview when SGuiUtil reports one of these three widgets as null or disposed.
        if (SGuiUtil.checkNullOrDisposed(this.view.formStyleCombo, this.view.formLink, this.view.formLabel)) {
            return;
        }

        JasperForm form = JasperReportsTemplateHandler.getInstance().getForm(
                this.view.formStyleCombo.getItem(this.view.formStyleCombo.getSelectionIndex()));
        // An unknown form name leaves the current preview, the link and the other tabs untouched.
        if (form == null) {
            return;
        }

        // Text and data are set together: a form without a purchase URL gets an empty link with
        // null data, which doFormLinkClicked treats as a no-op.
        this.view.formLink.setText(form.getPurchaseUrl() != null ? "<a>Buy ReadyLabels</a>" : "");
        this.view.formLink.setData(form.getPurchaseUrl());

        FormPreviewManager.getInstance().updateFormLabel(form.getPreviewMain(), this.view.formLabel);

        // Pushes the same form to the logo and terms tabs so their previews follow the style
        // chosen here.
        SettingsLogoTabController.getInstance().updateFormPreview(form);
        SettingsTnCTabController.getInstance().updateFormPreview(form);
    }

    /**
     * Only unregisters from the notification center; the view itself is not disposed here.
     */
    public void dispose() {
        NotificationCenter.defaultCenter().removeObserver(this);
    }

    @Override
    protected void finalize() throws Throwable {
        // Fallback unregistration for when dispose was never called; finalize runs only when the
        // garbage collector reclaims the object.
        this.dispose();
        super.finalize();
    }

    @CallbackTarget
    public void handleSettingsReload() {
        // The refresh is deferred through SwtThread.asyncExec instead of running inside the
        // notifying call; refreshUI rechecks the view because it may be disposed by the time the
        // task runs.
        SwtThread.asyncExec(new Runnable() {
            public void run() {
                refreshUI();
            }
        });
    }
}
