package com.selsavio.cordage.readycloud;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The outcome of a request to ReadyCloud, with the message shown to the user about it. A
 * result that answers an HTTP status names the task that sent the request and the status.
 */
public enum ReadyCloudRequestResult
{
	/**
	 * Results with a null task name never come from getByTaskAndHttpStatus. Callers pick them
	 * directly.
	 */
	NO_RESULT(null, 0, false, ""),

	/**
	 * The qualified name refers to the constant declared below the values.
	 */
	ORDERS_UPLOAD_OK(ReadyCloudRequestResult.ORDERS_UPLOAD, 201, false, ""),
	ORDERS_UPLOAD_CANCELED(null, 0, true, "The order backup was cancelled."),
	ORDERS_UPLOAD_NO_CONNECTION(null, 0, true, "Unable to connect to ReadyCloud. Check your internet connection."),
	ORDERS_UPLOAD_ENTITY_TOO_LARGE(ReadyCloudRequestResult.ORDERS_UPLOAD, 413, true, "The orders are too large to back up."),
	ORDERS_UPLOAD_NOT_UPLOADED_STORAGE_LIMIT(ReadyCloudRequestResult.ORDERS_UPLOAD, 402, true, "No orders were backed up: the storage limit of your ReadyCloud plan is reached."),
	ORDERS_UPLOAD_PARTLY_UPLOADED_STORAGE_LIMIT(null, 0, true, "Some orders were not backed up: the storage limit of your ReadyCloud plan is reached."),
	ORDERS_UPLOAD_NOT_UPLOADED_OTHER_ERROR(null, 0, true, "Some orders could not be backed up. See the message console for details."),
	ORDERS_UPLOAD_UNKNOWN_ERROR(null, 0, true, "The order backup failed."),

	SETTINGS_UPLOAD_OK(ReadyCloudRequestResult.SETTINGS_UPLOAD, 201, false, ""),
	SETTINGS_UPLOAD_CANCELED(null, 0, true, "The settings backup was cancelled."),
	SETTINGS_UPLOAD_NO_CONNECTION(null, 0, true, "Unable to connect to ReadyCloud. Check your internet connection."),
	SETTINGS_UPLOAD_UNKNOWN_ERROR(null, 0, true, "The settings backup failed."),
	;

	private static final String ORDERS_UPLOAD = "ReadyCloud Orders Upload";
	private static final String SETTINGS_UPLOAD = "ReadyCloud Settings Upload";

	@Nullable
	private final String taskName;
	private final int httpStatus;
	private final boolean error;
	@NotNull
	private volatile String message;

	ReadyCloudRequestResult(@Nullable String taskName, int httpStatus, boolean error, @NotNull String message)
	{
		this.taskName = taskName;
		this.httpStatus = httpStatus;
		this.error = error;
		this.message = message;
	}

	public boolean isError()
	{
		return error;
	}

	@NotNull
	public String getMessage()
	{
		return message;
	}

	/**
	 * Replaces the message, for example with the one the service sent. The results are shared, so
	 * the new message stays until it is replaced again.
	 */
	public void setMessage(@NotNull String message)
	{
		this.message = message;
	}

	/**
	 * The result that the named task's request answered with the HTTP status, or the fallback
	 * when the status has no result of its own.
	 */
	@NotNull
	public static ReadyCloudRequestResult getByTaskAndHttpStatus(@NotNull String taskName, int httpStatus, @NotNull ReadyCloudRequestResult fallback)
	{
		for (ReadyCloudRequestResult r : values()) {
			// equals on the given name also handles results whose task name is null. For example,
			// "ReadyCloud Orders Upload" with status 413 gives ORDERS_UPLOAD_ENTITY_TOO_LARGE,
			// while 500 gives the fallback.
			if (taskName.equals(r.taskName) && r.httpStatus == httpStatus)
				return r;
		}
		return fallback;
	}
}
