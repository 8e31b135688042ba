/*
 * One shared holder of the link handler for all callers; getLinkHandler throws
 * IllegalStateException until setLinkHandler has run.
 */
package com.selsavio.cordage.util;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the handler of the program's internal links, set once at startup.
 */
public class LinkHandlerProvider
{
	@NotNull
	private static final LinkHandlerProvider instance = new LinkHandlerProvider();

	private volatile CoreLinkHandlerBase linkHandler;

	@NotNull
	public static LinkHandlerProvider getInstance()
	{
		return instance;
	}

	@NotNull
	public CoreLinkHandlerBase getLinkHandler()
	{
		// The volatile field is read once, so the null check and the return see the same value.
		CoreLinkHandlerBase value = linkHandler;
		if (value == null)
			throw new IllegalStateException("CoreLinkHandlerBase is not set yet.");
		return value;
	}

	public void setLinkHandler(@NotNull CoreLinkHandlerBase linkHandler)
	{
		this.linkHandler = linkHandler;
	}
}
