/*
 * Imports three products from a CSV through ProductsCsvImporter, mapping each product field to a
 * header as the upload dialog's choices do, and checks one product's stored description, weight
 * and price. It then shows the products page, waits for three rows, imports a fourth product while
 * the table is shown and checks where it lands. Last, it looks up proposals for the prefix BOLT
 * and exports every product to a CSV.
 */
package com.selsavio.ui.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.cordage.data.PartNumberData;
import com.selsavio.cordage.tablestorage.CSVParser;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.data.ItemDataList;
import com.selsavio.data.ItemDataTable;
import com.selsavio.data.PartNumberDataFieldDescriptions;
import com.selsavio.tablestorage.ProductCSVExporter;
import com.selsavio.ui.PageComposite;
import com.selsavio.ui.createorder.ProductContentProposalProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.fieldassist.IContentProposal;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Products: a CSV file imported with its column choices and shown in the products table, the
 * part number look-up of the create-order window, and the export of all products.
 */
public class ProductsTest {

	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
	}

	@Test
	public void importLookUpAndExport() throws Exception {
		File csv = File.createTempFile("products", ".csv");
		Files.write(csv.toPath(), "SKU,Weight,Desc,Price\nBOLT-1,2.5,Steel bolt,1.25\nBOLT-2,1,Brass bolt,2\nNUT-1,0.5,Nut,0.10\n"
				.getBytes(StandardCharsets.UTF_8));
		// what the product page does with the file and the choices of its upload dialog
		CSVParser parser = new CSVParser(csv.getPath());
		// The file is parsed fully before the importer is built on the parser.
		parser.parseFully();
		Map<String, String> headers = new HashMap<String, String>();
		// Keys are product field names and values are CSV header names; the same map serves the
		// second import.
		headers.put(PartNumberDataFieldDescriptions.PARTNUMBER_PROPERTY, "SKU");
		headers.put(PartNumberDataFieldDescriptions.WEIGHT_PROPERTY, "Weight");
		headers.put(PartNumberDataFieldDescriptions.DESCRIPTION_PROPERTY, "Desc");
		headers.put(PartNumberDataFieldDescriptions.PRICE_PROPERTY, "Price");
		// Weights in the file are read as pounds.
		assertTrue(new ProductsCsvImporter(parser).doImport(DBWeight.Unit.LBS, headers));

		PartNumberData bolt = ItemDataList.getInstance().getData("BOLT-1");
		// Weight 2.5 prints with two decimals as 2.50, and price 1.25 reads as 1.25 USD; N/A is
		// the text given for a missing weight.
		assertEquals("Steel bolt 2.50 1.25 USD", bolt.getDescription() + " "
				+ bolt.getWeight().toStringWithDecimals(DBWeight.Unit.LBS, 2, "N/A") + " " + bolt.getPrice());

		// the products table
		PageComposite.setPageView(PageComposite.Page.ALL_SHIPPING_PRODUCT);
		long deadline = System.currentTimeMillis() + 20000;
		// Polls for up to 20 seconds until the table holds the three imported rows.
		while (ItemDataTable.getInstance().getRowCount() != 3) {
			assertTrue("rows " + ItemDataTable.getInstance().getRowCount(), System.currentTimeMillis() < deadline);
			Thread.sleep(200);
		}
		// a product imported while the table is shown takes its place in the table's order
		File more = File.createTempFile("products", ".csv");
		Files.write(more.toPath(), "SKU,Weight,Desc,Price\nLOCK-1,1,Lock,3\n".getBytes(StandardCharsets.UTF_8));
		CSVParser moreParser = new CSVParser(more.getPath());
		moreParser.parseFully();
		assertTrue(new ProductsCsvImporter(moreParser).doImport(DBWeight.Unit.LBS, headers));
		ItemDataTable table = ItemDataTable.getInstance();
		// LOCK-1 sorts between BOLT-2 and NUT-1, so it must sit third rather than be appended at
		// the end.
		assertEquals("BOLT-1 BOLT-2 LOCK-1 NUT-1", table.getId(0) + " " + table.getId(1) + " " + table.getId(2) + " " + table.getId(3));
		// Leaves the products page before the look-up and the export.
		PageComposite.setPageView(PageComposite.Page.ALL_UNARCHIVED_ORDERS);

		// Prefix BOLT with position 4, its length, must match only the two bolts.
		IContentProposal[] proposals = new ProductContentProposalProvider().getProposals("BOLT", 4);
		assertEquals("BOLT-1 BOLT-2", proposals[0].getContent() + " " + proposals[1].getContent());
		assertEquals(2, proposals.length);

		File out = File.createTempFile("exported", ".csv");
		// call() writes the file before returning, so it is read straight after.
		new ProductCSVExporter(out, ItemDataList.getInstance()).call();
		String exported = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		assertTrue(exported, exported.contains("BOLT-2") && exported.contains("Brass bolt") && exported.contains("NUT-1"));
	}
}
