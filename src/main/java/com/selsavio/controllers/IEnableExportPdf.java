package com.selsavio.controllers;

/**
 * Implemented by a controller that can export its content as a PDF file.
 */
public interface IEnableExportPdf{

	/**
	 * Allows the user to export as pdf file
	 */

	public boolean canExportPdf();

	public void doExportPdf();
	
	public final static String CanExportPdfDidChangeNotification="CanExportPdfDidChangeNotification";	
}
