package com.selsavio.cordage.readycloud;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.data.CoreOrderBuffer;
import com.selsavio.importing.ImportExportModule;
import com.selsavio.plugins.PluginManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests to the ReadyCloud web service: signing in, the user's companies and the order backup.
 * The service's address and the program's client key are settings; test mode uses the test ones.
 */
public class ReadyCloudApiClient
{
	private static final Logger log = Logger.getLogger(ReadyCloudApiClient.class);

	private static final String SIGN_IN_ENDPOINT = "/api/v1/accounts/sign_in/";
	private static final String COMPANIES_ENDPOINT = "/api/v1/company/";
	private static final String ORDER_BACKUP_ENDPOINT = "/api/v1/order_backup/";
	/**
	 * The module whose XML export is the format of the order backup.
	 */
	private static final String BACKUP_FORMAT_MODULE = "SelsaVio Import/Export Module V1";

	private static volatile boolean testMode = false;

	public static void setTestMode(boolean testMode)
	{
		ReadyCloudApiClient.testMode = testMode;
	}

	/**
	 * The address of the service, without a trailing slash.
	 */
	@NotNull
	public static String getEndPoint()
	{
		String endPoint = (String)Preferences.get(testMode ? RegistryKey.READYCLOUD_TEST_ENDPOINT : RegistryKey.READYCLOUD_ENDPOINT);
		// A missing or empty test address falls back to the normal one. The normal address must be
		// set, or the next line throws a NullPointerException.
		if (endPoint == null || endPoint.isEmpty())
			endPoint = (String)Preferences.get(RegistryKey.READYCLOUD_ENDPOINT);
		// The endpoint paths start with a slash, so one trailing slash is removed to avoid a
		// double slash. Only one slash is removed.
		return endPoint.endsWith("/") ? endPoint.substring(0, endPoint.length() - 1) : endPoint;
	}

	@NotNull
	public static String getClientKey()
	{
		return (String)Preferences.get(testMode ? RegistryKey.READYCLOUD_TEST_CLIENT_KEY : RegistryKey.READYCLOUD_CLIENT_KEY);
	}

	/**
	 * Signs in with the user's ReadyCloud login.
	 *
	 * @return the service's answer, holding the "token" for later requests; null when signing in
	 * failed
	 */
	@Nullable
	public static JSONObject authenticate(@NotNull String login, @NotNull String password)
	{
		try {
			JSONObject request = new JSONObject();
			request.put("login", login);
			request.put("password", password);
			request.put("client_id", getClientKey());
			HttpResponse<JsonNode> response = Unirest.post(getEndPoint() + SIGN_IN_ENDPOINT)
				.header("Content-Type", "application/json")
				.header("Accept", "application/json")
				.body(request.toString())
				.asJson();
			// Both 200 and 201 count as a successful sign-in.
			if (response.getStatus() != 200 && response.getStatus() != 201) {
				log.error("ReadyCloud sign in failed with status " + response.getStatus() + ": " + response.getBody());
				return null;
			}
			return response.getBody().getObject();
		} catch (UnirestException e) {
			log.error("Unable to sign in to ReadyCloud", e);
			return null;
		} catch (JSONException e) {
			log.error("Unable to sign in to ReadyCloud", e);
			return null;
		}
	}

	/**
	 * The companies of the signed-in user, in "objects".
	 *
	 * @param full whether the answer should include each company's full details
	 */
	@NotNull
	public static JSONObject getCompanies(@Nullable String bearerToken, boolean full) throws UnirestException
	{
		HttpResponse<JsonNode> response = Unirest.get(getEndPoint() + COMPANIES_ENDPOINT)
			.queryString("bearer_token", bearerToken)
			.queryString("full", full ? "1" : "0")
			.asJson();
		// A status other than 200 returns an empty object with no "objects", not an exception.
		// Only transport failures throw.
		if (response.getStatus() != 200) {
			log.error("Unable to get the ReadyCloud companies, status " + response.getStatus() + ": " + response.getBody());
			return new JSONObject();
		}
		return response.getBody().getObject();
	}

	/**
	 * The address the order backup is posted to.
	 */
	@NotNull
	public static String getBackupURL(@Nullable String bearerToken)
	{
		return getEndPoint() + ORDER_BACKUP_ENDPOINT + "?bearer_token=" + bearerToken;
	}

	/**
	 * Backs up the orders: writes those still in the order buffer as an XML export and posts it
	 * to the backup address.
	 *
	 * @return the service's answer
	 */
	@NotNull
	public static HttpResponse<JsonNode> uploadOrders(@NotNull long[] ids, @Nullable String bearerToken, @NotNull CoreOrderBuffer buffer) throws Exception
	{
		// Ids whose orders are no longer in the buffer are dropped. If none remain, an empty
		// export is still written and posted.
		List<Long> existing = new ArrayList<Long>();
		for (long id : ids) {
			if (buffer.getOrderByPK(id) != null)
				existing.add(id);
		}
		long[] orders = new long[existing.size()];
		for (int i = 0; i < orders.length; i++)
			orders[i] = existing.get(i);

		ImportExportModule module = PluginManager.getImportExportModule(BACKUP_FORMAT_MODULE);
		if (module == null)
			throw new IllegalStateException("The module " + BACKUP_FORMAT_MODULE + " is not loaded.");
		// Created before the try, so a failed creation leaves no file to delete.
		File file = File.createTempFile("orders-to-readycloud", ".xml");
		try {
			BackgroundTask<?> exporter = module.getExporter(file, orders);
			exporter.callWithoutFail();
			// The exporter's failure is read after the run and rethrown, so a failed export is
			// never posted.
			if (exporter.getException() != null)
				throw exporter.getException();
			return Unirest.post(getBackupURL(bearerToken))
				.header("Accept", "application/json")
				.field("file", file)
				.asJson();
		} finally {
			// The file is deleted after the post and also on any failure. A failed delete is only
			// logged.
			if (!file.delete())
				log.warn("Unable to delete " + file);
		}
	}
}
