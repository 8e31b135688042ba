/*
 * Builds SmartSearch objects from a name and filter text and checks the WHERE text their search
 * sets produce.
 */
package com.selsavio.plugins.scripting.automation;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A saved search selecting its orders.
 */
public class SmartSearchTest {

	@Test
	public void aSavedSearchSelectsTheOrdersItsTextDescribes() {
		SmartSearch search = new SmartSearch("Ground to Paris", "SHIP_TO_CITY == \"Paris\" AND SHIP_VIA CONTAINS \"Ground\"");

		// == becomes = with the value quoted, CONTAINS becomes a LIKE with % on both sides, and
		// the result goes after the unarchived prefix.
		assertEquals("(archived = 0) AND (namespace = '') AND (ship_to_address.city = 'Paris' AND orders.shipvia LIKE '%Ground%')",
				search.buildSearchSet().getWhere());
	}

	@Test
	public void aSearchForSeveralStatesListsEachState() {
		SmartSearch search = new SmartSearch("West coast", "SHIP_TO_STATE IN (\"CA\", \"WA\")");

		// IN lists each value quoted, separated by commas with no space.
		assertEquals("(archived = 0) AND (namespace = '') AND (ship_to_address.state IN ('CA','WA'))",
				search.buildSearchSet().getWhere());
	}
}
