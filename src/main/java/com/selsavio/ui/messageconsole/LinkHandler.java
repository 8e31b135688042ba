package com.selsavio.ui.messageconsole;

import com.selsavio.cordage.plugins.Plugin;
import com.selsavio.plugins.PluginManager;
import com.selsavio.util.Native;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class LinkHandler {
	private final Logger log = Logger.getLogger(getClass());
    private final Logger trace = Logger.getLogger("trace");

	public boolean handleLink(@NotNull String link) {
		trace.debug("Following link " + link);
		if (link.startsWith("http://readyshipper/")) {
			try {
				// Decode the link...
				link = URLDecoder.decode(link.substring("http://readyshipper/".length()), "utf8");
			} catch (UnsupportedEncodingException e) {
				log.error("Unable to decode link: " + link);
				return false;
			}

			// Example: "core/open file//x" gives module "core" and rest "open file//x".
			String[] linkParts = link.split("/", 2);
			String module = linkParts[0];

			if (module.equals("core")) {
				new CoreLinkHandler().handleLink(linkParts[1]);
				return true;
			}

			Plugin plugin = PluginManager.getPluginById(module);

			if (plugin != null) {
				plugin.handleLink(linkParts[1]);
				return true;
			} else {
				log.error("No module found to handle link: " + link);
			}
		} else if (link.startsWith("http://") || link.startsWith("https://") || link.startsWith("file://")) {
			Native.openURL(link);
			return true;
		}
		return false;
	}

	/**
	 * Splits at the first slash only. "settings/a/b" gives ["settings", "a/b"], and "settings"
	 * gives ["settings", ""].
	 */
	public static String[] headAndTail(String link) {
		String[] linkParts = link.split("/", 2);
		String head = linkParts[0];
		String tail = linkParts.length == 2 ? linkParts[1] : "";
		return new String[] { head, tail };
	}

}
