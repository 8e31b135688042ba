/*
 * Supplies account-type icons as SWT Images by resolving the small and medium paths held by the
 * base class through Images.imageWithName on each call. Both getters return Object to match the
 * base class and may return null.
 */
package com.selsavio.registration.accounts;

import com.selsavio.cordage.registration.accounts.AccountTypeImageManager;
import com.selsavio.ui.Images;

import org.eclipse.swt.graphics.Image;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RS7AccountTypeImageManager extends AccountTypeImageManager {

	public RS7AccountTypeImageManager(@NotNull String smallIconPath, @NotNull String mediumIconPath) {
		super(smallIconPath, mediumIconPath);
	}

	@Override
	@Nullable
	public Object getSmallIconImage() {
		return findImage(this.smallIconPath);
	}

	@Override
	@Nullable
	public Object getMediumIconImage() {
		return findImage(this.mediumIconPath);
	}

	@Nullable
	private Image findImage(@NotNull String iconPath) {
		return Images.imageWithName(iconPath);
	}
}
