/*
 * A list of Shopify order statuses plus the transformer that stores it as text. A list becomes a
 * JSON array of objects with filterName and value, and a string is parsed back using value alone.
 */
package com.selsavio.plugins.modules.shopify;

import com.selsavio.shopify.ShopifyOrderStatus;

import java.util.ArrayList;

import org.apache.commons.collections.Transformer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ShopifyOrderStatusList extends ArrayList<ShopifyOrderStatus> {
	@NotNull
	public static Transformer transformer = new Transformer() {
		@Nullable
		@Override
		public Object transform(@Nullable Object o) {
			if(o == null)
				return null;
			// Malformed JSON fails in the JSONArray constructor before the loop, so it yields an
			// empty list. Entries that are not objects, or whose value matches no status, are
			// skipped.
			if(o instanceof String) {
				ShopifyOrderStatusList statuses = new ShopifyOrderStatusList();
				try {
					JSONTokener tok = new JSONTokener((String) o);
					JSONArray list = new JSONArray(tok);
					for(int i = 0; i < list.length(); i++) {
						JSONObject statusObj = list.optJSONObject(i);
						if(statusObj != null) {
							String value = statusObj.optString("value");
							if(value != null) {
								ShopifyOrderStatus status = ShopifyOrderStatus.getByValue(value);
								if(status != null) {
									statuses.add(status);
								}
							}
						}
					}
				} catch (JSONException ignored) {
				}
				return statuses;
			} else
			if(o instanceof ShopifyOrderStatusList) {
				ShopifyOrderStatusList statuses = (ShopifyOrderStatusList) o;
				JSONArray list  = new JSONArray();
				for(ShopifyOrderStatus status : statuses) {
					JSONObject statusObj = new JSONObject();
					try {
						statusObj.put("filterName", status.filterName);
						statusObj.put("value", status.value);
						list.put(statusObj);
					} catch (JSONException ignored) {
					}
				}
				return list.toString();
			} else {
				// Anything other than null, a String or a ShopifyOrderStatusList is rejected.
				throw new IllegalArgumentException("The object should be either string or ShopifyOrderStatus");
			}
		}
	};
}
