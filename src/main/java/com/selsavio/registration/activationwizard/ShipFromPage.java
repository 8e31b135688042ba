/*
 * Model for the ship-from wizard step, holding the address validity flag and one lazily created
 * save task that carries the address and user account. Next is enabled once the address is valid.
 * The task puts the address first in the Preferences ship origins, makes it active and sends it,
 * without email or phone, to TrueKeyService. canShowNextPage reads the task's success flag, and
 * the exception handler keeps the failure message. AccountsPage.shouldBeShown decides the next
 * page.
 */
package com.selsavio.registration.activationwizard;

import com.selsavio.cordage.base.ExceptionHandler;
import com.selsavio.cordage.base.Task;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.registration.truekey.TrueKeyService;
import com.selsavio.cordage.registration.truekey.UserAccount;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.orders.OrderAddress;
import com.selsavio.orders.OriginDefinition;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class ShipFromPage extends ActivationWizardPage
{
	private SaveTask saveTask;
	private boolean isShipAddressValid;
	private ExceptionHandler exceptionHandler;
	protected String saveAddressErrorMessage;
	
	@Override public boolean isNextPageEnabled() { return isShipAddressValid; }
	/**
	 * The spaces pad the button label.
	 */
	@Override @NotNull public String getCustomNextButtonName() { return "  Save  "; }
	@Override public ActivationWizardPage getNextPage() { return AccountsPage.shouldBeShown() ?
		new AccountsPage() :
		new ConfigurationCompleteResultPage(); 
	}
	/**
	 * Stays false until call completes; if submitShipFromInfo throws, it is never set.
	 */
	@Override public boolean canShowNextPage() { return getSaveTask().successful; }
	@Override public Task getNextPageTransitionTask() { return getSaveTask(); }
	
	@Override
	public ExceptionHandler getNextPageTransitionTaskExceptionHandler()
	{
		// Created once and reused on every call.
		if(exceptionHandler == null)
		{
			exceptionHandler = new ExceptionHandler()
			{
				@Override public void handleException(Throwable exception)
				{
					saveAddressErrorMessage = exception.getMessage();
				}
			};
		}
		return exceptionHandler;
	}
	
	@Override
	public String getHeadlineMessage()
	{
		return "BUSINESS INFO";
	}
	
	/**
	 * The address and account setters write into this task, so values set before it runs are the
	 * ones saved; one task per page.
	 */
	private SaveTask getSaveTask()
	{
		if(saveTask == null)
		{
			saveTask = new SaveTask();
		}
		return saveTask;
	}
	
	private class SaveTask extends Task
	{
		private boolean successful = false;
		private OrderAddress shipFromAddress;
		private UserAccount userAccount;
		
		private SaveTask()
		{
			super("Saving Ship From information");
		}
		
		@NotNull
		@Override
		public String getWorkTask()
		{
			return "Saving Ship From information...";
		}
		
		@Override public Object call() throws Exception
		{
			successful = submitShipFromInfo();
			return successful;
		}
		
		private boolean submitShipFromInfo() throws Exception
		{
			// Copies the stored list and inserts the new origin first. Example: [A, B] becomes
			// [Ship From, A, B], with active index 0.
			final ArrayList<OriginDefinition> origins = new ArrayList<>(Preferences.getInstance().getShipOrigins());
	    	final OriginDefinition setupShipFrom = new OriginDefinition( "Ship From Address", shipFromAddress); 
	    	origins.add(0, setupShipFrom);
	    	
	    	Preferences.getInstance().setShipOrigins(origins);
	    	Preferences.getInstance().setActiveShipOriginIndex(0);
	    	
	    	// The clone keeps the stored ship-from address intact while email and phone are
	    	// blanked for the account update.
	    	final OrderAddress accountAddress = shipFromAddress.clone();
	    	accountAddress.setEmail(DBString.of());
	    	accountAddress.setPhone(DBString.of());
	    	new TrueKeyService().modifyUserAccount(userAccount.withAddress(accountAddress));
	    	
	    	// Reached only if every step above completed without throwing.
	    	return true;
		}
	}
	
	public OrderAddress getShipFromAddress()
	{
		return getSaveTask().shipFromAddress;
	}
	
	public void setShipFromAddress(final OrderAddress address)
	{
		// Must be set before the task runs; a null address makes clone throw. The same holds for
		// setUserAccount.
		getSaveTask().shipFromAddress = address;
	}
	
	public void setShipAddressValid(boolean isValid)
	{
		this.isShipAddressValid = isValid;
	}

	public String getSaveAddressErrorMessage()
	{
		return saveAddressErrorMessage;
	}

	public void setUserAccount(final UserAccount userAccount)
	{
		getSaveTask().userAccount = userAccount;
	}
}
