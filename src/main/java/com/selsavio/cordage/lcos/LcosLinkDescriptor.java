package com.selsavio.cordage.lcos;

import com.selsavio.cordage.util.dbtypes.DBString;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where the value of one field is kept in the large custom object storage: the file path
 * ("baseFolder/filename") and whether the value is base64 data. It is stored in the database as
 * JSON; without a file path it is unset.
 */
public class LcosLinkDescriptor
{
	private static final Logger log = Logger.getLogger(LcosLinkDescriptor.class);

	private static final String FILEPATH = "filepath";
	private static final String IS_BASE64 = "isBase64";

	@Nullable
	public final String fieldName;
	@Nullable
	public String filepath;
	public boolean isBase64;

	private LcosLinkDescriptor(@Nullable String fieldName)
	{
		this.fieldName = fieldName;
	}

	/**
	 * Reads a descriptor stored in the database; an unset, empty or unreadable value gives an
	 * unset descriptor.
	 */
	@NotNull
	public static LcosLinkDescriptor createFrom(@Nullable String fieldName, @Nullable DBString serialized)
	{
		LcosLinkDescriptor d = new LcosLinkDescriptor(fieldName);
		// Null text and whitespace-only text both give a descriptor with no file path.
		String text = serialized != null ? serialized.toString(null) : null;
		if (text == null || text.trim().isEmpty())
			return d;
		try {
			JSONObject o = new JSONObject(text);
			// isNull is true for a missing key as well as a JSON null, and either leaves the
			// descriptor unset.
			d.filepath = o.isNull(FILEPATH) ? null : o.getString(FILEPATH);
			d.isBase64 = o.optBoolean(IS_BASE64, false);
		} catch (JSONException e) {
			// The failure is logged, not thrown. The descriptor keeps whatever was read before the
			// failure.
			log.error("Invalid LCOS descriptor for " + fieldName + ": " + text, e);
		}
		return d;
	}

	public boolean isSet()
	{
		return filepath != null;
	}

	/**
	 * The descriptor as it is stored in the database.
	 */
	@NotNull
	public DBString toJsonDBString()
	{
		JSONObject o = new JSONObject();
		try {
			// org.json drops a key whose value is null, so an unset descriptor is stored as
			// {"isBase64":false}. createFrom reads that back as unset.
			o.put(FILEPATH, filepath);
			o.put(IS_BASE64, isBase64);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return DBString.of(o.toString());
	}

	@Override
	public String toString()
	{
		return String.format("LcosLinkDescriptor(%s, %s%s)", fieldName, filepath, isBase64 ? ", base64" : "");
	}
}
