/*
 * Downloads orders from ReadyCloud one page at a time and imports each page. call loops while the
 * task is not done. It asks the subclass for the first URL and parameters, then calls
 * fetchAndImportFromUrl. Each fetch reads the "meta" block to update progress and to find the next
 * page. It then writes the page's "xml" field to a temporary file, parses it through the
 * import/export module's parser, and hands the importer to the subclass's importOrders. The loop
 * ends when the last page has been imported, a request fails, any exception is thrown, or the task
 * is cancelled.
 */
package com.selsavio.readycloud;

import com.google.common.base.Charsets;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.selsavio.cordage.data.OrderFileImporter;
import com.selsavio.cordage.data.OrderImporter;
import com.selsavio.data.LegacyParserOrderImporter;
import com.selsavio.importing.DownloadOrdersTask;
import com.selsavio.importing.ImportExportModule;
import com.selsavio.plugins.PluginManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

/**
 * A base class for tasks that fetch orders from ReadyCloud page by page and import them.
 */
public abstract class ReadyCloudDownloadOrderTaskBase extends DownloadOrdersTask {

    /**
     * Shared logger named "trace", used for the per-request detail.
     */
    private static Logger trace = Logger.getLogger("trace");
    private final Logger log = Logger.getLogger(ReadyCloudDownloadOrderTaskBase.class);

    /**
     * Null until initUrlAndParameters runs; afterwards it holds the URL of the next page to fetch.
     */
    @Nullable
    protected String url = null;
    private boolean done = false;
    /**
     * Sent as the query string; cleared once a "next" link is followed.
     */
    @NotNull protected Map<String,Object> params = new HashMap<>();

    @Override
    public Object call() throws Exception {
        while (!done) {
            // Runs only once, because url stays non-null after the first page.
            if (url == null) {
                initUrlAndParameters();
            }
            // check for task cancellation
            if (isCancelling()) {
                acknowledgeCancel();
                break;
            }
            fetchAndImportFromUrl();
        }
        return null;
    }

    /**
     * Set {@link #url} and {@link #params}.
     */
    protected abstract void initUrlAndParameters();

    protected void fetchAndImportFromUrl() throws Exception {
        // Checking cancellation here as well as in call means a cancel between pages also sets
        // done.
        if (isCancelling()) {
            acknowledgeCancel();
            done = true;
            return;
        }
        setWorkTask("Fetching orders from ReadyCloud...");
        // This method object is used only to read the server's reply body when the status is not
        // 200.
        GetMethod method = ReadyCloudAPI.getGetMethod(url);
        // Stays 0 if the request throws, which the non-200 branch below treats as a failure.
        int res = 0;
        try {
            HttpResponse<JsonNode> response = null;
            try {

                response = Unirest.get(url)
                    .queryString(params)
                    .asJson();
                res = response.getStatus();
            } catch (Exception e) {
                log.error("Error while importing orders from ReadyCloud.", e);
            }
            if (res != 200) {
                trace.error("Error while trying to import order with code " + res);
                trace.error("Server says - " + ReadyCloudAPI.getResponseBody(method));
                done = true;
            } else {
                // convert data into file
                JSONObject jsonObject = response.getBody().getObject();

                // decide if we are done
                JSONObject meta = jsonObject.getJSONObject("meta");
                String next = meta.optString("next");

                // set work amount, if not set before
                if (totalWork == -1) {
                    // totalWork of -1 means "not set yet", so only the first page's total_count is
                    // used. For example, total_count 250 sets it once to 250.
                    totalWork = meta.getInt("total_count");
                }
                // Progress is taken from the server offset. On the third page of 100 orders,
                // offset 200 makes workDone 200 before this page's orders are counted.
                workDone = meta.getLong("offset");

                // done = next IS MISSING
                if (meta.isNull("next")) {
                    done = true;
                } else {
                    // The "next" value is a path appended to the API endpoint.
                    url = ReadyCloudAPI.getEndPoint() + next;
                    // cannot set params twice
                    params.clear();
                }

                // Each page's orders arrive as one XML string, written as UTF-8 to a new temporary
                // file for the file importer.
                String xml = jsonObject.getString("xml");
                // process xml
                ByteArrayInputStream bais = new ByteArrayInputStream(
                        xml.getBytes(Charsets.UTF_8));
                File tf = File.createTempFile("orders-for-readycloud", ".xml");
                trace.info(String.format("Name of the file is %s", tf.getPath()));
                try (FileOutputStream fos = new FileOutputStream(tf)) {
                    IOUtils.copyLarge(bais, fos);
                }

                setWorkTask("Importing orders from ReadyCloud...");

                // The parser comes from the plugin registered under this exact module name.
                ImportExportModule selsaVioExportModule = PluginManager.getImportExportModule("SelsaVio Import/Export Module V1");
                OrderFileImporter importer = new LegacyParserOrderImporter(selsaVioExportModule, selsaVioExportModule.getParser());
                importer.setFilename(tf.getAbsolutePath());
                // startImport must run before the subclass pulls orders from the importer.
                importer.startImport(true);
                importOrders(importer);
            }
        } catch (Exception e) {
            log.error("Error while restoring orders from ReadyCloud", e);
            // Any failure while parsing or importing stops the whole download, not just this page.
            done = true;
        }
    }

    /**
     * Permanently write the orders.
     * @param importer the importer holding the fetched orders
     */
    protected abstract void importOrders(@NotNull OrderImporter importer);

    public boolean isCancelAllowed() {
        return true;
    }

}
