/*
 * Exports the products list to a temporary CSV file and checks that an item whose weight was just
 * set appears in it as a quoted field.
 */
package com.selsavio.tablestorage;

import static org.junit.Assert.assertTrue;

import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.data.ItemDataList;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * File > Export > All Products: the products table written to a CSV file.
 */
public class ProductCSVExporterTest {

	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
	}

	@Test
	public void allProductsAreWrittenToTheFile() throws Exception {
		// The weight is set first, so the exported file has this item to contain.
		ItemDataList.getInstance().setWeight("WIDGET-9", DBWeight.of("2.5", DBWeight.Unit.LBS));
		File csv = File.createTempFile("products", ".csv");

		new ProductCSVExporter(csv, ItemDataList.getInstance()).call();

		String written = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
		// The file is read back as UTF-8, and the id must appear in double quotes; the whole text
		// becomes the failure message.
		assertTrue(written, written.contains("\"WIDGET-9\""));
	}
}
