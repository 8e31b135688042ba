/*
 * Holds one import source's auto-import settings: its period, the time of its last auto-import and
 * the time of its newest imported order. activate registers it with the application and creates a
 * schedule controller. The controller listens to "period" changes and reschedules. handleException
 * lowers the period after a failed run, and listeners also see "lastAutoImportTime" changes.
 * Subclasses supply the task, name and description, and may add their own settings UI.
 */
package com.selsavio.autoimport;

import com.selsavio.base.Application;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.base.ExceptionHandler;
import com.selsavio.cordage.base.Task;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.ui.messageconsole.LinkHandler;
import com.selsavio.ui.messageconsole.MessageConsole;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;

public abstract class AutoImportConfiguration implements ExceptionHandler {
	private static Logger log = Logger.getLogger(AutoImportConfiguration.class);
	
	//The interval between scheduled imports
	private Period period;
	
	//The time auto import last did an import
	private DateTime lastAutoImportTime;
	
	//The time of the last imported order
	private DateTime lastImportedOrderTime;

	private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
	/**
	 * Null while inactive. activate and deactivate use it as the flag for whether this
	 * configuration is registered and scheduled.
	 */
	protected @Nullable AutoImportTaskScheduleController controller;

	public AutoImportConfiguration() {
		period = Period.OFF;
	}
	
	/**
	 * Does nothing if already active. Otherwise it adds this to the application's list and then
	 * builds the controller, whose constructor wires its listeners and schedules at once.
	 */
	public void activate() {
		if (controller != null) {
			return;
		}
		
		Application.getAutoImportConfigurations().add(this);
		controller = createController();
	}
	
	/**
	 * Subclasses may override this to supply a different controller.
	 */
	protected AutoImportTaskScheduleController createController() {
		return new AutoImportTaskScheduleController(this);
	}
	
	/**
	 * Undoes activate: it unregisters this, unwires and deinitializes the controller, and clears
	 * the field so a later activate starts fresh.
	 */
	public void deactivate() {
		if (controller == null) {
			return;
		}
		
		Application.getAutoImportConfigurations().remove(this);
		controller.disable();
		controller = null;
	}
	
	/**
	 * Returns every Period built so far, OFF included, in the order the constructors ran.
	 */
	public Period[] getAutoImportPeriods() {
		//any import source can define how often it can auto import
		return Period.values.toArray(new Period[0]);
	}
	
	/**
	 * When the global auto-import preference is off this reports OFF, but the stored period is
	 * kept. Turning the preference back on restores the old schedule.
	 */
	public Period getEffectivePeriod() {
		return Preferences.getInstance().isAutoImportEnabled() ? getPeriod() : Period.OFF;
	}
	
	private Period getPeriod() {
		return period;
	}

	public void setPeriod(Period period) {
		Period old = this.period;
		this.period = period;
		
		// No event fires when old and new are equal. Otherwise the controller's listener
		// reschedules on the new value.
		propertyChangeSupport.firePropertyChange("period", old, period);
	}
	
	public abstract Task createAutoImportTask() throws Exception;

	public void addPropertyChangeListener(String propertyName,
			PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(propertyName,
				listener);
	}

	public void removePropertyChangeListener(String propertyName,
			PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(propertyName,
				listener);
	}

	public abstract String getName();
	
	public abstract String getDescription();
	
	/**
	 * Returns null by default, which the view reads as having no extra settings panel.
	 */
	public Composite buildSpecificPropetiesUI(Composite parent) {
		return null;
	}
	
	public DateTime getLastAutoImportTime() {
		return lastAutoImportTime;
	}

	public void setLastAutoImportTime(DateTime lastAutoImportTime) {
		DateTime old = this.lastAutoImportTime;
		this.lastAutoImportTime = lastAutoImportTime;
		
		propertyChangeSupport.firePropertyChange("lastAutoImportTime", old, lastAutoImportTime);
	}

	public DateTime getLastImportedOrderTime() {
		return lastImportedOrderTime;
	}

	public void setLastImportedOrderTime(DateTime lastImportedOrderTime) {
		// Unlike the other setters, this fires no property change.
		this.lastImportedOrderTime = lastImportedOrderTime;
	}
	
	@SuppressWarnings("deprecation")
	public void handleException(final Throwable e) {
		log.error("Unhandled auto-import exception.", e);

		final AutoImportConfiguration configuration = this;
		SwtThread.asyncExec(new Runnable() {
			public void run() {
				String msg = "Unable to auto-import.";
				if (e.getMessage() != null) {
					msg += " " + e.getMessage();
				}

				MessageConsole.addLineToHeader("Import Error", configuration.getName() + " Auto-import", msg);

				String comment = " Auto-import will be disabled.";
				if (e instanceof ConnectionTimeOutException) {
					comment = " Next auto-import attempt in 15 minutes.";
				}
				
				MessageConsole.addLineToHeader("Import Error", configuration.getName() + " Auto-import", configuration.getName() + comment);
			}
		});
		
		// A connection timeout drops the schedule to 15 minutes; any other error turns auto-import
		// OFF. Either way, the period listener reschedules straight away.
		if (e instanceof ConnectionTimeOutException) {
			// set the schedule to run in the next 15 minutes
			configuration.setPeriod(Period._15_MINS);
		} else {
			configuration.setPeriod(Period.OFF);
		}
	}

	public void openInAutoImport() {
		URI uri;
		try {
			// The multi-argument URI constructor quotes characters such as the spaces in the path
			// and in getName(). Any syntax error is therefore treated as impossible.
			uri = new URI("http", "readyshipper", "/Auto Import V1/configurations/" + getName(), null);
		} catch (URISyntaxException e) {
			throw new AssertionError(e);
		}

		URL url;
		try {
			url = uri.toURL();
			new LinkHandler().handleLink(url.toString());
		} catch (MalformedURLException e) {
			throw new AssertionError(e);
		}
	}
	
}
