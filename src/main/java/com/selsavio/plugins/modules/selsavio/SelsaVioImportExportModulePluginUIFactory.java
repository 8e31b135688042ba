/*
 * Empty factory class with no members or behavior.
 */
package com.selsavio.plugins.modules.selsavio;

public class SelsaVioImportExportModulePluginUIFactory {

}
