/*
 * Gathers the loaded plugins that are report plugins into a cached static list, then sorts that
 * list by plugin name and returns a fresh sorted copy.
 */
package com.selsavio.plugins.reports;

import com.selsavio.cordage.plugins.Plugin;
import com.selsavio.plugins.PluginManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

/**
 * Handles all of the reports
 */
public class ReportManager {
    static private ArrayList<ReportPlugin> plugins;
    public static ArrayList<ReportPlugin> getReportPlugins() {
        // The list is built only on the first call; later calls reuse the cached entries and only
        // sort them again.
        if (plugins == null) {
            plugins = new ArrayList<ReportPlugin>();
            final Iterator<Plugin> pi = PluginManager.pluginIterator();
            while (pi.hasNext()) {
                final Plugin p = pi.next();
                // Null entries and plugins that are not report plugins are skipped.
                if ((p == null) || !(p instanceof ReportPlugin)) {
                    continue;
                }
                plugins.add((ReportPlugin)p);
            }
        }

        final ReportPlugin[] array = new ReportPlugin[plugins.size()];
        plugins.toArray(array);
        Arrays.sort(array, new Comparator<ReportPlugin>() {
            @Override
            public int compare(@NotNull final ReportPlugin o1, final ReportPlugin o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });

        // The cached field gets a new list on each call, so a later call does not reorder a list
        // returned earlier.
        plugins = new ArrayList<ReportPlugin>(array.length);
        for (int i = 0; i < array.length; i++) {
            plugins.add(array[i]);
        }

        return plugins;
    }
}
