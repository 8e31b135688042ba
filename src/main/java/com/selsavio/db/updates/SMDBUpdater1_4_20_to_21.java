/*
 * Moves the schema from minor version 20 to 21 by changing the ship via value USPS to Endicia on
 * every order that holds it.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_20_to_21 extends SMDBUpdater1_4_X {

	@Override
	public int getRequiredMinorVersionUpdate() {
		return 20;
	}

	@Override
	public int getMinorVersionPostUpdate() {
		return 21;
	}
	

	@Override
	public boolean update() throws UnknownDatabase, SQLException {
		// Orders with any other ship via value are left untouched, and the version row follows the
		// data change.
		String[] sql = {
			"UPDATE orders SET shipvia='Endicia' WHERE shipvia='USPS';",
			"UPDATE config SET value=\"21\" WHERE name=\"dbminor\";"
		};
		
		this.execute(sql);
		
		return true;
	}
	
	@Override
	public @NotNull String getWorkTask() {
		return "Updating Endicia ship via...";
	}
	
	
	
	
}
