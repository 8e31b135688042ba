/*
 * Background task that fetches settings backups from the ReadyCloud settings_backup endpoint and
 * either applies the newest one directly or lets the user choose. With the default true flag, the
 * query asks only for the latest backup, and its data is loaded into Preferences on the task's own
 * thread. With false, the full list goes to ReadyCloudRestoreSettingsController on the SWT thread.
 */
package com.selsavio.readycloud;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.config.Preferences;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReadyCloudRestoreSettingsTask extends BackgroundTask {

	private static final Logger log = Logger.getLogger(ReadyCloudRestoreSettingsTask.class);
	
	private boolean restoreLastSavedSettings = true;

	public ReadyCloudRestoreSettingsTask() {
		this(true);
	}
	
	public ReadyCloudRestoreSettingsTask(boolean restoreLastSavedSettings) {
		super("Restore ReadyCloud Settings File");
		this.restoreLastSavedSettings = restoreLastSavedSettings;
	}

	/**
	 * @see com.selsavio.cordage.base.Task#call()
	 */
	@Override
	public Object call() throws Exception {
		String url;
		if (restoreLastSavedSettings)
			url = ReadyCloudAPI.getInstance().getReadyCloudURL("/api/v1/settings_backup/", "name=settings7.json", "latest=1"); 
		else
			url = ReadyCloudAPI.getInstance().getReadyCloudURL("/api/v1/settings_backup/", "name=settings7.json"); 
		
		HttpClient client = ReadyCloudAPI.getInstance().getHttpClient();
		GetMethod getMethod = ReadyCloudAPI.getGetMethod(url);

		// Cancellation is checked only once, before the request; after that the request runs to
		// completion.
		if (isCancelling()) {
			acknowledgeCancel();
			return null;
		}
		
		try {
			int res = client.executeMethod(getMethod);

			// A non-200 status ends the task quietly, without logging.
			if (res != 200)
				return null;
			
			String result = ReadyCloudAPI.getResponseBody(getMethod);
			JSONObject jsonObject = new JSONObject(result);
			final JSONArray objects = jsonObject.getJSONArray("objects");
			
			// Return immediately if we don't have any settings backups
			if (objects.length() == 0)
				return null;
			
			if (restoreLastSavedSettings) {
				// Uses entry 0, since the request was sent with latest=1.
				JSONObject settings = new JSONObject(objects.getJSONObject(0).getString("data"));
				Preferences.getInstance().load(settings);
			}
			else {
				// Widgets may only be touched on the UI thread, so the controller is given the
				// list and shown through asyncExec; objects is final so the runnable can capture
				// it.
				SwtThread.asyncExec(new Runnable() {
					@Override
					public void run() {
						ReadyCloudRestoreSettingsController restoreSettingsController = ReadyCloudRestoreSettingsController.getInstance();
						restoreSettingsController.setSettingsList(objects);
						restoreSettingsController.setVisible(true);
					}
				});
			}
		} catch (Exception e) {
			// Network, HTTP and JSON errors are logged and swallowed, so call returns null on
			// every path.
			log.error("Error while restoring settings from ReadyCloud", e);
		}
		
		return null;
	}

	/**
	 * @see com.selsavio.cordage.base.Task#isCancelAllowed()
	 */
	@Override
	public boolean isCancelAllowed() {
		return true;
	}

}
