/*
 * Wizard page controller that hosts the opt-in panel and turns the wizard's buttons into answers
 * on the Express1Optin singleton. openDialog stores the shipper and opens a wizard with a new
 * page. install then needs that shipper and a page set through setPage, and it builds the panel
 * and attaches the button listeners. The listeners are removed when the panel is disposed. The
 * left and middle buttons decline and finish the wizard, and the middle one also postpones the
 * reminder; the next button records acceptance.
 */
package com.selsavio.ui.express1optin;

import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.data.OrderBuffer;
import com.selsavio.registration.activationwizard.ActivationWizardPageController;
import com.selsavio.registration.activationwizard.ActivationWizardWindowController;

import java.util.Calendar;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Express1OptinController extends ActivationWizardPageController {

    private Express1OptinComposite view;
    private Express1OptinPage page;
    private String shipper;

    /**
     * Created lazily by getInstance, which locks the same class as Express1Optin.getInstance.
     */
    @Nullable
    protected static Express1OptinController instance = null;

    @NotNull
    public static Express1OptinController getInstance() {
        if (instance == null) {
            synchronized (OrderBuffer.class) {
                if (instance == null) {
                    instance = new Express1OptinController();
                }
            }
        }
        return instance;
    }

    @Override
    public Composite install(Composite parent) {
        // Uses the shipper from openDialog and the limit flag from the page given to setPage, so
        // both must be set before install.
        view = new Express1OptinComposite(parent, 0, shipper, page.isLimitReached());
        wireEvents();
        return view;
    }

    private void wireEvents() {
        final Listener leftButtonListener = new Listener() {
            public void handleEvent(Event e) {
                handleCancel();
            }
        };

        final Listener middleButtonListener = new Listener() {
            public void handleEvent(Event e) {
                // Stores now plus two calendar days in epoch milliseconds; a click at noon on the
                // 1st gives noon on the 3rd, and isRemindTime stays true until then.
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                cal.add(Calendar.DAY_OF_MONTH, 2);
                Date nextTime = cal.getTime();
                Preferences.getInstance().setValue(RegistryKey.EXPRESS1_OPTIN_NEXTTIME, nextTime.getTime());
                // Postponing still declines for now and closes the wizard.
                handleCancel();
            }
        };

        final Listener nextButtonListener = new Listener() {
            public void handleEvent(Event e) {
                // Records acceptance only; this listener does not finish the wizard.
                handleUseExpress1();
            }
        };

        getParentController().getWindow().getLeftButton().addListener(SWT.Selection, leftButtonListener);
        getParentController().getWindow().getMiddleButton().addListener(SWT.Selection, middleButtonListener);
        // The left, middle and next listeners are removed when the view is disposed, so a reused window
        // does not run stale handlers.
        view.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                removeButtonCallback(getParentController().getWindow().getLeftButton(), leftButtonListener);
                removeButtonCallback(getParentController().getWindow().getMiddleButton(), middleButtonListener);
                removeButtonCallback(getParentController().getWindow().getNextButton(), nextButtonListener);
            }
        });

        // Next calls handleUseExpress1 while this page's view is installed.
        getParentController().getWindow().getNextButton().addListener(SWT.Selection, nextButtonListener);
    }

    private void handleCancel() {
        // Declining clears the selection, sets pay-more, and stores false on the active account,
        // then the wizard finishes.
        Express1Optin.getInstance().handleDecline();

        getParentController().finish();
    }

    private void handleUseExpress1() {
        Express1Optin.getInstance().handleUseExpress1();
    }

    public void openDialog(String shipper, boolean isLimitedReached) {
        // Stored here so that install can pass it to the panel.
        this.shipper = shipper;
        ActivationWizardWindowController.openWizardWithPage(new Express1OptinPage(isLimitedReached));
    }

    public Express1OptinPage getPage() {
        return page;
    }

    public void setPage(Express1OptinPage page) {
        this.page = page;
    }
}
