/*
 * Installs, as the shared storage instance, a storage with no file system that declines every
 * field, because canStore always answers false.
 */
package com.selsavio.db.lcos;

import com.selsavio.cordage.lcos.LcosLinkDescriptor;
import com.selsavio.cordage.lcos.ObjectStorage;

public class DisabledLargeCustomObjectStorage extends LargeCustomObjectStorage {
	public static ObjectStorage install() {
		setInstance(new DisabledLargeCustomObjectStorage(null));
		return instance;
	}

	public DisabledLargeCustomObjectStorage(LcosFs lcosFs) {
		super(lcosFs);
	}

	@Override
	public boolean canStore(LcosLinkDescriptor linkDescriptor) {
		return false;
	}
}
