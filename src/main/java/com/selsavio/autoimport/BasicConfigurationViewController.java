/*
 * Binds a BasicConfigurationView to an AutoImportConfiguration in both directions. The model's
 * "lastAutoImportTime" changes and the auto-import preference notifications update the widgets on
 * the SWT thread. A combo selection writes the chosen period back to the model. Both subscriptions
 * are removed when the view is disposed.
 */
package com.selsavio.autoimport;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.data.virtualfields.VirtualField;
import com.selsavio.cordage.notificationcenter.Notification;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.util.CallbackTarget;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.util.gui.SGuiUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

public class BasicConfigurationViewController {
	private final BasicConfigurationView view;
	private final AutoImportConfiguration model;
	
	/**
	 * The view is filled before listeners are attached, so this initial sync fires no events back
	 * into the model.
	 */
	public BasicConfigurationViewController(BasicConfigurationView view, final AutoImportConfiguration model) {
		this.view = view;
		this.model = model;
		
		updateViewFromModel();
		wireEvents();
	}

	@NotNull PropertyChangeListener lastAutoImportTime = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			// The property change may come from a non-UI thread, so the update is posted to the
			// SWT thread. By the time it runs the view may be gone, hence the dispose check.
			SwtThread.asyncExec(new Runnable() {
				public void run() {
					if (view.isDisposed()) {
						return;
					}
					
					updateLastAutoImportTimeFromModel();
					
					view.layout();
				}
			});
		}
	};
	
	private void wireEvents() {
		// Disposing the view removes the observer and the property listener, so the notification
		// center and the model stop calling into dead widgets.
		view.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event e) {
				disposeView();
			}
		});
		
		view.getPeriodCombo().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doPeriodComboSelectionChanged();
			}
		});
		
		model.addPropertyChangeListener("lastAutoImportTime", lastAutoImportTime);
		
		NotificationCenter.defaultCenter().addObserver(this, "handlePreferenceChanged", "PreferenceDidChangeNotification", null);
	}
	
	private void disposeView() {
		NotificationCenter.defaultCenter().removeObserver(this, "PreferenceDidChangeNotification", null);
		model.removePropertyChangeListener("lastAutoImportTime", lastAutoImportTime);
	}
	
	@CallbackTarget
	public void handlePreferenceChanged(@NotNull Notification notification) {
		Object key = notification.getObject();

		if (RegistryKey.AUTO_IMPORT_ENABLED.equals(key)) {
			SwtThread.asyncExec(new Runnable() {
				public void run() {
					updatePeriodComboFromModel();
				}
			});
		}
	}
	
	private void doPeriodComboSelectionChanged() {
		updatePeriodComboModelFromView();
	}
	
	private void updatePeriodComboModelFromView() {
		// The combo's text is looked up as a code in the global period list, and the result
		// becomes the model's period. That in turn reschedules through the controller's listener.
		model.setPeriod(Period.values.getByCode(DBString.of(view.getPeriodCombo().getText())));
	}
	
	private void updateViewFromModel() {
		updatePeriodComboFromModel();
		updateLastAutoImportTimeFromModel();
		
		view.layout();
	}
	
	private void updateLastAutoImportTimeFromModel() {
		DateTime time = model.getLastAutoImportTime();
		
		// A configuration that has never run shows "never" instead of a time.
		boolean notEmpty = (time != null);
		view.getLastTime().setText(notEmpty ? time.toString(VirtualField.DATE_TIME_DISPLAY_FORMAT) : "never");
	}
	
	private void updatePeriodComboFromModel() {
		// The items come from the configuration's own periods, so each importer can offer a
		// different list.
		view.getPeriodCombo().setItems(CoreUtil.toString(model.getAutoImportPeriods()));
		// This selects the effective period, which shows OFF while the global preference is off
		// even if another period is stored.
		SGuiUtil.select(view.getPeriodCombo(), model.getEffectivePeriod().toString());
		// While auto-import is disabled globally, the combo is greyed out so no period can be
		// picked.
		view.getPeriodCombo().setEnabled(Preferences.getInstance().isAutoImportEnabled());
	}
	
}
