/*
 * Moves the schema from minor version 39 to 40. A single ALTER adds currency, actual-cost and
 * reference columns to crystal_pages, then dbminor is set to 40.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_39_to_40 extends SMDBUpdater1_4_X
{
	@Override
	public int getRequiredMinorVersionUpdate()
	{
		return 39;
	}

	@Override
	public int getMinorVersionPostUpdate()
	{
		return 40;
	}

	/**
	 * Clause order in the ALTER matters. ship_actual_cost is placed after ship_total_currency,
	 * which an earlier clause of the same statement adds, and reference_2 likewise follows
	 * reference_1.
	 */
	@NotNull String[] sql = {
			"ALTER TABLE `selsavio`.`crystal_pages` ADD COLUMN `ship_subtotal_currency` VARCHAR(10) AFTER `ship_subtotal`,\n"
					+ " ADD COLUMN `ship_shipping_currency` VARCHAR(10) AFTER `ship_shipping`,\n"
					+ " ADD COLUMN `ship_tax_currency` VARCHAR(10) AFTER `ship_tax`,\n"
					+ " ADD COLUMN `ship_discount_currency` VARCHAR(10) AFTER `ship_discount`,\n"
					+ " ADD COLUMN `ship_total_currency` VARCHAR(10) AFTER `ship_total`,\n"
					+ " ADD COLUMN `ship_actual_cost` DECIMAL(10,3) AFTER `ship_total_currency`,\n"
					+ " ADD COLUMN `ship_actual_cost_currency` VARCHAR(10) AFTER `ship_actual_cost`,\n"
					+ " ADD COLUMN `reference_1` VARCHAR(255) AFTER `custom_5`,\n"
					+ " ADD COLUMN `reference_2` VARCHAR(255) AFTER `reference_1`;",
			"update config set value=\"40\" where name=\"dbminor\";" };

	@Override
	public boolean update() throws UnknownDatabase, SQLException
	{
		// Returns true once execute completes without throwing.
		execute(sql);
		return true;
	}

	@Override
	public @NotNull String getWorkTask()
	{
		return "Enabling new form fields...";
	}
}
