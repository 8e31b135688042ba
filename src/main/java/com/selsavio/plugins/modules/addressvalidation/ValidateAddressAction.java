/*
 * Automation order action that runs address validation through AddressValidationTask. performNow
 * validates one order on the calling thread and turns the task's result into a success flag.
 * perform(long[]) hands the ids to the module's manual validation. trigger runs the task for ids
 * on order import, but only when a validation shipping module is installed.
 */
package com.selsavio.plugins.modules.addressvalidation;

import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.plugins.automation.AutomationTrigger;
import com.selsavio.cordage.plugins.automation.OrderAction;
import com.selsavio.orders.ISearchSet;
import com.selsavio.ui.messageconsole.MessageConsole;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ValidateAddressAction extends OrderAction {
	Logger log = Logger.getLogger(ValidateAddressAction.class);

	private final AddressValidationModule module;

	public ValidateAddressAction(AddressValidationModule module) {
		this.module = module;
	}

	@Override
	public String getName() {
		return "Address Validation";
	}

	@Override
	public boolean perform() {
		return false;
	}

	@Override
	public boolean performNow(@NotNull Order order) {
		AddressValidationTask t = new AddressValidationTask(
				this.module,
				new long[] { order.getTrueIdLong() },
				true);
		t.setBackground(true);
		try {
			// call() runs the task synchronously even though it is flagged as background.
			Object result = t.call();
			// Any result that is not a Boolean, including null, counts as success; Boolean.FALSE
			// yields false.
			if (!(result instanceof Boolean))
				return true;

			return ((Boolean)result).booleanValue();
		} catch (Exception e) {
			// An exception is logged and reported as a failed validation instead of being
			// propagated.
			log.error("Address Validation failed", e);
			return false;
		}

	}

	@NotNull
	@Override
	public String getWorkTask() {
		return "Address Validation...";
	}

	@Override
	public void perform(long[] ids) {
		this.module.runManualAddressValidation(ids);
	}

	@Override
	public boolean canPerform() {
		return this.module.addressValidationShipModuleInstalled();
	}

	@Override
	@Nullable
	public ISearchSet getCanPerformSearchSet() {
		return null;
	}

	@Override
	public void trigger(@NotNull AutomationTrigger triggerPoint, long[] ids) {
		if (!this.canPerform()) return;

		// Trigger points other than ON_ORDER_IMPORT are ignored.
		if (triggerPoint.equals(AutomationTrigger.ON_ORDER_IMPORT)) {
			AddressValidationTask t =
					new AddressValidationTask(this.module, ids, true);
			t.setBackground(true);
			try {
				t.call();
			} catch(Exception e) {
				// Errors are posted to the message console under "Other Messages" rather than
				// thrown to the automation caller.
				MessageConsole.addLineToHeader("Other Messages", "Address Validation Error", e.getMessage());
			}
		}
	}

	@Override
	public long getActionPriority() {
		return 0x1000;
	}

}
