/*
 * Handles the messages NetworkClient queues, one at a time on a dedicated thread, after the
 * KryoNet thread has preprocessed them. A null object marks a lost server connection: each known
 * node gets a did-disconnect notification, and a background task tries to reconnect and asks the
 * application to quit on the SWT thread when reconnection clearly failed. An accepted handshake
 * produces a did-connect notification per known node, and a PostNotificationRequest reposts its
 * notification locally.
 */
package com.selsavio.network;

import com.selsavio.base.Application;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.base.Task;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.dbtypes.DBBoolean;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class NetworkClientEventThread extends NetworkEventThread {

    private final Logger trace = Logger.getLogger("trace");
    private final Logger log = Logger.getLogger(NetworkClientEventThread.class);

    @Override
    protected void handleMessage(@NotNull NetworkMessage aMessage) {
        assert (aMessage.client != null);
        assert (aMessage.connection != null);
        long t = System.currentTimeMillis();
        // NetworkClient.handleDisconnect queues a message with a null object to signal the loss;
        // every other message carries the received object.
        if (aMessage.object == null) {
            trace.info("Processing server disconnect.");
            handleDisconnect(aMessage);
        } else {
            trace.info("Received " + aMessage.object + " from server.");
            if (aMessage.object instanceof HandshakeResponse) {
                handleHandshakeResponse(aMessage);
            } else if (aMessage.object instanceof PostNotificationRequest) {
                handlePostNotificationRequest(aMessage);
            } else if (aMessage.object instanceof AsynchronouslyDistributeNotificationRequest.AsynchronouslyDistributeNotificationResponse) {
                // Ignored.
            } else {
                log.warn("Received unknown message from server: " + aMessage.object);
            }
        }
        CoreUtil.multiTock(t, 100, "Handled network message " + aMessage.object);
    }

    private void handleDisconnect(NetworkMessage aMessage) {
        // Disconnected. Notify remaining nodes, if any:
        for (NetworkNode node : NetworkManager.getSharedNetworkManager().getNonNullNodes()) {
            NotificationCenter.defaultCenter().postNotification(NetworkClient.NetworkClientDidDisconnectNotification, node);
        }

        // Reconnection runs as a background task, so the event thread keeps processing messages.
        // Only a result that is set and false triggers the quit; an unset result leaves the
        // application running.
        new Task() {
            @Override
            public @Nullable Object call() throws Exception {
                trace.info("Started reconnection routine from handleDisconnect.");

                DBBoolean reconnected = ClientConnectionWorkflow.getInstance().reconnect();
                if (reconnected.isSet() && reconnected.isFalse()) {
                    SwtThread.asyncExec(new Runnable() {
                        @Override
                        public void run() {
                            Application.maybeQuit();
                        }
                    });
                }
                return null;
            }
        }.asBackgroundTask().start();
    }

    private void handleHandshakeResponse(@NotNull NetworkMessage aMessage) {
        HandshakeResponse response = (HandshakeResponse) aMessage.object;
        if (response.accessGranted) {
            // Preprocessing on the KryoNet thread already added the nodes to NetworkManager, so
            // this notifies for every node it holds at this point.
            for (NetworkNode node : NetworkManager.getSharedNetworkManager().getNonNullNodes()) {
                NotificationCenter.defaultCenter().postNotification(NetworkClient.NetworkClientDidConnectNotification, node);
            }
        }
    }

    private void handlePostNotificationRequest(@NotNull NetworkMessage aMessage) {
        // Reposts the carried notification on the local default center.
        NotificationCenter.defaultCenter().postNotification(((PostNotificationRequest)aMessage.object).aNotification);
    }
}
