package com.selsavio.network;

/**
 * Posts a notification to the client without forwarding it back to the source.
 * 
 */
public class PostNotificationRequest extends NumberedRequest {
	/**
	 * The same request is sent to every client except the notification's source.
	 */
	protected NetworkNotification aNotification;

	@Override
	public String toString() {
		return String.format("PostNotificationRequest(%d, %s)", getId(), aNotification);
	}
}
