package com.selsavio.registration.activationwizard;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.base.Task;
import com.selsavio.cordage.registration.truekey.SignUpData;
import com.selsavio.cordage.registration.truekey.TrueKeyService;
import com.selsavio.cordage.registration.truekey.UserAccount;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.orders.OrderAddress;
import com.selsavio.util.gui.FeedbackLabel;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ShipFromPageController extends ActivationWizardPageController {
  private ShipFromPageView view;

  @NotNull
  private final ShipFromPage model;

  public ShipFromPageController(ActivationWizardPage model) {
    // The cast throws ClassCastException unless the page passed in is a ShipFromPage.
    this.model = (ShipFromPage)model;
  }

  /* (non-Javadoc)
   * @see com.selsavio.registration.activationwizard.ActivationWizardPageController#install(org.eclipse.swt.widgets.Composite)
   */
  @Override
  public Composite install(Composite parent) {
    view = new ShipFromPageView(parent, SWT.NONE);

    // Fields are filled before listeners are wired, so putting in the saved or sign-up data does
    // not raise a form-change event.
    fillInData();
    wireEvents();

    return view;
  }

  /**
   * fillInData -- get address from user account or last entered.
   */
  private void fillInData() {
    //get from model if saved earlier or
    if (model.getShipFromAddress() != null) {
      setAddressToComposite(model.getShipFromAddress());
    }

    //if data is available for registration return that prepoulating the contact information.
    else {
      SignUpData signUpData = getParentController().getWizardProperty(
          "LicenseKeyPageController.signUpData", SignUpData.class);
      if (signUpData != null) {
        view.getAddressComposite().getFirstNameField().setText(
            DBString.of(signUpData.firstName).toString(""));
        view.getAddressComposite().getLastNameField().setText(
            DBString.of(signUpData.lastName).toString(""));
        view.getAddressComposite().getPhoneField().setText(
            DBString.of(signUpData.phone).toString(""));
        view.getAddressComposite().getEmailField().setText(
            DBString.of(signUpData.email).toString(""));

        // The account gets an empty address here; the names, phone and e-mail are only put into
        // the form fields.
        model.setUserAccount(new UserAccount(
            signUpData.userId, new OrderAddress(),
            signUpData.accountLink, false));

        // Collect the e-mail and phone fields that already have a value.
        Collection<Control> ignored = new ArrayList<Control>();
        // The check reads the address back from the composite, so it sees the e-mail and phone
        // just copied from the sign-up data.
        if (!view.getAddressComposite().getAddress().getEmail().isEmptyOrNA())
          ignored.add(view.getAddressComposite().getEmailField());

        if (!view.getAddressComposite().getAddress().getPhone().isEmptyOrNA())
          ignored.add(view.getAddressComposite().getPhoneField());

        // Tell to ignore these fields when checking whether the form can be submitted.
        view.getAddressComposite()
        .setIgnoreRequired(ignored.toArray(new Control[ignored.size()]));
      }

      //otherwise download from server
      else new GetAccountAddressTask().asBackgroundTask().start();
    }
  }

  class GetAccountAddressTask extends Task {
    /* (non-Javadoc)
     * @see com.selsavio.cordage.base.Task#call()
     */
    @Override
    public Object call() throws Exception {
      // call() runs off the UI thread, so widget changes go through syncExec; waiting here means
      // the form is locked before the download starts.
      SwtThread.syncExec(new Runnable() {
        @Override
        public void run() {
          setButtonsEnabled(false);
          view.getAddressComposite().setEnabled(false);
          view.setFeedback(FeedbackLabel.FeedbackStatus.IN_PROGRESS, "Getting address...");
        }
      });

      try {
        // Any exception from the download is passed to showAddress as the error to show, so the UI
        // is always enabled again afterwards.
        UserAccount account = new TrueKeyService().getUserAccount();
        model.setUserAccount(account);

        showAddress(account, null);
      }

      catch (Exception e) {
        showAddress(null, e);
      }

      return null;
    }
  }

  private void wireEvents() {
    view.getAddressComposite().addListener(SWT.Modify, new Listener () {
      @Override
      public void handleEvent(Event e) {
        //revalidate the form
        handleFormInfoChanged();
      }
    });

    model.getNextPageTransitionTask().setOnFinishCallback(new Runnable() {
      @Override
      public void run() {
        //report the result of saving the address
        handleShipFromAddressSaved();
      }
    });
  }

  private void handleShipFromAddressSaved() {
    SwtThread.asyncExec(new Runnable() {
      @Override
      public void run() {
        // The callback fires whether or not saving worked; only a failed save re-enables the
        // buttons and shows the error, while a success leaves the wizard to move on.
        if (!model.canShowNextPage()) {
          setButtonsEnabled(true);

          String errorMessage = model.getSaveAddressErrorMessage();
          // A null message would print as "null" in the feedback text, so it becomes an empty
          // string.
          if (errorMessage == null) errorMessage ="";
          view.setFeedback(FeedbackLabel.FeedbackStatus.ERROR,
              String.format("Save failed. %s", errorMessage));
        }
      }
    });
  }

  /**
   * Shows the downloaded account address, or the error if the download failed.
   */
  private void showAddress(@Nullable final UserAccount account,
      @Nullable final Exception e) {
    SwtThread.asyncExec(new Runnable() {
      @Override
      public void run() {
        // This runs later on the UI thread, so the page may have closed while the download ran;
        // touching a disposed view would throw.
        if (view.isDisposed()) return;

        view.getAddressComposite().setEnabled(true);

        if (account != null) {
          // Collect the e-mail and phone fields that already have a value.
          Collection<Control> ignored = new ArrayList<Control>();
          if (!account.address.getEmail().isEmptyOrNA())
            ignored.add(view.getAddressComposite().getEmailField());

          if (!account.address.getPhone().isEmptyOrNA())
            ignored.add(view.getAddressComposite().getPhoneField());

          // Tell to ignore these fields when checking whether the form can be submitted.
          view.getAddressComposite()
          .setIgnoreRequired(ignored.toArray(new Control[ignored.size()]));

          setAddressToComposite(account.address);
          view.setFeedback(FeedbackLabel.FeedbackStatus.NONE, "");
        }

        //show error
        else if (e != null) {
          // With both arguments null, no feedback is set, but the form and buttons are still
          // enabled again.
          view.setFeedback(FeedbackLabel.FeedbackStatus.ERROR, e.getMessage());
        }

        //enable buttons and revalidate form.
        setButtonsEnabled(true);
        // Buttons are refreshed after they are enabled so they match the form's current validity.
        getParentController().updateButtons();
      }
    });
  }

  private void handleFormInfoChanged() {
    model.setShipAddressValid(view.getAddressComposite().isValidAddress());
    // The model keeps a copy of the form on every edit; fillInData prefers this over downloading
    // when the page is shown again.
    model.setShipFromAddress(view.getAddressComposite().getAddress());

    //update buttons
    getParentController().updateButtons();
  }

  private void setAddressToComposite(OrderAddress address) {
    // Set the new address and update the view.
    view.getAddressComposite().setAddress(address);

    // Re-set the first name text so its change notification fires.
    Text firstNameField = view.getAddressComposite().getFirstNameField();
    // Setting the same text again raises a Modify event, which runs handleFormInfoChanged so the
    // model's validity and saved address catch up with the address just loaded.
    firstNameField.setText(firstNameField.getText());
  }
}
