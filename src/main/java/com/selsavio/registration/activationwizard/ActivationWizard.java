/*
 * Holds the wizard's shared state: the page currently shown, an activated flag that can only be
 * turned on from outside, and a string-keyed property map that pages use to pass values to each
 * other.
 */
package com.selsavio.registration.activationwizard;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * ActivationWizard holds the model for the current state (configuration) of the 
 * wizard and allows sharing values between pages.
 *
 */
public class ActivationWizard {
   
	private ActivationWizardPage currentPage;
	private boolean activated;
	private Map<String, Object> wizardProperties = new HashMap<String, Object>();
	
	public ActivationWizard(@Nullable Map<String, Object> wizardProperties) {
		if (wizardProperties != null) {
			// Entries are copied, so later changes to the caller's map do not affect the wizard.
			this.wizardProperties.putAll(wizardProperties);
		}
	}
	
	public ActivationWizardPage getCurrentPage() {
		return currentPage;
	}
	public void setCurrentPage(ActivationWizardPage currentPage) {
		this.currentPage = currentPage;
	}
	
	public void setActivated() {
		setActivated(true);
	}
	
	private void setActivated(boolean activated) {
		this.activated = activated;
	}
	
	public boolean isActivated() {
		return activated;
	}
	
	public void setProperty(String key, Object value) {
		// A null key is ignored, and a null value removes the key, so the map never stores null
		// values.
		if (key != null) {
			if (value != null) 
				wizardProperties.put(key, value);
			else
				wizardProperties.remove(key);
		}
	}
	
	public Object getProperty(String key) {
		if (key != null) {
			return wizardProperties.get(key);
		}
		return null;
	}
	
	public <T> T getProperty(String key, Class<T> valueType) {
		Object value = getProperty(key);
		// Returns null both when the key is absent and when the value has another type, because
		// isInstance is false for null.
		if (valueType.isInstance(value)) {
			return valueType.cast(value);
		}
		return null;
	}
	
	public Map<String, Object> getWizardProperties() {
		// A read-only view, which still reflects later setProperty calls.
		return Collections.unmodifiableMap(wizardProperties);
	}
	
}
