package com.selsavio.db.lcos;

import com.selsavio.cordage.lcos.LargeCustomObjectLink;
import com.selsavio.cordage.lcos.LcosLinkDescriptor;
import com.selsavio.cordage.lcos.ObjectStorage;
import com.selsavio.cordage.util.Bag;
import com.selsavio.cordage.util.Base64;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.dbtypes.DBString;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementation of Large Custom Object Storage
 * When fields are defined as LCOS-backed, corresponding
 * methods should be called when reading and writing that field.
 */
public class LargeCustomObjectStorage implements ObjectStorage {
	private static final Logger log = Logger.getLogger(LargeCustomObjectStorage.class);
	private static final Logger trace = Logger.getLogger("trace");

	/**
	 * Maximum allowed size of object for storing in LCOS
	 */
	public static int MAXIMUM_OBJECT_SIZE = 0;

	protected static LargeCustomObjectStorage instance;
	/**
	 * Method of picking object folder.
	 */
	@NotNull
	public LcosNamePicker namePicker = new LcosDateBasedNamePicker();
	@NotNull
	protected final Collection<LargeCustomObjectLink> links;
	@Nullable
	private final LcosFs lcosFs;

	public static LargeCustomObjectStorage getInstance() {
		if (instance == null) throw new IllegalStateException("Large Custom Object Storage is not configured.");
		return instance;
	}

	public static LargeCustomObjectStorage setInstance(LargeCustomObjectStorage lcos) {
		instance = lcos;
		return lcos;
	}

	public static LargeCustomObjectStorage install(LcosFs fs) {
		setInstance(new LargeCustomObjectStorage(fs));
		return instance;
	}

	public LargeCustomObjectStorage() {
		this.lcosFs = null;
		links = new Bag<LargeCustomObjectLink>();
	}

	public LargeCustomObjectStorage(LcosFs lcosFs) {
		this.lcosFs = lcosFs;
		links = new Bag<LargeCustomObjectLink>();
	}

	public boolean hasLcosLink(String aKey) {
		return linkForKey(aKey) != null;
	}

	@Nullable
	public LargeCustomObjectLink linkForKey(String aKey) {
		//noinspection SynchronizationOnLocalVariableOrMethodParameter
		synchronized (links) {
			//check if a field is defined as backed by LCOS
			for (LargeCustomObjectLink l : links) {
				if (l.fieldName.equals(aKey)) return l;
			}
			return null;
		}
	}

	@Override
	public void register(LargeCustomObjectLink link) {
		//noinspection SynchronizationOnLocalVariableOrMethodParameter
		synchronized (links) {
			trace.info("Registered LCOS link: " + link);
			links.add(link);
		}
	}

	/**
	 * Locks both this instance and links, while register locks only links.
	 */
	@Override
	public synchronized void unregister(LargeCustomObjectLink link) {
		//noinspection SynchronizationOnLocalVariableOrMethodParameter
		synchronized (links) {
			trace.info("Unregistered LCOS link: " + link);
			links.remove(link);
		}
	}

	public boolean canStore(@NotNull LcosLinkDescriptor linkDescriptor) {
		return getLcosFs() != null && hasLcosLink(linkDescriptor.fieldName);
	}

	/**
	 * @param lcosDescriptor the previous descriptor if applies (e.g. when saving modified field) or empty one
	 * @param value          the value
	 * @return the new LCOS descriptor as DBString bytes, or empty string if LCOS is not applied
	 */
	@SuppressWarnings("DanglingJavadoc")
	@NotNull
	public DBString setValue(@NotNull LcosLinkDescriptor lcosDescriptor, @NotNull DBString value) {
		// A limit of zero means no limit. An oversized value also deletes any file already stored
		// for this descriptor.
		if (MAXIMUM_OBJECT_SIZE != 0 && value.length() > MAXIMUM_OBJECT_SIZE) {
			log.warn("Refusing to store too large field for LCOS storage: " + value.length() + " characters.");
			resetValue(lcosDescriptor);
			return DBString.of();
		}

		LargeCustomObjectLink link;
		// A field this storage cannot store, a field with no registered link, or a value that is unset
		// both before and after, drops any stored file and yields an unset descriptor.
		if (!canStore(lcosDescriptor) || (link = linkForKey(lcosDescriptor.fieldName)) == null || (!lcosDescriptor.isSet() && !value.isSet())) {
			resetValue(lcosDescriptor);
			return DBString.of();
		}

		// A previously stored field cleared to an unset value keeps its file here and returns an
		// empty but set string, not an unset one.
		if (!value.isSet()) return DBString.of("");

		String objectName = namePicker.pickName(link);
		String filename = null;
		// Reusing the stored filename lets the file system write a new version of the same object.
		// This assumes filepath is "baseFolder/filename" with exactly one slash.
		if(lcosDescriptor.isSet()){
			filename = lcosDescriptor.filepath.split("/")[1];
		}
		LcosFsKey key = new LcosFsKey(link.baseFolder, objectName, link.extension, filename);

		long t = System.currentTimeMillis();
		try {
			// The file system may rename the key, so the returned key, not the requested one,
			// supplies the filename.
			key = getLcosFs().setValue(key, value.toString(null), link.isBase64);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// This logs the save time only when it takes longer than the 100 ms threshold passed in.
		CoreUtil.multiTock(t, 100, "LCOS save of ~" + value.length() + " bytes.");

		lcosDescriptor.filepath = link.baseFolder + "/" + key.filename;
		lcosDescriptor.isBase64 = link.isBase64;

		DBString r = lcosDescriptor.toJsonDBString();

		trace.info(String.format("Wrote LCOS for %s to %s (size: %d).",
				lcosDescriptor.fieldName, lcosDescriptor.filepath, link.isBase64 ? value.length() * 3 / 4 : value.length()
		));
		return r;
	}

	@NotNull
	public DBString getValue(@NotNull DBString serializedLcosDescriptor) {
		// The stored string is a serialized descriptor, not the value; an unset descriptor returns
		// an empty DBString.
		LcosLinkDescriptor lcosDescriptor = LcosLinkDescriptor.createFrom(null, serializedLcosDescriptor);
		if (lcosDescriptor.isSet()) {
			String[] baseDirAndFilename = lcosDescriptor.filepath.split("/");
			try {
				// Base64 objects are read as raw bytes and re-encoded, so callers always get the
				// same encoded form that was passed to setValue.
				return lcosDescriptor.isBase64
						? DBString.of(Base64.safeBase64Encode(getLcosFs().getByteValueDirect(baseDirAndFilename[0], baseDirAndFilename[1])))
						: DBString.of(getLcosFs().getStringValueDirect(baseDirAndFilename[0], baseDirAndFilename[1]));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return DBString.of();
	}

	private void resetValue(@NotNull LcosLinkDescriptor lcosDescriptor) {
		if (lcosDescriptor.isSet()) {
			String[] baseDirAndFilename = lcosDescriptor.filepath.split("/");
			getLcosFs().deleteAllVersions(baseDirAndFilename[0], baseDirAndFilename[1]);
		}
	}

	/**
	 * Keeps only the current version of the object and deletes older ones left by repeated saves.
	 */
	public void vacuum(@NotNull LcosLinkDescriptor lcosDescriptor) {
		if (lcosDescriptor.isSet()) {
			String[] baseDirAndFilename = lcosDescriptor.filepath.split("/");
			getLcosFs().deleteOtherVersions(baseDirAndFilename[0], baseDirAndFilename[1]);
		}
	}

	@Override
	@NotNull
	public Collection<String> getFieldNames() {
		// Iterates without locking links, unlike linkForKey; a LinkedHashSet drops duplicate names
		// and keeps registration order.
		Set<String> customFieldNames = new LinkedHashSet<String>();
		for (LargeCustomObjectLink l : links) {
			customFieldNames.add(l.fieldName);
		}
		return customFieldNames;
	}

	@Nullable
	protected LcosFs getLcosFs() {
		return lcosFs;
	}
}
