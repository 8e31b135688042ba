/*
 * Accepts file names that match the extension patterns of an order file importer, turning each
 * wildcard pattern into a regular expression.
 */
package com.selsavio.plugins.modules.autoimport;

import com.selsavio.cordage.data.OrderFileImporter;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class OrderFileImportFilenameFilter implements FilenameFilter {
  private OrderFileImporter orderFileImporter;

  public OrderFileImportFilenameFilter(OrderFileImporter orderFileImporter) {
    this.orderFileImporter = orderFileImporter;
  }

  @Override
  public boolean accept(File dir, @NotNull String name) {
    // The patterns are copied into an ArrayList because the list from Arrays.asList is fixed-size,
    // and the remove below would otherwise throw. An empty pattern list accepts every name.
    List<String> filterExtensions = new ArrayList<String>(Arrays.asList(orderFileImporter.getManualFileFilter()[1]));

    if (filterExtensions.size() == 0)
      return true;

    if (filterExtensions.size() > 1)
      filterExtensions.remove("*.*");

    for (String filterExtension : filterExtensions) {
      if (name.matches((filterExtensionAsRegexp(filterExtension))))
        return true;
    }
    return false;
  }

  public static String filterExtensionAsRegexp(String filterExtension) {
    // Dots are escaped before stars are expanded; in the other order the dot of ".*" would be
    // escaped too. Example: "*.csv" becomes "*\.csv", then ".*\.csv". That matches the whole of
    // "orders.csv" but not "orders.CSV".
    return filterExtension.replaceAll("\\.", "\\\\.")
      .replaceAll("\\*", ".*");
  }
}
