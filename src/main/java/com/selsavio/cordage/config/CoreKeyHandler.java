package com.selsavio.cordage.config;

import com.selsavio.cordage.registration.KeyHandlerProvider;
import com.selsavio.cordage.registration.KeyInfoSet;
import com.selsavio.cordage.registration.truekey.Key;
import com.selsavio.cordage.registration.truekey.TrueKeyService;
import com.selsavio.cordage.util.HttpRequest;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.xml.XMLResponseDocument;
import com.selsavio.cordage.xml.XMLResponseSubDocument;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

/**
 * Gives the core library the program's licence key and what it allows, and exchanges named sets
 * of fields with the key server.
 */
public abstract class CoreKeyHandler
{
	/**
	 * The mask that bogoEncrypt() and bogoDecrypt() apply.
	 */
	private static final byte[] MASK = "SelsaVio stored credentials".getBytes(StandardCharsets.US_ASCII);

	/**
	 * The licence key in use.
	 */
	@Nullable
	protected Key key = Key.EMPTY_KEY;

	/**
	 * The licence key in use, or null when there is none.
	 */
	@Nullable
	public abstract Key getKey();

	/**
	 * True when the licence does not allow the UPS module.
	 */
	public abstract boolean isUpsLocked();

	/**
	 * Masks stored credentials so they aren't kept as plain text. This hides them from a casual
	 * look only; it is no protection.
	 */
	@NotNull
	public static byte[] bogoEncrypt(@NotNull byte[] data)
	{
		return mask(data);
	}

	/**
	 * Undoes bogoEncrypt().
	 */
	@NotNull
	public static byte[] bogoDecrypt(@NotNull byte[] data)
	{
		return mask(data);
	}

	@NotNull
	private static byte[] mask(@NotNull byte[] data)
	{
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++)
			out[i] = (byte)(data[i] ^ MASK[i % MASK.length]);
		return out;
	}

	/**
	 * Sends a named set of fields to the key server, with the licence key in use.
	 *
	 * @return the fields of the set the server answers with
	 */
	@NotNull
	public static KeyInfoSet sendKeyInfoSet(@NotNull String name, @NotNull KeyInfoSet fields) throws IOException
	{
		// Copied so adding the key and the set name does not change the caller's set.
		Map<String, String> data = new HashMap<String, String>(fields);
		return send(name, data);
	}

	/**
	 * Sends a named set to the key server whose content is the JSON object, with the licence key
	 * in use.
	 *
	 * @return the fields of the set the server answers with
	 */
	@NotNull
	public static KeyInfoSet sendKeyInfoSet(@NotNull String name, @NotNull JSONObject json) throws IOException
	{
		Map<String, String> data = new HashMap<String, String>();
		data.put("json", json.toString());
		return send(name, data);
	}

	@NotNull
	private static KeyInfoSet send(@NotNull String name, @NotNull Map<String, String> data) throws IOException
	{
		CoreKeyHandler handler = KeyHandlerProvider.getInstance().getKeyHandler();
		Key k = handler != null ? handler.getKey() : null;
		// Without a key, nothing is sent.
		if (k == null)
			throw new IOException("No licence key to send with " + name + ".");
		// Put after the fields, so these override any field named key or set.
		data.put("key", k.key);
		data.put("set", name);
		String reply = new HttpRequest().post(TrueKeyService.getKeyInfoURL(), data);
		try {
			XMLResponseDocument doc = new XMLResponseDocument(reply);
			doc.setRoot("keyinfo");
			KeyInfoSet result = new KeyInfoSet();
			XMLResponseSubDocument[] sets = doc.getSubList("keyinfo/set");
			for (XMLResponseSubDocument set : sets) {
				DBString setName = set.getOne("name");
				// Takes the first set that has the requested name or no name. Later sets are
				// ignored, and with no match the result is empty.
				if (!setName.isEmpty() && !name.equals(setName.toString()))
					continue;
				for (DBString field : set.getAttributeList("field/@name"))
					result.put(field.toString(), set.getOne("field[@name='" + field + "']").toString(""));
				break;
			}
			return result;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Invalid reply of the key server to " + name + ".", e);
		}
	}
}
