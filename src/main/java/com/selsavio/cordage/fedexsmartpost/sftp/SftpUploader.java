/*
 * Uploads one byte array to a path on an SFTP server. upload opens a JSch session with host keys
 * checked against the user's known_hosts file, logs in by keyboard-interactive or password, opens
 * an sftp channel and puts the bytes, then disconnects both in finally. PromptingUserInfo answers
 * the session's questions by forwarding them to the handler from
 * PromptKeyboardInteractiveHandlerProvider. It keeps the password that promptPassword obtained so
 * that getPassword can return it.
 */
package com.selsavio.cordage.fedexsmartpost.sftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Uploads a file to an SFTP server; the server's login questions are put to the user through the
 * application's keyboard-interactive handler.
 */
public class SftpUploader {
	private static final Logger trace = Logger.getLogger("trace");
	/**
	 * In milliseconds and used for both the session and the channel connect, so each may wait up
	 * to 60 seconds.
	 */
	private static final int TIMEOUT = 60000;

	@NotNull
	private final String host;
	private final int port;
	@NotNull
	private final String user;

	public SftpUploader(@NotNull String host, int port, @NotNull String user) {
		this.host = host;
		this.port = port;
		this.user = user;
	}

	/**
	 * Writes the content to the given path on the server.
	 *
	 * @throws IOException when the login fails or the file can't be written
	 */
	public void upload(@NotNull byte[] content, @NotNull String remotePath) throws IOException {
		Session session = null;
		ChannelSftp channel = null;
		try {
			trace.info("SFTP upload of " + remotePath + " to " + user + "@" + host + ":" + port);
			JSch jsch = new JSch();
			jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");
			session = jsch.getSession(user, host, port);
			session.setUserInfo(new PromptingUserInfo());
			session.setConfig("PreferredAuthentications", "keyboard-interactive,password");
			// With "yes" the connection fails if the host's key is missing from known_hosts or
			// differs from the key stored there.
			session.setConfig("StrictHostKeyChecking", "yes");
			session.connect(TIMEOUT);
			channel = (ChannelSftp) session.openChannel("sftp");
			channel.connect(TIMEOUT);
			channel.put(new ByteArrayInputStream(content), remotePath);
		} catch (JSchException e) {
			// JSchException comes from connecting the session or channel; SftpException comes only
			// from the put.
			throw new IOException("SFTP login to " + host + " failed: " + e.getMessage(), e);
		} catch (SftpException e) {
			throw new IOException("SFTP upload of " + remotePath + " failed: " + e.getMessage(), e);
		} finally {
			// Either may still be null when an earlier step failed; the channel is closed before
			// the session it runs on.
			if (channel != null)
				channel.disconnect();
			if (session != null)
				session.disconnect();
		}
	}

	/**
	 * Answers the server's login questions through the handler; the password of a plain password
	 * login is asked the same way.
	 */
	private class PromptingUserInfo implements UserInfo, UIKeyboardInteractive {
		/**
		 * Set by promptPassword and returned by getPassword; it stays null until a password is
		 * entered.
		 */
		@Nullable
		private String password;

		@Override
		public String[] promptKeyboardInteractive(String destination, String name, String instruction, String[] prompt, boolean[] echo) {
			return PromptKeyboardInteractiveHandlerProvider.getInstance().getHandler()
					.promptKeyboardInteractive(destination, name, instruction, prompt, echo);
		}

		@Override
		public String getPassphrase() {
			return null;
		}

		@Override
		public String getPassword() {
			return password;
		}

		@Override
		public boolean promptPassword(String message) {
			// Asks through the same handler with a single field that is not echoed; a null or
			// empty answer returns false, so no password is tried.
			String[] answer = promptKeyboardInteractive(user + "@" + host, "Password", message,
					new String[] { "Password: " }, new boolean[] { false });
			if (answer == null || answer.length == 0)
				return false;
			password = answer[0];
			return true;
		}

		@Override
		public boolean promptPassphrase(String message) {
			return false;
		}

		@Override
		public boolean promptYesNo(String message) {
			return true;
		}

		@Override
		public void showMessage(String message) {
			trace.info(message);
		}
	}
}
