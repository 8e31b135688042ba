/*
 * Keeps a button's selection and the auto-import enabled preference in step, in both directions. A
 * click writes the selection into Preferences, and a PreferenceDidChangeNotification for the
 * auto-import key reads the preference back into the button. The constructor syncs the button
 * first and then registers the click listener and the observer. destroy removes the observer and
 * has to be called when the button goes away.
 */
package com.selsavio.plugins.modules.autoimport;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.notificationcenter.Notification;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.util.CallbackTarget;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.jetbrains.annotations.NotNull;

public class EnableAutoImportButtonController {
	private final Button enableAutoImportButton;

	public EnableAutoImportButtonController(Button enableAutoImportButton) {
		this.enableAutoImportButton = enableAutoImportButton;
		updateEnableAutoImportViewFromModel();
		wireEvents();
	}

	public void wireEvents() {
		enableAutoImportButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doToggleAutoImport();
			}
		});
		NotificationCenter.defaultCenter().addObserver(this, "handlePreferenceChanged", "PreferenceDidChangeNotification", null);
	}

	@CallbackTarget
	public void handlePreferenceChanged(@NotNull final Notification notification) {
		Object key = notification.getObject();
		if (RegistryKey.AUTO_IMPORT_ENABLED.equals(key)) {
			SwtThread.asyncExec(new Runnable() {

				@Override
				public void run() {
					updateEnableAutoImportViewFromModel();
				}
			});
		}
	}

	private void updateEnableAutoImportViewFromModel() {
		enableAutoImportButton.setSelection(Preferences.getInstance().isAutoImportEnabled());
	}

	private void doToggleAutoImport() {
		Preferences.getInstance().setAutoImportEnabled(enableAutoImportButton.getSelection());
	}

	public void destroy() {
		NotificationCenter.defaultCenter().removeObserver(this, "PreferenceDidChangeNotification", null);
	}
}
