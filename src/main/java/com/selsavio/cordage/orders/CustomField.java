package com.selsavio.cordage.orders;

import com.selsavio.cordage.lcos.LcosLinkDescriptor;
import com.selsavio.cordage.lcos.LcosProvider;
import com.selsavio.cordage.lcos.ObjectStorage;
import com.selsavio.cordage.model.DatabaseModelEntry;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A named value attached to an order or a box. Values of fields registered with the large custom
 * object storage are kept there; the row then holds only the link to the stored object.
 *
 * @param <T> the custom field class itself.
 */
public abstract class CustomField<T extends CustomField<T>> extends DatabaseModelEntry<T> {
	@NotNull
	private DBLong trueid = DBLong.of();
	@NotNull
	private DBString name = DBString.of();
	/**
	 * The value column; empty while the value is kept in the object storage.
	 */
	@NotNull
	private DBString value = DBString.of();
	/**
	 * The link to the value in the object storage; empty while the value sits in the value column.
	 */
	@NotNull
	private DBString lcosLink = DBString.of();
	/**
	 * Seconds since the epoch of the last change.
	 */
	@NotNull
	private DBLong updatedAt = DBLong.of();

	/**
	 * The value read from the object storage, once read.
	 */
	@Nullable
	private String storedValue = null;

	protected CustomField() {
	}

	protected CustomField(@NotNull String name, @Nullable String value) {
		this.name = DBString.of(name);
		// The name is set first, because setValueString asks the object storage, by the name,
		// whether it keeps this field.
		setValueString(value);
	}

	@NotNull
	public DBLong getTrueid() {
		return trueid;
	}

	public void setTrueid(@NotNull DBLong trueid) {
		willSet("trueid", this.trueid, trueid);
		this.trueid = trueid;
	}

	@NotNull
	public DBString getName() {
		return name;
	}

	public void setName(@NotNull DBString name) {
		willSet("name", this.name, name);
		this.name = name;
	}

	@NotNull
	public DBString getValue() {
		return value;
	}

	public void setValue(@NotNull DBString value) {
		willSet("value", this.value, value);
		this.value = value;
	}

	@NotNull
	public DBString getLcosLink() {
		return lcosLink;
	}

	public void setLcosLink(@NotNull DBString lcosLink) {
		willSet("lcosLink", this.lcosLink, lcosLink);
		this.lcosLink = lcosLink;
		// Dropping the cached value makes the next getValueString read through the new link.
		storedValue = null;
	}

	@NotNull
	public DBLong getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(@NotNull DBLong updatedAt) {
		willSet("updatedAt", this.updatedAt, updatedAt);
		this.updatedAt = updatedAt;
	}

	/**
	 * True while the value is kept in the object storage.
	 */
	public boolean isStoredInLcos() {
		return lcosLink.isNotEmpty();
	}

	/**
	 * The value, read from the object storage when it is kept there.
	 */
	@Nullable
	public String getValueString() {
		if (!isStoredInLcos()) {
			return value.toString(null);
		}
		// A value is read from the storage at most once per link; a null read is not cached and is
		// read again next time.
		if (storedValue == null) {
			ObjectStorage storage = LcosProvider.getInstance().getObjectStorage();
			if (storage == null) {
				// Fails rather than returning the value column, which is empty while the value is
				// stored elsewhere.
				throw new IllegalStateException("No object storage to read custom field " + name + " from.");
			}
			storedValue = storage.getValue(lcosLink).toString(null);
		}
		return storedValue;
	}

	/**
	 * Sets the value, storing it in the object storage when the field is registered there.
	 */
	public void setValueString(@Nullable String newValue) {
		ObjectStorage storage = LcosProvider.getInstance().getObjectStorage();
		// Built from the current name and link.
		LcosLinkDescriptor descriptor = LcosLinkDescriptor.createFrom(name.toString(""), lcosLink);
		if (storage != null && storage.canStore(descriptor)) {
			DBString link = storage.setValue(descriptor, DBString.of(newValue));
			// An empty link means the storage didn't keep the value; it then goes to the value
			// column below.
			if (link.isNotEmpty()) {
				setLcosLink(link);
				setValue(DBString.of());
				// The value just written is cached, so reading it back doesn't go to the storage.
				storedValue = newValue;
				return;
			}
		}
		// A link left from an earlier stored value is cleared; otherwise isStoredInLcos would stay
		// true and getValueString would keep reading the old object.
		if (lcosLink.isSet()) {
			setLcosLink(DBString.of());
		}
		setValue(DBString.of(newValue));
	}

	/**
	 * Stamps the time of the change on a field about to be written.
	 */
	public void updateUpdatedAtIfNeeded() {
		// Only new fields and those isDirtySpecific reports get a new time, so saving an unchanged
		// field keeps its old one.
		if (isNew() || isDirtySpecific()) {
			// Whole seconds; for example, 1700000000123 ms becomes 1700000000.
			setUpdatedAt(DBLong.of(System.currentTimeMillis() / 1000L));
		}
	}

	/**
	 * The field of the name among the fields, or null.
	 */
	@Nullable
	static <F extends CustomField<F>> F find(@NotNull Iterable<F> fields, @NotNull String name) {
		for (F cf : fields) {
			// An exact, case-sensitive match, unlike the column lookup of ODBC sources; the first
			// field with the name wins.
			if (name.equals(cf.getName().toString(null))) {
				return cf;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		// A stored value is shown as its link, so printing a field never reads the storage.
		return name.toString("") + "=" + (isStoredInLcos() ? "<" + lcosLink + ">" : value.toString(""));
	}
}
