package com.selsavio.cordage.registration.accounts;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Turns the icon paths of an account type into images of the user interface.
 */
public abstract class AccountTypeImageManager {

	@NotNull
	protected final String smallIconPath;
	@NotNull
	protected final String mediumIconPath;

	/**
	 * The paths are kept as given; subclasses turn them into images when asked.
	 */
	public AccountTypeImageManager(@NotNull String smallIconPath, @NotNull String mediumIconPath) {
		this.smallIconPath = smallIconPath;
		this.mediumIconPath = mediumIconPath;
	}

	/**
	 * May return null, so callers must allow for a missing icon.
	 */
	@Nullable
	public abstract Object getSmallIconImage();

	@Nullable
	public abstract Object getMediumIconImage();
}
