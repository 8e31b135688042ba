/*
 * Lazily creates one shared holder of SWT fonts bound to a display and hands out Font objects
 * through static helpers. Each distinct combination of name, size, bold and italic is created once
 * and cached, so repeated calls return the same shared Font object. dispose frees DEFAULT and
 * every cached font and drops the instance, so the next getInstance builds a fresh one.
 */
package com.selsavio.ui;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.util.SUtility;

import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.Nullable;

/**
 * fonts
 */
public class Fonts {
    @Nullable
    private static Fonts instance;

    public static String systemFontName = CoreUtil.isMac() ? "Lucida Grande" : "Lucida Sans Unicode";
    public Font DEFAULT;
    public HashMap<String, Font> fontCache;

    /**
     * 8 points on Windows and 10 elsewhere; the other sizes step from it, so on Windows they are
     * 7, 9 and 10.
     */
    public static int NORMAL_SIZE = CoreUtil.isWindows() ? 8 : 10;
    public static int SMALL_SIZE = NORMAL_SIZE - 1;
    public static int LARGE_SIZE = NORMAL_SIZE + 1;
    public static int LARGER_SIZE = NORMAL_SIZE + 2;


    private Display display = null;

    /**
     * Uses the SwtThread display once that thread has started, otherwise the display of the
     * calling thread.
     */
    private Fonts() {
        if (SwtThread.hasStarted()) {
            display = SwtThread.getDisplay();
        } else {
            display = Display.getCurrent();
        }
        DEFAULT = new Font(display, systemFontName, CoreUtil.isWindows() ? 8 : 10, SWT.NORMAL);
        fontCache = new HashMap<String, Font>();
    }

    protected Font _fontWithName(String aName, int aSize, boolean bold, boolean italic) {
        // The cache key is a JSON-style string built from all four arguments, so the same name at
        // size 10 bold and at size 10 plain get separate entries.
        String key = SUtility.jsonStringWithKeyValuesNF("name", aName, "size", aSize, "bold", bold, "italic", italic);
        if (!fontCache.containsKey(key)) {
            fontCache.put(key, new Font(display, aName, aSize, (bold ? SWT.BOLD : 0) | (italic ? SWT.ITALIC : 0)));
        }
        return fontCache.get(key);
    }

    public synchronized void dispose() {
        DEFAULT.dispose();
        DEFAULT = null;
        for (Font aFont : fontCache.values()) {
            aFont.dispose();
        }

        fontCache = null;
        instance = null;
    }

    public static Font fontWithName(String aName, int aSize, boolean bold, boolean italic) {
        return getInstance()._fontWithName(aName, aSize, bold, italic);
    }

    public static Font boldSystemFont() {
        return boldSystemFontOfSize(NORMAL_SIZE);
    }

    public static Font boldSystemFontOfSize(int size) {
        return fontWithName(systemFontName, size, true, false);
    }

    public static synchronized Fonts getInstance() {
        if (instance == null) {
            instance = new Fonts();
        }
        return instance;
    }

    public static Font systemFont() {
        return systemFontOfSize(NORMAL_SIZE);
    }

    public static Font systemFontOfSize(int size) {
        return fontWithName(systemFontName, size, false, false);
    }
}
