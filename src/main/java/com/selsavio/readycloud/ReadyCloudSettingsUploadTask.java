/*
 * Uploads a serialized settings blob to the ReadyCloud settings backup URL as a single multipart
 * file part and reports the outcome as a ReadyCloudRequestResult. call checks for cancellation
 * only before the request starts. Network failures map to a no-connection result for unknown hosts
 * and an unknown-error result for anything else, and a completed request maps through its HTTP
 * status.
 */
package com.selsavio.readycloud;

import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.readycloud.ReadyCloudRequestResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.PartSource;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ReadyCloudSettingsUploadTask extends BackgroundTask<ReadyCloudRequestResult> {

	private static final Logger log = Logger.getLogger(ReadyCloudSettingsUploadTask.class);
	private static final Logger trace =  Logger.getLogger("trace");

	/**
	 * The caller's array is held as given; the part source reads from it each time the request
	 * body is streamed.
	 */
	@NotNull private final byte[] serializedSettings;

	//==========================================================================================
	// Constructor
	public ReadyCloudSettingsUploadTask(@NotNull byte[] serializedSettings) {

		super("ReadyCloud Settings Upload");
		this.serializedSettings = serializedSettings;
	}

	@Override
	public ReadyCloudRequestResult call() throws Exception {

		// Cancellation is honoured only here; once the POST starts it runs to completion.
		if (this.isCancelling()) {
			acknowledgeCancel();
			return ReadyCloudRequestResult.SETTINGS_UPLOAD_CANCELED;
		}

        HttpClient client = new HttpClient();
		// ReadyCloudAPI builds the POST for the settings backup URL; this method adds only the
		// multipart body.
		PostMethod method =  ReadyCloudAPI.getPostMethod(ReadyCloudAPI.getInstance().getSettingsBackupURL());
		Part[] parts = {getSettingsAsFilePart()};
		method.setRequestEntity(new MultipartRequestEntity(parts, method.getParams()));

        int res;
        try {
            res = client.executeMethod(method);
        } catch (UnknownHostException uhe) {
            log.error("Unable to connect to ReadyCloud host", uhe);
            return ReadyCloudRequestResult.SETTINGS_UPLOAD_NO_CONNECTION;

        } catch (Exception ioe) {
            log.error("Failed to upload the settings file", ioe);
            return ReadyCloudRequestResult.SETTINGS_UPLOAD_UNKNOWN_ERROR;
        }

        // Unknown status codes fall back to SETTINGS_UPLOAD_UNKNOWN_ERROR.
        return ReadyCloudRequestResult.getByTaskAndHttpStatus("ReadyCloud Settings Upload", res, ReadyCloudRequestResult.SETTINGS_UPLOAD_UNKNOWN_ERROR);
	}

	private FilePart getSettingsAsFilePart() {

		// A new ByteArrayInputStream is created on each request, so the body can be read more than
		// once, for example when a request is retried.
		return new FilePart("json", new PartSource() {

			@Override
			public long getLength() {
				return serializedSettings.length;
			}

			@Override
			public String getFileName() {
				return "settings7.json";
			}

			@Override
			public InputStream createInputStream() throws IOException {
				return new ByteArrayInputStream(serializedSettings);
			}
		});
	}

	@Override
	public boolean isCancelAllowed() {
		// Allows cancellation, which call only observes before the request is sent.
		return true;
	}
}
