/*
 * Numbered request that carries a NetworkNotification to distribute, with a nested numbered
 * response type; both classes add only a toString that shows the request id.
 */
package com.selsavio.network;

public class AsynchronouslyDistributeNotificationRequest extends NumberedRequest {

    // ---- FIELDS ----
    NetworkNotification aNotification;

    // ---- STATIC CLASSES ----
    public static class AsynchronouslyDistributeNotificationResponse extends NumberedResponse {
        /**
         * The default, token constructor, if you will.
         */
        protected AsynchronouslyDistributeNotificationResponse() {
            super();
        }

        /**
         * Takes the id of the request this response answers.
         */
        public AsynchronouslyDistributeNotificationResponse(long id) {
            super(id);
        }

        @Override
        public String toString() {
            return String.format("AsyncDistributeResponse(%d)", this.getId());
        }

    }

    // ---- INSTANCE METHODS ----
    @Override
    public String toString() {
        return String.format("AsyncDistribute(%d, %s)",
            this.getId(), aNotification);
    }
}
