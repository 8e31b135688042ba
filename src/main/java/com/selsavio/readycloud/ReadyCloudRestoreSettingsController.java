/*
 * Shows a small window listing settings backups by upload time and loads the chosen one into
 * Preferences. ReadyCloudRestoreSettingsTask supplies the JSON array through setSettingsList and
 * then makes the singleton visible; initView builds the view, fills the combo and wires the
 * Restore button. Combo position i maps to array entry i, and loadSettings relies on that to pick
 * the backup.
 */
package com.selsavio.readycloud;

import com.selsavio.base.MainFrame;
import com.selsavio.controllers.ShellController;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.ui.messageconsole.MessageConsole;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadyCloudRestoreSettingsController extends ShellController {

	private static Logger log = Logger.getLogger(ReadyCloudRestoreSettingsController.class);
	
	/**
	 * The singleton instance of this class.
	 */
	private static ReadyCloudRestoreSettingsController instance;

	/**
	 * The settings backups received from ReadyCloud.
	 */
	private JSONArray settings;
	
	/**
	 * The underlying SWT view.
	 */
	@Nullable
	private ReadyCloudRestoreSettingsView view;
	
	/**
	 * Returns the singleton instance of this class.
	 */
	public static synchronized ReadyCloudRestoreSettingsController getInstance() {
		if ( instance == null) {
			instance = new ReadyCloudRestoreSettingsController();
		}
		return instance;
	}
	
	/**
	 * Must be called before the view is built, because getSettingsList reads this array.
	 */
	public void setSettingsList(@NotNull JSONArray settings) {
		this.settings = settings;
	}
	
	/**
	 * Creates an instance of class
	 */
	private ReadyCloudRestoreSettingsController() {
		super(ReadyCloudRestoreSettingsController.class.getName());
	}

	/**
	 * @see com.selsavio.controllers.ShellController#initView()
	 */
	@Override
	protected void initView() {
		view = new ReadyCloudRestoreSettingsView(MainFrame.getShell(), SWT.TITLE | SWT.CLOSE);
		setView(view);

		refreshUI();
		wireEvents();
	}

	/**
	 * Registers listeners.
	 */
	private void wireEvents() {
		view.restoreButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				loadSettingsAndClose();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				loadSettingsAndClose();
			}
			
			// Both selection callbacks route here, so the restore behaves the same either way; the
			// window closes even if loading failed.
			private void loadSettingsAndClose() {
				loadSettings(view.settingsCombo.getSelectionIndex());
				close();
			}
		});
	}
	
	/**
	 * Updates the UI with the most recent user data.
	 */
	private void refreshUI() {
		List<String> listItems = getSettingsList();
		if (listItems == null)
			return;
		
		for (String item: listItems) {
			view.settingsCombo.add(item);
		}
		// Preselecting the first entry means a selection index of -1 can only occur when the list
		// is empty.
		view.settingsCombo.select(0);
	}
	
	@Nullable
	protected List<String> getSettingsList() {
		List<String> listItems = new ArrayList<String>();
		
		for (int i = 0; i < settings.length(); ++i) {
			try {
				String uploadDateTimeStr = settings.getJSONObject(i).getString("created_at"); 
				DateTime dt = new DateTime(uploadDateTimeStr);
				LocalDateTime localDateTime = dt.toLocalDateTime();
				listItems.add(localDateTime.toString("yyyy-MM-dd HH:mm:ss"));
			} catch (JSONException e) {
				log.error("Unable to restore settings from ReadyCloud.", e);
				MessageConsole.addLineToHeader(
						"Other Messages",
						"Restore Settings Error",
						"Unable to restore settings from ReadyCloud: "
								+ e.getMessage());
				return null;
			}
		}
		
		return listItems;
	}

	/**
	 * @see com.selsavio.controllers.ShellController#destroyView()
	 */
	@Override
	protected void destroyView() {
		if (view != null)
			view.dispose();
		// Clearing the references means a later initView starts from a fresh view.
		view = null;
		setView(null);
	}

	/**
	 * Each backup's data field holds the preferences as a JSON string, which is parsed and loaded
	 * in one step. Any failure, including an index of -1 from an empty combo, is caught, logged
	 * and shown in the message console instead of being thrown.
	 */
	private void loadSettings(int index) {
		try {
			Preferences.getInstance().load(new JSONObject(settings.getJSONObject(index).getString("data")));
		} catch (Exception e) {
			log.error("Unable to restore settings from ReadyCloud.", e);
			MessageConsole.addLineToHeader(
					"Other Messages",
					"Restore Settings Error",
					"Unable to restore settings from ReadyCloud: "
							+ e.getMessage());
		}
	}
}
