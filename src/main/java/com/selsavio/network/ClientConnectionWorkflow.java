/*
 * Drives a client's attempt to reach a server. Callers use connect or reconnect, which first tries
 * the preferred host, taken from an override or from Preferences. If that fails, a network lookup
 * connects silently when exactly one server answers and otherwise asks the user to pick one. Each
 * network step runs as a retrying background task, either inside a modal spinner dialog or
 * directly when headless. The caller blocks until the step ends, and any cancellation ends the run
 * with FALSE. A successful connection's address and name are saved to Preferences, and one lock
 * keeps the workflow single-threaded.
 */
package com.selsavio.network;

import com.esotericsoftware.kryonet.Client;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;
import com.google.common.base.Preconditions;
import com.selsavio.base.Application;
import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.base.ExceptionHandler;
import com.selsavio.cordage.base.Task;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.ui.SplashWindow;
import com.selsavio.ui.network.NetworkPasswordShellController;
import com.selsavio.ui.network.ServerSelectionShellController;
import com.selsavio.util.gui.task.TaskProgressDialog;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Singleton: every caller of getInstance shares the lock, host override and cancel flag below.
 */
public class ClientConnectionWorkflow {
    private static final Logger log = Logger.getLogger(ClientConnectionWorkflow.class);
    /**
     * Step-by-step diagnostics go to this separate "trace" logger, while failures go to the class
     * logger.
     */
    private static final Logger trace = Logger.getLogger("trace");

    /**
     * Job title shared by every connection task shown in the progress dialog.
     */
    private static final String connectToServerTaskName = "Connecting to ReadyShipper server";
    /**
     * Built once at class load from the application version string and the server TCP port, then
     * appended to every connection failure dialog.
     */
    public static final String defaultErrorMessage = "Ensure your computer is connected to network and verify that the server is running " +
            Application.getVersionString() + " and that no firewall is blocking connections to port " + NetworkClient.getServerTcpPort() + ".";
    /**
     * Only logs the throwable, so a failing task does not abort the workflow; success is judged
     * afterwards from the task's result and cancel flag alone.
     */
    private static final ExceptionHandler defaultTaskExceptionHandler = new ExceptionHandler() {
        @Override
        public void handleException(Throwable exception) {
            log.error("Exception while running connection task.", exception);
        }
    };

    private static ClientConnectionWorkflow _instance;

    /**
     * Lazily creates the instance, checking once outside and once inside a lock on the class
     * object.
     */
    public static ClientConnectionWorkflow getInstance() {
        if (_instance == null) {
            synchronized (ClientConnectionWorkflow.class) {
                if (_instance == null) {
                    _instance = new ClientConnectionWorkflow();
                }
            }
        }
        return _instance;
    }


    /**
     * Guards the whole workflow; it is taken with tryLock, so a second caller returns at once
     * instead of queueing behind a running attempt.
     */
    private final Lock monitor = new ReentrantLock();
    /**
     * When non-empty, this replaces the preferred address from Preferences in getServerHost; it
     * must be set before connect to take effect.
     */
    private String serverHostOverride;
    /**
     * Reset at the start of each locked run, then overwritten with the outcome of every task run
     * through executeTaskAndWait; _connect checks it after each step and stops with FALSE once it
     * is set.
     */
    private boolean isCancelled = false;


    private ClientConnectionWorkflow() {
    }

    public void setServerHostOverride(String serverHost) {
        this.serverHostOverride = serverHost;
    }

    /**
     * Returns true if connected to ReadyShipper server.<br/>
     * If unable to acquire a monitor lock, a thread that called #connect just returns without trying to re-connect.
     */
    @NotNull
    public DBBoolean connect() {
        return _connect(false);
    }

    /**
     * Runs the same workflow as connect; only the progress message changes, to say the connection
     * was lost.
     */
    @NotNull
    public DBBoolean reconnect() {
        return _connect(true);
    }

    /**
     * Returns TRUE when connected and FALSE on failure or cancellation; when another thread holds
     * the lock it returns the unknown value instead.
     */
    @NotNull
    private DBBoolean _connect(boolean reconnect) {
        // Fast path taken without the lock, when the shared client is already connected.
        boolean isClientConnected = NetworkClient.getSharedNetworkClient().isConnected();
        if (isClientConnected) {
            return DBBoolean.TRUE;
        }
        if (monitor.tryLock()) {
            try {
                // Checked again under the lock, because another thread's run may have connected
                // and released the lock between the first check and tryLock.
                boolean clientConnectedAgain = NetworkClient.getSharedNetworkClient().isConnected();
                if (clientConnectedAgain) {
                    return DBBoolean.TRUE;
                }
                isCancelled = false;
                // Yields null when no host is configured or the host never answered within its
                // retries; this call can also set isCancelled.
                InetAddress serverAddress = findPreferredServer(getServerHost());
                // The name is read now so that a successful connect can save it together with the
                // address.
                String serverName = Preferences.getInstance().getPreferredServerName();
                if (isCancelled) {
                    return DBBoolean.FALSE;
                }
                boolean connected = false;
                if (serverAddress != null) {
                    // connect to preferred server
                    connected = connectToServer(serverAddress, serverName, reconnect);
                    if (isCancelled) {
                        return DBBoolean.FALSE;
                    }
                }
                // Covers both cases: there was no preferred host, or connecting to it failed.
                if (!connected) {
                    // lookup servers, and if only one server found - connect silently,
                    // otherwise prompt client to select one
                    Map<String, Serializable> result = lookupAndSelectServer();
                    // The result is null only when the lookup was cancelled; otherwise it carries
                    // a server or a null server.
                    if (result != null) {
                        serverAddress = (InetAddress) result.get("server");
                        serverName = (String) result.get("serverName");
                    }
                    if (isCancelled) {
                        return DBBoolean.FALSE;
                    }
                }
                // There was no preferred server and the lookup chose none, so there is nothing
                // left to try.
                if (!connected && serverAddress == null) {
                    Application.getSharedApplication().displayErrorDialog("Failed to find ReadyShipper servers.\n\n" + defaultErrorMessage, true);
                    return DBBoolean.FALSE;
                }
                // Connects to the server chosen by the lookup, which may be the same address that
                // already failed as the preferred host.
                if (!connected) {
                    connected = connectToServer(serverAddress, serverName, reconnect);
                    if (isCancelled) {
                        return DBBoolean.FALSE;
                    }
                }
                // serverAddress cannot be null here, because the null case returned earlier; the
                // dialog names the server and falls back to the address when the name is null or
                // empty.
                if (!connected) {
                    Application.getSharedApplication().displayErrorDialog(
                            String.format("Failed to connect to ReadyShipper server at %s.\n\n" + defaultErrorMessage,
                                    serverName != null && !serverName.isEmpty() ? serverName : serverAddress.toString()), true);
                    return DBBoolean.FALSE;
                }
                // if connected, save server preference values:
                Preferences.getInstance().setPreferredNetworkServer(serverAddress.getHostAddress(), serverName);
                // connected is always true at this point, so this returns TRUE.
                return DBBoolean.of(connected);
            } catch (Exception e) {
                // Any exception, including one from Preferences or a dialog, counts as failure;
                // the finally block still releases the lock.
                log.error("Exception while executing connection routine!", e);
                return DBBoolean.FALSE;
            } finally {
                monitor.unlock();
            }
        } else {
            // The unknown value lets callers tell "another thread is connecting" apart from a real
            // failure.
            trace.warn("ClientConnectionWorkflow#connect: unable to acquire monitor lock, returning silently.");
            return DBBoolean.of(); // neither TRUE nor FALSE, just default to unknown value
        }
    }

    /**
     * The override wins when non-empty; the result may be null or empty when neither source is
     * set, and findPreferredServer treats that as having no preferred server.
     */
    private String getServerHost() {
        String serverHost = serverHostOverride;
        if (serverHost == null || serverHost.isEmpty()) {
            serverHost = Preferences.getInstance().getPreferredServerAddress();
        }
        trace.info("Preferred server host is " + serverHost);
        return serverHost;
    }

    /**
     * Resolves the host through NetworkClient.findServer, trying up to 5 times with 2 s pauses.
     * For example, an unreachable host costs 5 calls plus 4 sleeps, about 8 s beyond the calls
     * themselves. The method also sets isCancelled as a side effect.
     */
    @Nullable
    private InetAddress findPreferredServer(@Nullable final String serverHost) {
        if (serverHost == null || serverHost.isEmpty()) {
            return null;
        }
        trace.info("Will try to find server at " + serverHost);
        // The progress label shows the saved friendly name and falls back to the raw host when
        // that name is empty.
        String serverName = Preferences.getInstance().getPreferredServerName();
        if (serverName.isEmpty()) {
            serverName = serverHost;
        }
        final RetryTask<InetAddress> findServerTask = new RetryTask<InetAddress>(
                connectToServerTaskName,
                String.format("Looking for server at %s...", serverName),
                new Callable<InetAddress>() {
                    @Override
                    @Nullable
                    public InetAddress call() throws Exception {
                        return NetworkClient.getSharedNetworkClient().findServer(serverHost);
                    }
                },
                5
        );
        this.isCancelled = executeTaskAndWait(findServerTask.asBackgroundTask(), defaultTaskExceptionHandler);
        return findServerTask.getResult();
    }

    /**
     * Returns null only when the lookup was cancelled; otherwise it returns a map whose "server"
     * and "serverName" entries may both be null when nothing was chosen.
     */
    @Nullable
    private Map<String, Serializable> lookupAndSelectServer() {
        trace.info("Will search for available servers...");

        // The lookup gets 3 tries, fewer than the 5 used for a single known host.
        LookupServersTask lookupServersTask = new LookupServersTask(connectToServerTaskName, 3);
        this.isCancelled = executeTaskAndWait(lookupServersTask.asBackgroundTask(), defaultTaskExceptionHandler);

        Map<InetAddress, String> foundServers = lookupServersTask.getResult();
        if (isCancelled) {
            return null;
        }
        // An empty lookup comes back as null, so it becomes an empty map; zero servers then
        // follows the prompt branch below, the same as several servers.
        if (foundServers == null) {
            foundServers = Collections.emptyMap();
        }

        List<InetAddress> foundServerAddresses = new ArrayList<>(foundServers.keySet());
        if (trace.isTraceEnabled()) {
            StringBuilder traceMessage = new StringBuilder("Found Servers:\n");
            for (Iterator<InetAddress> it = foundServerAddresses.iterator(); it.hasNext(); ) {
                InetAddress address = it.next();
                traceMessage.append(address.toString()).append(", name: ").append(foundServers.get(address));
                traceMessage.append("\n");
            }
            trace.info(traceMessage.toString());
        }

        InetAddress selectedServer = null;
        String selectedServerName = null;
        // When exactly one server answers, it is chosen without asking the user.
        if (foundServerAddresses.size() == 1) {
            selectedServer = foundServerAddresses.get(0);
            selectedServerName = foundServers.get(foundServerAddresses.get(0));
        } else {
            // let user choose server
            promptForServerAndWait(foundServers);
            // here it is assumed that server selection set properly in Preferences
            if (!Application.isHeadless()) {
                // The server-selection dialog reports its choice only through Preferences, so the
                // saved address is compared, ignoring case, with each found address in text form.
                String preferredServer = Preferences.getInstance().getPreferredServerAddress();
                for (InetAddress server : foundServerAddresses) {
                    if (preferredServer.equalsIgnoreCase(server.getHostAddress())) {
                        selectedServer = server;
                        selectedServerName = foundServers.get(server); // try to get user-friendly name
                        break;
                    }
                }
                // if above failed to find server then we're out of luck, resort to "good-old" name-resolution:
                if (selectedServer == null) {
                    // This runs when the saved address matches no found server, for example when
                    // the user entered a host by hand; it may start another retry task and
                    // overwrite isCancelled.
                    selectedServer = findPreferredServer(preferredServer);
                    selectedServerName = Preferences.getInstance().getPreferredServerName();
                }
            } else {
                trace.info("We are in headless mode, so just select first server from the list if there's one otherwise will return null.");
                // Headless mode cannot prompt, so the first found server is taken; when none was
                // found, the result is null.
                selectedServer = !foundServerAddresses.isEmpty() ? foundServerAddresses.get(0) : null;
                selectedServerName = !foundServerAddresses.isEmpty() ? foundServers.get(foundServerAddresses.get(0)) : null;
            }
        }
        // values may be null when no server was selected
        Map<String, Serializable> selection = new HashMap<>();
        // HashMap accepts null values, which is how "no selection" reaches _connect.
        selection.put("server", selectedServer);
        selection.put("serverName", selectedServerName);
        return selection;
    }

    /**
     * Returns true only when the task was not cancelled and the final status reports connected.
     * When the server asks for a password, the user is prompted and one fresh attempt follows, and
     * no second prompt is shown if it still fails. A server error shows a dialog and ends the
     * attempt.
     */
    private boolean connectToServer(final @NotNull InetAddress serverAddress, @Nullable String serverName, boolean reconnect) {
        trace.info("Will try to connect to server at " + serverAddress.toString());
        String taskMessage = reconnect
                ? "Connection lost, trying to reconnect..."
                : String.format("Connecting to server at %s...", serverName != null && !serverName.isEmpty() ? serverName : serverAddress);

        ConnectToServerTask connectToServerTask = new ConnectToServerTask(taskMessage, serverAddress);
        isCancelled = executeTaskAndWait(connectToServerTask.asBackgroundTask(), defaultTaskExceptionHandler);

        NetworkClient.ConnectionStatus result = connectToServerTask.getResult();
        if (!isCancelled && null != result) {
            if (result.isPasswordRequired()) {
                promptForClientPasswordAndWait();
                // A new task instance with the same message makes the single post-password
                // attempt, and its status replaces the first one.
                connectToServerTask = new ConnectToServerTask(taskMessage, serverAddress);
                isCancelled = executeTaskAndWait(connectToServerTask.asBackgroundTask(), defaultTaskExceptionHandler);
                result = connectToServerTask.getResult();
            } else if (result.isServerError()) {
                Application.getSharedApplication().displayErrorDialog("Unable to connect to the ReadyShipper server (" + result.getError() + ").", true);
            }
        }
        return !isCancelled && result != null && result.isConnected();
    }

    /**
     * Headless runs start the task directly; otherwise a modal spinner dialog, parented to the
     * splash or main shell, runs it. In both cases finish waits for the task to end before the
     * cancel state is read.
     */
    private static boolean executeTaskAndWait(@NotNull BackgroundTask task, ExceptionHandler handler) {
        task.setExceptionHandler(handler);
        if (Application.isHeadless()) {
            task.start();
        } else {
            new TaskProgressDialog(task)
                    .setModal(true)
                    .setMayUseSheet(false)
                    .setParent(getParentShell())
                    .setStyle(TaskProgressDialog.SPINNER)
                    .execute();
        }
        // wait for task to finish
        task.finish();
        // For RetryTask subclasses, this reflects whether a cancel was requested at any point
        // during the run.
        return task.wasCancelled();
    }

    /**
     * Up to 5 connect attempts to one address, 2 s apart.
     */
    private class ConnectToServerTask extends RetryTask<NetworkClient.ConnectionStatus> {
        private ConnectToServerTask(@NotNull String description, final InetAddress serverAddress) {
            super(
                    connectToServerTaskName,
                    description,
                    new Callable<NetworkClient.ConnectionStatus>() {
                        @Override
                        @Nullable
                        public NetworkClient.ConnectionStatus call() throws Exception {
                            NetworkClient.ConnectionStatus status = NetworkClient.getSharedNetworkClient().connect(serverAddress);
                            // Only a connected or server-error status ends the retries; any other
                            // status becomes null, which makes RetryTask try again.
                            return !status.isConnected() && !status.isServerError() ? null : status;
                        }
                    },
                    5
            );
        }
    }

    /**
     * Discovers servers, then asks all of them for their node names in parallel. It returns null
     * when discovery finds none, so RetryTask repeats the discovery. For example, 3 discovered
     * servers give a latch of 3 and three probes, and the result maps each address to its name.
     */
    public static class LookupServersTask extends RetryTask<Map<InetAddress, String>> {
        public LookupServersTask(@NotNull String jobName, int numberOfTries) {
            super(jobName,
                    "Looking for servers...",
                    new Callable<Map<InetAddress, String>>() {
                        @Override
                        @Nullable
                        public Map<InetAddress, String> call() throws Exception {
                            List<InetAddress> servers = NetworkClient.getSharedNetworkClient().findServers();
                            if (servers.isEmpty()) {
                                return null;
                            }
                            // The latch counts down once per server, either on a response or on a
                            // failure to connect or send. A server that connects but never answers
                            // is waited for up to the network timeout and keeps the empty name.
                            final CountDownLatch countDownBarrier = new CountDownLatch(servers.size());
                            List<GetNodeNameTask> tasks = new ArrayList<>(servers.size());
                            for (InetAddress serverAddress : servers) {
                                tasks.add((GetNodeNameTask) new GetNodeNameTask(serverAddress, countDownBarrier).start());
                            }
                            // The wait is bounded by the network timeout, so a silent server
                            // cannot hold up the lookup past that point.
                            countDownBarrier.await(NetworkClient.getTimeout(), TimeUnit.MILLISECONDS);
                            Map<InetAddress, String> result = new HashMap<>();
                            for (GetNodeNameTask task : tasks) {
                                if (!task.isDone()) {
                                    // Blocks until a still-running probe ends, so its name field
                                    // is final before it is read.
                                    task.finish();
                                }
                                // A server that never answered is mapped to the empty string.
                                result.put(task.serverAddress, task.resultNodeName);
                            }
                            return result;
                        }
                    },
                    numberOfTries);
        }
    }

    /**
     * Calls the operation until it returns non-null, the tries run out, or a cancel is requested,
     * with 2 s pauses between tries. For example, 3 tries that all return null make 3 calls and 2
     * sleeps, and the result is null.
     */
    public static class RetryTask<T> extends Task {
        @NotNull
        private final Callable<T> operation;
        private final int numberOfTries;
        @NotNull
        private final String workTaskLabel;

        public RetryTask(String name, @NotNull String workTaskLabel, @NotNull Callable<T> operation, int numberOfTries) {
            super(name);
            this.workTaskLabel = Preconditions.checkNotNull(workTaskLabel, "workTaskLabel");
            this.operation = Preconditions.checkNotNull(operation, "operation");
            // Zero or negative counts are clamped to one try.
            this.numberOfTries = numberOfTries > 0 ? numberOfTries : 1;
        }

        @Override
        @Nullable
        public T call() throws Exception {
            T result = null;
            int triesLeft = numberOfTries;
            while (triesLeft > 0 && null == result) {
                if (isCancelling()) {
                    acknowledgeCancel();
                    break;
                }
                result = operation.call();
                triesLeft--;
                // There is no pause after the last try or once a cancel has been requested, so
                // cancelling stops the wait promptly.
                if (triesLeft > 0 && null == result && !isCancelling()) {
                    TimeUnit.SECONDS.sleep(2); // no result, sleep another 2 seconds before dispatching another request
                }
            }
            // Acknowledges a cancel that arrived during the final call, which the loop check did
            // not see.
            if (isCancelling()) {
                acknowledgeCancel();
            }
            return result;
        }

        public boolean isCancelAllowed() {
            return true;
        }

        @Override
        @NotNull
        public String getWorkTask() {
            return workTaskLabel;
        }

        @Override
        @Nullable
        public T getResult() {
            return (T) super.getResult();
        }

        /**
         * Reports a requested cancel whether or not it has been acknowledged, and this is what
         * executeTaskAndWait returns.
         */
        @Override
        public boolean wasCancelled() {
            return isCancelling();
        }
    }

    /**
     * Probes one server with a short-lived Kryonet client that has a 1 s timeout. The reply's node
     * name is stored, the shared latch is counted down, and the client is closed. A failure to
     * connect or send also counts down and closes the client, so each probe releases the latch at
     * most once.
     */
    private static class GetNodeNameTask extends BackgroundTask {
        private final InetAddress serverAddress;
        private final CountDownLatch countDownLatch;
        private String resultNodeName = "";
        private Client client;

        public GetNodeNameTask(InetAddress serverAddress, CountDownLatch countDownLatch) {
            super("Get Node name of " + serverAddress);
            this.serverAddress = serverAddress;
            this.countDownLatch = countDownLatch;
        }

        @Override
        @Nullable
        public Object call() throws Exception {
            int timeoutMillis = 1000;
            long startTime = System.currentTimeMillis();
            try {
                // Kryonet's Client takes the write buffer size (2 MiB) and then the object buffer
                // size (1 MiB).
                client = new Client(2*1024*1024, 1024*1024);
                // The client must register the same classes as the server so that the request and
                // the reply can be serialized.
                NetworkManager.getSharedNetworkManager().initializeKryo(client.getKryo());
                client.setTimeout(timeoutMillis);
                client.setName("TempClient for " + serverAddress);
                client.start();
                client.addListener(new Listener() {
                    public void received(Connection connection, Object object) {
                        if (object instanceof GetNodeNameResponse) {
                            resultNodeName = ((GetNodeNameResponse) object).nodeName;
                            countDownLatch.countDown();
                            trace.info(String.format("Received 'GetNodeNameResponse' from %s in %s milliseconds.", serverAddress, System.currentTimeMillis() - startTime));
                            dispose(client);
                        } else {
                            super.received(connection, object);
                        }
                    }
                });
                // Blocks for up to 1 s each on the TCP and UDP ports; a failure throws into the
                // catch below.
                client.connect(timeoutMillis, serverAddress, NetworkClient.getServerTcpPort(), NetworkClient.getServerUdpPort());
                client.sendTCP(new GetNodeNameRequest());
            } catch (Exception e) {
                trace.error("Failed to get node name for server at " + serverAddress, e);
                countDownLatch.countDown();
                dispose(client);
            }
            return null; // ignore result.
        }

        /**
         * Accepts null because the constructor may throw before client is assigned; the connection
         * is closed before the client's thread is stopped.
         */
        private static void dispose(@Nullable Client client) {
            if (client != null) {
                client.close();
                client.stop();
            }
        }
    }

    /**
     * Does nothing when headless. Otherwise it opens the password shell on the SWT thread through
     * syncExec and pumps events until the shell is hidden, so the caller blocks until the user
     * closes it.
     */
    private static void promptForClientPasswordAndWait() {
        if (Application.isHeadless()) {
            trace.warn("Application is in headless mode, silently return.");
            return;
        }
        SwtThread.syncExec(new Runnable() {
            @Override
            public void run() {
                NetworkPasswordShellController controller = new NetworkPasswordShellController(getParentShell());
                controller.setVisible(true);
                while (controller.isVisible()) {
                    if (!SwtThread.getDisplay().readAndDispatch()) {
                        SwtThread.getDisplay().sleep();
                    }
                }
            }
        });
    }

    /**
     * Blocks the caller in the same way for the server-selection shell; lookupAndSelectServer
     * reads the choice back from Preferences afterwards.
     */
    private static void promptForServerAndWait(final Map<InetAddress, String> foundServers) {
        if (Application.isHeadless()) {
            trace.warn("Application is in headless mode, silently return.");
            return;
        }
        SwtThread.syncExec(new Runnable() {
            @Override
            public void run() {
                ServerSelectionShellController controller = new ServerSelectionShellController(getParentShell(), foundServers);
                controller.setVisible(true);
                while (controller.isVisible()) {
                    if (!SwtThread.getDisplay().readAndDispatch()) {
                        SwtThread.getDisplay().sleep();
                    }
                }
            }
        });
    }

    /**
     * The splash shell is used while it exists, otherwise the main frame's shell; either may be
     * null.
     */
    @Nullable
    private static Shell getParentShell() {
        return SplashWindow.getSplashShell() != null ? SplashWindow.getSplashShell() : MainFrame.getShell();
    }
}
