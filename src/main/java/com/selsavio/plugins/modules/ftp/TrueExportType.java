/*
 * Describes an export format whose files are named with the prefix orders and the suffix .xml.
 * Writing those files is delegated to the import/export module registered as SelsaVio
 * Import/Export Module V1.
 */
package com.selsavio.plugins.modules.ftp;

import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.importing.ImportExportModule;
import com.selsavio.plugins.PluginManager;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.jetbrains.annotations.NotNull;

public class TrueExportType extends ExportType {
  @Override
  @NotNull
  public String getName() {
    return "SelsaVio XML";
  }
  
  @Override
  public String getFileNamePrefix() {
    return "orders";
  }

  @Override
  public String getFileNameSuffix() {
    return ".xml";
  }

  @Override
  public BackgroundTask createFileExportThread(File targetFile, long[] ordersToExport) {
    ImportExportModule selsaVioExportModule = PluginManager.getImportExportModule("SelsaVio Import/Export Module V1");
    try {
      // Found by reflection on the module's runtime class, which must have a public
      // getExporter(File, long[]) method.
      Method getExporterMethod = selsaVioExportModule.getClass().getMethod("getExporter", File.class, long[].class);
      Object v = getExporterMethod.invoke(selsaVioExportModule, targetFile, ordersToExport);
      return (BackgroundTask)v;
    } catch (NoSuchMethodException e) {
      // Every reflective failure, including an exception thrown inside getExporter, surfaces as an
      // unchecked AssertionError wrapping the cause.
      throw new AssertionError(e);
    } catch (InvocationTargetException e) {
      throw new AssertionError(e);
    } catch (IllegalAccessException e) {
      throw new AssertionError(e);
    }
  }

}
