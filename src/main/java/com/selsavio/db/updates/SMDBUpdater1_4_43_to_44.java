/*
 * Moves the schema from minor version 43 to 44. It adds lcos_link and updated_at columns and a
 * name index to custom_fields and box_custom_fields. It also widens box_custom_fields.value to
 * mediumtext and indexes its boxnumber, then sets dbminor to 44.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_43_to_44 extends SMDBUpdater1_4_X
{
	@Override
	public int getRequiredMinorVersionUpdate()
	{
		return 43;
	}

	@Override
	public int getMinorVersionPostUpdate()
	{
		return 44;
	}

	/**
	 * These table names carry no selsavio prefix, so they resolve against the connection's current
	 * schema. Each updated_at ALTER must follow the lcos_link ALTER because the column is placed
	 * AFTER lcos_link.
	 */
	@NotNull String[] sql = {
			"ALTER TABLE `custom_fields` ADD `lcos_link` varchar(255) NULL DEFAULT NULL AFTER `value`;\n",
			"ALTER TABLE `custom_fields` ADD `updated_at` int(25) NULL DEFAULT NULL AFTER `lcos_link`;\n",
			"ALTER TABLE `custom_fields` ADD INDEX `name_idx` (`name`);\n",
			"ALTER TABLE `box_custom_fields` ADD `lcos_link` varchar(255) NULL DEFAULT NULL AFTER `value`;\n",
			"ALTER TABLE `box_custom_fields` ADD `updated_at` int(25) NULL DEFAULT NULL AFTER `lcos_link`;\n",
			"ALTER TABLE `box_custom_fields` MODIFY `value` mediumtext;\n",
			"ALTER TABLE `box_custom_fields` ADD INDEX `name_idx` (`name`);\n",
			"ALTER TABLE `box_custom_fields` ADD INDEX `boxnumber_idx` (`boxnumber`);\n",
			"update config set value=\"44\" where name=\"dbminor\";"
	};

	@Override
	public boolean update() throws UnknownDatabase, SQLException
	{
		execute(sql);
		return true;
	}

	@Override
	public @NotNull String getWorkTask()
	{
		return "Enabling improved label storage...";
	}
}
