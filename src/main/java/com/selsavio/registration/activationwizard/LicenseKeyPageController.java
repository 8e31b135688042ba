/*
 * Runs the license-key wizard page, which switches one view between a key-entry panel and a
 * sign-up form. install builds the view, loads the stored key, then hooks widget listeners, the
 * shared window buttons and field validation. Key edits are checked with KeyHandler and written to
 * the model. Next on the sign-up form starts a background task that sends the form through
 * TrueKeyService, then moves to the key panel with delivery notes. The model's isKeyInputActive
 * flag records which panel is on top and decides what the left and Next buttons do.
 */
package com.selsavio.registration.activationwizard;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.base.Task;
import com.selsavio.cordage.registration.truekey.Key;
import com.selsavio.cordage.registration.truekey.SignUpData;
import com.selsavio.cordage.registration.truekey.TrueKeyService;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.registration.KeyHandler;
import com.selsavio.util.gui.FeedbackLabel.FeedbackStatus;
import com.selsavio.util.gui.validation.IFieldValidator;
import com.selsavio.util.gui.validation.IFieldValidator.ValidationResult;
import com.selsavio.util.gui.validation.IFieldValidator.ValidationResultStatus;
import com.selsavio.util.gui.validation.NonEmptyFieldValidator;
import com.selsavio.util.gui.validation.SValidationUtil;

import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;

public class LicenseKeyPageController extends ActivationWizardPageController
{
	/**
	 * Wizard property key holding the last successful sign-up result, so a repeated sign-up sends
	 * the same user id, token, links and key.
	 */
	static final String PROP_SIGN_UP_DATA = "LicenseKeyPageController.signUpData";
	
	private LicenseKeyPageView view;
	private LicenseKeyPage model;

	public LicenseKeyPageController(final ActivationWizardPage model)
	{
		// Only a LicenseKeyPage is accepted; any other page type throws ClassCastException here.
		this.model = (LicenseKeyPage) model;
	}
	
	/**
	 * The view must exist before fillInData and the wiring steps touch its composites, and the
	 * stored key is set before the Modify listener is added.
	 */
	public Composite install(final Composite parent)
	{
		view = new LicenseKeyPageView(parent, SWT.NONE);
		fillInData();
		wireEvents();
		wireValidation();
		return view;
	}
	
	private void fillInData()
	{
		view.getLicenseKeyComposite().setLicenseKey(DBString.of(model.getLicenseKey()).toString(""));
		// Same lock-icon hint and flag that changeContent uses for the key-input panel.
		getParentController().getWindow().setBottomHint("/com/selsavio/images/wizards/lock-icon.png", true);
	}
	
	private void wireEvents()
	{
		view.getLicenseKeyComposite().getLicenseSequence().addListener(SWT.Modify, new Listener()
		{
			@Override
			public void handleEvent(Event e)
			{
				handleLicenseChanged();		
			}
		});
		
		// The link in the key panel's notes acts like the left button, returning to the sign-up
		// form.
		view.getLicenseKeyComposite().getNoteLink().addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				handleLeftButtonClicked();
			}
		});
		
		final Listener leftButtonCallback = new Listener()
		{
			@Override
			public void handleEvent(Event event)
			{
				handleLeftButtonClicked();
			}
		};
		
		final Listener nextButtonCallback = new Listener()
		{
			@Override
			public void handleEvent(Event event)
			{
				handleNextButtonClicked();
			}
		};
		
		// These buttons belong to the shared window, not to this view, so the dispose listener
		// below must remove the callbacks or they would keep calling into a disposed page.
		getParentController().getWindow().getLeftButton().addListener(SWT.Selection, leftButtonCallback);
		getParentController().getWindow().getNextButton().addListener(SWT.Selection, nextButtonCallback);
		
		view.addDisposeListener(new DisposeListener()
		{
			public void widgetDisposed(DisposeEvent e)
			{
				removeButtonCallback(getParentController().getWindow().getNextButton(), nextButtonCallback);
				removeButtonCallback(getParentController().getWindow().getLeftButton(), leftButtonCallback);
			}
		});
		
		// Only failure is handled in the callback; success needs no action here.
		model.getNextPageTransitionTask().setOnFinishCallback(new Runnable()
		{
			public void run()
			{
				handleActivationTaskFinished();
			}
		});
	}

	
	private void wireValidation()
	{
		// Next is enabled only while no field fails, and the label shows the first failing child
		// that is not a NonEmptyFieldValidator, so blank required fields disable Next without a
		// message.
		final SValidationUtil.ValidationCallback showErrorCallback = new SValidationUtil.ValidationCallback()
		{
			@Override
			public void validationDone(@NotNull ValidationResult result)
			{
				final boolean validationError = ValidationResultStatus.ERROR.equals(result.getStatus());
				getParentController().getWindow().getNextButton().setEnabled(!validationError);
				
				String message = null;
				FeedbackStatus status = FeedbackStatus.NONE;

				if(validationError)
				{
					for(final ValidationResult childResult:result.getChildren())
					{
						final boolean isNonEmptyValidator = childResult.getValidator() instanceof NonEmptyFieldValidator;
						final boolean childValidationError = ValidationResultStatus.ERROR.equals(childResult.getStatus());
						// Example: blank first name plus a malformed email gives two failing
						// children; the non-empty one is skipped and the email message is shown.
						// With only blank fields, status stays NONE and the message null, which
						// clears the label.
						if(childValidationError && !isNonEmptyValidator)
						{
							status = FeedbackStatus.ERROR;
							message = childResult.getMessage(); 
							break;
						}
					}
				}
				
				view.getSignupComposite().setFeedback(status, message);
			}
		};
		
		final SValidationUtil.ValidationContext signUpValidationContext = new SValidationUtil.ValidationContext(showErrorCallback);
		// First and last name are required; email must be present and well formed; phone is only
		// format-checked, so it may stay blank.
		signUpValidationContext.setupFields(new Control[]
		{
			view.getSignupComposite().firstNameField,
			view.getSignupComposite().lastNameField,
		}, SValidationUtil.NON_EMPTY);
		signUpValidationContext.setupField(view.getSignupComposite().emailField,
			new IFieldValidator[] { SValidationUtil.NON_EMPTY, SValidationUtil.EMAIL });
		signUpValidationContext.setupField(view.getSignupComposite().phoneField, 
			new IFieldValidator[] { SValidationUtil.PHONE_NUMBER });
		SValidationUtil.setup(signUpValidationContext);
	}
	
	
	private void handleNextButtonClicked()
	{
		// On the key panel this handler does nothing.
		if(!model.isKeyInputActive())
		{
			new SignUpTask().asBackgroundTask().start();
		}
	}

	private void handleLeftButtonClicked()
	{
		// Toggles panels: from the key panel to the sign-up form, otherwise back to the key panel.
		changeContent(model.isKeyInputActive() ? view.getSignupComposite() : view.getLicenseKeyComposite(), null);
	}

	/**
	 * The try either succeeds or throws, the catch turns the message into a status, and the
	 * finally block publishes the result on every path, including after the catch's return.
	 */
	private void handleLicenseChanged()
	{
		FeedbackStatus finalStatus = FeedbackStatus.NONE;
		String finalMessage = null;
		boolean keyValid = false;
		
		try
		{
			// Placeholder status; the finally block always replaces it.
			view.getLicenseKeyComposite().setFeedback(FeedbackStatus.IN_PROGRESS, "Checking activation key...");
			
			final String licenseKey = view.getLicenseKeyComposite().getLicenseKey().toUpperCase();
	
			if ((licenseKey == null) || licenseKey.isEmpty())
				throw new RuntimeException("");
	
			if (!KeyHandler.isValid(licenseKey))
				throw new RuntimeException("You have entered an invalid activation key.");
	
			keyValid = true;
			model.setLicenseKey(licenseKey);
			finalStatus = FeedbackStatus.SUCCESS;
			finalMessage = "";
		}
		catch (final Exception e)
		{
			keyValid = false;
			finalMessage = e.getMessage();
			// Example: the invalid-key message gives ERROR, the empty message gives NONE.
			finalStatus = finalMessage.isEmpty() ? FeedbackStatus.NONE : FeedbackStatus.ERROR;
			return;
		}
		finally
		{
			model.setKeyIsValid(keyValid);
			
			// A valid key is shown by the key-entered mark instead of the feedback label
			FeedbackStatus keyEnteredStatus = FeedbackStatus.NONE;
			
			// SUCCESS moves to the key-entered mark, and the label is reset to NONE with an empty
			// message.
			if(FeedbackStatus.SUCCESS.equals(finalStatus))
			{
				finalStatus = FeedbackStatus.NONE;
				keyEnteredStatus = FeedbackStatus.SUCCESS;
			}
			
			view.getLicenseKeyComposite().setKeyEnteredFeedback(keyEnteredStatus);
			view.getLicenseKeyComposite().setFeedback(finalStatus, finalMessage);
			// Validity has changed, so the parent re-evaluates which buttons are enabled.
			getParentController().updateButtons();
		}
	}

	private void handleActivationTaskFinished()
	{
		// The UI work is posted to the SWT thread; only a failed activation changes anything,
		// re-enabling buttons and reporting the model's error.
		SwtThread.asyncExec(new Runnable()
		{
			@Override
			public void run()
			{
				if(!model.canShowNextPage())
				{
					setButtonsEnabled(true);
					
					view.getLicenseKeyComposite().setFeedback(FeedbackStatus.ERROR, 
						"Activation failed! " + model.getActivationErrorMessage());
				}
			}
		});
	}
	
	/**
	 * feedbackMessage goes to the label of the panel being shown, with status NONE; the callers
	 * here pass null.
	 */
	private void changeContent(Composite topComposite, String feedbackMessage)
	{
		final boolean isKeyInputActive = topComposite instanceof LicenseKeyComposite;
		view.setTopControl(topComposite);
		if(isKeyInputActive)
		{
			view.getLicenseKeyComposite().setFeedback(FeedbackStatus.NONE, feedbackMessage);
		}
		else
		{
			view.getSignupComposite().setFeedback(FeedbackStatus.NONE, feedbackMessage);
		}

		// The model flag is set before updateButtons so the parent reads the new mode.
		model.setKeyInputActive(isKeyInputActive);
		getParentController().updateButtons();
		
		if(!isKeyInputActive)
		{
			view.getSignupComposite().firstNameField.setText(view.getSignupComposite().getFirstName()); // To invoke validator
		}
		else
		{
			// Setting the same key text again re-runs the key check through the Modify listener,
			// as the first-name line does for the form.
			view.getLicenseKeyComposite().setLicenseKey(view.getLicenseKeyComposite().getLicenseKey());
		}
		
		// Key mode shows the lock icon with the flag true; sign-up mode shows plain text with the
		// flag false.
		getParentController().getWindow().setBottomHint(isKeyInputActive ?
			"/com/selsavio/images/wizards/lock-icon.png" :
			"No commitment. Cancel anytime.",
			isKeyInputActive);

		getParentController().getWindow().setHeadlineMessage(model.getHeadlineMessage());
		getParentController().getWindow().adjustWindowSize();
		
		view.setFocus();
	}
	
	/**
	 * Runs in the background; widget reads and button changes go through syncExec, which blocks
	 * until signUpData is built, so it is set before the service call.
	 */
	private class SignUpTask extends Task
	{
		@Nullable private SignUpData signUpData;
		@Override
		public Object call() throws Exception
		{
			SwtThread.syncExec(new Runnable()
			{
				@Override
				public void run()
				{
					setButtonsEnabled(false);
					getParentController().getWindow().setTransitionSpinnerVisible(true);
					
					// Reuses the previous result's identity fields; with none stored, the defaults
					// are user id -1, empty strings and a null key.
					final SignUpData prevSignUpData =  getParentController().getWizardProperty(PROP_SIGN_UP_DATA, SignUpData.class);
					Key key  = null;
					int userId = -1;
			    	String token = "";
			    	String link = "";
			    	String accountLink = "";
			    	
			    	if(prevSignUpData != null)
			    	{
			    		key = prevSignUpData.key;
			    		userId = prevSignUpData.userId;
				    	token = prevSignUpData.signUpToken;
				    	link = prevSignUpData.signUpLink;
				    	accountLink = prevSignUpData.accountLink;
			    	}
					
					signUpData = new SignUpData(
						userId, token, link, accountLink, 
						view.getSignupComposite().getFirstName(), 
						view.getSignupComposite().getLastName(), 
						view.getSignupComposite().getEmail(), 
						view.getSignupComposite().getCellPhone(),
						false, key);
				}
			});
			
			try
			{
				// The network call runs off the UI thread; either the result or the exception is
				// forwarded, never both.
				showSignUpResponse(new TrueKeyService().sendSignUp(signUpData), null);
			}
			catch (final Exception exception)
			{
				showSignUpResponse(null, exception);
			}
			
			return null;
		}
	}
	
	private void showSignUpResponse(@NotNull final SignUpData signUpResult, @Nullable final Exception exception)
	{
		// The wizard may be closed while the request runs, so a disposed view ends the update
		// early.
		SwtThread.asyncExec(new Runnable()
		{
			@Override
			public void run()
			{
				if(view.isDisposed())
				{
					return;
				}
				
				getParentController().getWindow().setTransitionSpinnerVisible(false);
				
				if (exception != null)
				{
					view.getSignupComposite().setFeedback(FeedbackStatus.ERROR, getUserErrorMessage(exception));
				}
				else if(signUpResult.isSignedUp())
				{
					String message1, message2;
					// The notes depend on whether the returned result holds a non-empty phone
					// number.
					if(signUpResult.phone != null && !signUpResult.phone.isEmpty())
					{
						message1 = String.format(
							"Your Activation Key has been sent by text message to your cell phone number (%s).\n" + 
							"\nEnter your Activation Key below:",
						signUpResult.phone);
						message2 = "Trouble receiving your key? Call Acme Parcel sales at 800-555-0199 during regular business " + 
							"hours or <A>go back</A> to change your details.";
					}
					else
					{
						message1 = "Your Activation Key was created successfully!\n\nEnter your Activation Key below:";
						message2 = "We didn't get your cell phone number and were unable to send you the key. " +
							"To get your Activation Key, please call Acme Parcel Sales " + 
							"at 800-555-0199 during regular business hours or <A>go back</A> to change your details.";
					}
					
					view.getLicenseKeyComposite().showSignUpSuccessfulNotes(message1, message2);
					model.setNoteShown(true);
					
					// Switch to the key panel, then store the result so a later sign-up reuses its
					// identity.
					changeContent(view.getLicenseKeyComposite(), null);
					getParentController().setWizardProperty(PROP_SIGN_UP_DATA, signUpResult);
				}
				else
				{
					view.getSignupComposite().setFeedback(FeedbackStatus.ERROR, "Undefined sign-up error, please try again.");
				}
				
				// Buttons come back on every path except a disposed view.
				setButtonsEnabled(true);
			}
		});
	}
	
	/**
	 * Maps failures to user text. Example: a message "Invalid email" becomes "Oops: invalid
	 * email"; a null or empty message becomes "Oops: unknown error.".
	 */
	@NotNull
	private String getUserErrorMessage(final Exception exception)
	{
		if (exception instanceof IOException)
		{
			return "Check your internet connection and try again."; // Internet connection problem
		} 
		else if (exception instanceof JSONException) 
		{
			return "Sign up failed. Server returned incorrect data."; // Server returned bad JSON
		} 
		else
		{
			String message = exception.getMessage();
			if(message == null || message.isEmpty())
			{
				message = "unknown error.";
			}
			
			// charAt(0) is safe because the message is non-empty at this point.
			if(Character.isUpperCase(message.charAt(0)))
			{
				message = Character.toString(Character.toLowerCase(message.charAt(0))) + message.substring(1);
			}

			return "Oops: " + message;
		}
	}
}
