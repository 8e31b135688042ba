package com.selsavio.printing;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.primitives.Ints;
import com.selsavio.cordage.base.ApplicationProvider;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.orders.OrderItem;
import com.selsavio.cordage.printing.CoreFormTableWriter;
import com.selsavio.cordage.printing.JasperForm;
import com.selsavio.db.Database;
import com.selsavio.db.SInsertStatement;
import com.selsavio.orders.CoreOrderItemService;
import com.selsavio.orders.OrderAddress;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.log4j.Logger;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Handles writing orders to the Crystal database tables.
 */
public class FormTableWriter extends CoreFormTableWriter {
	
	static Logger log = Logger.getLogger(FormTableWriter.class);
	static Logger trace = Logger.getLogger("trace");

	static final DateTimeFormatter TIME_FORMAT = DateTimeFormat.forPattern("M/d/yyyy h:mm:ss a");
	static final DateTimeFormatter DATE_ONLY_FORMAT = DateTimeFormat.forPattern("MM/dd/yyyy");
		
	/**
	 * Add an order's information to the database, in a way pre-formated for printing
	 * 
	 * @param o			The order
	 * @param form		The form
	 * @param printDpi	The dots-per-inch to be printed at
	 * @return The id's generated
	 * @throws SQLException if an error occurs
	 */
	static int[] addOrderToDBPages(final Order o, final JasperForm form, final int printDpi) throws SQLException {
		// One page id per box, in box order.
		final int[] ids = new int[o.getBoxes().length];

		// The whole loop may be run again after a deadlock, so every box is written again and ids
		// is overwritten on that pass.
		Database.retryOnDeadlock(new Database.SqlRunnable(){

			@Override
			public Object run(final Connection c) throws SQLException {
				for(int i=0; i<o.getBoxes().length; i++) {
					// All boxes use the order's own from-address, whereas addOrderToSingleDBPage
					// takes it as a parameter.
					ids[i] = (int)addOrderBoxToDBPages(c, o, o.getFromAddress(), i, form, printDpi);
					// Each page row gets the items of every box in the order, not only the items
					// of its own box.
					addItemsForId(c, o, ids[i]);
				}
				return null;
			}
			
		});
	
		return ids;
	}

	/**
	 * Add an order's information to the database, in a way pre-formated for printing.
	 * Will only add the first box
	 * 
	 * @param o			The order
	 * @param shipFrom  The ship from address
	 * @param form		The form
	 * @param printDpi	The dots-per-inch to be printed at
	 * @return The id's generated
	 * @throws SQLException if an error occurs
	 */
	public static int addOrderToSingleDBPage(final Order o, final OrderAddress shipFrom, final JasperForm form, final int printDpi) throws SQLException {
		final int[] id = new int[1];

		Database.retryOnDeadlock(new Database.SqlRunnable(){

			@Override
			public Object run(final Connection c) throws SQLException {
				// An order with no boxes writes nothing, and the method then returns 0.
				if(o.getBoxes().length > 0) {
					id[0] = (int)addOrderBoxToDBPages(c, o, shipFrom, 0, form, printDpi);
					addItemsForId(c, o, id[0]);
				}
				return null;
			}
			
		});
	
		return id[0];
	}

	
	/**
	 * Delete an order's pages from the database.
	 * 
	 * @param pageIds Page id's to delete
	 * @throws SQLException if an error occurs
	 */
	public static void deleteOrderPages(final int[] pageIds) throws SQLException {
		// A null array throws NullPointerException; an empty array returns without opening a
		// connection.
		if(Preconditions.checkNotNull(pageIds).length == 0){
			return;
		}
		
		// The ids are joined into the SQL text, for example {3,7} gives "IN (3,7)". The values are
		// ints, so only digits and commas can reach the query.
		final String allIds = Joiner.on(",").join(Ints.asList(pageIds));
		
		final QueryRunner qr = Database.getQueryRunner();
		final Connection c = Database.getInstance().getConnection();
		try {
			qr.update(c, "DELETE FROM crystal_pages WHERE internalid IN (" + allIds + ")");
			// The delete is committed explicitly, so the connection is evidently not in
			// auto-commit mode.
			c.commit();
		} finally {
			Database.safeClose(c);
		}
	}
	
	/**
	 * Appends an order box to the crystal_pages database table
	 * 
	 * @param c 		Database connection
	 * @param o 		Order
	 * @param shipFrom  Ship from address
	 * @param boxNo		crystal_pages allows for multiple "pages" per order. this is referred to
	 * 					as a "box". So an order destined for 2 boxes results in crystal_pages having 2 "pages"
	 * @param form 		The form to use
	 * @param printDpi  The DPI to print at
	 * 
	 * @return The generated key for the page added
	 * @throws SQLException  an error occurs
	 */
	static long addOrderBoxToDBPages(Connection c, Order o, OrderAddress shipFrom, int boxNo, JasperForm form, int printDpi) throws SQLException {
		if(trace.isDebugEnabled()){
			trace.debug("Filling " + o + ", boxNo " + boxNo + " into " + form.getName());
		}
		
		SInsertStatement sis = new SInsertStatement("crystal_pages");
		// The order of these columns must match the order in which fillIn sets the values.
		sis.addColumns(new String[]{
				"trueid", "boxnumber", "order_date",
				"bill_to_1",  "bill_to_2",  "bill_to_3",  "bill_to_4",  "bill_to_5",  "bill_to_6",  "bill_to_7",
			    "ship_from_1","ship_from_2","ship_from_3","ship_from_4","ship_from_5","ship_from_6","ship_from_7",
			    "ship_to_1",  "ship_to_2",  "ship_to_3",  "ship_to_4",  "ship_to_5",  "ship_to_6",  "ship_to_7",
				"ship_date",  "ship_order_no", "ship_barcode", "ship_type",   "ship_customer_po", 
				    "ship_total_weight", "ship_total_packages", "ship_terms",  "ship_tnc",  "ship_message", "ship_subtotal",
				    "ship_shipping", "ship_tax", "ship_total", "ship_actual_cost", 
				    "ship_actual_cost_currency", "ship_label", "ship_icon",
				"custom_1",   "custom_2",   "custom_3",   "custom_4",    "custom_5", "secondary_label",
				"order_named_custom_0", "order_named_custom_1", "order_named_custom_2", "order_named_custom_3", "order_named_custom_4",
				"box_named_custom_0", "box_named_custom_1", "box_named_custom_2", "box_named_custom_3", "box_named_custom_4",
				"adship_adimage",
				"reference_2",
		});	

		// Must come after all columns are added and before fillIn binds any values.
		sis.finalizeColumnsAndConnect(c);
		
		try {
			fillIn(sis, o, shipFrom, boxNo, form, printDpi, ApplicationProvider.getInstance().getApplication().canUseJasperImageRecoder());
			sis.insert();
			return sis.getGeneratedKey();
		} finally {
			// The statement is closed even when fillIn or insert fails, but the connection belongs
			// to the caller and stays open.
			sis.close();
		}
	}
	
	/**
	 * Adds an order's items to the crystal_items database table
	 * 
	 * @param c  Database connection
	 * @param o  Order
	 * @param id Key of the crystal_pages row the items belong to
	 * 
	 * @throws SQLException if an error occurs
	 */
	static void addItemsForId(Connection c, Order o, int id) throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = c.prepareStatement("INSERT INTO crystal_items(crystalid, " +
					"box, picklocation, description, quantity, code, unitPrice, unitweight, url) " +
					"VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)");
			
			// Items are sorted within each box, but the boxes themselves are walked in index
			// order.
			for(int i=0; i<o.getBoxes().length; i++){
				OrderBox box = o.getBox(i);
				ArrayList<OrderItem> items = new ArrayList<OrderItem>(box.getItemsBag());
				Collections.sort(items, getItemComparator());
				
				for(OrderItem it : items) {
					// The parameter index p must advance exactly once per column, in the order
					// given by the INSERT column list.
					int p = 1;
					ps.setInt(p++, id);
					// The visible box number is stored, not the loop index.
					ps.setInt(p++, it.getBox().getVisibleBoxNumber());

					it.getEffectivePickLocation().fillIn(ps, p++);
					it.getEffectiveDescription().fillIn(ps, p++);
					ps.setInt(p++, it.getQuantity().intValue());
					it.getPartNumber().fillIn(ps, p++);					
					// Prices are written as NULL when price printing is disabled or when no price
					// is set. The preference is read for every item, and a null value would throw
					// on unboxing.
					if((Boolean)Preferences.getInstance().getValue(RegistryKey.OPTIONS_DISABLE_PRINT_PRICE) ||
							!it.getEffectiveUnitPrice().isSet()) {
						ps.setNull(p++, Types.NUMERIC);
					} else {
						it.getEffectiveUnitPrice().getAmount().fillIn(ps, p++);
					}
					it.getEffectiveUnitWeight().fillIn(ps, p++);
					CoreOrderItemService.getEffectiveUrl(it).fillIn(ps, p++);
					ps.executeUpdate();			
				}
			}
			
		} finally {
			Database.safeClose(ps);			
		}
	}
}
