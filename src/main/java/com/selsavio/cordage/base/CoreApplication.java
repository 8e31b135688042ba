package com.selsavio.cordage.base;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayDeque;
import java.util.Deque;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * What the core library needs from the running application: its folders, its error dialogs and a
 * few switches.
 */
public abstract class CoreApplication
{
	private static final Logger log = Logger.getLogger(CoreApplication.class);

	/**
	 * Lock held by pushClassPath and popClassPath.
	 */
	private static final Deque<ClassLoader[]> classPathStack = new ArrayDeque<ClassLoader[]>();

	/**
	 * Class loaders pushed by pushClassPath on each thread, newest first, with the context class
	 * loader each one replaced.
	 */
	private static final ThreadLocal<Deque<ClassLoader[]>> threadClassPathStacks = new ThreadLocal<Deque<ClassLoader[]>>()
	{
		@Override
		protected Deque<ClassLoader[]> initialValue()
		{
			return new ArrayDeque<ClassLoader[]>();
		}
	};

	private volatile String coreLibraryFolder;

	/**
	 * Set when the program runs with the developer options.
	 */
	protected volatile boolean developer = false;

	/**
	 * The running application.
	 */
	@NotNull
	public static CoreApplication getInstance()
	{
		// Throws IllegalStateException until setApplication() has been called.
		return ApplicationProvider.getInstance().getApplication();
	}

	/**
	 * Adds a folder to the class path of the current thread's context class loader, so classes
	 * and resources in it (report scriptlets) can be loaded, until popClassPath() is called.
	 */
	public static void pushClassPath(@NotNull String folder)
	{
		// One lock for all threads, though each thread keeps its own stack in
		// threadClassPathStacks. The deque itself is never filled.
		synchronized (classPathStack) {
			Thread thread = Thread.currentThread();
			ClassLoader previous = thread.getContextClassLoader();
			Deque<ClassLoader[]> stack = threadClassPathStacks.get();
			// The new loader's parent is the one pushed last on this thread, so nested pushes see
			// every pushed folder. The first push builds on the current context loader, or on this
			// class's loader when there is none.
			ClassLoader parent = stack.isEmpty() ? previous : stack.peek()[0];
			if (parent == null)
				parent = CoreApplication.class.getClassLoader();
			URL url;
			try {
				// A relative folder resolves against the working directory. toURI() ends the URL
				// with a slash only for an existing directory, and URLClassLoader treats a URL
				// without one as a JAR.
				url = new File(folder).toURI().toURL();
			} catch (MalformedURLException e) {
				throw new IllegalArgumentException("Invalid class path folder " + folder, e);
			}
			ClassLoader loader = new URLClassLoader(new URL[] { url }, parent);
			// Each entry keeps the new loader and the context loader it replaced, so the last pop
			// can put the original back.
			stack.push(new ClassLoader[] { loader, previous });
			thread.setContextClassLoader(loader);
		}
	}

	/**
	 * Removes the folder added last by pushClassPath().
	 */
	public static void popClassPath()
	{
		synchronized (classPathStack) {
			Deque<ClassLoader[]> stack = threadClassPathStacks.get();
			if (stack.isEmpty()) {
				// An unmatched pop is logged and ignored, leaving the context loader as it is.
				log.warn("popClassPath without pushClassPath");
				return;
			}
			ClassLoader[] top = stack.pop();
			// With pushes left, the next loader down becomes the context loader again. After the
			// last pop, the context loader from before the first push is restored.
			ClassLoader restore = stack.isEmpty() ? top[1] : stack.peek()[0];
			Thread.currentThread().setContextClassLoader(restore);
		}
	}

	public void setCoreLibraryFolder(@NotNull String coreLibraryFolder)
	{
		this.coreLibraryFolder = coreLibraryFolder;
	}

	/**
	 * The library folder, where the settings and the user's files are kept.
	 */
	@NotNull
	public String getCoreLibraryFolder()
	{
		// Throws rather than returning null until setCoreLibraryFolder() has been called.
		if (coreLibraryFolder == null)
			throw new IllegalStateException("The library folder is not set yet.");
		return coreLibraryFolder;
	}

	/**
	 * The folder the program was started from, with a trailing separator.
	 */
	@NotNull
	public abstract String getPath();

	public abstract void displayErrorDialog(String msg, boolean waitForDismissal);

	public abstract void displayErrorMessageDialog(@NotNull String msg, boolean waitForDismissal);

	/**
	 * When true, the pages written for a Jasper report are kept after printing.
	 */
	public abstract boolean developerKeepJasperPages();

	public abstract boolean canUseJasperImageRecoder();
}
