package com.selsavio.cordage.fedexsmartpost.sftp;

import org.jetbrains.annotations.Nullable;

/**
 * Asks the user the questions an SFTP server puts in a keyboard-interactive login.
 */
public abstract class PromptKeyboardInteractiveHandler {

	/**
	 * @param destination the user and host being logged in to
	 * @param name the name of the question set
	 * @param instruction what the server tells the user
	 * @param prompt the questions
	 * @param echo for each question, whether the answer may be shown while typed
	 * @return the answers in the order of the questions, null if the user cancelled
	 */
	@Nullable
	public abstract String[] promptKeyboardInteractive(String destination, String name, String instruction, String[] prompt, boolean[] echo);
}
