package com.selsavio.cordage.orders;

import com.selsavio.cordage.base.BackgroundTask;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * A background task that writes a collection (of orders, products, ...) to a file.
 */
public abstract class Collection2FileExporter extends BackgroundTask<Object> {
	/**
	 * The file written to; null for exporters that write elsewhere.
	 */
	@Nullable
	protected final File target;
	/**
	 * Set once writing has ended, also when it failed.
	 */
	protected volatile boolean finished = false;
	/**
	 * What made writing fail, or null.
	 */
	@Nullable
	protected volatile Exception writeException = null;

	public Collection2FileExporter(@Nullable File target) {
		// Only the file name goes into the task's name, not its path; without a target the task is
		// plain "Export".
		super(target == null ? "Export" : "Export to " + target.getName());
		this.target = target;
	}

}
