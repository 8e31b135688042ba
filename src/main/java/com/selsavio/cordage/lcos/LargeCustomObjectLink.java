package com.selsavio.cordage.lcos;

import com.google.common.base.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * Declares that a custom field's values are kept in the large custom object storage: in which
 * folder, under names made from which object type, with which file extension, and whether the
 * values are base64 encoded binary data (stored decoded).
 */
public class LargeCustomObjectLink
{
	public final String fieldName;
	public final String baseFolder;
	public final String objectTypeName;
	public final String extension;
	public final boolean isBase64;

	/**
	 * For deserialization only.
	 */
	@SuppressWarnings("unused")
	private LargeCustomObjectLink()
	{
		// Every field starts null or false. The fields are final, so only a deserializer that
		// writes fields directly can give them values.
		this(null, null, null, null, false);
	}

	public LargeCustomObjectLink(String fieldName, String baseFolder, String objectTypeName, String extension, boolean isBase64)
	{
		this.fieldName = fieldName;
		this.baseFolder = baseFolder;
		this.objectTypeName = objectTypeName;
		this.extension = extension;
		this.isBase64 = isBase64;
	}

	@Override
	public boolean equals(@Nullable Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		LargeCustomObjectLink that = (LargeCustomObjectLink)o;
		// All five fields count, so links differing only in extension or the base64 flag are
		// distinct. hashCode uses the same fields to stay consistent with this.
		return isBase64 == that.isBase64 && Objects.equal(fieldName, that.fieldName) && Objects.equal(baseFolder, that.baseFolder)
			&& Objects.equal(objectTypeName, that.objectTypeName) && Objects.equal(extension, that.extension);
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(fieldName, baseFolder, objectTypeName, extension, isBase64);
	}

	@Override
	public String toString()
	{
		// For example ("notes", "lcos", "note", "txt", true) prints "LargeCustomObjectLink(notes
		// -> lcos/note*.txt, base64)".
		return String.format("LargeCustomObjectLink(%s -> %s/%s*.%s%s)", fieldName, baseFolder, objectTypeName, extension, isBase64 ? ", base64" : "");
	}
}
