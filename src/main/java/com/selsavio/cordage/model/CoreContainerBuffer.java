/*
 * Lookups of containers by name or primary key. getContainerByNameOrAdd is declared never to
 * return null and may throw SQLException, while getExactMatchOrAdd may still return null.
 */
package com.selsavio.cordage.model;

import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Cache of the containers (package sizes) stored in the database.
 */
public interface CoreContainerBuffer {
	@NotNull
	List<String> getAllNames();

	@Nullable
	Container getContainerByName(@NotNull String name);

	@NotNull
	Container getContainerByNameOrAdd(@NotNull String name) throws SQLException;

	@Nullable
	Container getContainerByPk(long id);

	@NotNull
	List<Long> getAllPks();

	@Nullable
	Container getDefaultContainer();

	@Nullable
	Container getExactMatchOrAdd(@NotNull Container comparison);
}
