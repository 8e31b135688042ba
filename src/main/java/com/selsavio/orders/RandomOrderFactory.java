/*
 * Builds random orders, boxes, items and addresses for tests or demo data. randomizeDatabaseEntry
 * fills each persisted property of a known type with random values. The generate methods run it
 * first, then overwrite fields that need sane values: ids, flags, addresses and quantities. An
 * order is assembled by randomizing it, then adding random boxes and random items to each box. All
 * randomness comes from the caller's Random, so a seeded Random repeats the same output.
 */
package com.selsavio.orders;

import com.selsavio.cordage.model.DatabaseModelEntry;
import com.selsavio.cordage.model.DatabaseModelEntryProperty;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.orders.OrderItem;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBInt;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBWeight;

import java.util.List;
import java.util.Random;

import org.jetbrains.annotations.NotNull;

public class RandomOrderFactory {

	/**
	 * Each row is read by index in randomizeAddress: street, city, state, zip, country, phone.
	 */
	@NotNull
	static String[][] RANDOM_ADDRESSES = new String[][]{
			new String[]{"5757 Crystal Embers Farms", "Smokeless", "Utah", "84016-5864", "US", "(801) 819-0830"},
			new String[]{"3159 Silver Port", "Netpinunsh", "Wisconsin", "53606-5902", "US", "(262) 018-2682"},
			new String[]{"1296 Old Anchor Crescent", "Highway Village", "Massachusetts", "01797-1655", "US", "(781) 896-4316"},
			new String[]{"1212 Burning Beacon Parkway", "Glen Ewen", "Minnesota", "56603-6380", "US", "(507) 088-4011"},
			new String[]{"8534 Blue Drive", "Eyebrow", "Kentucky", "42887-0624", "US", "(859) 898-2814"},
			new String[]{"2828 Cozy Byway", "Hamma Hamma", "Delaware", "19807-1630", "US", "(302) 505-5679"},
			new String[]{"4623 Bright Hollow", "Pinetucky", "Massachusetts", "01618-8352", "US", "(617) 826-4726"},
			new String[]{"3537 Sunny Butterfly Cape", "Hourglass", "Florida", "34793-7494", "US", "(321) 796-8516"},
			new String[]{"3794 Easy Beach", "Langenburg", "Kansas", "67152-4054", "US", "(620) 366-7642"},
			new String[]{"7610 Lazy Barn Isle", "Booze Crossing", "Wyoming", "82749-4477", "US", "(307) 566-2068"},
			new String[]{"7963 Cotton Oak Stead", "Stone Head", "Maine", "04062-5779", "US", "(207) 812-5280"},
			new String[]{"5480 Pleasant Court", "Curtin", "Virginia", "24340-4321", "US", "(757) 012-9872"},
			new String[]{"8027 Wishing Concession", "Plum Coulee", "Arkansas", "71665-1535", "US", "(870) 437-9345"},
			new String[]{"7531 Umber Rise Close", "Squibnocket", "Colorado", "81401-0576", "US", "(719) 111-2870"},
			new String[]{"92 Broad Autumn Edge", "Pennypack", "Oklahoma", "74900-5237", "US", "(539) 980-2153"},
			new String[]{"3244 Lost Gate Jetty", "Winnipeg Beach", "Washington", "98155-2410", "US", "(360) 773-6622"},
			new String[]{"3089 Honey Timber Glade", "Leaf Rapids", "Hawaii", "96716-5275", "US", "(808) 285-2256"},
			new String[]{"782 Golden Alley", "Pumpkin Center", "Utah", "84426-7966", "US", "(385) 162-0018"},
			new String[]{"7424 Foggy Nook", "Bootjack", "Delaware", "19872-1604", "US", "(302) 451-3291"},
			new String[]{"9872 Stony Link", "White Bear Lake", "New York", "13576-8732", "US", "(315) 030-7297"},
			new String[]{"6906 Harvest Bluff Square", "Dugdown", "Colorado", "81242-7418", "US", "(303) 158-3121"},
			new String[]{"6341 Velvet Landing", "Munster", "Minnesota", "55186-3977", "US", "(612) 708-0616"},
			new String[]{"4003 Quiet Panda Front", "Elbow", "Kansas", "66986-6735", "US", "(316) 354-8583"},
			new String[]{"6220 Heather Wharf", "Brownlee", "Kentucky", "40003-5885", "US", "(270) 165-5869"},
			new String[]{"6873 Emerald Leaf Street", "Security", "Washington", "99397-4033", "US", "(425) 486-2039"},
			new String[]{"9081 Dusty Pony Expressway", "Nameless", "Oklahoma", "73361-7352", "US", "(580) 388-4221"},
			new String[]{"8658 Hazy Lookout", "Mctaggart", "West Virginia", "26591-9745", "US", "(304) 997-6467"},
			new String[]{"9155 Clear Forest Turnabout", "Carberry", "Maryland", "21491-3275", "US", "(443) 382-8449"},
			new String[]{"3145 Rustic Fox Private", "Lingo", "Wisconsin", "54111-9182", "US", "(608) 693-7158"},
			new String[]{"5963 Misty Pioneer Lane", "Blacklick", "New York", "13843-7198", "US", "(845) 373-0402"},
	};
	/**
	 * Each entry is "first last". randomizeAddress takes the first name from one entry and the
	 * last name from another.
	 */
	@NotNull
	static String[] RANDOM_NAMES = new String[]{
			"Alger Brooker", "Prasoon Harp", "Esra Burkhardt",
			"Tisha Sowell", "Accursius Looper", "Benedick Spillers",
			"Romulus Mucci", "Acuzio Deckard", "Ventura Beers",
			"Jamal Mang", "Sarala Hermann", "Pepita Kazmierczak",
			"Malvern Armenta", "Dolly McCarver", "Isaiah Cota",
			"Rodman Crone", "Yara Chappelle", "Zanobi Dones",
			"Fitzgerald Rutt", "Read Ledoux", "Swati Schall",
			"Gladstone Engstrom", "Chimalis Tyler", "Deja Bryant",
			"Hubert Rubino", "Taavi Knight", "Kessie McCay",
			"Jaquenetta Penrod", "Waverley Olsen", "Abbey Halcombe",
	};
	/**
	 * Mixes ASCII with accented Latin and Cyrillic letters, so generated text is not all ASCII.
	 */
	final static String RANDOM_CHARACTERS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZÅÄÖabcdefghijklmnopqrstuvxyzåäöПрочие";

	@NotNull
	public static String randomString(@NotNull Random rnd) {
		StringBuilder sb = new StringBuilder();
		// The length is normally distributed around 5, and any value of zero or below yields an
		// empty string. Example: a gaussian of 0.3 gives floor(6.5) = 6 characters, while -1.2
		// gives floor(-1) = -1, so the string is empty.
		int l = (int) Math.floor(5.0 + rnd.nextGaussian() * 5.0);
		while (l-- > 0) {
			sb.append(RANDOM_CHARACTERS.charAt(rnd.nextInt(RANDOM_CHARACTERS.length())));
		}
		return sb.toString();
	}

	/**
	 * We don't want to be too random, so we just target fields of the type we know and have a reasonable understanding
	 * of.
	 */
	public static void randomizeDatabaseEntry(@NotNull DatabaseModelEntry entry, @NotNull Random rnd) {
		List<DatabaseModelEntryProperty> properties = entry.getMeta()._persistedProperties;
		for (DatabaseModelEntryProperty property : properties) {
			Class type = property.getType();
			try {
				// Properties of other types are left untouched. Each nullable DB type is unset
				// about half the time.
				if (type == Integer.class) {
					property.set(entry, rnd.nextInt());
				} else if (type == DBInt.class) {
					entry.set(property, rnd.nextBoolean() ? DBInt.of(rnd.nextInt()) : DBInt.of());
				} else if (type == Long.class) {
					entry.set(property, rnd.nextLong());
				} else if (type == DBWeight.class) {
					entry.set(property, rnd.nextBoolean() ? DBWeight.of(rnd.nextInt()) : DBWeight.of());
				} else if (type == DBLong.class) {
					entry.set(property, rnd.nextBoolean() ? DBLong.of(rnd.nextInt()) : DBLong.of());
				} else if (type == String.class) {
					entry.set(property, randomString(rnd));
				} else if (type == DBString.class) {
					entry.set(property, rnd.nextBoolean() ? DBString.of(randomString(rnd)) : DBString.of());
				} else if (type == Boolean.class) {
					entry.set(property, rnd.nextBoolean());
				} else if (type == DBBoolean.class) {
					// DBBoolean ends up unset half the time, otherwise true or false.
					entry.set(property, rnd.nextBoolean() ? DBBoolean.of() : DBBoolean.of(rnd.nextBoolean()));
				}
			} catch (IllegalArgumentException e) {
				// ignore if it happens
			}
		}
		// Runs after the loop, so any random primary key value is replaced with DBLong.of().
		entry.setPk(DBLong.of());
	}

	@NotNull
	public static Order generateRandomOrder(@NotNull Random rnd) {
		Order o = new Order();
		randomizeDatabaseEntry(o, rnd);
		// Loops because randomString can return fewer than 3 characters or none at all.
		while (o.getId() == null || o.getId().length() < 3) {
			o.setId(randomString(rnd));
		}

		// Roughly 10% archived, 99% editable and 10% shipped.
		o.setArchived(rnd.nextFloat() < 0.1);
		o.setEditable(rnd.nextFloat() > 0.01);
		o.setShipped(rnd.nextFloat() < 0.1);

		// Clears the to-ship flag, the cloud id and the unique id that the generic pass may have
		// filled.
		OrderService.setToShip(o, false, false);
		o.setReadyCloudId(DBLong.UNSET);
		o.setUniqueId(DBString.of());

		randomizeAddress(o.getShippingAddress(), rnd);

		// About two boxes on average. A gaussian below -1 floors to zero or less, so no box is
		// added; for example -1.5 gives floor(0.5) = 0.
		int bc = (int) Math.floor(2.0 + rnd.nextGaussian() * 1.0);
		while (bc-- > 0) {
			o.addBox(generateRandomBox(rnd));
		}

		for (OrderBox box : o.getBoxes()) {
			// About three items per box on average. Low draws give a box with no items.
			int ic = (int) Math.floor(3.0 + rnd.nextGaussian() * 2.0);
			while (ic-- > 0) {
				box.addItem(generateRandomItem(rnd));
			}
		}

		return o;
	}

	private static void randomizeAddress(@NotNull OrderAddress address, @NotNull Random rnd) {
		// The type is saved and restored because the generic pass would overwrite it.
		DBString type = address.getType();
		randomizeDatabaseEntry(address, rnd);
		address.setType(type);

		String name = RANDOM_NAMES[rnd.nextInt(RANDOM_NAMES.length)];
		address.setNameFirst(DBString.of(name.split(" ")[0]));
		name = RANDOM_NAMES[rnd.nextInt(RANDOM_NAMES.length)];
		address.setNameLast(DBString.of(name.split(" ")[1]));
		String[] location = RANDOM_ADDRESSES[rnd.nextInt(RANDOM_ADDRESSES.length)];
		address.setAddress1(DBString.of(location[0]));
		address.setCity(DBString.of(location[1]));
		address.setState(DBString.of(location[2]));
		address.setZip(DBString.of(location[3]));
		address.setCountryString(DBString.of(location[4]));
		address.setPhone(rnd.nextBoolean() ? DBString.of(location[5]) : DBString.of());
	}

	@NotNull
	public static OrderBox generateRandomBox(@NotNull Random rnd) {
		OrderBox ob = new OrderBox();
		randomizeDatabaseEntry(ob, rnd);

		return ob;
	}

	@NotNull
	public static OrderItem generateRandomItem(@NotNull Random rnd) {
		OrderItem oi = new OrderItem();
		randomizeDatabaseEntry(oi, rnd);
		oi.setOriginCountryCode(DBString.of("US"));
		// Negatives become 0, then the modulo limits the quantity to 0 through 4999. Example:
		// 12345 becomes 2345, and -7 becomes 0. An unset quantity reads as 0.
		int qty = Math.max(0, oi.getQuantity().intValue(0)) % 5000;
		oi.setQuantity(DBInt.of(qty));

		return oi;
	}
}
