/*
 * One shared holder of the feedback messenger, made when the class loads; getFeedbackMessanger
 * throws IllegalStateException until setFeedbackMessanger has stored one.
 */
package com.selsavio.cordage.util;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the messenger that gives the user short feedback messages, set once at startup.
 */
public class SFeedbackMessangerProvider
{
	@NotNull
	private static final SFeedbackMessangerProvider instance = new SFeedbackMessangerProvider();

	/**
	 * Volatile, so readers on other threads see what was set.
	 */
	private volatile CoreSFeedbackMessanger feedbackMessanger;

	@NotNull
	public static SFeedbackMessangerProvider getInstance()
	{
		return instance;
	}

	@NotNull
	public CoreSFeedbackMessanger getFeedbackMessanger()
	{
		CoreSFeedbackMessanger value = feedbackMessanger;
		if (value == null)
			throw new IllegalStateException("CoreSFeedbackMessanger is not set yet.");
		return value;
	}

	/**
	 * Each call replaces the held messenger, so the last one set is the one returned.
	 */
	public void setFeedbackMessanger(@NotNull CoreSFeedbackMessanger feedbackMessanger)
	{
		this.feedbackMessanger = feedbackMessanger;
	}
}
