/*
 * Pushes account data and named service settings to a TrueKey service in the background, creating
 * a service when no matching id is known and modifying it otherwise. The public sync methods only
 * queue work on one static single-thread scheduled executor, and the package-level underscore
 * methods do the lookup and the create or modify calls when that work runs. Any failure that
 * surfaces as TrueKeySyncException makes executeAsync schedule the same job again one minute
 * later, with no retry limit. A static observer shuts the executor down when the program
 * terminates, after which new scheduling throws IllegalStateException. The meta service id is
 * cached per instance between runs.
 */
package com.selsavio.registration.truekey;

import com.google.common.base.Preconditions;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.registration.truekey.Key;
import com.selsavio.cordage.registration.truekey.Service;
import com.selsavio.cordage.registration.truekey.TrueKeyService;
import com.selsavio.cordage.util.CallbackTarget;
import com.selsavio.registration.KeyHandler;

import java.util.Collection;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

public class TrueKeySync {
    private static Logger         log                 = Logger.getLogger(TrueKeySync.class);
    private static Logger         trace               = Logger.getLogger("trace");

    public static final String    META_SERVICE_NAME   = "meta";
    /**
     * Static and single-threaded, so every instance shares it and jobs run one at a time rather
     * than in parallel.
     */
    public static final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();

    @NotNull
    private final TrueKeyService  trueKeyService;
    @Nullable
    private final Key             key;

    /**
     * -1 means the meta service id is not known yet; _syncMetaService fills it in and keeps it for
     * later runs.
     */
    private int                   metaServiceId       = -1;

    private static class StaticInternalObserver {
        @CallbackTarget
        public void handleProgramWillTerminate() {
            // The check keeps repeated termination notifications from calling shutdown again.
            if (!executorService.isShutdown()) {
                trace.info("Shutting down ExecutorService...");
                executorService.shutdown();
            }
        }
    }

    static {
        // Runs once at class load, so the shutdown hook is in place before any instance can
        // schedule work.
        NotificationCenter.defaultCenter().addObserver(new StaticInternalObserver(), "handleProgramWillTerminate", "ProgramWillTerminateNotification", null);
    }

    public TrueKeySync(@NotNull TrueKeyService trueKeyService, @Nullable Key key) {
        // A null key is rejected here despite the annotation, so later uses of key.id and
        // getServices(key) can rely on it.
        if (key == null) throw new IllegalArgumentException("Key can't be null!");
        this.trueKeyService = Preconditions.checkNotNull(trueKeyService);
        this.key = key;
    }

    public void sync(@Nullable Account account) {
        if (account == null) throw new IllegalArgumentException("Account to sync can't be null!");
        final String accountName = account.getEffectiveName();
        final String accountDesc = account.getDescription();
        // Name and description are read now only to label trace and retry messages; the lambda
        // captures the account itself, so each run and each retry reads its state at that time.
        executeAsync(() -> _sync(account), String.format("%s (%s)", accountName, accountDesc));
        trace.info(String.format("Scheduled sync for Account: %s (%s)", accountName, accountDesc));
    }

    /**
     * Schedules the creation of a new TrueKey service with the given name and settings.
     */
    public void syncNewService(@NotNull String serviceName, @NotNull JSONObject settings) {
        // Every run of this job, retries included, passes -1 and so asks for a new service; the id
        // that comes back is not stored.
        executeAsync(() -> _syncService(serviceName, -1, settings), serviceName + " service");
        trace.info(String.format("Scheduled sync for '%s' service.", serviceName));
    }

    public void syncMetaService(@NotNull JSONObject settings) {
        executeAsync(() -> _syncMetaService(settings), "meta service");
        trace.info("Scheduled sync for 'meta' service.");
    }

    /*package*/ void _sync(@NotNull final Account account) {
        String accountName = account.getEffectiveName();
        String accountDesc = account.getDescription();
        trace.info(String.format("Started sync for Account: %s (%s)", accountName, accountDesc));
        try {
            // Looks up by asking trueKeyService directly, not KeyHandler's cached list.
            int existingServiceId = findServiceIdByAccount(account);
            trace.info(String.format("Service ID is %s after lookup for Account: %s (%s)", existingServiceId, accountName, accountDesc));
            Service service;
            if (existingServiceId == -1) {
                service = trueKeyService.createService(getServiceFromAccount(-1, account));
            } else {
                service = trueKeyService.modifyService(getServiceFromAccount(existingServiceId, account));
            }
            // A null result or an id of -1 or lower counts as failure; the exception thrown here
            // is caught just below and wrapped, which makes executeAsync retry the sync.
            if (service == null || service.id <= -1) {
                throw new RuntimeException(String.format("Account sync error for %s (%s), server returned %s.", accountName, accountDesc, service != null ? service.toJSONObject().toString() : "NULL"));
            }
            trace.info(String.format("Successfully synchronized service (id=%s) for Account: %s (%s)", service.id, accountName, accountDesc));
        } catch (Exception e) {
            trace.info(String.format("Exception thrown while synchronizing Account(%s (%s)): %s", accountName, accountDesc, e.getMessage()));
            throw new TrueKeySyncException(e);
        }
        trace.info(String.format("Completed sync for Account: %s (%s)", accountName, accountDesc));
    }

    /*package*/ void _syncMetaService(@NotNull JSONObject settings) {
        // The lookup only happens while the id is unknown. Example: the first run finds no "meta"
        // service and gets -1, _syncService creates one and returns, say, 42, which is stored; the
        // next run skips the lookup and modifies service 42.
        if (metaServiceId == -1) {
            metaServiceId = findServiceInExistingOrTrueKeyServices(META_SERVICE_NAME);
        }
        // If _syncService throws, the field keeps the looked-up value, so a retry does not repeat
        // a lookup that already succeeded.
        metaServiceId = _syncService(META_SERVICE_NAME, metaServiceId, settings);
    }

    @NotNull
    private Collection<Service> getExistingOrTrueKeyServices() {
        // The KeyHandler list is used when it has entries; TrueKey is asked only when it is empty.
        Collection<Service> services = KeyHandler.getInstance().getServices();
        try {
            return services.isEmpty() ? trueKeyService.getServices(Preconditions.checkNotNull(key)) : services;
        } catch (Exception e) {
            trace.info(String.format("Exception thrown while locating services: %s", e.getMessage()));
            throw new TrueKeySyncException(e);
        }
    }

    /**
     * Returns the id of the first service whose name equals serviceName, or -1 when none does.
     */
    private int findServiceInExistingOrTrueKeyServices(@NotNull String serviceName) {
        for (Service s : getExistingOrTrueKeyServices()) {
            if (serviceName.equals(s.name)) {
                trace.info(String.format("Known ID for '%s' service is %d", serviceName, s.id));
                return s.id;
            }
        }
        return -1;
    }

    /*package*/ int _syncService(@NotNull String serviceName, int serviceId, @NotNull JSONObject settings) {
        trace.info(String.format("Started sync for '%s' service (id = %d)", serviceName, serviceId));
        try {
            if (serviceId == -1) {
                // A new service is built without an id and the server's id is returned; a null
                // result gives a NullPointerException here, which is wrapped below and so retried.
                serviceId = trueKeyService.createService(new Service(serviceName, key.id, settings)).id;
            } else {
                // The modify result is ignored and the passed-in id is what gets returned.
                trueKeyService.modifyService(new Service(serviceId, serviceName, key.id, settings));
            }
        } catch (Exception e) {
            trace.info(String.format("Exception thrown while synchronizing '%s' service (id = %d): %s", serviceName, serviceId, e.getMessage()));
            throw new TrueKeySyncException(e);
        }
        trace.info(String.format("Completed sync for '%s' service (id = %d).", serviceName, serviceId));
        return serviceId;
    }

    /**
     * Submits with zero delay. Only TrueKeySyncException is caught and leads to a retry; other
     * exceptions from the runnable end the job without one.
     */
    private static void executeAsync(@NotNull Runnable runnable, String traceMsg) {
        if (executorService.isShutdown()) throw new IllegalStateException("Can't execute anything since ExecutorService was shut down.");
        executorService.schedule(() -> {
            try {
                runnable.run();
            } catch (TrueKeySyncException e) {
                log.error(e.getMessage(), e);
                if (!executorService.isShutdown()) {
                    // The retry goes back through executeAsync one minute later, so it checks for
                    // shutdown again and, on another failure, schedules yet another retry.
                    executorService.schedule(new Runnable() {
                        @Override
                        public void run() {
                            trace.info(String.format("Retrying operation (%s) after failure...", traceMsg));
                            executeAsync(runnable, traceMsg);
                        }
                    }, 1, TimeUnit.MINUTES);
                    trace.info(String.format("Operation (%s) re-scheduled for retry in 1 minute after failure.", traceMsg));
                } else {
                    trace.info(String.format("Can't re-schedule operation for %s! ExecutorService is shut down.", traceMsg));
                }
            }
        }, 0, TimeUnit.MILLISECONDS);
    }

    /*package*/ int findServiceIdByAccount(@NotNull Account account) throws Exception {
        // A service matches only when both its name and its settings fit the account; the first
        // match wins and -1 means none matched.
        Collection<Service> services = trueKeyService.getServices(key);
        for(Service s : services) {
            if(account.getTrueKeyServiceName().equals(s.name) &&
                    account.matchesSettings(s.settings)) {
                return s.id;
            }
        }
        return -1;
    }

    @NotNull
    private Service getServiceFromAccount(int trueKeyServiceId, @NotNull Account account) {
        try {
            // Id -1 is passed when creating, matching the -1 convention used throughout; a
            // JSONException is rethrown unchecked, and inside _sync it is then wrapped for retry.
            return new Service(trueKeyServiceId, account.getTrueKeyServiceName(), key.id, account.toJSONObject());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Marks failures that executeAsync should retry.
     */
    private class TrueKeySyncException extends RuntimeException {
        private TrueKeySyncException(Throwable cause) {
            super(cause);
        }
    }

}
