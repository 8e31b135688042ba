/*
 * A singleton holds the ReadyCloud connection state for the desktop client. It builds endpoint
 * URLs against the base from ReadyCloudApiClient, sends requests through either Commons HttpClient
 * or Unirest, stores an encoded bearer token in Preferences, and sets a ReadyCloudStatus from the
 * order backup details endpoint. The init task loads the stored token and runs that status check,
 * and getEnabledStatus finishes it before reading the status. startUploadTimer schedules
 * UploadTimerTask, which uploads settings and then changed orders, backs off through a
 * RetryDelayer on failure, and uses the static inCall flag so runs never overlap. Changes to
 * status, counters, progress and last update time post ReadyCloudStateDidChangeNotification.
 */
package com.selsavio.readycloud;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;
import com.mashape.unirest.request.HttpRequest;
import com.selsavio.base.Application;
import com.selsavio.base.SuccessBackgroundTask;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.base.Version;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.orders.BillingStatus;
import com.selsavio.cordage.orders.ShippingStatus;
import com.selsavio.cordage.plugins.Plugin;
import com.selsavio.cordage.readycloud.ReadyCloudApiClient;
import com.selsavio.cordage.readycloud.ReadyCloudRequestResult;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.db.DBConfig;
import com.selsavio.db.Database;
import com.selsavio.jyinterface.Jyb;
import com.selsavio.model.OrderRevision;
import com.selsavio.model.OrderRevisionPeer;
import com.selsavio.network.NetworkManager;
import com.selsavio.plugins.PluginManager;
import com.selsavio.registration.activationwizard.ActivationWizardWindowController;
import com.selsavio.util.RetryDelayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadyCloudAPI {

    /**
     * States produced by checkForReadyCloudEnablement. setReadyCloudEnabled writes "enabled" to
     * Preferences for every state except DISABLED, so ERROR and UNDECIDED also count as enabled
     * there and in isEnabled.
     */
    public enum ReadyCloudStatus {
        READY,
        DISABLED,
        ERROR,
        UNDECIDED
    }

    /**
     * Static, so it outlives destroy() and is shared with any instance created later. It is true
     * while an upload cycle runs. setInProgress(true) acts as a try-lock: only the caller that
     * flips it from false to true goes on.
     */
    private static final AtomicBoolean inCall = new AtomicBoolean(false);
    /**
     * Built lazily by getUserAgent; an empty value means it has not been built yet.
     */
    private static String userAgent = "";

    /**
     * Set by getInstance and cleared by destroy, both while holding the ReadyCloudAPI.class lock.
     */
    @Nullable
    private static ReadyCloudAPI instance;

    private static final Logger log = Logger.getLogger(ReadyCloudAPI.class);
    private static final Logger trace = Logger.getLogger("trace");

    /**
     * Posted with this instance as the notification object, so observers can read the new state
     * from it.
     */
    public static final String ReadyCloudStateDidChangeNotification = "ReadyCloudStateDidChangeNotification";
    public static final String ReadyCloudUploadStartedNotification = "ReadyCloudUploadStartedNotification";

    public static final String RESTORE_ENDPOINT = "/api/v1/order_restore/";
    /**
     * Same path as SETTINGS_BACKUP_ENDPOINT, with protected visibility so package classes and
     * subclasses can use it.
     */
    protected static final String RESTORE_SETTINGS_ENDPOINT = "/api/v1/settings_backup/";
    private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    private static final String TEST_CLIENT_SECRET = "YOUR_TEST_CLIENT_SECRET";
    /**
     * Resolved against the base endpoint by getRedirectUri; createRequestJSON sends the absolute
     * form.
     */
    private static final String REDIRECT_URI = "/api/v1/oauth2/auth_code";
    private static final String AUTH_ENDPOINT = "/api/v1/oauth2/authorize/";
    /**
     * The {companyId} placeholder stays literal in the resolved URL. refreshRemaingOrdersCount
     * fills it with Unirest's routeParam.
     */
    private static final String REMAINING_ORDERS_ENDPOINT = "/api/v1/remaining_orders/{companyId}/";
    private static final String SETTINGS_BACKUP_ENDPOINT = "/api/v1/settings_backup/";
    private static final String ACCOUNT_ENDPOINT = "/api/v1/accounts/";
    private static final String UNAVAILABLE_LOGINS_ENDPOINT = "/api/v1/accounts/unavailable_logins/";
    private static final String ORDER_BACKUP_DETAILS = "/api/v1/order_backup_details/";
    private static final String COMPANY_INFO = "/api/v1/company/{companyId}/";
    /**
     * The {org_pk} placeholder is filled by routeParam in getCurrentOrganizationOrders.
     */
    private static final String ORGANIZATION_ORDERS_ENDPOINT = "/api/v2/orgs/{org_pk}/orders/";

    /**
     * Because REDIRECT_URI starts with "/", URL resolution keeps only the scheme, host and port of
     * the base and replaces its whole path. A malformed base is rethrown unchecked, so callers
     * need no checked-exception handling.
     */
    public static String getRedirectUri() {
        try {
            return new URL(new URL(getEndPoint()), REDIRECT_URI).toString();
        } catch (MalformedURLException ex) {
            throw new RuntimeException(ex);
        }
    }

    @NotNull
    public static String getEndPoint() {
        return ReadyCloudApiClient.getEndPoint();
    }

    @NotNull
    private static String getClientSecret() {
        // Chooses the test secret when the READYCLOUD_TEST_MODE preference is true. The choice is
        // read on every call, so toggling the preference takes effect on the next request body.
        return Preferences.getBool(RegistryKey.READYCLOUD_TEST_MODE)
            ? TEST_CLIENT_SECRET
            : CLIENT_SECRET;
    }

    @NotNull
    static String getClientKey() {
        return ReadyCloudApiClient.getClientKey();
    }

    @NotNull
    public static String getAuthEndpoint() {
        try {
            return new URL(new URL(getEndPoint()), AUTH_ENDPOINT).toString();
        } catch (MalformedURLException ex) {
            throw new RuntimeException(ex);
        }
    }

    @NotNull
    public static String getAccountEndPoint() {
        try {
            return new URL(new URL(getEndPoint()), ACCOUNT_ENDPOINT).toString();
        } catch (MalformedURLException ex) {
            throw new RuntimeException(ex);
        }
    }

    @NotNull
    public static String getUnavailableLoginsEndPoint(String login) {
        try {
            return new URL(new URL(getEndPoint()), String.format("%s/%s", UNAVAILABLE_LOGINS_ENDPOINT, login)).toString();
        } catch (MalformedURLException ex) {
            throw new RuntimeException(ex);
        }
    }

    @NotNull
    public static String getRemainingOrdersEndpoint() {
        try {
            return new URL(new URL(getEndPoint()), REMAINING_ORDERS_ENDPOINT).toString();
        } catch (MalformedURLException ex) {
            throw new RuntimeException(ex);
        }
    }

    @NotNull
    public static String getCompanyInfoEndpoint() {
        try {
            return new URL(new URL(getEndPoint()), COMPANY_INFO).toString();
        } catch (MalformedURLException ex) {
            throw new RuntimeException(ex);
        }
    }

    @NotNull
    public static String getOrganizationOrdersEndpoint() {
        // Delegates to url(), so it follows the same absolute-path resolution and unchecked error
        // wrapping.
        return ReadyCloudAPI.url(ORGANIZATION_ORDERS_ENDPOINT);
    }

    @NotNull
    public static String url(String path) {
        try {
            return new URL(new URL(getEndPoint()), path).toString();
        } catch (MalformedURLException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Reads the whole response body into a String. Because InputStreamReader gets no charset here,
     * it decodes with the platform default. Call it only after executeMethod has returned, as
     * createAccount and the status checks do.
     */
    public static String getResponseBody(@NotNull HttpMethod method) throws IOException {
        StringWriter swriter = new StringWriter();
        BufferedReader reader = new BufferedReader(new InputStreamReader(method.getResponseBodyAsStream()));
        IOUtils.copyLarge(reader, swriter);

        return swriter.toString();
    }

    @NotNull
    public static PostMethod getPostMethod(String endPoint) {
        PostMethod method = new PostMethod(endPoint);
        method.setRequestHeader("User-Agent", getUserAgent());

        return method;
    }

    @NotNull
    public static PutMethod getPutMethod(String endPoint) {
        PutMethod method = new PutMethod(endPoint);
        method.setRequestHeader("User-Agent", getUserAgent());

        return method;
    }

    @NotNull
    public static GetMethod getGetMethod(String endPoint) {
        GetMethod method = new GetMethod(endPoint);
        method.setRequestHeader("User-Agent", getUserAgent());

        return method;
    }

    /**
     * Built on first use and cached in the static field. Example output: "ReadyShipper/<build>
     * (Macintosh; Mac OS X <osVersion>) Jakata Commons-HttpClient/3.1". Any OS name without "Mac"
     * gets the "Windows;" label.
     */
    private static String getUserAgent() {
        if (StringUtils.isEmpty(userAgent)) {
            String operatingSystem = System.getProperty("os.name");
            String osVersion = System.getProperty("os.version");
            String os = operatingSystem.contains("Mac") ? "Macintosh;" : "Windows;";

            userAgent = String.format(
                "ReadyShipper/%s (%s %s %s)" + " Jakata Commons-HttpClient/3.1",
                Version.buildVersion,
                os,
                operatingSystem,
                osVersion
            );
        }

        return userAgent;
    }

    /**
     * Same format as getUserAgent but with a Unirest suffix. It is rebuilt on every call rather
     * than cached.
     */
    public static String getUnirestUserAgent() {
        String operatingSystem = System.getProperty("os.name");
        String osVersion = System.getProperty("os.version");
        String os = operatingSystem.contains("Mac") ? "Macintosh;" : "Windows;";

        return String.format(
            "ReadyShipper/%s (%s %s %s)" + " Unirest 1.3.3",
            Version.buildVersion,
            os,
            operatingSystem,
            osVersion
        );
    }

    /**
     * Builds the token request body for an authorization-code grant. It combines the client key,
     * the test-mode-dependent secret, the license key and the absolute redirect URI.
     */
    private static String createRequestJSON(String licenseKey) throws Exception {
        JSONObject object = new JSONObject();
        object.put("grant_type", "authorization_code");
        object.put("client_id", getClientKey());
        object.put("client_secret", getClientSecret());
        object.put("license_key", licenseKey);
        object.put("response_type", "token");
        object.put("redirect_uri", getRedirectUri());

        return object.toString();
    }

    /**
     * MD5 hex of the serialized preferences last handed to an upload task. A 32-character digest
     * never equals the initial empty value, so the first launchSettingsUploadTask call always
     * creates a real upload.
     */
    private String previousHash = "";
    /**
     * Starts as DISABLED and is changed only through setReadyCloudEnabled, which also mirrors it
     * into Preferences.
     */
    private ReadyCloudStatus readyCloudEnabled = ReadyCloudStatus.DISABLED;
    @Nullable
    private Timer timer;

    private int totalChangedOrders = 0;
    private int remainingToUploadOrdersCount = 0;

    @NotNull
    private RetryDelayer attemptDelayer = new RetryDelayer(60 * 1000, 4 * (60 * 60 * 1000));

    private ReadyCloudRequestResult lastUploadResult;
    private int backedUpCount;
    private int remainingOrdersCount;
    /**
     * In-memory token that is put into every request query string. It is set by authenticate, the
     * init task and setBearerToken. Until one of those runs it is null, and string concatenation
     * in getReadyCloudURL then yields "bearer_token=null".
     */
    private String bearerToken;

    @NotNull
    private final JSONObject errorObject;

    /**
     * Package-private; other code reaches the instance through getInstance. setInProgress(false)
     * resets the static flag in case an earlier, destroyed instance left it set. It posts a state
     * change only if the flag was actually true.
     */
    ReadyCloudAPI() {
        Map<String, String> errorMap = new HashMap<String, String>();
        errorMap.put("error", "There was an error while communicating with ReadyCloud.");
        errorObject = new JSONObject(errorMap);

        setLastUploadResult(ReadyCloudRequestResult.NO_RESULT);
        setInProgress(false);
    }

    @NotNull
    public static ReadyCloudAPI getInstance() {
        // Reads the field once, and only if it is null takes the class lock and re-checks it. So
        // at most one instance is created even when several threads race here.
        ReadyCloudAPI result = instance;
        if (result == null) {
            synchronized (ReadyCloudAPI.class) {
                if (instance == null) {
                    instance = result = new ReadyCloudAPI();
                }
                result = instance;
            }
        }

        return result;
    }

    /**
     * Disposes the timer and init task before clearing the field, so the next getInstance builds a
     * fresh instance. The static inCall flag is left as it is.
     */
    public static void destroy() {
        synchronized (ReadyCloudAPI.class) {
            if (ReadyCloudAPI.instance != null) {
                ReadyCloudAPI.instance.dispose();
                ReadyCloudAPI.instance = null;
            }
        }
    }

    /**
     * Timer.cancel stops future runs but does not interrupt a run already in progress, so an
     * upload cycle that has started can still finish.
     */
    private synchronized void dispose() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (initTask != null) {
            initTask.cancel();
            initTask = null;
        }
    }

    @NotNull
    public String getBearerToken() {
        // Decodes the token stored in Preferences on every call. It does not update the
        // bearerToken field; the init task assigns the result itself.
        String bearerTokenValue = (String) Preferences.getInstance().getValue(RegistryKey.READYCLOUD_TOKEN);
        return CoreUtil.decode(bearerTokenValue);
    }

    public void setBearerToken(@Nullable String bearerToken) {
        this.bearerToken = bearerToken;
    }

    @Nullable
    public String getCompanyName() {
        if (companyName == null || companyName.isEmpty()) {
            Long companyId = getCompanyId();
            if (companyId != null && companyId != 0) {
                JSONObject companyJSON = getCompany(companyId.toString());
                if (companyJSON != null && companyJSON.has("name")) {
                    companyName = companyJSON.optString("name");
                    return companyName;
                }
            }
        }

        return companyName;
    }

    @Nullable
    protected Long getCompanyId() {
        // The stored value is cast to Long, so a null preference returns null. isCompanyIdKnown
        // treats both null and 0 as unknown.
        return (Long) Preferences.getInstance().getValue(RegistryKey.READYCLOUD_USER_COMPANY_ID);
    }

    @NotNull
    public JSONObject getCurrentOrganizationOrders() {
        return getCurrentOrganizationOrders(
            Collections.<String, Object>emptyMap(),
            EnumSet.allOf(BillingStatus.class),
            EnumSet.allOf(ShippingStatus.class)
        );
    }

    @NotNull
    public JSONObject getCurrentOrganizationOrders(@NotNull Map<String, Object> parameters) {
        return getCurrentOrganizationOrders(
            parameters,
            EnumSet.allOf(BillingStatus.class),
            EnumSet.allOf(ShippingStatus.class)
        );
    }

    /**
     * Callers pass the statuses they want, and the request lists their complement as "!"-prefixed
     * exclusions. An empty set for either parameter excludes every value of that enum. The result
     * is the response JSON on 200. It is an empty JSONObject on transport error or any other
     * status, so callers cannot tell an empty result from a failure.
     */
    @NotNull
    public JSONObject getCurrentOrganizationOrders(
            @NotNull Map<String, Object> parameters,
            @NotNull Set<BillingStatus> billingStatuses,
            @NotNull Set<ShippingStatus> shippingStatuses) {

        HttpResponse<JsonNode> response;
        // The organization key in the v2 path is derived from the stored company id by the order
        // utility, not taken as the raw id.
        String org_pk = Jyb.getInstance().getOrderUtil().hexahexacontadecimal(getCompanyId());

        try {
            HttpRequest request = Unirest
                .get(getOrganizationOrdersEndpoint())
                .routeParam("org_pk", org_pk)
                .queryString("bearer_token", bearerToken)
                .queryString(parameters);

            Set<String> excludedBillingStatusesList = this.getExcludedStatusesList(BillingStatus.class, billingStatuses);
            // The filter is added only when something is excluded. When every status is requested,
            // as in the two shorter overloads, no billing or shipping filter is sent at all.
            if (excludedBillingStatusesList.size() > 0) {
                request.queryString("billing_status__in", StringUtils.join(excludedBillingStatusesList, ","));
            }

            Set<String> excludedShippingStatusesList = this.getExcludedStatusesList(ShippingStatus.class, shippingStatuses);
            if (excludedShippingStatusesList.size() > 0) {
                request.queryString("shipping_status__in", StringUtils.join(excludedShippingStatusesList, ","));
            }

            response = request.asJson();
        } catch (UnirestException e) {
            log.error("Error while retrieving orders info", e);
            return new JSONObject();
        }

        if (response.getStatus() != 200) {
            String error = String.format(
                "Unable to get orders info for org_pk %s.\n Response code %d with message:\n%s",
                org_pk, response.getStatus(), response
            );

            // The response object's own string form is logged, not a parsed body, so the message
            // depends on Unirest's toString.
            trace.error(error);

            return new JSONObject();
        }

        return response.getBody().getObject();
    }

    /**
     * Worked example: if an enum had values A, B and C and the caller passed {A}, the complement
     * {B, C} becomes {"!b", "!c"}. The caller then joins it as "!b,!c". The HashSet gives no fixed
     * order, so the joined string's order can vary.
     */
    @NotNull
    private <T extends Enum<T>> Set<String> getExcludedStatusesList(
            @NotNull Class<T> enumType, @NotNull Set<T> statuses) {
        EnumSet<T> excludedStatuses = EnumSet.allOf(enumType);
        excludedStatuses.removeAll(statuses);

        final Set<String> excludedStatusesList = new HashSet<String>(Collections2.transform(
            excludedStatuses,
            new Function<T, String>() {
                public String apply(@NotNull T status) {
                    return "!" + status.name().toLowerCase();
                }
            }
        ));

        return excludedStatusesList;
    }

    /**
     * Matches the organization "name" case-insensitively, and the first match wins. It stores the
     * caller's spelling as companyName, not the server's. It throws IllegalArgumentException when
     * nothing matches, including when getCompanies returns an empty array.
     */
    public void setCompanyByName(@NotNull String name) throws UnirestException {
        JSONArray companies = getCompanies();

        for (int i = 0; i < companies.length(); i++) {
            JSONObject company = companies.getJSONObject(i);

            if (name.equalsIgnoreCase(company.optString("name"))) {
              setCompanyId(company.getLong("id"));
              setCompanyName(name);

              return;
            }
        }

        throw new IllegalArgumentException("No organisation by that name.");
    }

    public static void setCompanyId(@Nullable Long id) {
        // Writes straight to Preferences; a null id is accepted and later reads back as "unknown".
        Preferences.put(RegistryKey.READYCLOUD_USER_COMPANY_ID, id);
    }

    /**
     * Cache filled by getCompanyName or setCompanyByName. It is not cleared when the company id
     * changes through setCompanyId.
     */
    private String companyName;

    public void setCompanyName(@NotNull String companyName) {
        this.companyName = companyName;
    }

    @NotNull
    public boolean isCompanyIdKnown() {
        Long companyId = getCompanyId();
        return companyId != null && companyId != 0;
    }

    @NotNull
    public JSONObject createAccount(String firstName, String lastName, String email, String password, String license) {
        String res_str = null;

        try {
            HttpClient client = getHttpClient();
            PostMethod method = getPostMethod(getAccountEndPoint());

            JSONObject createAccountRequest = new JSONObject();

            createAccountRequest.put("first_name", firstName);
            createAccountRequest.put("last_name", lastName);
            createAccountRequest.put("email", email);
            createAccountRequest.put("password", password);
            createAccountRequest.put("license_key", license);

            // Copy of the request without the password, for logging
            JSONObject loggedRequest = new JSONObject(createAccountRequest,
                    new String[] {"first_name", "last_name", "email", "license_key"});

            trace.debug("Requesting create account  with data " +  loggedRequest);

            StringRequestEntity entity = new StringRequestEntity(
                    createAccountRequest.toString(),
                    "application/json",
                    "UTF-8");

            method.setRequestEntity(entity);

            int res;

            try {
                res = client.executeMethod(method);
            } catch (Exception ex) {
                log.error("Error while account create request", ex);

                return errorObject;
            }

            // The body is read before the status check, so the error log below can include the
            // server's message.
            res_str = getResponseBody(method);

            if (res != HttpStatus.SC_CREATED) {
                String error = String.format(
                        "Unable to create account with license key %s. Sent request:\n%s\nResponse code %d with message:\n%s",
                        license, loggedRequest, res, res_str);

                trace.error(error);

                return errorObject;
            }

            return new JSONObject(res_str);
        } catch (Exception ex) {
            log.error("Error while create account attempt", ex);

            return errorObject;
        }
    }

    public Boolean isLoginExists(String email) {
        // Tri-state result: null when the request could not be made, false only for 404 (login
        // free), and true for every other status. For example, a 500 response returns true.
        try {
            HttpClient client = getHttpClient();
            GetMethod method = getGetMethod(getUnavailableLoginsEndPoint(email));

            boolean exists;

            try {
                int res = client.executeMethod(method);
                exists = res != HttpStatus.SC_NOT_FOUND;
            } catch (Exception ex) {
                log.error("Error while checking for login availability", ex);
                return null;
            }
            return exists;
        } catch (Exception ex) {
            log.error("Error while checking for login availability", ex);
            return null;
        }
    }

    public boolean authenticate(@NotNull String login, @NotNull String password) {
        // ReadyCloudApiClient does the sign-in. A result without a "token" string makes getString
        // throw, which sets status ERROR and returns false. On success the token is kept in memory
        // and stored encoded, so getBearerToken and areCredentialsNeeded see it afterwards.
        JSONObject signInResult = ReadyCloudApiClient.authenticate(login, password);

        if (signInResult == null) {
            return false;
        }

        try {
            bearerToken = signInResult.getString("token");
            String encryptedToken = CoreUtil.encode(bearerToken);

            Preferences.getInstance().setValue(
                RegistryKey.READYCLOUD_TOKEN,
                encryptedToken
            );
        } catch (Exception ex) {
            setReadyCloudEnabled(ReadyCloudStatus.ERROR);
            log.error("Failed to authenticate.", ex);

            return false;
        }
        return true;
    }

    @NotNull
    public JSONArray getCompanies() throws UnirestException, JSONException {
        JSONArray companies = ReadyCloudApiClient
            .getCompanies(bearerToken, false)
            .optJSONArray("objects");

        return companies != null ? companies : new JSONArray();
    }

    @Nullable
    public JSONObject getCompany(@NotNull String companyId) {
        try {
            HttpResponse<JsonNode> response = Unirest
                .get(getCompanyInfoEndpoint())
                .routeParam("companyId", companyId)
                .queryString("bearer_token", bearerToken)
                .asJson();

            if (response == null) {
                log.error(String.format("Failed to get company info of id %s.", companyId));
                return null;
            }

            int res = response.getStatus();
            JsonNode responseBody = response.getBody();

            if (res != HttpStatus.SC_OK) {
                String error = String.format(
                        "Unable to get company info of id %s. Response code %d with message:\n%s",
                        companyId, res, responseBody != null ? StringUtils.abbreviateMiddle(responseBody.toString(), "...", 240) : ""
                );

                log.error(error);

                return null;
            }

            return responseBody.getObject();
        } catch (Exception ex) {
            log.error("Error while retrieving company info", ex);

            return null;
        }
    }

    @NotNull
    protected ReadyCloudStatus checkForReadyCloudEnablement() throws Exception {
        // Decision table: a 5xx response gives ERROR; any other non-200 response other than 401
        // leaves the status DISABLED. A 401 gives UNDECIDED. A 200 without "meta" stays DISABLED.
        ReadyCloudStatus status = ReadyCloudStatus.DISABLED;
        HttpClient client = getHttpClient();
        GetMethod method = getGetMethod(getReadyCloudURL(ORDER_BACKUP_DETAILS));

        int result = 0;
        try {
            result = client.executeMethod(method);
        } catch (Exception ex) {
            log.error("Error while checking if ReadyCloud is enabled.", ex);
            return ReadyCloudStatus.ERROR;
        }

        // Trace for a 200 with "meta": total_count 5 gives READY. total_count 0 gives READY only
        // if the preference is enabled and the activation dialog was shown on this node; otherwise
        // it gives UNDECIDED. A non-JSON body makes the JSONObject constructor throw out of this
        // method.
        if (result == HttpStatus.SC_OK) {
            String response = getResponseBody(method);
            JSONObject json = new JSONObject(response);
            JSONObject meta = json.optJSONObject("meta");

            if (meta != null) {
                backedUpCount = meta.optInt("total_count", 0);
                trace.info("Total number of backed up orders in ReadyCloud are " + backedUpCount);
                boolean enabled = Preferences.getInstance().isReadyCloudEnabled();
                // The dialog-shown preference holds the node id of the machine that showed it, so
                // it counts only when it matches this machine's id.
                boolean hasBeenInitialized = Preferences.getInstance()
                    .getValue(RegistryKey.READYCLOUD_ACTIVATION_DIALOG_SHOWN)
                    .equals(NetworkManager.getNodeId());
                trace.info("The activation screen has already been shown ? " + hasBeenInitialized);

                if (backedUpCount <= 0 && enabled && hasBeenInitialized) {
                    status = ReadyCloudStatus.READY;
                } else {
                    status = backedUpCount > 0
                        ? ReadyCloudStatus.READY
                        : ReadyCloudStatus.UNDECIDED;
                }
            }
        } else if (result == HttpStatus.SC_UNAUTHORIZED) {
          status = ReadyCloudStatus.UNDECIDED;
        } else if (result >= HttpStatus.SC_INTERNAL_SERVER_ERROR) {
          status = ReadyCloudStatus.ERROR;
        }

        // READY also requires a known company. If none is stored, the company-select controller
        // gets a chance to set one. If the id is still unknown afterwards the status becomes
        // ERROR; otherwise the remaining-orders count is refreshed.
        if (status == ReadyCloudStatus.READY) {
            Long companyId = getCompanyId();
            if ((companyId == null || companyId == 0)) {
              ReadyCloudCompanySelectDialogController.getInstance().checkUserCompany();
            }

            if (!isCompanyIdKnown()) {
                status = ReadyCloudStatus.ERROR;
            } else {
                refreshRemaingOrdersCount();
            }
        }

        trace.info("ReadyCloud status being sent back is " + status);

        return status;
    }

    /**
     * Refreshes both counters; any exception is logged so callers, such as the upload-success
     * callback, keep going.
     */
    public void refreshAdditionalInfo() {
        try {
            refreshRemaingOrdersCount();
            refreshUploadedOrdersCount();
        } catch (Exception ex) {
            log.error("Error while checking for additional information", ex);
        }
    }

    /**
     * Every failure here is logged and returned quietly, including a missing company id and
     * transport errors, and the count keeps its old value. A non-200 status or a missing
     * "remaining_orders" key also leaves it unchanged.
     */
    private void refreshRemaingOrdersCount() throws IOException, JSONException {
        int res = 0;
        HttpResponse<JsonNode> response = null;

        try {
            Long companyId = getCompanyId();
          if (companyId == null || companyId == 0) {
            throw new Exception("ReadyCloud Company Id is not known.");
          }

          response = Unirest.get(getRemainingOrdersEndpoint())
              .routeParam("companyId", companyId.toString())
              .queryString("bearer_token", bearerToken)
              .asJson();

            res = response.getStatus();
        } catch (Exception ex) {
            log.error("Error while checking for remaing orders", ex);
            return;
        }

        if (response != null && res == HttpStatus.SC_OK) {
            JSONObject remaningOrdersResponse = response.getBody().getObject();

            if (remaningOrdersResponse != null && remaningOrdersResponse.has("remaining_orders")) {
                remainingOrdersCount = remaningOrdersResponse.optInt("remaining_orders", 0);
            }
        }
    }

    /**
     * Uses the same endpoint as the status check but updates only backedUpCount. On a transport
     * error the result stays 0, so the count is left alone.
     */
    private void refreshUploadedOrdersCount() throws Exception {
        HttpClient client = getHttpClient();
        GetMethod method = getGetMethod(getReadyCloudURL(ORDER_BACKUP_DETAILS));

        int result = 0;
        try {
            result = client.executeMethod(method);
        } catch (Exception ex) {
            log.error("Error while checking for uploaded orders count", ex);
        }

        if (result == HttpStatus.SC_OK) {
            String response = getResponseBody(method);
            JSONObject json = new JSONObject(response);
            JSONObject meta = json.optJSONObject("meta");

            if (meta != null) {
                backedUpCount = meta.optInt("total_count", 0);
            }
        }
    }

    @NotNull
    public BackgroundTask createAuthenticateTask(@NotNull final String login,
                                                 @NotNull final String password,
                                                 final boolean createAccount) {
        return new BackgroundTask("Authenticating ReadyCloud Account") {
            @Override
            public Object call() throws Exception {
                try {
                    boolean result = authenticate(login, password);

                    if (!result) {
                        return false;
                    }

                    setReadyCloudEnabled(checkForReadyCloudEnablement());

                    Preferences.getInstance().setValue(RegistryKey.READYCLOUD_LOGIN, login);
                    if (!PluginManager.getInstance().isLoaded()) {
                        return true;
                    }

                    Plugin p = PluginManager.getPluginById("ReadyCloud Import Module V1");

                    // When there are no accounts and createAccount was requested, a new account is
                    // filled in and announced through a notification. Otherwise the first existing
                    // account gets the new credentials. With no accounts and createAccount false,
                    // nothing changes.
                    if (p.getAccounts().size() == 0 && createAccount) {
                        Account newAccount = p.createEmptyAccount();
                        newAccount.setUsername(login);
                        newAccount.setPassword(password);

                        NotificationCenter
                            .defaultCenter()
                            .postNotification("AppDidCreateAccountNotification", newAccount);
                    } else if (p.getAccounts().size() > 0) {
                        Account account = p.getAccounts().get(0);
                        account.setUsername(login);
                        account.setPassword(password);
                    }
                } catch (Exception ex) {
                    ReadyCloudAPI.log.error(
                        "An error occurred while trying to get the bearer token.", ex
                    );

                    return false;
                }
                return true;
            }
        };
    }

    @NotNull
    public BackgroundTask createGetCompaniesTask() {
        return new BackgroundTask("Retrieving ReadyCloud organisations") {
            @Override
            public Object call() throws Exception {
                try {
                    return getCompanies();
                } catch (UnirestException | JSONException ex) {
                    ReadyCloudAPI.log.error(
                        "An error occurred while trying to get user companies.", ex
                    );

                    return null;
                }
            }
        };
    }

    public boolean areCredentialsNeeded() {
        // Checks only that a stored token exists, not that it is still valid. An expired token
        // shows up later as a 401, which gives UNDECIDED.
        String token = (String) Preferences.getInstance().getValue(RegistryKey.READYCLOUD_TOKEN);
        return token == null || token.isEmpty();
    }

    @NotNull
    private BackgroundTask createInitTask() {
        return new BackgroundTask("Initializing ReadyCloud") {
            @Override
            public Object call() throws Exception {
                try {
                    bearerToken = getBearerToken();
                    setReadyCloudEnabled(checkForReadyCloudEnablement());
                } catch (Exception ex) {
                    setReadyCloudEnabled(ReadyCloudStatus.ERROR);
                    ReadyCloudAPI.trace.debug("An error occurred while trying to get the bearer token.", ex);
                }

                return getReadyCloudEnabled();
            }
        };
    }

    /**
     * Clears the in-progress flag directly, so unlike setInProgress no state-change notification
     * is posted.
     */
    public void doAfterClearing() {
        inCall.set(false);
    }

    @NotNull
    public HttpClient getHttpClient() {
        HttpConnectionManagerParams cmparams = new HttpConnectionManagerParams();
        cmparams.setSoTimeout(20 * 1000);
        cmparams.setTcpNoDelay(true);

        HttpConnectionManager manager = new SimpleHttpConnectionManager();
        manager.setParams(cmparams);

        HttpClientParams params = new HttpClientParams();
        params.setSoTimeout(20 * 1000);

        return new HttpClient(params, manager);
    }

    @Nullable
    private BackgroundTask initTask;

    @Nullable
    public final BackgroundTask getInitTask() {
        if (initTask == null) {
            synchronized (ReadyCloudAPI.class) {
                if (initTask == null) {
                    initTask = createInitTask();
                }
            }
        }

        return initTask;
    }

    private DateTime lastUpdatedTime;

    public DateTime getLastUpdateAt() {
        // Loaded once from the "rc_lastUpdateTime" DB config, stored as epoch milliseconds in
        // text. A non-numeric value leaves the field null, and the lookup is repeated on the next
        // call.
        if (lastUpdatedTime == null) {
            DBString lastUpdate = DBConfig.getConfig(LAST_UPDATE_TIME_CONFIG);

            if (NumberUtils.isNumber(lastUpdate.toString())) {
                lastUpdatedTime = new DateTime(Long.valueOf(lastUpdate.toString()));
            }
        }

        return lastUpdatedTime;
    }

    @Nullable
    public DateTime getNextUpdateAt() {
        // Returns null whenever the status is DISABLED. UploadTimerTask then skips its back-off
        // check and goes on to launchSettingsUploadTask, which itself declines to run.
        return isEnabled() ? attemptDelayer.getNextTime() : null;
    }

    public long getOrderNeedingBackupCount() {
        try {
            // Returns 0 when the count query throws, so a database error reads the same as
            // "nothing to back up".
            return OrderRevisionPeer.count("");
        } catch (SQLException ex) {
            log.error("Unable to count orders needing backup.", ex);
            return 0;
        }
    }

    private static final String LAST_UPDATE_TIME_CONFIG = "rc_lastUpdateTime";

    public ReadyCloudStatus getReadyCloudEnabled() {
        return readyCloudEnabled;
    }

    @NotNull
    public String getReadyCloudURL(String uri, @NotNull String... otherParams) {
        String url = getEndPoint() + uri + "?bearer_token=" + bearerToken;
        for (String param : otherParams) {
            url += "&" + param;
        }

        return url;
    }

    @NotNull
    public BackgroundTask getRestoreLastSavedSettingsTask() {
        return new ReadyCloudRestoreSettingsTask();
    }

    @NotNull
    public BackgroundTask getRestoreSettingsTask() {
        return new ReadyCloudRestoreSettingsTask(false);
    }

    @NotNull
    public BackgroundTask getRestoreTask() {
        return new ReadyCloudOrderRestoreTask().asBackgroundTask();
    }

    private String getSettingsBackupEndpoint() {
        try {
            return new URL(new URL(getEndPoint()), SETTINGS_BACKUP_ENDPOINT).toString();
        } catch (MalformedURLException ex) {
            throw new RuntimeException(ex);
        }
    }

    @NotNull
    public String getSettingsBackupURL() {
        // Resolves the settings path against the base endpoint, then appends the in-memory token,
        // which may be null.
        return getSettingsBackupEndpoint() + "?bearer_token=" + bearerToken;
    }

    public int getTotalChangedOrders() {
        return totalChangedOrders;
    }

    @Nullable
    BackgroundTask launchSettingsUploadTask() {
        ReadyCloudStatus readyCloudStatus = getEnabledStatus();

        if (readyCloudStatus == ReadyCloudStatus.DISABLED || readyCloudStatus == ReadyCloudStatus.ERROR) {
            return null;
        } else if (Application.inShutDownState() || !Database.isRunning()) {
            return null;
        }

        byte[] serializedPreferences = Preferences.getInstance().getSerialized();

        String hash = DigestUtils.md5Hex(serializedPreferences);
        BackgroundTask task;

        if (!hash.equals(previousHash)) {
            // The hash is recorded when the task is launched, before its outcome is known.
            previousHash = hash;
            task = new ReadyCloudSettingsUploadTask(serializedPreferences);
        } else {
            task = new SuccessBackgroundTask<>(null);
        }

        return task.start();
    }

    @Nullable
    public BackgroundTask launchOrderUploadTask(@NotNull List<OrderRevision> changedOrders) {
        if (getEnabledStatus() == ReadyCloudStatus.DISABLED || getEnabledStatus() == ReadyCloudStatus.ERROR) {
            return null;
        } else if (bearerToken == null || "".equals(bearerToken)) { 
          return null;
        } else if (Application.inShutDownState() || !Database.isRunning()) {
            return null;
        } else if (changedOrders.size() == 0) {
            return null;
        }

        trace.info(String.format("Found %d orders to be uploaded to ReadyCloud", getTotalChangedOrders()));

        BackgroundTask task;

        if (getTotalChangedOrders() > 0) {
            task = new ReadyCloudUploadOrdersTask(changedOrders).asBackgroundTask();
        } else {
            task = new SuccessBackgroundTask<>(null);
        }

        return task.start();
    }

    public boolean isInProgress() {
        // Reads the static flag, so it reflects any instance's upload cycle.
        return inCall.get();
    }

    public boolean isPaymentRequired() {
        return this.paymentRequired;
    }

    /**
     * Persists the time as epoch milliseconds and notifies only when the value differs from the
     * cached one. So repeated calls with an equal DateTime cost nothing.
     */
    public void setLastUpdatedTime(@NotNull DateTime lastUpdatedTime) {
        if (lastUpdatedTime.equals(this.lastUpdatedTime)) {
            return;
        }

        this.lastUpdatedTime = lastUpdatedTime;

        DBConfig.setConfig(
            LAST_UPDATE_TIME_CONFIG,
            DBString.of(String.valueOf(lastUpdatedTime.getMillis()))
        );

        notifyStateDidChange();
    }

    public void notifyStateDidChange() {
        NotificationCenter
            .defaultCenter()
            .postNotification(ReadyCloudStateDidChangeNotification, this);
    }

    private void notifyUploadStarted() {
        NotificationCenter
            .defaultCenter()
            .postNotification(ReadyCloudUploadStartedNotification, this);
    }

    private boolean paymentRequired;

    public void setPaymentRequired(boolean paymentRequired) {
        // Posts a state change only on an actual transition, so observers are not flooded by
        // repeated identical updates.
        if (this.paymentRequired == paymentRequired) {
            return;
        }

        this.paymentRequired = paymentRequired;
        notifyStateDidChange();
    }

    public boolean isEnabled() {
        // Only DISABLED counts as off; READY, UNDECIDED and ERROR all return true.
        return getEnabledStatus() != ReadyCloudStatus.DISABLED;
    }

    public ReadyCloudStatus getEnabledStatus() {
        // When the preference is off, it returns DISABLED without creating or touching the init
        // task. Otherwise it calls finish on a started, unfinished init task before reading the
        // field. If that task was never started, the field may still hold its initial DISABLED.
        if (!Preferences.getInstance().isReadyCloudEnabled()) {
            return ReadyCloudStatus.DISABLED;
        }

        BackgroundTask initTask = getInitTask();
        if (initTask.hasStarted() && !initTask.isDone()) {
            initTask.finish();
        }

        return getReadyCloudEnabled();
    }

    private boolean setInProgress(boolean progress) {
        // getAndSet makes the check and update atomic. It returns false when the flag already had
        // the requested value, and UploadTimerTask relies on that to drop an overlapping run.
        boolean before = inCall.getAndSet(progress);
        if (before == progress) {
            return false;
        }

        notifyStateDidChange();
        return true;
    }

    public void setReadyCloudEnabled(ReadyCloudStatus readyCloudEnabled) {
        // No-op when unchanged, so Preferences is written only on a transition. The preference
        // stores a boolean: true for every state except DISABLED.
        if (this.readyCloudEnabled == readyCloudEnabled) {
            return; 
        }

        Preferences.getInstance().setReadyCloudEnabled(readyCloudEnabled != ReadyCloudStatus.DISABLED);
        this.readyCloudEnabled = readyCloudEnabled;
        notifyStateDidChange();
    }

    public void setTotalChangedOrders(int totalChangedOrders) {
        // Notifies only on change. The upload callback resets this to 0 after every order upload,
        // whatever its result.
        if (this.totalChangedOrders == totalChangedOrders) {
            return;
        }

        this.totalChangedOrders = totalChangedOrders;
        notifyStateDidChange();
    }

    public void setRemainingToUploadOrdersCount(int remainingToUploadOrdersCount) {
        if (this.remainingToUploadOrdersCount == remainingToUploadOrdersCount) {
            return;
        }

        this.remainingToUploadOrdersCount = remainingToUploadOrdersCount;
        notifyStateDidChange();
    }

    public int getRemainingToUploadOrdersCount() {
        return remainingToUploadOrdersCount;
    }

    public ReadyCloudRequestResult getLastUploadResult() {
        // A null result stored by setLastUploadResult is reported as NO_RESULT, so callers never
        // see null.
        if (lastUploadResult == null) {
            return ReadyCloudRequestResult.NO_RESULT;
        }

        return lastUploadResult;
    }

    public void setLastUploadResult(ReadyCloudRequestResult lastUploadResult) {
        this.lastUploadResult = lastUploadResult;
    }

    public int getBackedUpCount() {
        return backedUpCount;
    }

    public int getRemainingOrdersCount() {
        return remainingOrdersCount;
    }

    /**
     * Replaces any existing timer. The timer thread is a daemon, so it does not keep the JVM
     * alive. The first run comes after one normal delay, then one run follows every normal delay.
     */
    public synchronized void startUploadTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        timer = new Timer("ReadyCloud Upload Orders Timer", true);

        timer.schedule(new UploadTimerTask(), attemptDelayer.getNormalDelay(), attemptDelayer.getNormalDelay());
    }

    public synchronized void stopUploadTimer() {
        // Unlike dispose, the init task is cancelled only if it has started. A task that was
        // created but not started is kept for later use.
        trace.info("Asked to stop sending orders. Stopping any more transmission");

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (initTask != null && initTask.hasStarted()) {
            initTask.cancel();
            initTask = null;
        }
    }

    @NotNull
    private List<OrderRevision> getChangedOrders() {
        List<OrderRevision> changedOrders = new ArrayList<OrderRevision>();

        try {
            changedOrders = OrderRevisionPeer
                .getInstance()
                .getChangedOrderIdsInNamespace(100, "");
            setTotalChangedOrders(changedOrders.size());
            setRemainingToUploadOrdersCount(changedOrders.size());
        } catch (SQLException ex) {
            log.error("Failed to get changed orders", ex);
        }

        return changedOrders;
    }

    /**
     * Each run does back-off check, try-lock, batch fetch, settings upload, order upload, then
     * bookkeeping. Every exit path after the lock is taken calls setInProgress(false). Otherwise
     * the flag would stay true and later runs would all return early.
     */
    private class UploadTimerTask extends TimerTask {
        @Override
        public void run() {
            ReadyCloudAPI uploader = ReadyCloudAPI.this;
            if (uploader.getNextUpdateAt() != null && uploader.getNextUpdateAt().isAfter(new DateTime())) {
                // We are in backoff mode.
                return;
            }

            if (!setInProgress(true)) {
                return;
            }

            // The batch is read before the settings upload so that totalChangedOrders is set when
            // launchOrderUploadTask later checks it.
            final List<OrderRevision> changedOrders = getChangedOrders();
            final BackgroundTask settingsTask = launchSettingsUploadTask();
            // A null here means the status is DISABLED or ERROR, the app is shutting down, or the
            // database is stopped. The lock is released without recording a failure, so the next
            // tick tries again normally.
            if (settingsTask == null) {
                setInProgress(false);
                return;
            }

            notifyUploadStarted();
            settingsTask.setOnFinishCallback(new Runnable() {
                @Override
                public void run() {
                    // An unchanged-settings placeholder yields a null result, which
                    // getLastUploadResult reports as NO_RESULT.
                    ReadyCloudRequestResult result = (ReadyCloudRequestResult) settingsTask.getResult();

                    setLastUploadResult(result);
                    if (getLastUploadResult().isError()) {
                        attemptDelayer.markFailureAt(new DateTime());
                        ReadyCloudAPI.trace.info(
                            "Settings upload failed. Next attempt will be at "
                            + getNextUpdateAt() + "."
                        );

                        setInProgress(false);
                        return;
                    }

                    // A null task here includes the empty-batch case, and it too is recorded as a
                    // failure in the delayer.
                    final BackgroundTask uploadTask = launchOrderUploadTask(changedOrders);
                    if (uploadTask == null) {
                        attemptDelayer.markFailureAt(new DateTime());
                        ReadyCloudAPI.trace.info(
                            "Failed to create upload task. Next attempt will be at "
                            + getNextUpdateAt() + "."
                        );

                        setInProgress(false);
                        return;
                    }

                    uploadTask.setOnFinishCallback(new Runnable() {
                        @Override
                        public void run() {
                            ReadyCloudRequestResult result = (ReadyCloudRequestResult) uploadTask.getResult();

                            setLastUploadResult(result);
                            setTotalChangedOrders(0);

                            if (getLastUploadResult().isError()) {
                                attemptDelayer.markFailureAt(new DateTime());
                                ReadyCloudAPI.trace.info(
                                    "Orders upload failed. Next attempt will be at "
                                    + getNextUpdateAt() + "."
                                );

                                setInProgress(false);
                                return;
                            }

                            // The counters are refreshed before the success is recorded, so the
                            // state-change notifications from setLastUpdatedTime and setInProgress
                            // carry the updated counts.
                            refreshAdditionalInfo();

                            attemptDelayer.markSuccessAt(new DateTime());
                            ReadyCloudAPI.trace.info(
                                "Upload succeeded. Next potential batch will be at "
                                + getNextUpdateAt() + "."
                            );

                            setLastUpdatedTime(new DateTime());
                            setInProgress(false);

                            // The backup-info page opens only if this node has not shown it before
                            // and the stored next-show time has passed.
                            boolean backupInfoDialogShown = Preferences.getInstance()
                                .getValue(RegistryKey.READYCLOUD_BACKUPINFO_DIALOG_SHOWN)
                                .equals(NetworkManager.getNodeId());

                            Long backupInfoTime = (Long) Preferences.getInstance()
                                .getValue(RegistryKey.READYCLOUD_BACKUPINFO_DIALOG_NEXTTIME);
                            long now = new Date().getTime();

                            if (!backupInfoDialogShown && now >= backupInfoTime) {
                                // The wizard is opened on the SWT UI thread. It is skipped when
                                // the settings view is missing or already disposed.
                                SwtThread.asyncExec(new Runnable() {
                                    public void run() {
                                        if (ReadyCloudSettingsController.getInstance().getView() == null
                                                || ReadyCloudSettingsController.getInstance().getView().isDisposed()) {
                                            return;
                                        }

                                        ReadyCloudBackupInfoPage page = new ReadyCloudBackupInfoPage();
                                        ActivationWizardWindowController.openWizardWithPage(page);
                                    }
                                });
                            }
                        }
                    });
                }
            });
        }
    }
}
