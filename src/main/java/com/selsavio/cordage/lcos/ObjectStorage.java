package com.selsavio.cordage.lcos;

import com.selsavio.cordage.util.dbtypes.DBString;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps large custom field values outside the database. A field is stored here once a link is
 * registered for it; the database then holds only the serialized descriptor of where the value
 * is.
 */
public interface ObjectStorage
{
	/**
	 * From now on, values of link.fieldName go to the storage, and the database keeps only the
	 * descriptor that setValue returns.
	 */
	public void register(LargeCustomObjectLink link);

	/**
	 * Afterwards the field is no longer among getFieldNames.
	 */
	public void unregister(LargeCustomObjectLink link);

	/**
	 * The names of the fields that have a registered link.
	 */
	@NotNull
	public Collection<String> getFieldNames();

	/**
	 * True when the descriptor's field is kept in this storage.
	 */
	public boolean canStore(@NotNull LcosLinkDescriptor linkDescriptor);

	/**
	 * Stores the value of a field.
	 *
	 * @return the serialized descriptor to keep in the database
	 */
	@NotNull
	public DBString setValue(@NotNull LcosLinkDescriptor lcosDescriptor, @NotNull DBString value);

	/**
	 * Reads the value a serialized descriptor points at.
	 */
	@NotNull
	public DBString getValue(@NotNull DBString serializedLcosDescriptor);
}
