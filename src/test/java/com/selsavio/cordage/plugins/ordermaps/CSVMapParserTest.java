/*
 * Imports CSV rows with the sample import map and reads the resulting orders back one at a time
 * with nextOrder. The rows are written under a fixed header into a temporary file, encoded in the
 * map's charset. Each test gets a freshly read map from the @Before method, so the weight unit or
 * encoding one test sets does not reach another.
 */
package com.selsavio.cordage.plugins.ordermaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderItem;
import com.selsavio.cordage.util.dbtypes.DBWeight;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A CSV file imported with the sample import map.
 */
public class CSVMapParserTest {

	/**
	 * Each row below must give these eighteen columns in this order; Weight is the last.
	 */
	private static final String HEADER = "Order Number,Order Date,Ship Name,Ship Company,Ship Address 1,Ship Address 2,"
			+ "Ship City,Ship State,Ship Zip,Ship Country,Ship Phone,Ship Email,Ship Via,Part Number,Description,Quantity,"
			+ "Price,Weight\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private OrderMap map;

	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
	}

	@Before
	public void readSampleMap() throws Exception {
		// The path is relative, so the tests must run with the project root as the working
		// directory.
		map = OrderMap.create("Sample Map", Files.readAllBytes(Paths.get("src/main/app/maps/SampleMap.rsmap")));
	}

	/**
	 * The file is encoded in the map's charset, so a map set to Latin-1 gets Latin-1 bytes.
	 * startImport must run before nextOrder is called.
	 */
	private CSVMapParser importing(String rows) throws Exception {
		File csv = folder.newFile();
		Files.write(csv.toPath(), (HEADER + rows).getBytes(map.getCharset()));
		CSVMapParser parser = new CSVMapParser(map);
		parser.setFilename(csv.getPath());
		parser.startImport(null, false);
		return parser;
	}

	@Test
	public void rowsBecomeOrdersWithTheirAddressesAndItems() throws Exception {
		// The two 1001 rows become one order with two items, 1002 becomes a second order, and then
		// nextOrder returns null.
		CSVMapParser parser = importing(
				"1001,3/14/2024,Ann Lee,,1 Main St,,Paris,TX,75460,US,,,UPS Ground,BALL,Red ball,2,4.50,1.5\n"
				+ "1001,3/14/2024,Ann Lee,,1 Main St,,Paris,TX,75460,US,,,UPS Ground,BAT,Bat,1,20.00,2\n"
				+ "1002,3/15/2024,Bo Chan,,2 Elm St,,Austin,TX,78701,US,,,USPS,CAP,Cap,3,9.99,0.25\n");

		Order first = parser.nextOrder();
		Order second = parser.nextOrder();

		assertEquals("1001", first.getId());
		assertEquals("Paris", first.getShippingAddress().getCity().toString());
		assertEquals("UPS Ground", first.getShipVia().toString());
		OrderItem[] items = first.getBoxes()[0].getItems();
		assertEquals(2, items.length);
		assertEquals(2, items[0].getQuantity().intValue(0));
		assertEquals("1002", second.getId());
		assertEquals("Austin", second.getShippingAddress().getCity().toString());
		assertNull(parser.nextOrder());
	}

	@Test
	public void itemWeightsAreReadInTheMapsUnitOrElseTheProgramsUnit() throws Exception {
		// In ounces, the weight 8 becomes 8 / 16 = 0.5 lbs, the value asserted below.
		map.setWeightUnits("OZ");
		CSVMapParser parser = importing("1003,3/16/2024,Cy Dee,,3 Oak St,,Dallas,TX,75201,US,,,USPS,MUG,Mug,1,5.00,8\n");

		OrderItem item = parser.nextOrder().getBoxes()[0].getItems()[0];

		// compareTo is used so that values such as 0.5 and 0.500 compare equal, whatever their
		// scale.
		assertEquals(0, new BigDecimal("0.5").compareTo(item.getUnitWeight().getValue(DBWeight.Unit.LBS)));

		// With no map unit, the weight 3 must come out as 3 in the unit set in Preferences.
		map.setWeightUnits(null);
		parser = importing("1006,3/16/2024,Cy Dee,,3 Oak St,,Dallas,TX,75201,US,,,USPS,MUG,Mug,1,5.00,3\n");

		assertEquals(0, new BigDecimal("3").compareTo(parser.nextOrder().getBoxes()[0].getItems()[0].getUnitWeight()
				.getValue(Preferences.getInstance().getWeightUnits())));
	}

	@Test
	public void fileIsReadInTheMapsEncoding() throws Exception {
		// Set before importing, so the accented letters are written and read back as Latin-1.
		map.setEncoding("Western (ISO Latin 1)");
		CSVMapParser parser = importing("1004,3/16/2024,Zo\u00eb D\u00fcrr,,4 Elm St,,Dallas,TX,75201,US,,,USPS,MUG,Mug,1,5.00,8\n");

		// The first name is the part of Ship Name before the space, and its accent must survive
		// the round trip.
		assertEquals("Zo\u00eb", parser.nextOrder().getShippingAddress().getNameFirst().toString());
	}
}
