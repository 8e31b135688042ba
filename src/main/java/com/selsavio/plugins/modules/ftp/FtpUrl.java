package com.selsavio.plugins.modules.ftp;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds the URL of a file on an FTP server, with the user name and password in it. The host may
 * begin with the scheme (ftp://, ftps:// or sftp://); ftp is the default, and its URL asks for
 * binary transfer.
 */
public class FtpUrl {

	/**
	 * @param port the port, or empty for the default one
	 * @param folder the folder on the server, or empty for the login folder
	 * @param user the user name, or empty for an anonymous login
	 */
	@NotNull
	public static URL create(@NotNull String host, @Nullable String port, @Nullable String folder, @NotNull String file,
			@Nullable String user, @Nullable String password) throws MalformedURLException {
		String scheme = "ftp";
		host = host.trim();
		int schemeEnd = host.indexOf("://");
		if (schemeEnd >= 0) {
			scheme = host.substring(0, schemeEnd);
			host = host.substring(schemeEnd + 3);
		}
		StringBuilder url = new StringBuilder(scheme).append("://");
		if (user != null && !user.isEmpty()) {
			url.append(encode(user));
			// A password is added only together with a user name. Without a user, it is ignored.
			if (password != null && !password.isEmpty()) {
				url.append(':').append(encode(password));
			}
			url.append('@');
		}
		// Trailing slashes are removed from the host so the path does not begin with "//".
		url.append(host.replaceAll("/+$", ""));
		if (port != null && !port.trim().isEmpty()) {
			url.append(':').append(port.trim());
		}
		url.append('/');
		if (folder != null) {
			// Empty parts from leading, trailing or doubled slashes are skipped. For example,
			// "/out//daily/" gives "out/daily/".
			for (String part : folder.split("/")) {
				if (!part.isEmpty()) {
					url.append(encode(part)).append('/');
				}
			}
		}
		url.append(encode(file));
		if ("ftp".equalsIgnoreCase(scheme)) {
			// ";type=i" asks an FTP URL for binary transfer. The scheme is matched ignoring case.
			url.append(";type=i");
		}
		return new URL(url.toString());
	}

	@NotNull
	private static String encode(@NotNull String s) {
		try {
			// URLEncoder writes a space as '+', but in a URL path '+' is a literal plus. For
			// example, "a b" becomes "a%20b".
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// Java always supports UTF-8.
			throw new AssertionError(e);
		}
	}
}
